package net.brilerex.plugins.bamboo.api.v1.controllers;

import com.atlassian.bamboo.project.ProjectManager;
import com.atlassian.bamboo.security.BambooPermissionManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;

import java.util.List;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import net.brilerex.plugins.bamboo.api.v1.dto.AutoRetryConfigDTO;
import net.brilerex.plugins.bamboo.api.v1.entities.AutoRetryConfig;
import net.brilerex.plugins.bamboo.api.v1.services.AutoRetryService;
import net.brilerex.plugins.bamboo.autoretry.AutoRetryStatus;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Provides REST endpoints to manage CRUD operations with Auto Retry configurations.
 */
@Path("/autoretry")
public class AutoRetryController extends AbstractController<AutoRetryConfig> {

	@Inject
	@Autowired
    AutoRetryController(AutoRetryService autoRetryService, @BambooImport BambooPermissionManager bambooPermissionManager, @BambooImport ProjectManager projectManager) {
		super(autoRetryService, projectManager, bambooPermissionManager);
	}


	
	/**
	 * Returns a list of existing Auto Retry configurations for a project with provided <b>projectKey</b>.
	 * 
	 * <h2>Request path:</h2>
	 * 		<code>/autoretry/list?projectKey={projectKey}</code>
	 * 
	 * <h2>Available parameters:</h2>
	 * 		<code>projectKey</code> - Required parameter
	 * 			- The key of particular project.
	 * 
	 * <h2>Example response:</h2>
	 * 		<pre>
	 * 			<code>
	 * 				[{
	 * 					"id": 2,
	 * 					"name": "ROM-DEV Auto Retry",
	 * 					"planKey": "ROM-DEV",
	 * 					"planName": "Weekly Plan",
	 * 					"projectKey": "ROM",
	 * 					"projectName": "Romantic Project",
	 * 					"timeout": 8,
	 * 					"retries": 8,
	 * 					"rerun": true
	 * 				}]
	 * 			</code>
	 * 		</pre>
	 * 
	 * @param projectKey The key of particular project.
	 * @return List of Auto Retry configurations in <b>JSON</b> representation.
	 */
	@GET
	@Produces({ "application/json" })
	@Path("/list")
	public Response list(@QueryParam("projectKey") String projectKey) {

		if (!hasProjectAdministrationRights(projectKey)) {
			return Response.status(Response.Status.UNAUTHORIZED).build();
		}

		final List<AutoRetryConfig> autoRetryConfigs = service.findAllByProjectKey(projectKey);
		final List<AutoRetryConfigDTO> result = autoRetryConfigs.stream().map(AutoRetryConfigDTO::new).collect(Collectors.toList());
		return Response.ok(result).build();
	}

