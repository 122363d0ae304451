// Stands in for Bamboo's API in the stand-in host (stubs/); not Bamboo's own code.
package com.atlassian.bamboo.util;

public final class Narrow {
    private Narrow() {
    }

    /** The object as that type, or null when it is not one. */
    public static <T> T to(Object object, Class<T> type) {
        return type.isInstance(object) ? type.cast(object) : null;
    }
}
