// Stands in for Bamboo's API in the stand-in host (stubs/); not Bamboo's own code.
package com.atlassian.bamboo.persistence;

import java.util.function.Supplier;

/** The stand-in keeps its data in memory: there is no session to open, the callback just runs. */
public final class HibernateRunner {
    private HibernateRunner() {
    }

    public static <T> T runWithHibernateSession(Supplier<T> callback) {
        return callback.get();
    }
}
