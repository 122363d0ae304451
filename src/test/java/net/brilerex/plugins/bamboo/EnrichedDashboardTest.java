/*
 * Checks dashboard items over REST: create, read, update and delete with their error codes, and
 * the replacement of ${bamboo.…} references in item values when the list is requested for the
 * dashboard. Each test starts and closes its own StandIn with licensing on and adds the settings
 * lines it needs.
 */
package net.brilerex.plugins.bamboo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.codehaus.jackson.JsonNode;
import org.junit.jupiter.api.Test;

class EnrichedDashboardTest {

    private static final String LIST = StandIn.REST + "/enricheddashboard/list";

    /**
     * Values are joined in unescaped, so arguments must not contain quotes.
     */
    private static String item(int id, String projectKey, String name, String value) {
        return "{\"id\":" + id + ",\"projectKey\":\"" + projectKey + "\",\"name\":\"" + name + "\",\"value\":\"" + value + "\"}";
    }

    private static String firstValue(StandIn bamboo, String query) throws Exception {
        return bamboo.json("GET", LIST + query, null).get(0).get("value").asText();
    }

    @Test
    void itemsOverRest() throws Exception {
        try (StandIn bamboo = new StandIn(false)) {
            int id = bamboo.json("PUT", LIST, item(0, "ROM", "Docs", "http://docs")).get("id").asInt();
            String path = StandIn.REST + "/enricheddashboard/" + id;

            assertEquals("http://docs", bamboo.json("GET", path, null).get("value").asText());
            assertEquals("Manual", bamboo.json("PUT", path, item(id, "ROM", "Manual", "http://docs")).get("name").asText());
            // The list endpoint only creates, so a non-zero id there gives 400.
            assertEquals(400, bamboo.send("PUT", LIST, item(id, "ROM", "Docs", "x")).statusCode());
            assertEquals(400, bamboo.send("PUT", path, item(id + 1, "ROM", "Docs", "x")).statusCode());
            assertEquals(401, bamboo.send("PUT", LIST, item(0, "NONE", "Docs", "x")).statusCode());
            assertEquals(204, bamboo.send("DELETE", path, null).statusCode());
            assertEquals(404, bamboo.send("GET", path, null).statusCode());
            // Updating a deleted item gives 404 and does not create it again.
            assertEquals(404, bamboo.send("PUT", path, item(id, "ROM", "Docs", "x")).statusCode());
        }
    }

    @Test
    void dashboardListSubstitutesVariables() throws Exception {
        // A global named ROM.url acts as the variable url of project ROM.
        try (StandIn bamboo = new StandIn(false, "global.host=h", "global.ROM.url=${bamboo.host}/x")) {
            int id = bamboo.json("PUT", LIST, item(0, "ROM", "Download", "${bamboo.url}")).get("id").asInt();

            // ${bamboo.url} resolves to the project value "${bamboo.host}/x", and its nested
            // reference then gives "h/x".
            assertEquals("h/x", firstValue(bamboo, "?projectKey=ROM&forDashboard=true"));
            // A plan key such as ROM-DEV finds the variables of its project ROM.
            assertEquals("h/x", firstValue(bamboo, "?projectKey=ROM-DEV&forDashboard=true"));
            // Without forDashboard=true, and for a single item, the stored text comes back
            // unchanged.
            assertEquals("${bamboo.url}", firstValue(bamboo, "?projectKey=ROM&forDashboard=false"));
            assertEquals("${bamboo.url}", bamboo.json("GET", StandIn.REST + "/enricheddashboard/" + id, null).get("value").asText());
            assertTrue(bamboo.host.getStore().getGlobalVariables().stream().anyMatch(v -> v.getKey().equals("ROM.url")));
        }
    }

    @Test
    void substitutionRules() throws Exception {
        try (StandIn bamboo = new StandIn(false, "global.token=global", "global.ROM.token=project", "global.ROM.ROMA=roma",
                "global.ROM.ROM.x=rx", "global.loop=a${bamboo.loop}")) {
            // Creates the project variable unset with no value, so a reference to it is left as
            // written.
            bamboo.json("PUT", StandIn.REST + "/projectvariables/list", "{\"projectKey\":\"ROM\",\"key\":\"unset\"}");
            bamboo.json("PUT", LIST, item(0, "ROM", "first", "${bamboo.token} ${bamboo.ROMA} ${bamboo.unset}"));
            bamboo.json("PUT", LIST, item(0, "ROM", "second", "${bamboo.ROMA} ${bamboo.ROM.x} ${bamboo.password} ${bamboo.loop}"));

            JsonNode items = bamboo.json("GET", LIST + "?projectKey=ROM&forDashboard=true", null);
            // Items come back in creation order. token is defined both globally and for ROM, and
            // the global value wins, while ROMA comes from ROM.ROMA.
            assertEquals("global roma ${bamboo.unset}", items.get(0).get("value").asText());
            // ROM.x is taken from ROM.ROM.x, password comes out masked, and the self-referencing
            // loop is left unexpanded.
            assertEquals("roma rx ******** ${bamboo.loop}", items.get(1).get("value").asText());
        }
    }
}
