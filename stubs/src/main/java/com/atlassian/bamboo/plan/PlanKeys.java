// Stands in for Bamboo's API in the stand-in host (stubs/); not Bamboo's own code.
package com.atlassian.bamboo.plan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Parses plan keys (PROJ-PLAN) and result keys (PROJ-PLAN-12); a malformed key throws IllegalArgumentException. */
public final class PlanKeys {
    private static final Pattern PLAN_KEY = Pattern.compile("([A-Z][A-Z0-9]*)-([A-Z][A-Z0-9]*)");
    /**
     * A job result key such as PROJ-PLAN-JOB1-12 throws in this stub, unlike Bamboo, which parses
     * job result keys as well.
     */
    private static final Pattern RESULT_KEY = Pattern.compile("(" + PLAN_KEY.pattern() + ")-(\\d+)");

    private PlanKeys() {
    }

    public static PlanKey getPlanKey(String key) {
        return new PlanKey(match(PLAN_KEY, key).group());
    }

    public static PlanResultKey getPlanResultKey(String key) {
        Matcher matcher = match(RESULT_KEY, key);
        return new PlanResultKey(new PlanKey(matcher.group(1)), Integer.parseInt(matcher.group(4)));
    }

    public static PlanResultKey getPlanResultKey(PlanKey planKey, int buildNumber) {
        return new PlanResultKey(planKey, buildNumber);
    }

    public static String getProjectKeyPart(PlanKey planKey) {
        return match(PLAN_KEY, planKey.getKey()).group(1);
    }

    public static String getProjectKeyPart(PlanResultKey planResultKey) {
        return getProjectKeyPart(planResultKey.getPlanKey());
    }

    private static Matcher match(Pattern pattern, String key) {
        Matcher matcher = pattern.matcher(key == null ? "" : key);
        if (!matcher.matches()) {
            throw new IllegalArgumentException("Malformed key: " + key);
        }
        return matcher;
    }
}