	/**
	 * Creates a new Auto Retry configuration for an entry <b>AutoRetryConfigDTO</b> passed in <b>JSON</b> body
	 * representation. This request is only performed when a user has permission to administer the project and
	 * the plan's project, and the <b>id</b> attribute on the provided entry is not set. In this case all required
	 * attributes must be provided.
	 * 
	 * <h2>Request path:</h2>
	 * 		<code>/autoretry/list</code>
	 * 
	 * <h2>Available payload parameters:</h2>
	 * 		<pre>
	 * 			<code>
	 * 				{
	 * 					"id": 0,
	 * 					"name": "ROM-DEV Auto Retry",
	 * 					"planKey": "ROM-DEV",
	 * 					"planName": "Weekly Plan",
	 * 					"projectKey": "ROM",
	 * 					"projectName": "Romantic Project",
	 * 					"timeout": 8,
	 * 					"retries": 8,
	 * 					"rerun": true
	 * 				}
	 * 			</code>
	 * 		</pre>
	 * 
	 * 		<code>id</code> - Empty parameter
	 * 			- The auto increment id of particular Auto Retry configuration. An empty identifier must be used
	 * 				if an entry is to be saved.
	 * 			
	 * 		<code>name</code> - Required parameter
	 * 			- The name for this Auto Retry configuration. The name is used to easily
	 * 				define particular Auto Retry plus value in case it needs to be updated
	 * 				or deleted in future.
	 * 
	 * 		<code>planKey</code> - Required parameter
	 * 			- Build plan key on which the Auto Retry should be applied.
	 *  
	 * 		<code>projectKey</code> - Required parameter
	 * 			- Defines the project.
	 * 
	 * 		<code>timeout</code> - Required parameter
	 * 			- Timeout between retries in <b>minutes</b>.
	 * 
	 * 		<code>retries</code> - Required parameter
	 * 			- Number of retries as integer
	 * 
	 * 		<code>rerun</code> - Required parameter
	 * 			- Add 'rerun' to plans that were not triggered as 'rerun'.
	 * 
	 * <h2>Example response:</h2>
	 * 		<pre>
	 * 			<code>
	 * 				{
	 * 					"id": 2,
	 * 					"name": "ROM-DEV Auto Retry",
	 * 					"planKey": "ROM-DEV",
	 * 					"planName": "Weekly Plan",
	 * 					"projectKey": "ROM",
	 * 					"projectName": "Romantic Project",
	 * 					"timeout": 8,
	 * 					"retries": 8,
	 * 					"rerun": true
	 * 				}
	 * 			</code>
	 * 		</pre>
	 * 
	 * @param item The <b>AutoRetryConfigDTO</b> entry that needs to be added.
	 * @return Status code <b>200</b> with details about the created configuration, <b>401</b> status code 
	 * 		if a user has insufficient rights to administer the project or <b>400</b> status code
	 * 		if incorrect payload was provided.
	 */
	@PUT
	@Produces({ "application/json" })
	@Path("/list")
	public Response create(AutoRetryConfigDTO item) {
		
		if (item.getId() > 0) {
			return Response.status(Response.Status.BAD_REQUEST).build();
		}
		
		if (!hasProjectAdministrationRights(item.getProjectKey()) || !hasProjectAdministrationRights(item.getPlanKey())) {
			return Response.status(Response.Status.UNAUTHORIZED).build();
		}
		
		AutoRetryConfig autoRetryConfig = updateOrCreate(item);
		AutoRetryConfigDTO dto = new AutoRetryConfigDTO(autoRetryConfig);
		return Response.ok(dto).build();
	}

	/**
	 * Returns details of a requested Auto Retry configuration.
	 * 
	 * <h2>Request path:</h2>
	 * 		<code>/autoretry/{id}</code>
	 * 
	 * <h2>Available parameters:</h2>
	 * 		<code>id</code> - Required parameter
	 * 			- The identifier of the requested item.
	 * 
	 * <h2>Example response:</h2>
	 * 		<pre>
	 * 			<code>
	 * 				{
	 * 					"id": 2,
	 * 					"name": "ROM-DEV Auto Retry",
	 * 					"planKey": "ROM-DEV",
	 * 					"planName": "Weekly Plan",
	 * 					"projectKey": "ROM",
	 * 					"projectName": "Romantic Project",
	 * 					"timeout": 8,
	 * 					"retries": 8,
	 * 					"rerun": true
	 * 				}
	 * 			</code>
	 * 		</pre>
	 * 
	 * @param id The unique identifier of the requested item.
	 * @return If an item exists, its details are returned with the code <b>200</b>. If a user has no rights
	 * 		<b>401</b> status is thrown. If a requested item does not exist <b>404</b> status is thrown.
	 */
	@GET
	@Path("/{id}")
	public Response get(@PathParam("id") int id) {

		AutoRetryConfig autoRetryConfig = service.findById(id);
		if (autoRetryConfig != null) {
			
			if (!hasProjectAdministrationRights(autoRetryConfig.getProjectKey())) {
				return Response.status(Response.Status.UNAUTHORIZED).build();
			}
			
			final AutoRetryConfigDTO result = new AutoRetryConfigDTO(autoRetryConfig);
			return Response.ok(result).build();
		} else {
			return Response.status(Response.Status.NOT_FOUND).build();
		}
	}

