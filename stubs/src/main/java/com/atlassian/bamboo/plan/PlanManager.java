// Stands in for Bamboo's API in the stand-in host (stubs/); not Bamboo's own code.
package com.atlassian.bamboo.plan;

public interface PlanManager {
    /** Null when no such plan exists. */
    Plan getPlanByKey(PlanKey planKey);
}
