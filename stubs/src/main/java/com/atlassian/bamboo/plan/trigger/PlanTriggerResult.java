// Stands in for Bamboo's API in the stand-in host (stubs/); not Bamboo's own code.
package com.atlassian.bamboo.plan.trigger;

import com.atlassian.bamboo.utils.error.ErrorCollection;

import java.util.List;
import java.util.Map;

public class PlanTriggerResult {
    private final Map<String, String> variableMap;
    private final List<String> buildChanges;
    private final ErrorCollection errorCollection;

    PlanTriggerResult(Map<String, String> variableMap, List<String> buildChanges, ErrorCollection errorCollection) {
        this.variableMap = variableMap;
        this.buildChanges = buildChanges;
        this.errorCollection = errorCollection;
    }

    public Map<String, String> getVariableMap() {
        return variableMap;
    }

    public List<String> getBuildChanges() {
        return buildChanges;
    }

    public ErrorCollection getErrorCollection() {
        return errorCollection;
    }
}
