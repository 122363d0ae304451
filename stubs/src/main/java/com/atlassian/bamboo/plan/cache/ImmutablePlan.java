// Stands in for Bamboo's API in the stand-in host (stubs/); not Bamboo's own code.
package com.atlassian.bamboo.plan.cache;

import com.atlassian.bamboo.plan.PlanKey;
import com.atlassian.bamboo.project.Project;
import com.atlassian.bamboo.variable.VariableDefinition;

import java.util.List;

public interface ImmutablePlan {
    PlanKey getPlanKey();

    Project getProject();

    List<VariableDefinition> getVariables();
}
