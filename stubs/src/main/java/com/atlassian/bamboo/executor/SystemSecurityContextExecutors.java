// Stands in for Bamboo's API in the stand-in host (stubs/); not Bamboo's own code.
package com.atlassian.bamboo.executor;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class SystemSecurityContextExecutors {
    private SystemSecurityContextExecutors() {
    }

    public static ExecutorService newSingleThreadExecutor(String threadName) {
        return Executors.newSingleThreadExecutor(runnable -> new Thread(runnable, threadName));
    }
}
