/*
 * Serves a Struts action that merges the request's query parameters and, when an "s" parameter
 * names one of this plugin's web items, that item's descriptor parameters into one map the view
 * reads through getParams. execute must run first: getProjectKey reads the key from that map,
 * getProject resolves and caches the Project, and isProjectWithPlans reads that cached project.
 * When a projectKey is given and the user lacks edit permission on it, the response is redirected
 * to the login page, yet the action still returns "success".
 */
package net.brilerex.plugins.bamboo;

import com.atlassian.bamboo.FeatureManager;
import com.atlassian.bamboo.project.Project;
import com.atlassian.bamboo.project.ProjectManager;
import com.atlassian.bamboo.security.BambooPermissionManager;
import com.atlassian.bamboo.utils.EscapeChars;
import com.atlassian.bamboo.ww2.BambooActionSupport;
import com.atlassian.bamboo.ww2.aware.ProjectAware;
import com.atlassian.plugin.PluginAccessor;
import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;
import com.atlassian.plugin.web.descriptors.WebItemModuleDescriptor;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts2.ServletActionContext;
import org.jetbrains.annotations.Nullable;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Custom AJAX Action that is called when it is required to display custom Bamboo web resources like extra UBWebAction
 * 
 * 
 */
public class UBWebAction extends BambooActionSupport implements ProjectAware {

	/**
	 * Joined with the "s" query value as PLUGIN_KEY:value, so s=foo gives the module key
	 * "net.brilerex.plugins.bamboo.utilityBelt:foo".
	 */
	private static final String PLUGIN_KEY = "net.brilerex.plugins.bamboo.utilityBelt";
	private static final String WEB_ITEM_SOURCE_QUERY_PARAM = "s";

	private final PluginAccessor pluginAccessor;
	private Project project;
	private String projectKey;
	
	/**
	 * Holds one string per name from the request and the web item descriptor, filled by execute
	 * and read by the template and getProjectKey.
	 */
	protected Map<String, String> params = new HashMap<String, String>();

    @Autowired
    UBWebAction(
    		@BambooImport @Qualifier("pluginAccessor") PluginAccessor pluginAccessor,
    		@BambooImport ProjectManager projectManager,
    		@BambooImport FeatureManager featureManager,
    		@BambooImport BambooPermissionManager bambooPermissionManager) {

    	this.pluginAccessor = pluginAccessor;
    	// These fields are not declared in this class, so the assignments set fields inherited
    	// from BambooActionSupport.
    	this.projectManager = projectManager;
    	this.featureManager = featureManager;
    	this.bambooPermissionManager = bambooPermissionManager;
    }

    @Nullable
    public Project getProject() {
    	// A non-null Project is cached, while a null key or null lookup leaves the field null so
    	// the lookup is retried on the next call.
    	if (project == null) {
    		final String projectKey = getProjectKey();
    		if (projectKey != null) {
    			project = projectManager.getProjectByKey(projectKey);
    		}
        }
        return project;
    }

    public String getProjectKey() {
    	// params is filled only by execute, so before that this returns null, and since null is
    	// not cached a later call reads the key again.
    	if (projectKey == null) {
    		projectKey = params.get("projectKey");
    	}
    	return projectKey;
    }
    
    @SuppressFBWarnings("DE_MIGHT_IGNORE")
    public boolean isProjectWithPlans() {
    	
    	// Stays empty when ProjectManager has no public getEmptyProjects method or the call fails,
    	// so the result then defaults to true.
    	List<Project> emptyProjects = new ArrayList<>();
    	try {
			Method getEmptyProjects = projectManager.getClass().getMethod("getEmptyProjects");
			emptyProjects = (List<Project>)getEmptyProjects.invoke(projectManager);
		} catch (NoSuchMethodException | SecurityException | IllegalAccessException | InvocationTargetException e) {
			// Simply ignore it since getEmptyProjects method does not exist
		}
    	// Reads the project field as cached by getProject rather than looking it up, so it is null
    	// if getProject has not run.
    	return !emptyProjects.contains(project);
    }

    public String execute() throws IOException {

    	/*
    	 * Parse all query params so all the parameters are available in the template
    	 * for later use.
    	 */
    	final HttpServletRequest request = ServletActionContext.getRequest();
    	
    	final Map<String, String[]> parameters = request.getParameterMap();
    	// Only the first value of a repeated parameter is kept, e.g. ?a=1&a=2 stores a=1.
    	parameters.forEach((name, values) -> {
    		params.put(name, values[0]);
    	});
    	
    	if (params.containsKey(WEB_ITEM_SOURCE_QUERY_PARAM)) {
    		
    		final String moduleKey = String.format("%s:%s", PLUGIN_KEY, params.get(WEB_ITEM_SOURCE_QUERY_PARAM));
    		// The cast assumes the enabled module under this key is a web item descriptor.
    		WebItemModuleDescriptor item = (WebItemModuleDescriptor)pluginAccessor.getEnabledPluginModule(moduleKey);
    		
    		// Merged after the request values, so a descriptor parameter overwrites a request
    		// parameter of the same name.
    		final Map<String, String> webItemParams = item.getParams();
    		
    		/*
    		 * Append all descriptor specific parameters
    		 */
    		params.putAll(webItemParams);
    	} 
    	
    	// Applied after both other sources, so a title from the request or the descriptor wins
    	// over this default.
    	if (!params.containsKey("title")) {
    		params.put("title", "Utility Belt for Bamboo");
    	}
    	
    	if (params.containsKey("projectKey")) {
    		
    		Project project = projectManager.getProjectByKey(params.get("projectKey"));
			if (!bambooPermissionManager.hasProjectEditPermission(project)) {
    			
    			/*
    			 * Redirect a user to the login page
    			 */
    			ServletActionContext.getResponse().sendRedirect(
    					administrationConfigurationAccessor.getAdministrationConfiguration().getBaseUrl() +
    					"/userlogin!doDefault.action?os_destination=" + 
    					EscapeChars.forUrl(request.getServletPath() + request.getPathInfo()));
    			
    		}
    	}
    	
        // Returned even after a redirect was sent, so the result name does not show whether access
        // was refused.
        return "success";
    }


	public PluginAccessor getPluginAccessor() {
		return pluginAccessor;
	}


	public Map<String, String> getParams() {
		return params;
	}
   
}
