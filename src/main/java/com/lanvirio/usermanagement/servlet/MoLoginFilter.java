/*
 * Intercepts authentication requests to read the submitted username and password, then, based on
 * plugin settings, reactivates a matching inactive user or adds groups to an active one. The body
 * is read from a MultiReadHttpServletRequest wrapper, so it can be read again further down the
 * chain, and that wrapper is what gets passed on at the end. The user is looked up inside a SAL
 * transaction across the directories mapped to the "crowd" application. Group changes are made
 * only after the password authenticates against the user's own directory. Exceptions thrown while
 * processing are logged, and the request still continues down the chain.
 */
package com.lanvirio.usermanagement.servlet;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.application.ApplicationManager;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.model.application.Application;
import com.atlassian.crowd.model.application.ApplicationDirectoryMapping;
import com.atlassian.crowd.model.user.UserTemplate;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.lanvirio.usermanagement.MultiReadHttpServletRequest;
import com.lanvirio.usermanagement.settings.UserManagementPluginSettings;
import com.lanvirio.usermanagement.utils.CommonUserUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class MoLoginFilter implements Filter {
    private static Log LOGGER = LogFactory.getLog(MoLoginFilter.class);
    private UserManagementPluginSettings settings;
    private CrowdService crowdService;
    private DirectoryManager directoryManager;
    private ApplicationManager applicationManager;
    private TransactionTemplate transactionTemplate;
    private CommonUserUtils commonUserUtils;
    private User user;
    private UserTemplate userTemplate;

    /**
     * Stores the injected services; crowdService is kept only for the getter and setter, and
     * doFilter does not use it.
     */
    public MoLoginFilter(UserManagementPluginSettings settings, CrowdService crowdService, DirectoryManager directoryManager, CommonUserUtils commonUserUtils, ApplicationManager applicationManager, TransactionTemplate transactionTemplate) {
        this.settings = settings;
        this.crowdService = crowdService;
        this.directoryManager = directoryManager;
        this.transactionTemplate = transactionTemplate;
        this.commonUserUtils = commonUserUtils;
        this.applicationManager = applicationManager;
    }

    /**
     * Leaves every dependency null, so doFilter would hit a NullPointerException in its try block,
     * log it and pass the request on.
     */
    public MoLoginFilter() {
    }

    /**
     * No setup is needed because all dependencies come through the constructor.
     */
    @Override
    public void init(FilterConfig filterConfig) throws ServletException {

    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        System.out.println("MoLoginFilter.doFilter");
        LOGGER.debug("MoLoginFilter");
        HttpServletRequest httpRequest = (HttpServletRequest) request;
        StringBuffer url = httpRequest.getRequestURL();
        // Wrapping before any read lets this filter consume the body while the wrapped request
        // still supplies it to later filters and the target resource.
        MultiReadHttpServletRequest multiReadRequest = new MultiReadHttpServletRequest(httpRequest);

        try {
            String userName;
            String pwd;

            // A URL containing the usermanagement authentication REST path carries an XML body,
            // with the username in the request parameters; every other URL is parsed as a JSON
            // object.
            if (url.toString().contains("/rest/usermanagement/1/authentication")) {
                StringBuilder requestBody = new StringBuilder();
                BufferedReader reader = multiReadRequest.getReader();
                String line;
                while ((line = reader.readLine()) != null) {
                    requestBody.append(line);
                }
                String body = requestBody.toString();
                // The password is the text of the first "value" element found anywhere in the XML
                // body.
                pwd = extractPasswordValueFromXML(body);

                Map<String, String[]> parameterMap = multiReadRequest.getParameterMap();
                String[] parameterValues = parameterMap.get("username");
                // If no "username" parameter exists, the map yields null and indexing it throws,
                // which the outer catch logs before the chain continues.
                userName = parameterValues[0];
            } else {
                BufferedReader data = multiReadRequest.getReader();
                JSONTokener tokener = new JSONTokener(data);
                JSONObject json = new JSONObject(tokener);
                // JSONObject.get throws JSONException for a missing key, so a body without both
                // keys ends in the outer catch rather than in the null check below.
                userName = json.get("username").toString();
                pwd = json.get("password").toString();
            }
            LOGGER.debug("username : " + userName);
            if (userName == null || pwd == null) {
                chain.doFilter(request, response);
                return;
            }
            // Directories are tried in mapping order and the first one that finds the name
            // supplies the user. UserNotFoundException and other errors on one directory only move
            // the search to the next, and a failure reaching the application itself returns null.
            User user = (User) transactionTemplate.execute(new TransactionCallback() {
                @Override
                public Object doInTransaction() {
                    try {
                        Application application = applicationManager.findByName("crowd");
                        List<ApplicationDirectoryMapping> applicationDirectoryMappings = application.getApplicationDirectoryMappings();
                        LOGGER.debug("Searching user in directories");
                        for (ApplicationDirectoryMapping applicationDirectoryMapping : applicationDirectoryMappings) {
                            try {
                                Directory directory = applicationDirectoryMapping.getDirectory();
                                return directoryManager.findUserByName(directory.getId(), userName);
                            } catch (UserNotFoundException e) {
                                LOGGER.debug("User does not exist in a directory, searching in next directory : " + e.getMessage());
                            } catch (Exception e) {
                                LOGGER.error(e.getMessage());
                            }
                        }
                    } catch (Exception e) {
                        LOGGER.debug(e.getMessage());
                    }
                    return null;
                }
            });
            // The template is a mutable copy of the found user, and it is the object passed to
            // updateUser.
            UserTemplate userTemplate = user != null ? new UserTemplate(user) : null;
            // reactivate users
            if (settings.getReActivateUser() && user != null && userTemplate != null && !user.isActive() && StringUtils.isNotBlank(userName)) {
                LOGGER.debug("Activating user");
                userTemplate.setActive(true);
                // The user is saved as active before the password check; if authentication throws,
                // the catch below saves the template again with the user inactive.
                directoryManager.updateUser(user.getDirectoryId(), userTemplate);
                Boolean isAuthenticate;
                try {
                    PasswordCredential passwordCredential = new PasswordCredential(pwd);
                    directoryManager.authenticateUser(user.getDirectoryId(), userName, passwordCredential);
                    isAuthenticate = true;
                    LOGGER.debug("user is authenticate...");
                    // Saves the same active template a second time once the password is confirmed.
                    directoryManager.updateUser(user.getDirectoryId(), userTemplate);
                } catch (Exception e) {
                    LOGGER.error("Authentication error : " + e.getMessage());
                    userTemplate.setActive(false);
                    directoryManager.updateUser(user.getDirectoryId(), userTemplate);
                    isAuthenticate = false;
                }
                // Groups are added only after the password is confirmed. A failure on one group is
                // logged and the loop goes on to the next.
                if (settings.getAddGroupsToReactiveUser() && isAuthenticate) {
                    // Groups come from the reactivation setting, separate from the list used for
                    // users who are already active.
                    for (String group : settings.getAddGroups()) {
                        try {
                            directoryManager.addUserToGroup(user.getDirectoryId(), user.getName(), group);
                            LOGGER.debug("User is add to group : " + group);
                        } catch (Exception e) {
                            LOGGER.error("Error  :" + e);
                            continue;
                        }
                    }
                }
            } else if (settings.getAddGroupsToActiveUser() && user != null && userTemplate != null && user.isActive() && StringUtils.isNotBlank(userName)) {
                Boolean isAuthenticate;
                try {
                    PasswordCredential passwordCredential = new PasswordCredential(pwd);
                    directoryManager.authenticateUser(user.getDirectoryId(), userName, passwordCredential);
                    isAuthenticate = true;
                } catch (Exception e) {
                    LOGGER.error("Authentication error : " + e.getMessage());
                    // The flag is changed only on the local template and no update follows, so the
                    // stored user stays as it was.
                    userTemplate.setActive(false);
                    isAuthenticate = false;
                }
                if (isAuthenticate) {
                    // Each group is added separately, and a failure on one group is logged and the
                    // loop goes on to the next.
                    for (String group : settings.getGroupsAssignToActiveUsers()) {
                        try {
                            directoryManager.addUserToGroup(user.getDirectoryId(), user.getName(), group);
                            LOGGER.debug("User is add to group : " + group);
                        } catch (Exception e) {
                            LOGGER.error("Error  :" + e);
                            continue;
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Catches parse, lookup and update failures alike, so none of them stops the request.
            LOGGER.error("Error occurred while reactivating user : ", e);
        }
        // Passes the wrapper, not the original request, so the body can still be read after this
        // filter has consumed it.
        chain.doFilter(multiReadRequest, response);
    }

    /**
     * Parses the whole body as XML and throws on malformed input, which the caller's outer catch
     * logs.
     */
    private String extractPasswordValueFromXML(String xmlBody) throws IOException, SAXException, ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Reject DTDs and external entities in the request body
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        // XInclude processing and entity expansion are turned off as well, so the parsed tree
        // holds only what the body itself contains.
        factory.setXIncludeAware(false);
        factory.setExpandEntityReferences(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        InputSource inputSource = new InputSource(new StringReader(xmlBody));
        Document document = builder.parse(inputSource);

        // item(0) returns null when no "value" element exists, and the getTextContent call then
        // throws a NullPointerException.
        Node passwordValueNode = document.getElementsByTagName("value").item(0);
        // Retrieve the value from the node
        return passwordValueNode.getTextContent();

    }

    /**
     * Nothing to release, since the filter holds no resources of its own.
     */
    @Override
    public void destroy() {

    }

    /**
     * Exposes the CrowdService given to the constructor or set later; the filter's own logic uses
     * DirectoryManager instead.
     */
    public CrowdService getCrowdService() {
        return crowdService;
    }

    /**
     * Replaces the stored CrowdService, which has no effect on doFilter.
     */
    public void setCrowdService(CrowdService crowdService) {
        this.crowdService = crowdService;
    }
}
