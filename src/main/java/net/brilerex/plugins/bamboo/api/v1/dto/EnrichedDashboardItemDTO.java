package net.brilerex.plugins.bamboo.api.v1.dto;

import net.brilerex.plugins.bamboo.api.v1.entities.EnrichedDashboardItem;

import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * Jackson reads and writes the private fields directly, so the field names set the JSON property
 * names.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class EnrichedDashboardItemDTO {

    /**
     * Stays 0 when the no-argument constructor is used, which marks a new item.
     */
    private int id;
    private String projectKey;
    private String name;
    private String value;

    public EnrichedDashboardItemDTO() {
    }

    /**
     * Copies every column of the entity into plain fields; the DTO keeps no reference to the entity.
     */
    public EnrichedDashboardItemDTO(EnrichedDashboardItem entity) {
        this.id = entity.getID();
        this.projectKey = entity.getProjectKey();
        this.name = entity.getName();
        this.value = entity.getValue();
    }

    public int getId() {
        return id;
    }

    public String getProjectKey() {
        return projectKey;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

}
