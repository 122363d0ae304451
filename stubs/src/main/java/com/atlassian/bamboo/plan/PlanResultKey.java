// Stands in for Bamboo's API in the stand-in host (stubs/); not Bamboo's own code.
package com.atlassian.bamboo.plan;

/** A result key such as PROJ-PLAN-12: the plan key and the build number. */
public class PlanResultKey {
    private final PlanKey planKey;
    private final int buildNumber;

    PlanResultKey(PlanKey planKey, int buildNumber) {
        this.planKey = planKey;
        this.buildNumber = buildNumber;
    }

    public PlanKey getPlanKey() {
        return planKey;
    }

    public int getBuildNumber() {
        return buildNumber;
    }

    public String getKey() {
        return planKey.getKey() + "-" + buildNumber;
    }

    @Override
    public String toString() {
        return getKey();
    }
}
