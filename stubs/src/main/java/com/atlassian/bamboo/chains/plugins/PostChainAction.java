// Stands in for Bamboo's API in the stand-in host (stubs/); not Bamboo's own code.
package com.atlassian.bamboo.chains.plugins;

import com.atlassian.bamboo.chains.ChainExecution;
import com.atlassian.bamboo.chains.ChainResultsSummary;
import com.atlassian.bamboo.plan.cache.ImmutableChain;

/** Called after each chain build has finished. */
public interface PostChainAction {
    void execute(ImmutableChain chain, ChainResultsSummary chainResultsSummary, ChainExecution chainExecution) throws InterruptedException, Exception;
}
