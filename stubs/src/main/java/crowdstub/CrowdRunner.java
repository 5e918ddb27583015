package crowdstub;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.embedded.api.PasswordCredential;
import com.atlassian.crowd.manager.application.ApplicationManager;
import com.atlassian.crowd.manager.directory.DirectoryManager;
import com.atlassian.crowd.manager.mail.MailManager;
import com.atlassian.crowd.manager.permission.PermissionManager;
import com.atlassian.crowd.model.group.GroupTemplate;
import com.atlassian.crowd.model.user.UserTemplate;
import com.atlassian.sal.api.ApplicationProperties;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.lifecycle.LifecycleAware;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.opensymphony.xwork2.DefaultLocaleProvider;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.Servlet;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.text.StringEscapeUtils;
import org.apache.struts2.ActionContext;
import org.apache.struts2.dispatcher.multipart.JakartaMultiPartRequest;
import org.apache.struts2.dispatcher.multipart.MultiPartRequestWrapper;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.AutowireCapableBeanFactory;
import org.springframework.beans.factory.support.RootBeanDefinition;
import org.springframework.context.support.GenericApplicationContext;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Stand-in for the Crowd host, the host's part and no more. It serves http://localhost:PORT/crowd
 * (PORT from -Dcrowd.port, 8095 by default, 0 for a free one) on 127.0.0.1 with Jetty; holds the
 * in-memory host services in a Spring context; reads the plug-in's atlassian-plugin.xml, creates
 * its components, servlets and servlet-filter by constructor autowiring, mounts them at their
 * url-patterns and calls onStart on the LifecycleAware ones. Users log in by HTTP Basic. Struts'
 * ActionContext is bound for each request, with a MultiPartRequestWrapper for uploads. The two
 * Crowd REST login URLs authenticate the user behind the plug-in's filter. It starts with the
 * directory "Crowd Internal Directory" and the user admin (password from -Dcrowd.admin.password,
 * admin by default) in crowd-administrators, and points the plug-in at the licence-server stand-in.
 */
public class CrowdRunner {
    private static final Logger LOGGER = LoggerFactory.getLogger(CrowdRunner.class);
    private static final String REST_LOGIN = "/rest/usermanagement/1/";

    private final LicenceServerStandIn licenceServer;
    private final Server server = new Server();
    private final GenericApplicationContext context = new GenericApplicationContext();
    private final String baseUrl;

    public static void main(String[] args) throws Exception {
        CrowdRunner runner = new CrowdRunner(Integer.getInteger("crowd.port", 8095));
        LOGGER.info("Crowd stand-in with the plug-in at {} (log in as admin)", runner.getBaseUrl());
        runner.server.join();
    }

