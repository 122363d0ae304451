// Stands in for Bamboo's API in the stand-in host (stubs/); not Bamboo's own code.
package com.atlassian.bamboo.plan;

public interface PlanExecutionLaunchControl {
    /** What the queue releases when a build does not start; the stand-in holds no locks. */
    final class ReleaseLocksActions {
    }
}
