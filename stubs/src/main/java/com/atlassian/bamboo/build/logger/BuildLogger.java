// Stands in for Bamboo's API in the stand-in host (stubs/); not Bamboo's own code.
package com.atlassian.bamboo.build.logger;

import com.atlassian.bamboo.build.SimpleLogEntry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The build log of one result: each entry is kept and printed on the console with the result key. */
public class BuildLogger {
    private final String resultKey;
    private final List<String> entries = Collections.synchronizedList(new ArrayList<>());

    public BuildLogger(String resultKey) {
        this.resultKey = resultKey;
    }

    public String addBuildLogEntry(SimpleLogEntry entry) {
        return add(entry.getLog());
    }

    public String addErrorLogEntry(SimpleLogEntry entry) {
        return add("ERROR " + entry.getLog());
    }

    public List<String> getBuildLog() {
        return new ArrayList<>(entries);
    }

    private String add(String line) {
        entries.add(line);
        System.out.println("[" + resultKey + "] " + line);
        return line;
    }
}
