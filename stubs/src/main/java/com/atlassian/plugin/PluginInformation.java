// Stands in for Bamboo's API in the stand-in host (stubs/); not Bamboo's own code.
package com.atlassian.plugin;

import java.util.Map;

public class PluginInformation {
    private final Map<String, String> parameters;

    public PluginInformation(Map<String, String> parameters) {
        this.parameters = parameters;
    }

    public Map<String, String> getParameters() {
        return parameters;
    }
}
