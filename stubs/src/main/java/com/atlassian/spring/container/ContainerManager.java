// Stands in for Bamboo's API in the stand-in host (stubs/); not Bamboo's own code.
package com.atlassian.spring.container;

import org.springframework.context.ApplicationContext;

/** Static access to the host's components by bean name. */
public final class ContainerManager {
    private static volatile ApplicationContext context;

    private ContainerManager() {
    }

    public static void setContext(ApplicationContext applicationContext) {
        context = applicationContext;
    }

    public static Object getComponent(String name) {
        return context.getBean(name);
    }
}
