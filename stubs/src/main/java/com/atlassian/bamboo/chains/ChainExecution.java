// Stands in for Bamboo's API in the stand-in host (stubs/); not Bamboo's own code.
package com.atlassian.bamboo.chains;

import java.util.List;

public interface ChainExecution {
    /** The changes the build was made of; the stand-in has no repositories, so none. */
    List<String> getBuildChanges();
}
