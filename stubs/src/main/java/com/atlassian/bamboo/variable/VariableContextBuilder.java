// Stands in for Bamboo's API in the stand-in host (stubs/); not Bamboo's own code.
package com.atlassian.bamboo.variable;

import com.atlassian.bamboo.plan.cache.ImmutablePlan;

import java.util.LinkedHashMap;
import java.util.Map;

/** Collects a build's original variables, a later one over an earlier one with the same key. */
public class VariableContextBuilder {
    private final Map<String, VariableDefinitionContext> variables = new LinkedHashMap<>();

    public VariableContextBuilder addVariables(Iterable<VariableDefinition> definitions) {
        definitions.forEach(definition -> add(definition.getKey(), definition.getValue(), definition.getVariableType()));
        return this;
    }

    public VariableContextBuilder addPlanVariables(ImmutablePlan plan) {
        return addVariables(plan.getVariables());
    }

    public VariableContextBuilder addManualVariables(Map<String, String> manualVariables) {
        manualVariables.forEach((key, value) -> add(key, value, VariableType.MANUAL));
        return this;
    }

    public VariableContext buildContext() {
        return new VariableContext(new LinkedHashMap<>(variables));
    }

    private void add(String key, String value, VariableType type) {
        variables.put(key, new VariableDefinitionContextImpl(key, value, type));
    }
}
