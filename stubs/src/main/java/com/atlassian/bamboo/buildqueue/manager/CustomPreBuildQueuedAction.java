// Stands in for Bamboo's API in the stand-in host (stubs/); not Bamboo's own code.
package com.atlassian.bamboo.buildqueue.manager;

import com.atlassian.bamboo.v2.build.BuildContext;

/** Called on each build when it is queued. */
public interface CustomPreBuildQueuedAction {
    void init(BuildContext buildContext);

    BuildContext call();
}
