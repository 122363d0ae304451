/*
 * Runs StandIn with licensing on and no licence, and checks that builds fail with the licence
 * message and that auto retry stops at LICENSE_INVALID without restarting anything.
 */
package net.brilerex.plugins.bamboo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.bamboo.builder.BuildState;
import com.atlassian.bamboo.v2.build.BuildContext;

import net.brilerex.plugins.bamboo.autoretry.AutoRetryManager;

import org.codehaus.jackson.JsonNode;
import org.junit.jupiter.api.Test;

/** The stand-in as started: licensing enabled and no licence. */
class LicenceTest {

    private static final String MESSAGE = "Utility Belt for Bamboo license is missing or invalid";

    @Test
    void queuedBuildWithoutLicenceFails() throws Exception {
        try (StandIn bamboo = new StandIn(false)) {
            BuildContext build = bamboo.build("ROM-DEV");

            assertEquals(BuildState.FAILED, build.getBuildResult().getBuildState());
            assertTrue(build.getErrorCollection().getErrorMessages().contains(MESSAGE));
            // The log holds the message as a line with an ERROR prefix.
            assertTrue(bamboo.buildLog("ROM-DEV-1").contains("ERROR " + MESSAGE));
        }
    }

    @Test
    void failedBuildOfConfiguredPlanStopsAtLicenseInvalid() throws Exception {
        try (StandIn bamboo = new StandIn(false)) {
            bamboo.json("PUT", StandIn.REST + "/autoretry/list",
                    "{\"name\":\"retry\",\"planKey\":\"ROM-DEV\",\"projectKey\":\"ROM\",\"timeout\":1,\"retries\":2,\"rerun\":true}");

            // Queues through the REST queue endpoint, whose answer already reports the failed
            // state.
            JsonNode first = bamboo.json("POST", "/rest/api/latest/queue/ROM-DEV", null);

            assertEquals("ROM-DEV-1", first.get("buildResultKey").asText());
            assertEquals("FAILED", first.get("state").asText());
            assertEquals(AutoRetryManager.LICENSE_INVALID, bamboo.awaitStatus("ROM-DEV-1", status -> true).get("autoRetryState").asLong());
            // No restart is logged, even though the configuration allows two retries.
            assertTrue(bamboo.buildLog("ROM-DEV-1").stream().noneMatch(line -> line.startsWith("RESTART")));
        }
    }
}
