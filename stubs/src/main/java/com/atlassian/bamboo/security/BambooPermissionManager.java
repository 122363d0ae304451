// Stands in for Bamboo's API in the stand-in host (stubs/); not Bamboo's own code.
package com.atlassian.bamboo.security;

import com.atlassian.bamboo.project.Project;

public interface BambooPermissionManager {
    /** False for a null project. */
    boolean hasProjectEditPermission(Project project);
}
