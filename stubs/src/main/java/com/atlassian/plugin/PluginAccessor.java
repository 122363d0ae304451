// Stands in for Bamboo's API in the stand-in host (stubs/); not Bamboo's own code.
package com.atlassian.plugin;

public interface PluginAccessor {
    /** The module by its complete key, plugin key and module key joined by a colon; null when none. */
    ModuleDescriptor<?> getEnabledPluginModule(String completeModuleKey);
}
