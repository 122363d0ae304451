package net.brilerex.plugins.bamboo;

import com.atlassian.bamboo.build.logger.BuildLogger;
import com.atlassian.bamboo.plan.PlanKeys;
import com.atlassian.bamboo.v2.build.BuildContext;
import com.atlassian.plugin.PluginInformation;
import com.atlassian.plugin.osgi.bridge.external.PluginRetrievalService;

import java.io.InputStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.map.ObjectMapper;

import standin.Host;

/** The stand-in Bamboo with this plugin, started as its start does on a free port, and an HTTP client for it. */
final class StandIn implements AutoCloseable {

    static final String REST = "/rest/utilitybelt/1.0";

    final Host host;
    private final HttpClient client = HttpClient.newHttpClient();

    /**
     * Settings lines are added to the shipped settings. With licensingOff, the plugin is handed a
     * PluginRetrievalService whose plugin leaves licensing off, to reach what lies behind the check.
     */
    StandIn(boolean licensingOff, String... settingsLines) throws Exception {
        Path settings = Files.createTempFile("settings", ".properties");
        try (InputStream shipped = Host.class.getResourceAsStream("settings.properties")) {
            Files.write(settings, shipped.readAllBytes());
        }
        Files.writeString(settings, String.join("\n", settingsLines), StandardOpenOption.APPEND);
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        host = Host.start(settings, port, !licensingOff ? null : context -> context.registerBean(PluginRetrievalService.class,
                () -> () -> () -> new PluginInformation(Map.of("atlassian-licensing-enabled", "false")),
                definition -> definition.setPrimary(true)));
    }

    HttpResponse<String> send(String method, String path, String json) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(host.getBaseUrl() + path))
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json));
        if (json != null) {
            request.header("Content-Type", "application/json");
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
    }

    /** The JSON answer of a request that must succeed. */
    JsonNode json(String method, String path, String json) throws Exception {
        HttpResponse<String> response = send(method, path, json);
        if (response.statusCode() != 200) {
            throw new AssertionError(method + " " + path + " answered " + response.statusCode());
        }
        return new ObjectMapper().readTree(response.body());
    }

    /** Queues the plan through the stand-in's queue, as its HTTP endpoint does. */
    BuildContext build(String planKey) {
        return host.getBuilds().queue(host.getStore().getChain(planKey), Map.of());
    }

    List<String> buildLog(String planResultKey) {
        BuildLogger logger = host.getBuilds().getLogger(PlanKeys.getPlanResultKey(planResultKey));
        return logger.getBuildLog();
    }

    /** Reads the auto retry status until it matches, polling every 100 ms for at most 20 s. */
    JsonNode awaitStatus(String planResultKey, Predicate<JsonNode> done) throws Exception {
        long deadline = System.currentTimeMillis() + 20_000;
        JsonNode status = null;
        while (System.currentTimeMillis() < deadline) {
            HttpResponse<String> response = send("GET", REST + "/autoretry/status/" + planResultKey, null);
            status = response.statusCode() == 200 ? new ObjectMapper().readTree(response.body()) : null;
            if (status != null && done.test(status)) {
                return status;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Status of " + planResultKey + " never matched: " + status);
    }

    @Override
    public void close() throws Exception {
        host.stop();
    }
}
