// Stands in for Bamboo's API in the stand-in host (stubs/); not Bamboo's own code.
package com.atlassian.bamboo.plan;

import com.atlassian.bamboo.chains.ChainResultsSummary;
import com.atlassian.bamboo.plan.cache.ImmutableChain;

/** Says how a finished chain result is run again; the stand-in's build reads only the type. */
public class PlanExecutionConfigImpl implements PlanExecutionConfig {
    private final PlanExecutionType planExecutionType;

    public PlanExecutionConfigImpl(PlanExecutionType planExecutionType) {
        this.planExecutionType = planExecutionType;
    }

    public PlanExecutionConfigImpl setChain(ImmutableChain chain) {
        return this;
    }

    public PlanExecutionConfigImpl setChainResultSummary(ChainResultsSummary chainResultsSummary) {
        return this;
    }

    public PlanExecutionConfig build() {
        return this;
    }

    @Override
    public PlanExecutionType getPlanExecutionType() {
        return planExecutionType;
    }
}
