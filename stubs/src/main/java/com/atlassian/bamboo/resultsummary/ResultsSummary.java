// Stands in for Bamboo's API in the stand-in host (stubs/); not Bamboo's own code.
package com.atlassian.bamboo.resultsummary;

import com.atlassian.bamboo.plan.PlanResultKey;

import java.util.Map;

public interface ResultsSummary {
    PlanResultKey getPlanResultKey();

    Map<String, String> getCustomBuildData();
}
