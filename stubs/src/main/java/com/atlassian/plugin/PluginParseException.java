// Stands in for Bamboo's API in the stand-in host (stubs/); not Bamboo's own code.
package com.atlassian.plugin;

public class PluginParseException extends RuntimeException {
}
