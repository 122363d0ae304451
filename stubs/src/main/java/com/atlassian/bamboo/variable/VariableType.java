// Stands in for Bamboo's API in the stand-in host (stubs/); not Bamboo's own code.
package com.atlassian.bamboo.variable;

public enum VariableType {
    GLOBAL, PLAN, MANUAL, CUSTOM
}
