// Stands in for Bamboo's API in the stand-in host (stubs/); not Bamboo's own code.
package com.atlassian.bamboo.plan.trigger;

import com.atlassian.bamboo.utils.error.SimpleErrorCollection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PlanTriggerResultBuilder {
    private final Map<String, String> variables;
    private final List<String> buildChanges = new ArrayList<>();

    private PlanTriggerResultBuilder(Map<String, String> variables) {
        this.variables = variables;
    }

    public static PlanTriggerResultBuilder create(Map<String, String> variables) {
        return new PlanTriggerResultBuilder(variables);
    }

    public PlanTriggerResultBuilder addBuildChanges(List<String> changes) {
        buildChanges.addAll(changes);
        return this;
    }

    public PlanTriggerResult build() {
        return new PlanTriggerResult(variables, buildChanges, new SimpleErrorCollection());
    }
}
