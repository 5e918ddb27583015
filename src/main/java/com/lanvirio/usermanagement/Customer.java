package com.lanvirio.usermanagement;

/**
 * The customer account that the vendor's licence server returns for an email and password.
 */
public class Customer {
    private final Long customerId;
    private final String email;
    private final String apiKey;
    private final String tokenKey;

    public Customer(Long customerId, String email, String apiKey, String tokenKey) {
        this.customerId = customerId;
        this.email = email;
        this.apiKey = apiKey;
        this.tokenKey = tokenKey;
    }

    public Long getCustomerId() {
        return customerId;
    }

    public String getEmail() {
        return email;
    }

    public String getApiKey() {
        return apiKey;
    }

    public String getTokenKey() {
        return tokenKey;
    }
}
