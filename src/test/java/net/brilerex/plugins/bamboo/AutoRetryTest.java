/*
 * Checks auto retry end to end on one StandIn started with licensing off and shared by every test.
 * Tests create configurations through the REST list endpoint, queue builds, poll the status
 * endpoint until a given state appears, then count RESTART and RERUN lines in the build log. The
 * host keeps configurations and builds between tests, so each test uses its own plan keys.
 */
package net.brilerex.plugins.bamboo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.atlassian.bamboo.plan.PlanKeys;
import com.atlassian.bamboo.plan.cache.ImmutableChain;

import java.lang.reflect.Proxy;
import java.nio.file.Files;

import net.brilerex.plugins.bamboo.autoretry.AutoRetryManager;
import net.brilerex.plugins.bamboo.autoretry.AutoRetryStatus;

import org.codehaus.jackson.JsonNode;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Auto retry behind the licence check: the plugin is handed one whose licensing is off. */
class AutoRetryTest {

    private static final String LIST = StandIn.REST + "/autoretry/list";
    private static StandIn bamboo;

    @BeforeAll
    static void start() throws Exception {
        // The counter file sits in a fresh temporary directory, so it does not exist before the
        // first run of ROM-FIX.
        String counter = Files.createTempDirectory("fix").resolve("runs").toString();
        // ROM-FAIL and ROM-ONCE fail on every run. ROM-FIX fails only while the counter file is
        // missing and creates it as it fails, so its first run fails and every later run passes.
        bamboo = new StandIn(true,
                "plan.ROM-FAIL=Failing", "plan.ROM-FAIL.script=exit 1",
                "plan.ROM-ONCE=Failing without rerun", "plan.ROM-ONCE.script=exit 1",
                "plan.ROM-FIX=Fixed by retry", "global.counter=" + counter,
                "plan.ROM-FIX.script=test -f \"$bamboo_counter\" || { touch \"$bamboo_counter\"; exit 1; }");
    }

    @AfterAll
    static void stop() throws Exception {
        bamboo.close();
    }

    /**
     * Id 0 asks for a new configuration. The project key is the plan key up to its first dash, so
     * "ROM-FAIL" gives "ROM". Returns the id the server assigned.
     */
    private static int configure(String planKey, int retries, boolean rerun) throws Exception {
        return bamboo.json("PUT", LIST, config(0, planKey, planKey.split("-")[0], retries, rerun)).get("id").asInt();
    }

    private static String config(int id, String planKey, String projectKey, int retries, boolean rerun) {
        // Values are joined in unescaped, so arguments must not contain quotes or backslashes.
        return "{\"id\":" + id + ",\"name\":\"" + planKey + " retry\",\"planKey\":\"" + planKey + "\",\"projectKey\":\"" + projectKey
                + "\",\"timeout\":1,\"retries\":" + retries + ",\"rerun\":" + rerun + "}";
    }

    private static long countLog(String planResultKey, String prefix) {
        return bamboo.buildLog(planResultKey).stream().filter(line -> line.startsWith(prefix)).count();
    }

    @Test
    void configurations() throws Exception {
        int id = configure("EMPTY-CRUD", 3, true);
        String path = StandIn.REST + "/autoretry/" + id;

        assertEquals("EMPTY-CRUD", bamboo.json("GET", LIST + "?projectKey=EMPTY", null).get(0).get("planKey").asText());
        assertEquals(3, bamboo.json("GET", path, null).get("retries").asInt());
        assertFalse(bamboo.json("PUT", path, config(id, "EMPTY-CRUD", "EMPTY", 5, false)).get("rerun").asBoolean());
        // The list endpoint only creates, so a non-zero id there is refused with 400.
        assertEquals(400, bamboo.send("PUT", LIST, config(id, "EMPTY-CRUD", "EMPTY", 1, true)).statusCode());
        // A body id that differs from the id in the path is refused with 400.
        assertEquals(400, bamboo.send("PUT", path, config(id + 1, "EMPTY-CRUD", "EMPTY", 1, true)).statusCode());
        assertEquals(401, bamboo.send("PUT", LIST, config(0, "NONE-DEV", "NONE", 1, true)).statusCode());
        // The plan key alone brings the 401 here: EMPTY is accepted as a project elsewhere, but
        // NONE-DEV is not.
        assertEquals(401, bamboo.send("PUT", LIST, config(0, "NONE-DEV", "EMPTY", 1, true)).statusCode());
        assertEquals(401, bamboo.send("PUT", path, config(id, "NONE-DEV", "NONE", 1, true)).statusCode());
        assertEquals(204, bamboo.send("DELETE", path, null).statusCode());
        assertEquals(404, bamboo.send("GET", path, null).statusCode());
        assertEquals(404, bamboo.send("DELETE", path, null).statusCode());
    }

