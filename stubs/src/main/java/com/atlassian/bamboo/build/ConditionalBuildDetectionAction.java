// Stands in for Bamboo's API in the stand-in host (stubs/); not Bamboo's own code.
package com.atlassian.bamboo.build;

import com.atlassian.bamboo.plan.PlanExecutionLaunchControl;
import com.atlassian.bamboo.utils.error.ErrorCollection;

import io.atlassian.fugue.Pair;

/** Asked first whether the build may start at all. */
public interface ConditionalBuildDetectionAction extends BuildDetectionAction {
    Pair<Boolean, ErrorCollection> testIfBuildShouldStart(PlanExecutionLaunchControl.ReleaseLocksActions releaseLocksActions);
}
