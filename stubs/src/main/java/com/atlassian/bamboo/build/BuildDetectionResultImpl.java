// Stands in for Bamboo's API in the stand-in host (stubs/); not Bamboo's own code.
package com.atlassian.bamboo.build;

import com.atlassian.bamboo.utils.error.ErrorCollection;
import com.atlassian.bamboo.v2.build.BuildContext;

public class BuildDetectionResultImpl implements BuildDetectionResult {
    private final BuildContext buildContext;

    public BuildDetectionResultImpl(ErrorCollection errorCollection, BuildContext buildContext) {
        this.buildContext = buildContext;
    }

    @Override
    public BuildContext getBuildContext() {
        return buildContext;
    }
}
