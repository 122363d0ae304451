/*
 * Fetches the plugin's page action and its dashboard panel from one shared StandIn with licensing
 * on. The tests check which heading the s parameter selects, that extra parameters are echoed, the
 * project summary line, and the redirect to login for project NONE.
 */
package net.brilerex.plugins.bamboo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class WebActionTest {

    private static final String PAGE = "/utilitybelt/page.action";
    private static StandIn bamboo;

    @BeforeAll
    static void start() throws Exception {
        bamboo = new StandIn(false);
    }

    @AfterAll
    static void stop() throws Exception {
        bamboo.close();
    }

    private static String page(String query) throws Exception {
        // Every page fetched through this helper must answer 200.
        HttpResponse<String> response = bamboo.send("GET", PAGE + query, null);
        assertEquals(200, response.statusCode());
        return response.body();
    }

    @Test
    void page() throws Exception {
        String body = page("?s=autoRetry&projectKey=ROM&x=1");

        assertTrue(body.contains("<h1>Auto Retry</h1>"), body);
        // The extra parameter x=1 is echoed as a dt/dd pair.
        assertTrue(body.contains("<dt>x</dt><dd>1</dd>"), body);
        assertTrue(body.contains("<p>Romantic Project (ROM): has plans</p>"), body);
    }

    @Test
    void panel() throws Exception {
        String body = bamboo.send("GET", "/panel/enrichedDashboardPanel", null).body();

        assertTrue(body.contains("<h1>Enriched Dashboard</h1>"), body);
        assertTrue(body.contains("<dt>view</dt><dd>enricheddashboard</dd>"), body);
    }

    @Test
    void pageBranches() throws Exception {
        // A title parameter does not replace the heading.
        assertTrue(page("?s=projectVariables&title=Mine").contains("<h1>Project Variables</h1>"));
        // Without s, the page shows the plugin's own heading.
        assertTrue(page("?x=1").contains("<h1>Utility Belt for Bamboo</h1>"));
        assertTrue(page("?projectKey=EMPTY").contains("<p>Empty Project (EMPTY): has no plans</p>"));

        HttpResponse<String> redirect = bamboo.send("GET", PAGE + "?projectKey=NONE", null);
        assertEquals(302, redirect.statusCode());
        // os_destination is the URL-encoded page path, without its query.
        assertEquals(bamboo.host.getBaseUrl() + "/userlogin!doDefault.action?os_destination=%2Futilitybelt%2Fpage.action",
                redirect.headers().firstValue("Location").orElse(null));
    }
}
