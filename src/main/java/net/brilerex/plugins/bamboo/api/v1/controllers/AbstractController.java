package net.brilerex.plugins.bamboo.api.v1.controllers;

import com.atlassian.bamboo.plan.PlanKey;
import com.atlassian.bamboo.plan.PlanKeys;
import com.atlassian.bamboo.project.Project;
import com.atlassian.bamboo.project.ProjectManager;
import com.atlassian.bamboo.security.BambooPermissionManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;

import javax.ws.rs.core.Response;

import net.brilerex.plugins.bamboo.api.v1.entities.AbstractEntity;
import net.brilerex.plugins.bamboo.api.v1.services.Service;

/**
 * The base class for most of the controllers in Utility Belt for Bamboo plugin.
 *
 * <p>The class defines core helper methods commonly used by most of endpoints to accomplish service calls, validation or permission checks.
 *
 *
 */
public abstract class AbstractController<T extends AbstractEntity> {

	private final ProjectManager projectManager;
	private final BambooPermissionManager bambooPermissionManager;
	
	protected Service<T> service;
	
    AbstractController(@BambooImport ProjectManager projectManager, @BambooImport BambooPermissionManager bambooPermissionManager) {
		this.projectManager = projectManager;
		this.bambooPermissionManager = bambooPermissionManager;
	}

    AbstractController(Service<T> service, ProjectManager projectManager, BambooPermissionManager bambooPermissionManager) {
		this(projectManager, bambooPermissionManager);
		this.service = service;
	}

	/**
	 * Deletes an entry via service's <b>service</b> method delete method occurs only in the case
	 * when item to delete exists and a user has permission to administer this item's project, which
	 * it connected to.
	 *
	 * <p>If operation is successfully completed a status code <b>204</b> occurs, otherwise
	 * properly, <b>401</b> or <b>404</b> error code is returned if the parameters or credentials are broken.
	 *
	 * @param id The identifier of the item that is subjected for delete operation.
	 */
	Response deleteById(int id) {

		T item = service.findById(id);
        if (item == null) {
			return Response.status(Response.Status.NOT_FOUND).build();
		} else if (!hasProjectAdministrationRights(item.getProjectKey())) {
			return Response.status(Response.Status.UNAUTHORIZED).build();
		}

		service.deleteById(id);
        return Response.noContent().build();
    }

	/**
	 * Reformats the string that is potentially a project/plan key to a project key only. The idea is the
	 * following: in some cases there is impossible to define the project key, but plan and plan key though.
	 * Also when the method is called with project key as a parameter, nothing is done, plain project key is returned.
	 *
	 * @param key String that may be a project or plan key.
	 * @return Properly formatted, possibly project key.
	 */
	String toProjectKey(String key) {
		if (key != null && key.contains("-")) {
			final PlanKey planKey = PlanKeys.getPlanKey(key);
		    return PlanKeys.getProjectKeyPart(planKey);
		}
		return key;
	}

	/**
	 * Checks the permissions of a logged in user for a provided <b>projectKey</b>.
	 *
	 * @param key Project key to define if a user has permission to administer this project.
	 * @return <b>true</b> if a user has permission to administer provided project key, <b>false</b> otherwise.
	 */
	boolean hasProjectAdministrationRights(String key) {
		final String projectKey = toProjectKey(key);
		Project project = projectManager.getProjectByKey(projectKey);
		return bambooPermissionManager.hasProjectEditPermission(project);
	}
}