    public CrowdRunner(int port) throws Exception {
        licenceServer = new LicenceServerStandIn();
        System.setProperty("usermanagement.licence.url", licenceServer.getUrl());
        ServerConnector connector = new ServerConnector(server);
        connector.setHost("127.0.0.1");
        connector.setPort(port);
        connector.open();
        server.addConnector(connector);
        baseUrl = "http://localhost:" + connector.getLocalPort() + "/crowd";

        DirectoryManager directoryManager = new DirectoryManager();
        directoryManager.addDirectory(new Directory(1L, "Crowd Internal Directory"));
        UserTemplate admin = new UserTemplate("admin", 1L);
        admin.setDisplayName("Administrator");
        admin.setEmailAddress("admin@localhost");
        directoryManager.addUser(1L, admin, new PasswordCredential(System.getProperty("crowd.admin.password", "admin")));
        directoryManager.addGroup(1L, new GroupTemplate("crowd-administrators", 1L));
        directoryManager.addUserToGroup(1L, "admin", "crowd-administrators");

        ApplicationProperties applicationProperties = new ApplicationProperties(baseUrl);
        UserManager userManager = new UserManager(directoryManager);
        for (Object component : List.of(directoryManager, new CrowdService(directoryManager), new ApplicationManager(directoryManager),
                new TransactionTemplate(), new SchedulerService(), new MailManager(), userManager, new LoginUriProvider(applicationProperties),
                new PluginSettingsFactory(), applicationProperties, new TemplateRenderer(), new PermissionManager())) {
            context.getBeanFactory().registerSingleton(component.getClass().getName(), component);
        }
        Element plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(getClass().getResourceAsStream("/atlassian-plugin.xml")).getDocumentElement();
        for (String kind : List.of("component", "servlet", "servlet-filter")) {
            for (Element module : elements(plugin, kind)) {
                RootBeanDefinition definition = new RootBeanDefinition(Class.forName(module.getAttribute("class")));
                definition.setAutowireMode(AutowireCapableBeanFactory.AUTOWIRE_CONSTRUCTOR);
                context.registerBeanDefinition(module.getAttribute("key"), definition);
            }
        }
        context.refresh();
        for (Element imported : elements(plugin, "component-import")) {
            // An import only has to match a bean registered in this Spring context, and getBean
            // throws when none or several match, which stops startup; the host resolves imports as
            // OSGi services instead.
            context.getBean(Class.forName(imported.getAttribute("interface")));
        }
        ComponentLocator.setComponentLocator(context::getBean);

        ServletContextHandler handler = new ServletContextHandler(ServletContextHandler.NO_SESSIONS);
        handler.setContextPath("/crowd");
        // Each request logs in afresh from its HTTP Basic header and no session is kept, whereas
        // Crowd logs users in through its login form and holds the login in a session.
        handler.addFilter(new FilterHolder(basicLogin(directoryManager)), "/*", EnumSet.of(DispatcherType.REQUEST));
        handler.addFilter(new FilterHolder(strutsActionContext()), "/*", EnumSet.of(DispatcherType.REQUEST));
        // Plug-in filters run in file order after the two filters above; the location and weight
        // attributes that the host uses to order filters are not read.
        for (Element filter : elements(plugin, "servlet-filter")) {
            for (String pattern : urlPatterns(filter)) {
                handler.addFilter(new FilterHolder((Filter) context.getBean(filter.getAttribute("key"))), pattern, EnumSet.of(DispatcherType.REQUEST));
            }
        }
        for (Element servlet : elements(plugin, "servlet")) {
            for (String pattern : urlPatterns(servlet)) {
                handler.addServlet(new ServletHolder((Servlet) context.getBean(servlet.getAttribute("key"))), "/plugins/servlet" + pattern);
            }
        }
        // Unlike Crowd's login form, this page only sends a Basic challenge and, once the browser
        // answers it, redirects to os_destination or the plug-in's configure page.
        handler.addServlet(new ServletHolder(loginPage(userManager)), "/login");
        // These REST logins accept any caller, while Crowd's REST API first requires the calling
        // application's own Basic credentials.
        ServletHolder restLogin = new ServletHolder(restLogin(directoryManager));
        handler.getServletHandler().addServletWithMapping(restLogin, REST_LOGIN + "authentication");
        handler.getServletHandler().addServletWithMapping(restLogin, REST_LOGIN + "session");
        server.setHandler(handler);
        server.start();
        context.getBeansOfType(LifecycleAware.class).values().forEach(LifecycleAware::onStart);
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public <T> T getComponent(Class<T> type) {
        return context.getBean(type);
    }

    public void stop() throws Exception {
        server.stop();
        licenceServer.stop();
        context.close();
    }

    private static List<Element> elements(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        List<Element> elements = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            elements.add((Element) nodes.item(i));
        }
        return elements;
    }

    private static List<String> urlPatterns(Element module) {
        List<String> patterns = new ArrayList<>();
        for (Element pattern : elements(module, "url-pattern")) {
            patterns.add(pattern.getTextContent().trim());
        }
        return patterns;
    }

