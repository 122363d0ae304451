// Stands in for Bamboo's API in the stand-in host (stubs/); not Bamboo's own code.
package com.atlassian.bamboo.variable;

import com.atlassian.bamboo.plan.Plan;

/** A stored variable: a global one has no plan. */
public class VariableDefinition {
    private long id;
    private String key;
    private String value;
    private final Plan plan;
    private final VariableType variableType;

    public VariableDefinition(String key, String value, Plan plan, VariableType variableType) {
        this.key = key;
        this.value = value;
        this.plan = plan;
        this.variableType = variableType;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public Plan getPlan() {
        return plan;
    }

    public VariableType getVariableType() {
        return variableType;
    }
}
