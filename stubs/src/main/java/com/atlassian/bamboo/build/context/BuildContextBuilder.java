// Stands in for Bamboo's API in the stand-in host (stubs/); not Bamboo's own code.
package com.atlassian.bamboo.build.context;

import com.atlassian.bamboo.plan.artifact.ArtifactContext;
import com.atlassian.bamboo.plan.cache.ImmutableChain;
import com.atlassian.bamboo.v2.build.BuildContext;
import com.atlassian.bamboo.variable.VariableContext;

import java.util.List;

/** Builds a build context. The stand-in has no repositories or artifacts, so their parts are not kept. */
public class BuildContextBuilder {
    private ImmutableChain plan;
    private String triggerReason;
    private int buildNumber;
    private String buildDefinition;
    private VariableContext variableContext;

    public BuildContextBuilder plan(ImmutableChain plan) {
        this.plan = plan;
        return this;
    }

    public BuildContextBuilder triggerReason(String triggerReason) {
        this.triggerReason = triggerReason;
        return this;
    }

    public BuildContextBuilder buildNumber(int buildNumber) {
        this.buildNumber = buildNumber;
        return this;
    }

    public BuildContextBuilder buildDefinition(String buildDefinition) {
        this.buildDefinition = buildDefinition;
        return this;
    }

    /**
     * Unlike Bamboo's builder, whose built context returns the build changes and artifact context,
     * this stub ignores both arguments.
     */
    public BuildContextBuilder buildChanges(List<String> buildChanges) {
        return this;
    }

    public BuildContextBuilder variableContext(VariableContext variableContext) {
        this.variableContext = variableContext;
        return this;
    }

    public BuildContextBuilder artifactContext(ArtifactContext artifactContext) {
        return this;
    }

    public BuildContext build() {
        return new BuildContext(plan, buildNumber, triggerReason, buildDefinition, variableContext);
    }
}
