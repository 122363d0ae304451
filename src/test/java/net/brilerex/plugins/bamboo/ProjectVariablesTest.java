/*
 * Checks project variables: over REST they are stored as globals named project key, dot, variable
 * key, and are listed per project with db.password masked. At build time they join the build's
 * variables under their bare keys, with their own references resolved and existing globals taking
 * precedence. Each test starts and closes its own StandIn with licensing on.
 */
package net.brilerex.plugins.bamboo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.atlassian.bamboo.v2.build.BuildContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.codehaus.jackson.JsonNode;
import org.junit.jupiter.api.Test;

class ProjectVariablesTest {

    private static final String LIST = StandIn.REST + "/projectvariables/list";

    /**
     * A null id becomes JSON null, but a null value becomes the quoted string "null", and nothing
     * is escaped.
     */
    private static String variable(Long id, String projectKey, String key, String value) {
        return "{\"id\":" + id + ",\"projectKey\":\"" + projectKey + "\",\"key\":\"" + key + "\",\"value\":\"" + value + "\"}";
    }

    @Test
    void projectVariablesOverRest() throws Exception {
        try (StandIn bamboo = new StandIn(false, "global.ROM2.other=x", "global.ROM.db.password=hidden")) {
            JsonNode created = bamboo.json("PUT", LIST, variable(null, "ROM", "token", "abc"));
            long id = created.get("id").asLong();
            String path = StandIn.REST + "/projectvariables/" + id;

            assertEquals("token", created.get("key").asText());
            // The variable token of ROM is kept as the global ROM.token.
            assertTrue(bamboo.host.getStore().getGlobalVariables().stream().anyMatch(v -> v.getKey().equals("ROM.token")));
            Map<String, String> listed = new HashMap<>();
            bamboo.json("GET", LIST + "?projectKey=ROM", null).forEach(v -> listed.put(v.get("key").asText(), v.get("value").asText()));
            assertEquals("abc", listed.get("token"));
            assertEquals("********", listed.get("db.password"));
            // ROM2.other begins with the letters ROM but not with "ROM.", so it is not listed as a
            // ROM variable.
            assertFalse(listed.containsKey("other"));

            assertEquals("def", bamboo.json("PUT", path, variable(id, "ROM", "token", "def")).get("value").asText());
            assertEquals(400, bamboo.send("PUT", LIST, variable(id, "ROM", "token", "abc")).statusCode());
            assertEquals(401, bamboo.send("PUT", LIST, variable(null, "NONE", "token", "abc")).statusCode());
            // The id exists but belongs to ROM, so asking for it under ADV gives 404.
            assertEquals(404, bamboo.send("PUT", path, variable(id, "ADV", "token", "abc")).statusCode());
            assertEquals(204, bamboo.send("DELETE", path, variable(id, "ROM", "token", null)).statusCode());
            assertEquals(404, bamboo.send("DELETE", path, variable(id, "ROM", "token", null)).statusCode());
        }
    }

    @Test
    void substitutionInBuild() throws Exception {
        try (StandIn bamboo = new StandIn(false, "global.ROM.url=http://h/${bamboo.version}")) {
            BuildContext build = bamboo.build("ROM-DEV");

            Map<String, String> variables = build.getVariableContext().getEffectiveVariables();
            assertEquals("1.4", variables.get("version"));
            // The project variable appears under its bare key url, without the ROM prefix.
            assertEquals("http://h/1.4", variables.get("url"));
            assertTrue(bamboo.buildLog("ROM-DEV-1").contains("Building weekly 1.4 from http://h/1.4"));
        }
    }

    @Test
    void substitutionRules() throws Exception {
        try (StandIn bamboo = new StandIn(false, "global.ghost=${bamboo.nothing}/${bamboo.minor}",
                "global.ROM.buildType=project", "global.ROM2.other=x", "global.ROMAN=y", "global.ROM=z",
                "global.loop=a${bamboo.loop}", "global.ping=${bamboo.pong}", "global.pong=${bamboo.ping}")) {
            BuildContext build = bamboo.build("ROM-DEV");

            Map<String, String> variables = build.getVariableContext().getEffectiveVariables();
            List<String> log = new ArrayList<>(bamboo.buildLog("ROM-DEV-1"));
            // An unknown reference stays as written and is logged, while minor in the same value
            // still resolves to 4.
            assertEquals("${bamboo.nothing}/4", variables.get("ghost"));
            assertEquals("a${bamboo.loop}", variables.get("loop"));
            // The cycle stops after one step: ping takes pong's text "${bamboo.ping}", and that
            // text is not expanded again.
            assertEquals("${bamboo.ping}", variables.get("ping"));
            assertTrue(log.contains("Nested Variable found in ${bamboo.ghost}, however no replacement value found for nested variable '${bamboo.nothing}'"));
            // A global buildType already exists, so the project's buildType is skipped and a
            // message is logged.
            assertEquals("weekly", variables.get("buildType"));
            assertTrue(log.contains("Project variable with key 'buildType' cannot be substituted. A Global Variable with the same key already exists."));
            // Only the whole prefix "ROM." is stripped: ROMAN must not become N, and ROM.buildType
            // must not be cut down to .buildType.
            assertEquals(List.of(), variables.keySet().stream().filter(key -> key.startsWith(".") || key.equals("N")).toList());
        }
    }
}
