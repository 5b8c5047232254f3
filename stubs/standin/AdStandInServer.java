/*
 * Stand-in for the ad client's server (not reachable here): /adinfo answers the ad config that
 * adserver/config.json holds for the asked package ({} for any other), with its image addresses
 * pointing here; /images/ serves the ad images; /referrer records install referrer reports.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AdStandInServer extends StandInServer {
    private final List<String> referrers = Collections.synchronizedList(new ArrayList<String>());
    private final List<String> configRequests = Collections.synchronizedList(new ArrayList<String>());

    /**
     * Each report received, as "package referrer".
     */
    public List<String> getReferrers() {
        return referrers;
    }

    /**
     * The package of each config request received.
     */
    public List<String> getConfigRequests() {
        return configRequests;
    }

    @Override
    protected void addContexts() {
        server.createContext("/adinfo", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String packageName = queryParameters(exchange).get("package");
                configRequests.add(packageName);
                try {
                    String text = new String(readResource("adserver/config.json"), "UTF-8").replace("$BASE", getBaseAddress());
                    JSONObject config = new JSONObject(text).optJSONObject(packageName == null ? "" : packageName);
                    respond(exchange, 200, "application/json", (config == null ? "{}" : config.toString()).getBytes("UTF-8"));
                } catch (JSONException e) {
                    respond(exchange, 500, "text/plain", e.toString().getBytes("UTF-8"));
                }
            }
        });
        server.createContext("/images/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serveFile(exchange, "adserver/");
            }
        });
        server.createContext("/referrer", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> parameters = queryParameters(exchange);
                referrers.add(parameters.get("package") + " " + parameters.get("referrer"));
                respond(exchange, 200, "application/json", "{\"status\":\"ok\"}".getBytes("UTF-8"));
            }
        });
    }
}
