/*
 * Carries auto-retry settings between JSON and storage as a plain bean. One constructor copies
 * every column of a stored AutoRetryConfig row, including its integer ID. The no-argument
 * constructor and the setters let Jackson build an instance from a request body, field by field.
 */
package net.brilerex.plugins.bamboo.api.v1.dto;

import net.brilerex.plugins.bamboo.api.v1.entities.AutoRetryConfig;

import org.codehaus.jackson.annotate.JsonAutoDetect;

/**
 * Field visibility ANY lets Jackson read and write the private fields directly, so JSON property
 * names follow the field names, such as id, and not the entity's getID.
 */
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class AutoRetryConfigDTO {

    private int id;
    private String projectKey;
    private String planKey;
    private String name;
    private int retries;
    private int timeout;
    private boolean rerun;

    public AutoRetryConfigDTO() {
    }

    /**
     * This is a snapshot copy, so later changes to the entity are not seen here.
     */
    public AutoRetryConfigDTO(AutoRetryConfig entity) {
        this.id = entity.getID();
        this.projectKey = entity.getProjectKey();
        this.planKey = entity.getPlanKey();
        this.name = entity.getName();
        this.retries = entity.getRetries();
        this.timeout = entity.getTimeout();
        this.rerun = entity.isRerun();
    }

    public int getId() {
        return id;
    }

    public String getProjectKey() {
        return projectKey;
    }

    public String getPlanKey() {
        return planKey;
    }

    public String getName() {
        return name;
    }

    public int getRetries() {
        return retries;
    }

    public int getTimeout() {
        return timeout;
    }

    public boolean isRerun() {
        return rerun;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

    public void setPlanKey(String planKey) {
        this.planKey = planKey;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public void setRerun(boolean rerun) {
        this.rerun = rerun;
    }

}