    @Test
    void status() throws Exception {
        configure("ROM-DEV", 2, true);
        bamboo.build("ROM-DEV");
        bamboo.build("ADV-MAIN");

        JsonNode status = bamboo.awaitStatus("ROM-DEV-1", any -> true);
        assertEquals("ROM-DEV-1", status.get("planResultKey").asText());
        assertEquals(AutoRetryManager.CANNOT_BE_RESTARTED, status.get("autoRetryState").asLong());
        // A plan with no configuration and a malformed key both answer 204 with no body rather
        // than 404.
        assertEquals(204, bamboo.send("GET", StandIn.REST + "/autoretry/status/ADV-MAIN-1", null).statusCode());
        assertEquals(204, bamboo.send("GET", StandIn.REST + "/autoretry/status/not-a-key", null).statusCode());
    }

    @Test
    void failingChainIsRestartedThenRerun() throws Exception {
        configure("ROM-FAIL", 2, true);
        assertEquals("ROM-FAIL-1", bamboo.build("ROM-FAIL").getPlanResultKey().getKey());

        // With 2 retries and rerun on, a build that never passes ends as
        // IS_PERSISTENT_FAILURE_RERUN after two restarts and one rerun, and it still reports a
        // next restart time.
        JsonNode status = bamboo.awaitStatus("ROM-FAIL-1", s -> s.get("autoRetryState").asLong() == AutoRetryManager.IS_PERSISTENT_FAILURE_RERUN);
        assertEquals(2, status.get("numberOfRetries").asInt());
        assertNotNull(status.get("nextRestartScheduled").getNumberValue());
        // The restarts and the rerun all log under the original result key ROM-FAIL-1.
        assertEquals(2, countLog("ROM-FAIL-1", "RESTART of ROM-FAIL-1"));
        assertEquals(1, countLog("ROM-FAIL-1", "RERUN of ROM-FAIL-1"));
    }

    @Test
    void retryEndsWhenFixedOrOutOfRetries() throws Exception {
        configure("ROM-ONCE", 2, false);
        configure("ROM-FIX", 2, true);
        bamboo.build("ROM-ONCE");
        bamboo.build("ROM-FIX");

        // ROM-ONCE has rerun off, so after its two restarts it stops at
        // IS_PERSISTENT_FAILURE_RETRY with no rerun logged.
        JsonNode once = bamboo.awaitStatus("ROM-ONCE-1", s -> s.get("autoRetryState").asLong() == AutoRetryManager.IS_PERSISTENT_FAILURE_RETRY);
        // ROM-FIX passes on its first restart, so it ends as IS_FIXED_BY_RETRY having used one of
        // its two retries.
        JsonNode fixed = bamboo.awaitStatus("ROM-FIX-1", s -> s.get("autoRetryState").asLong() == AutoRetryManager.IS_FIXED_BY_RETRY);
        assertEquals(2, once.get("numberOfRetries").asInt());
        assertEquals(0, countLog("ROM-ONCE-1", "RERUN"));
        assertEquals(1, fixed.get("numberOfRetries").asInt());
        assertEquals(1, countLog("ROM-FIX-1", "RESTART"));
    }

    @Test
    void decisionBranches() throws Exception {
        // Calls the manager bean directly, so each decision branch can be reached with a chain and
        // a status chosen by hand.
        AutoRetryManager manager = bamboo.host.getContext().getBean(AutoRetryManager.class);
        int id = configure("ROM-NIGHT", 2, true);
        configure("ROM-GONE", 2, true);
        bamboo.build("ROM-NIGHT");
        AutoRetryStatus status = manager.getAutoRetryStatusFor("ROM-NIGHT-1");
        ImmutableChain chain = bamboo.host.getStore().getChain("ROM-NIGHT");
        // The same status object is reused for every check below, and only the chain passed in
        // changes until restartability is cleared.
        status.setAutoRetryState(0);

        assertEquals(AutoRetryManager.NO_RETRY_CONFIGURATION, manager.getAutoRetryState(bamboo.host.getStore().getChain("ADV-MAIN"), status));
        assertEquals(AutoRetryManager.SUSPENDED, manager.getAutoRetryState(changed(chain, "isSuspended", true), status));
        assertEquals(AutoRetryManager.MARKED_FOR_DELETION, manager.getAutoRetryState(changed(chain, "getPlanKey", PlanKeys.getPlanKey("ROM-GONE")), status));
        status.setRestartable(false);
        assertEquals(AutoRetryManager.CANNOT_BE_RESTARTED, manager.getAutoRetryState(chain, status));

        bamboo.send("DELETE", StandIn.REST + "/autoretry/" + id, null);
        configure("ROM-NIGHT", 2, true);
        // Recreating a configuration for the same plan does not bring back the status recorded
        // under the deleted one.
        assertNull(manager.getAutoRetryStatusFor("ROM-NIGHT-1"));
    }

    /** The chain with one of its members answering otherwise. */
    private static ImmutableChain changed(ImmutableChain chain, String member, Object answer) {
        // Every method with a matching name, whatever its overload, returns the given answer, and
        // all other calls go to the real chain.
        return (ImmutableChain) Proxy.newProxyInstance(ImmutableChain.class.getClassLoader(), new Class<?>[] {ImmutableChain.class},
                (proxy, method, args) -> method.getName().equals(member) ? answer : method.invoke(chain, args));
    }
}
