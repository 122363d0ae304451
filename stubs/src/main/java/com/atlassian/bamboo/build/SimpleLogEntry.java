// Stands in for Bamboo's API in the stand-in host (stubs/); not Bamboo's own code.
package com.atlassian.bamboo.build;

public class SimpleLogEntry {
    private final String log;

    public SimpleLogEntry(String log) {
        this.log = log;
    }

    public String getLog() {
        return log;
    }
}
