/*
 * Exposes REST endpoints that list, create, update and delete a project's variables through
 * ProjectVariablesService, returning ProjectVariableDTOs tagged with the project key from the
 * request. Every endpoint first checks edit permission with the inherited
 * hasProjectAdministrationRights, which reduces a plan key such as ROM-DEV to ROM. Update and
 * delete take both the variable id and the project key from the JSON body, and belongsToProject
 * makes them answer 404 unless a variable with that id is listed under that project.
 */
package net.brilerex.plugins.bamboo.api.v1.controllers;

import com.atlassian.bamboo.project.ProjectManager;
import com.atlassian.bamboo.security.BambooPermissionManager;
import com.atlassian.bamboo.variable.VariableDefinition;
import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;

import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import net.brilerex.plugins.bamboo.api.v1.dto.ProjectVariableDTO;
import net.brilerex.plugins.bamboo.api.v1.services.ProjectVariablesService;

/**
 * Provides REST endpoints to manage CRUD operations with Project Variables.
 *
 *
 */
@Path("/projectvariables")
public class ProjectVariablesController extends AbstractController {

	/**
	 * Used for every data call in place of the inherited service field, which the two-argument
	 * superclass constructor leaves unset.
	 */
	private final ProjectVariablesService projectVariablesService;

	ProjectVariablesController(ProjectVariablesService projectVariablesService, @BambooImport ProjectManager projectManager, @BambooImport BambooPermissionManager bambooPermissionManager) {
		super(projectManager, bambooPermissionManager);
		this.projectVariablesService = projectVariablesService;
	}

	/**
	 * Returns a list of existing project variables for a provided project.
	 *
	 * @param projectKey The key of particular project.
	 * @return List of project variables in <b>JSON</b> representation.
	 */
	@GET
	@Produces({ "application/json" })
	@Path("/list")
	public Response list(@QueryParam("projectKey") String projectKey) {

		// The permission check trims a plan key to its project part, but the lookup below uses
		// projectKey exactly as sent.
		if (!hasProjectAdministrationRights(projectKey)) {
			return Response.status(Response.Status.UNAUTHORIZED).build();
		}

		List<ProjectVariableDTO> result = projectVariablesService.findAllByProjectKey(projectKey).stream().
				map(variable -> new ProjectVariableDTO(variable, projectKey)).
				collect(Collectors.toList());
		return Response.ok(result).build();
	}

	/**
	 * Creates a new project variable. A payload that already carries an id is rejected.
	 */
	@PUT
	@Path("/list")
	public Response create(ProjectVariableDTO projectVariable) {
		// A missing or non-positive id counts as new: id null or 0 passes, id 5 yields 400.
		if (projectVariable.getId() != null && projectVariable.getId() > 0) {
			return Response.status(Response.Status.BAD_REQUEST).build();
		}

		if (!hasProjectAdministrationRights(projectVariable.getProjectKey())) {
			return Response.status(Response.Status.UNAUTHORIZED).build();
		}

		VariableDefinition globalVariable = projectVariablesService.createVariableDefinition(projectVariable);
		ProjectVariableDTO dto = new ProjectVariableDTO(globalVariable, projectVariable.getProjectKey());
		return Response.ok(dto).build();
	}

	/**
	 * Updates an existing project variable.
	 */
	@PUT
	@Path("/{id}")
	public Response update(ProjectVariableDTO projectVariable) {
		// Rights are checked before existence, so a caller without edit rights on the named
		// project gets 401 whether or not the id exists.
		if (!hasProjectAdministrationRights(projectVariable.getProjectKey())) {
			return Response.status(Response.Status.UNAUTHORIZED).build();
		}

		// Blocks pairing a project the caller administers with a variable id from another project;
		// such a pair yields 404.
		if (!belongsToProject(projectVariable)) {
			return Response.status(Response.Status.NOT_FOUND).build();
		}

		VariableDefinition globalVariable = projectVariablesService.updateVariable(projectVariable);
		// A null result from the service is also answered with 404.
		if (globalVariable == null) {
			return Response.status(Response.Status.NOT_FOUND).build();
		}

		return Response.ok(new ProjectVariableDTO(globalVariable, projectVariable.getProjectKey())).build();
	}

	/**
	 * The {id} path segment is not bound; the id and project key both come from the request body.
	 */
	@DELETE
	@Path("/{id}")
	public Response delete(ProjectVariableDTO projectVariable) {
		if (!hasProjectAdministrationRights(projectVariable.getProjectKey())) {
			return Response.status(Response.Status.UNAUTHORIZED).build();
		}
		if (!belongsToProject(projectVariable)) {
			return Response.status(Response.Status.NOT_FOUND).build();
		}
		boolean success = projectVariablesService.deleteById(projectVariable.getId());
		// deleteById reports by boolean: true gives 204 No Content, false gives 404.
		Response.ResponseBuilder response = success ? Response.noContent() : Response.status(Response.Status.NOT_FOUND);
		return response.build();
	}

	private boolean belongsToProject(ProjectVariableDTO projectVariable) {
		final Long id = projectVariable.getId();
		// A payload without an id cannot match any variable, so update and delete answer 404 for
		// it.
		if (id == null) {
			return false;
		}
		List<VariableDefinition> variables = projectVariablesService.findAllByProjectKey(projectVariable.getProjectKey());
		// Scans every variable of the payload's project; longValue() unboxes so the match compares
		// numeric values.
		return variables.stream().anyMatch(variable -> variable.getId() == id.longValue());
	}
}
