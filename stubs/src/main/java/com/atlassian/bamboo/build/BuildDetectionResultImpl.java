// Stands in for Bamboo's API in the stand-in host (stubs/); not Bamboo's own code.
package com.atlassian.bamboo.build;

import com.atlassian.bamboo.utils.error.ErrorCollection;
import com.atlassian.bamboo.v2.build.BuildContext;

public class BuildDetectionResultImpl implements BuildDetectionResult {
    private final ErrorCollection errorCollection;
    private final BuildContext buildContext;

    public BuildDetectionResultImpl(ErrorCollection errorCollection, BuildContext buildContext) {
        this.errorCollection = errorCollection;
        this.buildContext = buildContext;
    }

    @Override
    public ErrorCollection getErrorCollection() {
        return errorCollection;
    }

    @Override
    public BuildContext getBuildContext() {
        return buildContext;
    }
}
