// Stands in for Bamboo's API in the stand-in host (stubs/); not Bamboo's own code.
package com.atlassian.bamboo.ww2;

import com.atlassian.bamboo.FeatureManager;
import com.atlassian.bamboo.configuration.AdministrationConfigurationAccessor;
import com.atlassian.bamboo.project.ProjectManager;
import com.atlassian.bamboo.security.BambooPermissionManager;
import com.opensymphony.xwork2.ActionSupport;

import org.springframework.beans.factory.annotation.Autowired;

/** The base of the host's web actions, with the services they share. */
public class BambooActionSupport extends ActionSupport {
    protected ProjectManager projectManager;
    protected FeatureManager featureManager;
    protected BambooPermissionManager bambooPermissionManager;
    @Autowired
    protected AdministrationConfigurationAccessor administrationConfigurationAccessor;
}