	/**
	 * Updates an existing Auto Retry configuration, passed in <b>AutoRetryConfigDTO</b> payload. The update
	 * occurs only when a user has permission to manage the project on which the item is connected, and the
	 * project and plan's project that the payload names.
	 * 
	 * <h2>Request path:</h2>
	 * 		<code>/autoretry/{id}</code>
	 * 
	 * <h2>Available payload parameters:</h2>
	 * 		<pre>
	 * 			<code>
	 * 				{
	 * 					"id": 2,
	 * 					"name": "ROM-DEV Auto Retry",
	 * 					"planKey": "ROM-DEV",
	 * 					"planName": "Weekly Plan",
	 * 					"projectKey": "ROM",
	 * 					"projectName": "Romantic Project",
	 * 					"timeout": 8,
	 * 					"retries": 8,
	 * 					"rerun": true
	 * 				}
	 * 			</code>
	 * 		</pre>
	 * 
	 * 		<code>id</code> - Required parameter
	 * 			- The identifier of the updated item.
	 * 			
	 * 		<code>name</code> - Required parameter
	 * 			- The name for this Auto Retry configuration. The name is used to easily
	 * 				define particular Auto Retry plus value in case it needs to be updated
	 * 				or deleted in future.
	 * 
	 * 		<code>planKey</code> - Required parameter
	 * 			- Build plan key on which the Auto Retry should be applied.
	 *  
	 * 		<code>projectKey</code> - Required parameter
	 * 			- Defines the project.
	 * 
	 * 		<code>timeout</code> - Required parameter
	 * 			- Timeout between retries in <b>minutes</b>.
	 * 
	 * 		<code>retries</code> - Required parameter
	 * 			- Number of retries as integer
	 * 
	 * 		<code>rerun</code> - Required parameter
	 * 			- Add 'rerun' to plans that were not triggered as 'rerun'.
	 * 
	 * <h2>Example response:</h2>
	 * 		<pre>
	 * 			<code>
	 * 				{
	 * 					"id": 2,
	 * 					"name": "ROM-DEV Auto Retry",
	 * 					"planKey": "ROM-DEV",
	 * 					"planName": "Weekly Plan",
	 * 					"projectKey": "ROM",
	 * 					"projectName": "Romantic Project",
	 * 					"timeout": 8,
	 * 					"retries": 8,
	 * 					"rerun": true
	 * 				}
	 * 			</code>
	 * 		</pre>
	 * 
	 * @param id Unique identifier of a Auto Retry configuration.
	 * @param item The <b>AutoRetryConfigDTO</b> entry that needs to be updated.
	 * @return Status code <b>200</b> with details about the updated configuration, <b>401</b> status code 
	 * 		if a user has insufficient rights to administer the project, <b>400</b> status code 
	 * 		if incorrect payload was provided or <b>404</b> if provided <b>id</b> refers the entry
	 * 		that does not exist.
	 */
	@PUT
	@Path("/{id}")
	public Response update(@PathParam("id") int id, AutoRetryConfigDTO item) {
		
		if (id != item.getId()) {
			return Response.status(Response.Status.BAD_REQUEST).build();
		}

		AutoRetryConfig autoRetryConfig = service.findById(id);
		if (autoRetryConfig == null) {
			return Response.status(Response.Status.NOT_FOUND).build();
		}
		
		if (!hasProjectAdministrationRights(autoRetryConfig.getProjectKey())
				|| !hasProjectAdministrationRights(item.getProjectKey()) || !hasProjectAdministrationRights(item.getPlanKey())) {
			return Response.status(Response.Status.UNAUTHORIZED).build();
		}
		
		autoRetryConfig = updateOrCreate(item);
		AutoRetryConfigDTO dto = new AutoRetryConfigDTO(autoRetryConfig);
		return Response.ok(dto).build();
	}

	/**
	 * Deletes an entry in case if a user has permission to administer it within connected
	 * project.
	 *
	 * @param id The identifier of the item that is subjected for delete operation.
	 */
	@DELETE
	@Path("/{id}")
	public Response delete(@PathParam("id") int id) {
		return deleteById(id);
	}

	@GET
	@Path("/status/{planResultKey}")
	public AutoRetryStatus status(@PathParam("planResultKey") String planResultKey) {
		return ((AutoRetryService) service).getAutoRetryStatusFor(planResultKey);
	}

	private AutoRetryConfig updateOrCreate(AutoRetryConfigDTO item) {
		AutoRetryConfig autoRetryConfig = service.getOrCreate(item.getId());
		autoRetryConfig.setName(item.getName());
		autoRetryConfig.setPlanKey(item.getPlanKey());
		autoRetryConfig.setProjectKey(item.getProjectKey());
		autoRetryConfig.setTimeout(item.getTimeout());
		autoRetryConfig.setRetries(item.getRetries());
		autoRetryConfig.setRerun(item.isRerun());
		autoRetryConfig.save();
		return autoRetryConfig;
	}
}
