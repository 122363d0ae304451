package net.brilerex.plugins.bamboo.api.v1.controllers;

import com.atlassian.bamboo.project.ProjectManager;
import com.atlassian.bamboo.security.BambooPermissionManager;
import com.atlassian.plugin.spring.scanner.annotation.imports.BambooImport;

import java.util.List;
import java.util.stream.Collectors;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Response;

import net.brilerex.plugins.bamboo.api.v1.dto.EnrichedDashboardItemDTO;
import net.brilerex.plugins.bamboo.api.v1.entities.EnrichedDashboardItem;
import net.brilerex.plugins.bamboo.api.v1.services.EnrichedDashboardService;

/**
 * Defines endpoints to Enriched Dashboard items.
 *
 *
 */
@Path("/enricheddashboard")
public class EnrichedDashboardController extends AbstractController<EnrichedDashboardItem> {

	EnrichedDashboardController(EnrichedDashboardService enrichedDashboardService, @BambooImport ProjectManager projectManager, @BambooImport BambooPermissionManager bambooPermissionManager) {
		super(enrichedDashboardService, projectManager, bambooPermissionManager);
	}

	/**
	 * Returns a list of existing Enriched Dashboard entries for a project with provided <b>projectKey</b>.
	 *
	 * @param key Plan or project key
	 * @param forDashboard Whether all the entries should be returned or only ones for a dashboard
	 * @return Enriched Dashboard entries.
	 */
	@GET
    @Produces({ "application/json" })
	@Path("/list")
	public Response list(@QueryParam("projectKey") String key, @QueryParam("forDashboard") boolean forDashboard) {

		String projectKey = toProjectKey(key);

		if (!hasProjectAdministrationRights(projectKey)) {
			return Response.status(Response.Status.UNAUTHORIZED).build();
		}

        List<EnrichedDashboardItemDTO> result = ((EnrichedDashboardService)service).findAllByProjectKey(projectKey, forDashboard).stream().
				map(EnrichedDashboardItemDTO::new).
				collect(Collectors.toList());
		return Response.ok(result).build();
	}

	/**
	 * Creates a new Enriched Dashboard entry for an entry <b>EnrichedDashboardItemDTO</b> passed in <b>JSON</b> body
	 * representation. This request is only performed when a user has permission to administer the project and
	 * the <b>id</b> attribute on the provided entry is not set. In this case all required attributes must
	 * be provided.
	 *
	 * @param item The <b>EnrichedDashboardItemDTO</b> entry that needs to be added.
	 * @return Status code <b>200</b> with details about the created configuration, <b>401</b> status code
	 * 		if a user has insufficient rights to administer the project or <b>400</b> status code
	 * 		if incorrect payload was provided.
	 */
	@PUT
	@Produces({ "application/json" })
	@Path("/list")
	public Response create(EnrichedDashboardItemDTO item) {
		if (item.getId() > 0) {
			return Response.status(Response.Status.BAD_REQUEST).build();
		}

		if (!hasProjectAdministrationRights(item.getProjectKey())) {
			return Response.status(Response.Status.UNAUTHORIZED).build();
		}

		EnrichedDashboardItem result = updateOrCreate(item);
		EnrichedDashboardItemDTO dto = new EnrichedDashboardItemDTO(result);
		return Response.ok(dto).build();
	}

	/**
	 * Returns details of a requested Enriched Dashboard item.
	 *
	 * @param id The unique identifier of the requested item.
	 * @return If an item exists, its details are returned with the code <b>200</b>. If a user has no rights
	 * 		<b>401</b> status is thrown. If a requested item does not exist <b>404</b> status is thrown.
	 */
	@GET
	@Path("/{id}")
	public Response get(@PathParam("id") int id) {

		EnrichedDashboardItem enrichedDashboardItem = service.findById(id);
		if (enrichedDashboardItem == null) {
			return Response.status(Response.Status.NOT_FOUND).build();
		}

		EnrichedDashboardItemDTO result = new EnrichedDashboardItemDTO(enrichedDashboardItem);

		/*
		 * A user may have different permissions on different projects, no data if the permission is not granted.
		 */
		if (!hasProjectAdministrationRights(result.getProjectKey())) {
			return Response.status(Response.Status.UNAUTHORIZED).build();
		}

		return Response.ok(result).build();
	}

	/**
	 * Updates an existing Enriched Dashboard entry, passed in <b>EnrichedDashboardItemDTO</b> payload. The update
	 * occurs only when a user has permission to manage the project on which the item is connected.
	 *
	 * @param id Unique identifier of a Enriched Dashboard entry.
	 * @param item The <b>EnrichedDashboardItemDTO</b> entry that needs to be updated.
	 * @return Status code <b>200</b> with details about the updated entry, <b>401</b> status code
	 * 		if a user has insufficient rights to administer the project, <b>400</b> status code
	 * 		if incorrect payload was provided or <b>404</b> if provided <b>id</b> refers the entry
	 * 		that does not exist.
	 */
	@PUT
	@Path("/{id}")
	public Response update(@PathParam("id") int id, EnrichedDashboardItemDTO item) {

		if (id != item.getId()) {
			return Response.status(Response.Status.BAD_REQUEST).build();
		}

		if (!hasProjectAdministrationRights(item.getProjectKey())) {
			return Response.status(Response.Status.UNAUTHORIZED).build();
		}

		EnrichedDashboardItem enrichedDashboardItem = service.findById(id);
		if (enrichedDashboardItem == null) {
			return Response.status(Response.Status.NOT_FOUND).build();
		}

		if (!hasProjectAdministrationRights(enrichedDashboardItem.getProjectKey())) {
			return Response.status(Response.Status.UNAUTHORIZED).build();
		}

		enrichedDashboardItem = updateOrCreate(item);
		EnrichedDashboardItemDTO dto = new EnrichedDashboardItemDTO(enrichedDashboardItem);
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

	private EnrichedDashboardItem updateOrCreate(EnrichedDashboardItemDTO item) {
		EnrichedDashboardItem enrichedDashboardItem = service.getOrCreate(item.getId());
		enrichedDashboardItem.setProjectKey(item.getProjectKey());
		enrichedDashboardItem.setName(item.getName());
		enrichedDashboardItem.setValue(item.getValue());
		enrichedDashboardItem.save();
		return enrichedDashboardItem;
	}
}
