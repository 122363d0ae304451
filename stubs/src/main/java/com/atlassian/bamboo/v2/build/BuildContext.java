// Stands in for Bamboo's API in the stand-in host (stubs/); not Bamboo's own code.
package com.atlassian.bamboo.v2.build;

import com.atlassian.bamboo.plan.PlanKeys;
import com.atlassian.bamboo.plan.PlanResultKey;
import com.atlassian.bamboo.plan.cache.ImmutableChain;
import com.atlassian.bamboo.utils.error.ErrorCollection;
import com.atlassian.bamboo.utils.error.SimpleErrorCollection;
import com.atlassian.bamboo.variable.VariableContext;

/** What one build of a plan runs with; BuildContextBuilder makes it. */
public class BuildContext {
    private final PlanResultKey planResultKey;
    private final String triggerReason;
    private final String buildDefinition;
    private final VariableContext variableContext;
    private final CurrentBuildResult buildResult = new CurrentBuildResult();
    private final ErrorCollection errorCollection = new SimpleErrorCollection();

    public BuildContext(ImmutableChain plan, int buildNumber, String triggerReason, String buildDefinition, VariableContext variableContext) {
        this.planResultKey = PlanKeys.getPlanResultKey(plan.getPlanKey(), buildNumber);
        this.triggerReason = triggerReason;
        this.buildDefinition = buildDefinition;
        this.variableContext = variableContext;
    }

    public PlanResultKey getPlanResultKey() {
        return planResultKey;
    }

    public String getTriggerReason() {
        return triggerReason;
    }

    public String getBuildDefinition() {
        return buildDefinition;
    }

    public VariableContext getVariableContext() {
        return variableContext;
    }

    public CurrentBuildResult getBuildResult() {
        return buildResult;
    }

    public ErrorCollection getErrorCollection() {
        return errorCollection;
    }
}
