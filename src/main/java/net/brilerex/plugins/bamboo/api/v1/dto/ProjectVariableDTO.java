/*
 * Presents a Bamboo variable definition as a project variable in JSON: its ID, its key without the
 * project prefix, its value and its project key. Values that Bamboo marks for masking become
 * asterisks, so the stored secret is never copied into the DTO.
 */
package net.brilerex.plugins.bamboo.api.v1.dto;

import com.atlassian.bamboo.plan.Plan;
import com.atlassian.bamboo.util.PasswordMaskingUtils;
import com.atlassian.bamboo.variable.VariableDefinition;

import org.codehaus.jackson.annotate.JsonAutoDetect;

@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ProjectVariableDTO {

    private Long id;
    private String key;
    private String value;
    private String projectKey;

    public ProjectVariableDTO() {
    }

    public ProjectVariableDTO(final VariableDefinition variableDefinition) {
        this.id = variableDefinition.getId();
        this.key = variableDefinition.getKey();

        if (PasswordMaskingUtils.shouldBeMasked(variableDefinition)) {
            this.value = "********";
        } else {
            this.value = variableDefinition.getValue();
        }

        // When the definition is tied to a plan, the project comes from that plan and the key
        // loses its prefix. For example, key ABC.token with project ABC becomes token through
        // substring(4).
        Plan plan = variableDefinition.getPlan();
        if (plan != null) {
            this.projectKey = plan.getProject().getKey();
            this.key = this.key.substring(this.projectKey.length() + 1);
        }
    }

    /**
     * The caller supplies the project key here. The key must start with that project key and a
     * dot, or substring cuts the wrong text or throws.
     */
    public ProjectVariableDTO(final VariableDefinition variableDefinition, String projectKey) {
        this(variableDefinition);
        this.projectKey = projectKey;
        if (this.key != null) {
            this.key = this.key.substring(projectKey.length() + 1);
        }
    }

    public Long getId() {
        return id;
    }

    public String getKey() {
        return key;
    }

    public String getValue() {
        return value;
    }

    public String getProjectKey() {
        return projectKey;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public void setProjectKey(String projectKey) {
        this.projectKey = projectKey;
    }

}
