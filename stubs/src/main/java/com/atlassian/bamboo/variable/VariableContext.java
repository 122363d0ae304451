// Stands in for Bamboo's API in the stand-in host (stubs/); not Bamboo's own code.
package com.atlassian.bamboo.variable;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The variables of one build: the original ones it was queued with, and local ones added while it runs. */
public class VariableContext {
    private final Map<String, VariableDefinitionContext> originalVariables;
    private final Map<String, String> localVariables = new ConcurrentHashMap<>();

    public VariableContext(Map<String, VariableDefinitionContext> originalVariables) {
        this.originalVariables = originalVariables;
    }

    public Map<String, VariableDefinitionContext> getOriginalVariables() {
        return originalVariables;
    }

    public void addLocalVariable(String key, String value) {
        localVariables.put(key, value);
    }

    /** Every variable's value by key, a local variable over an original one. */
    public Map<String, String> getEffectiveVariables() {
        Map<String, String> result = new LinkedHashMap<>();
        originalVariables.forEach((key, variable) -> result.put(key, variable.getValue()));
        result.putAll(localVariables);
        return result;
    }
}
