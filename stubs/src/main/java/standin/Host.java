// Stands in for Bamboo (stubs/): loads the plugin from its atlassian-plugin.xml, as Bamboo's plugin
// framework does, and serves its REST module, its action and its web panel on localhost.
package standin;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.bamboo.FeatureManager;
import com.atlassian.bamboo.build.CustomPreBuildAction;
import com.atlassian.bamboo.buildqueue.manager.CustomPreBuildQueuedAction;
import com.atlassian.bamboo.chains.plugins.PostChainAction;
import com.atlassian.bamboo.credentials.CredentialsAccessor;
import com.atlassian.bamboo.repository.RepositoryDefinitionManager;
import com.atlassian.bamboo.security.SecureTokenServiceImpl;
import com.atlassian.bamboo.v2.build.BuildContext;
import com.atlassian.plugin.ModuleDescriptor;
import com.atlassian.plugin.Plugin;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.plugin.osgi.bridge.external.PluginRetrievalService;
import com.atlassian.plugin.web.ContextProvider;
import com.atlassian.plugin.web.descriptors.WebItemModuleDescriptor;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.atlassian.spring.container.ContainerManager;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.opensymphony.xwork2.Action;
import com.opensymphony.xwork2.ActionContext;
import com.sun.jersey.api.core.DefaultResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.spi.container.ContainerRequest;
import com.sun.jersey.spi.container.ContainerRequestFilter;
import com.sun.jersey.spi.container.servlet.ServletContainer;

import freemarker.template.Configuration;
import freemarker.template.TemplateException;

import io.atlassian.fugue.Option;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.DocumentBuilderFactory;

import net.java.ao.EntityManager;
import net.java.ao.RawEntity;
import net.java.ao.builder.EntityManagerBuilder;
import net.java.ao.schema.Case;
import net.java.ao.schema.TableAnnotationTableNameConverter;
import net.java.ao.schema.UnderscoreFieldNameConverter;
import net.java.ao.schema.UnderscoreTableNameConverter;

