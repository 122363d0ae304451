// Stands in for Bamboo's API in the stand-in host (stubs/); not Bamboo's own code.
package com.atlassian.bamboo.v2.build;

import com.atlassian.bamboo.builder.BuildState;

public class CurrentBuildResult {
    private volatile BuildState buildState;

    public BuildState getBuildState() {
        return buildState;
    }

    public void setBuildState(BuildState buildState) {
        this.buildState = buildState;
    }
}
