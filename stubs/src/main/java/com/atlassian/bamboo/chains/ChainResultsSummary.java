// Stands in for Bamboo's API in the stand-in host (stubs/); not Bamboo's own code.
package com.atlassian.bamboo.chains;

import com.atlassian.bamboo.plan.PlanResultKey;
import com.atlassian.bamboo.plan.cache.ImmutableChain;
import com.atlassian.bamboo.resultsummary.ResultsSummary;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** The result of one chain build; a restart of it updates the same result. */
public class ChainResultsSummary implements ResultsSummary {
    private final ImmutableChain plan;
    private final PlanResultKey planResultKey;
    private final String triggerReason;
    private final Map<String, String> customBuildData = new ConcurrentHashMap<>();
    private volatile boolean failed;

    public ChainResultsSummary(ImmutableChain plan, PlanResultKey planResultKey, String triggerReason) {
        this.plan = plan;
        this.planResultKey = planResultKey;
        this.triggerReason = triggerReason;
    }

    public ImmutableChain getImmutablePlan() {
        return plan;
    }

    @Override
    public Map<String, String> getCustomBuildData() {
        return customBuildData;
    }

    @Override
    public PlanResultKey getPlanResultKey() {
        return planResultKey;
    }

    public boolean isFailed() {
        return failed;
    }

    public void setFailed(boolean failed) {
        this.failed = failed;
    }

    /** As in Bamboo, a chain result can be restarted when it failed. */
    public boolean isRestartable() {
        return failed;
    }

    public String getTriggerReason() {
        return triggerReason;
    }

    public int getBuildNumber() {
        return planResultKey.getBuildNumber();
    }
}
