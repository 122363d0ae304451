// Stands in for Bamboo's API in the stand-in host (stubs/); not Bamboo's own code.
package com.atlassian.bamboo.plan;

/** A plan key such as PROJ-PLAN. */
public class PlanKey {
    private final String key;

    PlanKey(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
