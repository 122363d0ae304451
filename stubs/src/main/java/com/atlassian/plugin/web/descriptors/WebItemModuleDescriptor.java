// Stands in for Bamboo's API in the stand-in host (stubs/); not Bamboo's own code.
package com.atlassian.plugin.web.descriptors;

import com.atlassian.plugin.ModuleDescriptor;

import java.util.Map;

public interface WebItemModuleDescriptor extends ModuleDescriptor<Void> {
    Map<String, String> getParams();
}
