// Stands in for Bamboo's API in the stand-in host (stubs/); not Bamboo's own code.
package com.atlassian.plugin.osgi.bridge.external;

import com.atlassian.plugin.Plugin;

public interface PluginRetrievalService {
    Plugin getPlugin();
}
