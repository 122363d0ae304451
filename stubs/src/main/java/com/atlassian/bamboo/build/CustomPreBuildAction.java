// Stands in for Bamboo's API in the stand-in host (stubs/); not Bamboo's own code.
package com.atlassian.bamboo.build;

import com.atlassian.bamboo.utils.error.ErrorCollection;
import com.atlassian.bamboo.v2.build.BuildContext;
import com.atlassian.bamboo.ww2.actions.build.admin.create.BuildConfiguration;

/** Called on each build before it runs. */
public interface CustomPreBuildAction {
    void init(BuildContext buildContext);

    ErrorCollection validate(BuildConfiguration config);

    BuildContext call();
}