import org.codehaus.jackson.jaxrs.JacksonJsonProvider;
import org.codehaus.jackson.map.ObjectMapper;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.context.support.GenericApplicationContext;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class Host {

    private final ClassLoader loader = Thread.currentThread().getContextClassLoader();
    private final Configuration templates = new Configuration(Configuration.VERSION_2_3_34);
    private final AnnotationConfigApplicationContext context = new AnnotationConfigApplicationContext();
    private final Element descriptor;
    private final String baseUrl;
    private final Store store;
    private final Builds builds;
    private final Server server;

    /** Starts the stand-in: the settings file is the optional argument, the port the property standin.port (8085). */
    public static void main(String[] args) throws Exception {
        start(args.length > 0 ? Path.of(args[0]) : null, Integer.getInteger("standin.port", 8085), null);
    }

    /** Loads the plugin on the class path with the settings (null for the shipped ones) and serves it on localhost. */
    public static Host start(Path settings, int port, Consumer<GenericApplicationContext> beforeLoad) throws Exception {
        return new Host(settings, port, beforeLoad);
    }

    private Host(Path settings, int port, Consumer<GenericApplicationContext> beforeLoad) throws Exception {
        baseUrl = "http://localhost:" + port;
        try (InputStream in = loader.getResourceAsStream("atlassian-plugin.xml")) {
            descriptor = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        }
        try (InputStream in = settings != null ? Files.newInputStream(settings) : Host.class.getResourceAsStream("settings.properties")) {
            store = new Store(in, baseUrl);
        }
        builds = new Builds(store);
        templates.setClassLoaderForTemplateLoading(loader, "");
        String pluginKey = descriptor.getAttribute("key");
        System.out.println("Loading plugin " + pluginKey);

        Map<String, String> pluginParameters = params(first(descriptor, "plugin-info"));
        Plugin plugin = () -> new PluginInformation(pluginParameters);
        Map<String, ModuleDescriptor<?>> webItems = new HashMap<>();
        for (Element webItem : elements(descriptor, "web-item")) {
            Map<String, String> itemParams = params(webItem);
            webItems.put(pluginKey + ":" + webItem.getAttribute("key"), (WebItemModuleDescriptor) () -> itemParams);
        }
        context.registerBean("pluginAccessor", PluginAccessor.class, () -> webItems::get);
        context.registerBean("buildLoggerManager", Builds.class, () -> builds);
        context.registerBean(Store.class, () -> store);
        // The plugin's entities live in an in-memory HSQLDB database named after the port, so they
        // are lost when the JVM ends, unlike Bamboo, where Active Objects keeps them in the host's
        // own database.
        context.registerBean(ActiveObjects.class, () -> new ActiveObjects(entityManager(port)));
        context.registerBean(PluginRetrievalService.class, () -> () -> plugin);
        // The license manager always gives no license, so the plugin sees itself as unlicensed, as
        // it would in Bamboo only when no license is installed for it.
        context.registerBean(PluginLicenseManager.class, () -> Option::none);
        context.registerBean(TransactionTemplate.class, Transactions::new);
        context.registerBean(SecureTokenServiceImpl.class);
        context.registerBean(FeatureManager.class, () -> new FeatureManager() { });
        context.registerBean(CredentialsAccessor.class, () -> new CredentialsAccessor() { });
        context.registerBean(RepositoryDefinitionManager.class, () -> new RepositoryDefinitionManager() { });
        if (beforeLoad != null) {
            beforeLoad.accept(context);
        }
        context.scan(pluginPackage());
        context.refresh();
        ContainerManager.setContext(context);

        for (Element module : elements(descriptor, "preBuildQueuedAction")) {
            builds.preBuildQueuedActions.add((CustomPreBuildQueuedAction) create(module.getAttribute("class")));
        }
        for (Element module : elements(descriptor, "preBuildAction")) {
            builds.preBuildActions.add((CustomPreBuildAction) create(module.getAttribute("class")));
        }
        for (Element module : elements(descriptor, "postChainAction")) {
            builds.postChainActions.add((PostChainAction) create(module.getAttribute("class")));
        }

        server = new Server(new InetSocketAddress("localhost", port));
        ServletContextHandler handler = new ServletContextHandler();
        Element rest = first(descriptor, "rest");
        DefaultResourceConfig resources = new DefaultResourceConfig();
        resources.getSingletons().add(new JacksonJsonProvider());
        resources.getFeatures().put(ResourceConfig.FEATURE_DISABLE_WADL, true);
        resources.getContainerRequestFilters().add(new JsonByDefault());
        ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
        scanner.addIncludeFilter(new AnnotationTypeFilter(javax.ws.rs.Path.class));
        for (BeanDefinition resource : scanner.findCandidateComponents(first(rest, "package").getTextContent().trim())) {
            resources.getSingletons().add(create(resource.getBeanClassName()));
        }
        String restUrl = "/rest" + rest.getAttribute("path") + "/" + rest.getAttribute("version");
        handler.addServlet(new ServletHolder(new ServletContainer(resources)), restUrl + "/*");
        handler.addServlet(new ServletHolder(new QueueServlet()), "/rest/api/latest/queue/*");
        for (Element xworkPackage : elements(descriptor, "package")) {
            if (xworkPackage.getParentNode().getNodeName().equals("xwork")) {
                handler.addServlet(new ServletHolder(new ActionServlet(xworkPackage)), xworkPackage.getAttribute("namespace") + "/*");
                for (Element action : elements(xworkPackage, "action")) {
                    System.out.println("Action: " + baseUrl + xworkPackage.getAttribute("namespace") + "/" + action.getAttribute("name") + ".action");
                }
            }
        }
        handler.addServlet(new ServletHolder(new PanelServlet()), "/panel/*");
        for (Element panel : elements(descriptor, "web-panel")) {
            System.out.println("Web panel: " + baseUrl + "/panel/" + panel.getAttribute("key"));
        }
        server.setHandler(handler);
        server.start();
        System.out.println("REST module: " + baseUrl + restUrl);
        System.out.println("Queue a build: POST " + baseUrl + "/rest/api/latest/queue/{planKey}");
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public Store getStore() {
        return store;
    }

    public Builds getBuilds() {
        return builds;
    }

    public GenericApplicationContext getContext() {
        return context;
    }

    public void stop() throws Exception {
        server.stop();
        context.close();
    }

    /** Creates a module of the plugin as the plugin framework does, its constructor's arguments resolved from the context. */
    private Object create(String className) throws ClassNotFoundException {
        Object module = context.getAutowireCapableBeanFactory().createBean(loader.loadClass(className));
        System.out.println("Created module " + className);
        return module;
    }

    /** The package that holds every class the descriptor names: the one scanned for the plugin's components. */
    private String pluginPackage() {
        String common = null;
        for (Element element : elements(descriptor, "*")) {
            String name = element.getNodeName().equals("entity") ? element.getTextContent().trim() : element.getAttribute("class");
            if (!name.isEmpty()) {
                String current = name.substring(0, name.lastIndexOf('.'));
                while (common != null && !(current + ".").startsWith(common + ".")) {
                    common = common.substring(0, Math.max(common.lastIndexOf('.'), 0));
                }
                common = common == null ? current : common;
            }
        }
        return common;
    }

    @SuppressWarnings("unchecked")
    private EntityManager entityManager(int port) {
        try {
            EntityManager entityManager = EntityManagerBuilder.url("jdbc:hsqldb:mem:standin" + port).username("SA").password("").none()
                    .tableNameConverter(new TableAnnotationTableNameConverter(new UnderscoreTableNameConverter(Case.UPPER)))
                    .fieldNameConverter(new UnderscoreFieldNameConverter(Case.UPPER))
                    .build();
            List<Class<? extends RawEntity<?>>> entities = new ArrayList<>();
            for (Element entity : elements(first(descriptor, "ao"), "entity")) {
                entities.add((Class<? extends RawEntity<?>>) loader.loadClass(entity.getTextContent().trim()));
            }
            entityManager.migrate(entities.toArray(new Class[0]));
            return entityManager;
        } catch (Exception e) {
            throw new IllegalStateException("The plugin's entities could not be migrated", e);
        }
    }

    private void render(String location, Object model, HttpServletResponse response) throws IOException {
        response.setContentType("text/html;charset=UTF-8");
        try {
            templates.getTemplate(location.replaceFirst("^/", "")).process(model, response.getWriter());
        } catch (TemplateException e) {
            throw new IOException(e);
        }
    }

    private static List<Element> elements(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        List<Element> result = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            result.add((Element) nodes.item(i));
        }
        return result;
    }

    private static Element first(Element parent, String tag) {
        return elements(parent, tag).get(0);
    }

    /** The element's params: each a param with its name, and its value attribute or text. */
    private static Map<String, String> params(Element element) {
        Map<String, String> params = new LinkedHashMap<>();
        for (Element param : elements(element, "param")) {
            params.put(param.getAttribute("name"), param.hasAttribute("value") ? param.getAttribute("value") : param.getTextContent().trim());
        }
        return params;
    }

    /** The REST module answers JSON to a request that accepts any type. */
    private static class JsonByDefault implements ContainerRequestFilter {
        @Override
        public ContainerRequest filter(ContainerRequest request) {
            String accept = request.getHeaderValue("Accept");
            if (accept == null || accept.trim().equals("*/*")) {
                request.getRequestHeaders().putSingle("Accept", "application/json");
            }
            return request;
        }
    }

    /** One transaction at a time. */
    private static class Transactions implements TransactionTemplate {
        @Override
        public synchronized <T> T execute(TransactionCallback<T> action) {
            return action.doInTransaction();
        }
    }

    /** POST /rest/api/latest/queue/{planKey}?bamboo.variable.NAME=value runs a build and answers its result. */
    private class QueueServlet extends HttpServlet {
        @Override
        protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
            String planKey = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1);
            Store.Chain chain = store.getChain(planKey);
            if (chain == null) {
                response.sendError(HttpServletResponse.SC_NOT_FOUND, "No plan " + planKey);
                return;
            }
            Map<String, String> manualVariables = new HashMap<>();
            request.getParameterMap().forEach((name, values) -> {
                if (name.startsWith("bamboo.variable.")) {
                    manualVariables.put(name.substring("bamboo.variable.".length()), values[0]);
                }
            });
            // The answer carries the build's final state, because the build has already run,
            // unlike Bamboo's queue resource, which answers while the build is still queued.
            BuildContext buildContext = builds.queue(chain, manualVariables);
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put("planKey", planKey);
            answer.put("buildNumber", buildContext.getPlanResultKey().getBuildNumber());
            answer.put("buildResultKey", buildContext.getPlanResultKey().getKey());
            answer.put("state", buildContext.getBuildResult().getBuildState());
            response.setContentType("application/json");
            new ObjectMapper().writeValue(response.getOutputStream(), answer);
        }
    }

    /** /NAMESPACE/NAME.action: the action made by Spring, execute(), then its result's template with the action as the model. */
    private class ActionServlet extends HttpServlet {
        private final Element xworkPackage;

        ActionServlet(Element xworkPackage) {
            this.xworkPackage = xworkPackage;
        }

        @Override
        protected void service(HttpServletRequest request, HttpServletResponse response) throws IOException {
            for (Element action : elements(xworkPackage, "action")) {
                if (("/" + action.getAttribute("name") + ".action").equals(request.getPathInfo())) {
                    // Nothing copies the request's parameters onto the action, unlike XWork, whose
                    // interceptors set them before execute() runs, so an action here can read them
                    // only from the bound servlet request.
                    ActionContext.of().withServletRequest(request).withServletResponse(response).bind();
                    try {
                        Object module = create(action.getAttribute("class"));
                        String result = ((Action) module).execute();
                        for (Element resultElement : elements(action, "result")) {
                            if (resultElement.getAttribute("name").equals(result) && !response.isCommitted()) {
                                render(resultElement.getTextContent().trim(), module, response);
                            }
                        }
                    } catch (IOException e) {
                        throw e;
                    } catch (Exception e) {
                        throw new IOException(e);
                    } finally {
                        ActionContext.clear();
                    }
                    return;
                }
            }
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }

    /** /panel/KEY: the web panel's context provider made, given its params, and the panel's template rendered with its context. */
    private class PanelServlet extends HttpServlet {
        @Override
        protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
            for (Element panel : elements(descriptor, "web-panel")) {
                if (("/" + panel.getAttribute("key")).equals(request.getPathInfo())) {
                    Element provider = first(panel, "context-provider");
                    try {
                        ContextProvider contextProvider = (ContextProvider) create(provider.getAttribute("class"));
                        contextProvider.init(params(provider));
                        // The provider gets an empty context, unlike Bamboo, where it gets the
                        // context of the page that shows the panel.
                        render(first(panel, "resource").getAttribute("location"), contextProvider.getContextMap(new HashMap<>()), response);
                    } catch (ClassNotFoundException e) {
                        throw new IOException(e);
                    }
                    return;
                }
            }
            response.sendError(HttpServletResponse.SC_NOT_FOUND);
        }
    }
}
