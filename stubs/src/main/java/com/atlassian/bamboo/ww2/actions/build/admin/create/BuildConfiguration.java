// Stands in for Bamboo's API in the stand-in host (stubs/); not Bamboo's own code.
package com.atlassian.bamboo.ww2.actions.build.admin.create;

public class BuildConfiguration {
}
