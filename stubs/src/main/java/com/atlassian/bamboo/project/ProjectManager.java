// Stands in for Bamboo's API in the stand-in host (stubs/); not Bamboo's own code.
package com.atlassian.bamboo.project;

public interface ProjectManager {
    /** Null when no such project exists. */
    Project getProjectByKey(String projectKey);

    boolean isExistingProjectKey(String projectKey);
}
