// Stands in for Bamboo's API in the stand-in host (stubs/); not Bamboo's own code.
package com.atlassian.bamboo.plan.artifact;

import java.util.Map;
import java.util.Optional;
import java.util.Set;

/** The artifacts a build shares and takes; it has exactly one public constructor. */
public record ArtifactContextImpl(String securityToken, Set<?> definitions, Set<?> subscriptions,
                                  Optional<?> parentContext, Map<?, ?> properties) implements ArtifactContext {
}
