// Stands in for Bamboo's API in the stand-in host (stubs/); not Bamboo's own code.
package com.atlassian.bamboo.variable;

public class VariableDefinitionContextImpl implements VariableDefinitionContext {
    private final String key;
    private final String value;
    private final VariableType variableType;

    public VariableDefinitionContextImpl(String key, String value, VariableType variableType) {
        this.key = key;
        this.value = value;
        this.variableType = variableType;
    }

    @Override
    public String getKey() {
        return key;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public VariableType getVariableType() {
        return variableType;
    }
}
