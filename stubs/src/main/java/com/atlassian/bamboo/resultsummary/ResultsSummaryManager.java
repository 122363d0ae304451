// Stands in for Bamboo's API in the stand-in host (stubs/); not Bamboo's own code.
package com.atlassian.bamboo.resultsummary;

import com.atlassian.bamboo.plan.PlanResultKey;

public interface ResultsSummaryManager {
    /** Null when no such result exists. */
    ResultsSummary getResultsSummary(PlanResultKey planResultKey);

    /** Null when no such result exists or it is not of this type. */
    <T extends ResultsSummary> T getResultsSummary(PlanResultKey planResultKey, Class<T> type);

    <T extends ResultsSummary> T getResultsSummary(PlanResultKey planResultKey, Class<T> type, ResultDataRead dataRead);

    void saveResultSummary(ResultsSummary resultsSummary);
}