    /** Authenticates the user in the first directory that holds it. */
    private static boolean authenticate(DirectoryManager directoryManager, String name, String password) {
        for (Directory directory : directoryManager.findAllDirectories()) {
            try {
                directoryManager.findUserByName(directory.getId(), name);
            } catch (Exception e) {
                continue;
            }
            try {
                directoryManager.authenticateUser(directory.getId(), name, new PasswordCredential(password));
                return true;
            } catch (Exception e) {
                return false;
            }
        }
        return false;
    }

    /** The request's remote user is the one whose HTTP Basic credentials are right. */
    private static Filter basicLogin(DirectoryManager directoryManager) {
        return (request, response, chain) -> {
            String header = StringUtils.defaultString(((HttpServletRequest) request).getHeader("Authorization"));
            String[] credentials = header.startsWith("Basic ")
                    ? new String(Base64.getDecoder().decode(header.substring(6)), StandardCharsets.UTF_8).split(":", 2) : new String[0];
            boolean loggedIn = credentials.length == 2 && authenticate(directoryManager, credentials[0], credentials[1]);
            UserManager.setRemoteUser(loggedIn ? credentials[0] : null);
            try {
                chain.doFilter(request, response);
            } finally {
                UserManager.setRemoteUser(null);
            }
        };
    }

    /** Binds Struts' ActionContext as Crowd's Struts filter does, wrapping multipart requests. */
    private static Filter strutsActionContext() {
        return (request, response, chain) -> {
            ActionContext context = ActionContext.of().withLocale(Locale.getDefault()).withServletResponse((HttpServletResponse) response).bind();
            HttpServletRequest httpRequest = (HttpServletRequest) request;
            if (StringUtils.startsWith(httpRequest.getContentType(), "multipart/form-data")) {
                httpRequest = new MultiPartRequestWrapper(new JakartaMultiPartRequest(), httpRequest,
                        System.getProperty("java.io.tmpdir"), new DefaultLocaleProvider(), true);
            }
            context.withServletRequest(httpRequest);
            try {
                chain.doFilter(httpRequest, response);
            } finally {
                if (httpRequest instanceof MultiPartRequestWrapper) {
                    ((MultiPartRequestWrapper) httpRequest).cleanUp();
                }
                ActionContext.clear();
            }
        };
    }

    /** The login page: a Basic challenge, then back to os_destination. */
    private static HttpServlet loginPage(UserManager userManager) {
        return new HttpServlet() {
            @Override
            protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
                if (userManager.getRemoteUser() == null) {
                    response.setHeader("WWW-Authenticate", "Basic realm=\"Crowd\"");
                    response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
                } else {
                    response.sendRedirect(StringUtils.defaultIfBlank(request.getParameter("os_destination"),
                            request.getContextPath() + "/plugins/servlet/usermanagement/configure"));
                }
            }
        };
    }

    /**
     * Crowd's REST logins: authentication takes the username in the query and the password in an
     * XML body, session a JSON body with both. 200 when the password is right, else 401.
     */
    private static HttpServlet restLogin(DirectoryManager directoryManager) {
        return new HttpServlet() {
            @Override
            protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
                String body = new String(request.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                String name;
                String password;
                if (request.getRequestURI().endsWith("/authentication")) {
                    Matcher value = Pattern.compile("<value>(.*?)</value>", Pattern.DOTALL).matcher(body);
                    name = request.getParameter("username");
                    password = value.find() ? StringEscapeUtils.unescapeXml(value.group(1)) : null;
                } else {
                    JSONObject json = new JSONObject(body);
                    name = json.optString("username", null);
                    password = json.optString("password", null);
                }
                boolean authenticated = name != null && password != null && authenticate(directoryManager, name, password);
                response.setStatus(authenticated ? HttpServletResponse.SC_OK : HttpServletResponse.SC_UNAUTHORIZED);
                response.setContentType("application/json");
                // Only the name is written back, where Crowd returns the user and, for a session,
                // a token.
                response.getWriter().write(new JSONObject().put("name", name).toString());
            }
        };
    }
}
