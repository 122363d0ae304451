// Stands in for Bamboo's API in the stand-in host (stubs/); not Bamboo's own code.
package com.atlassian.bamboo.ww2.aware;

/** Marks an action that works on one project. */
public interface ProjectAware {
}
