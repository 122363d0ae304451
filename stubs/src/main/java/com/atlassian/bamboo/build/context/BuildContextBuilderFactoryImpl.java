// Stands in for Bamboo's API in the stand-in host (stubs/); not Bamboo's own code.
package com.atlassian.bamboo.build.context;

import com.atlassian.bamboo.credentials.CredentialsAccessor;
import com.atlassian.bamboo.plan.branch.BranchIntegrationService;
import com.atlassian.bamboo.variable.VariableDefinitionManager;

/** The stand-in has no branches or credentials: its builders need none of these services. */
public class BuildContextBuilderFactoryImpl implements BuildContextBuilderFactory {

    public BuildContextBuilderFactoryImpl(BranchIntegrationService branchIntegrationService, VariableDefinitionManager variableDefinitionManager, CredentialsAccessor credentialsAccessor) {
    }

    @Override
    public BuildContextBuilder createBuilder() {
        return new BuildContextBuilder();
    }
}
