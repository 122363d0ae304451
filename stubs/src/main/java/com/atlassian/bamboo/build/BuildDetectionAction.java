// Stands in for Bamboo's API in the stand-in host (stubs/); not Bamboo's own code.
package com.atlassian.bamboo.build;

import com.atlassian.bamboo.plan.PlanExecutionConfig;

/** Makes the build context of a build that is about to be queued. */
public interface BuildDetectionAction {
    BuildDetectionResult createBuildContext();

    PlanExecutionConfig getPlanExecutionConfig();
}
