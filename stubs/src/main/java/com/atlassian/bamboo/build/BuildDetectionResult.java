// Stands in for Bamboo's API in the stand-in host (stubs/); not Bamboo's own code.
package com.atlassian.bamboo.build;

import com.atlassian.bamboo.v2.build.BuildContext;

public interface BuildDetectionResult {
    BuildContext getBuildContext();
}
