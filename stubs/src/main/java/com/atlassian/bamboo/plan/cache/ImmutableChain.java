// Stands in for Bamboo's API in the stand-in host (stubs/); not Bamboo's own code.
package com.atlassian.bamboo.plan.cache;

public interface ImmutableChain extends ImmutablePlan {
    boolean isExecuting();

    boolean isSuspended();

    boolean isSuspendedFromBuilding();

    boolean isMarkedForDeletion();

    /** The stand-in's plans have one kind of task: this script, or null for none. */
    String getBuildDefinition();
}
