/*
 * Stand-in for Flickr's REST API (not reachable here): flickr.photos.search answered from a
 * catalogue of a few local placeholder photos (flickr/catalogue.json), keeping those whose title
 * or tags hold a word of the query, and the photo files served under /photos/.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FlickrStandInServer extends StandInServer {
    private final List<String> queries = Collections.synchronizedList(new ArrayList<String>());

    /**
     * The REST endpoint, for the app's "flickr.endpoint" setting.
     */
    public String getEndpoint() {
        return getBaseAddress() + "/services/rest/";
    }

    /**
     * The search texts asked so far.
     */
    public List<String> getQueries() {
        return queries;
    }

    @Override
    protected void addContexts() {
        // Unlike Flickr, api_key is never checked and format is ignored, so the answer is bare
        // JSON without the jsonFlickrApi wrapper.
        server.createContext("/services/rest/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> parameters = queryParameters(exchange);
                try {
                    JSONObject answer;
                    if ("flickr.photos.search".equals(parameters.get("method"))) {
                        String text = parameters.containsKey("text") ? parameters.get("text") : "";
                        queries.add(text);
                        answer = search(text);
                    } else {
                        answer = new JSONObject().put("stat", "fail").put("code", 112).put("message", "Method not found");
                    }
                    respond(exchange, 200, "application/json", answer.toString().getBytes("UTF-8"));
                } catch (JSONException e) {
                    respond(exchange, 500, "text/plain", e.toString().getBytes("UTF-8"));
                }
            }
        });
        server.createContext("/photos/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serveFile(exchange, "flickr/");
            }
        });
    }

    private JSONObject search(String text) throws IOException, JSONException {
        JSONArray catalogue = new JSONObject(new String(readResource("flickr/catalogue.json"), "UTF-8")).getJSONArray("photos");
        String[] words = text.toLowerCase(Locale.ROOT).trim().split("\\s+");
        JSONArray found = new JSONArray();
        for (int i = 0; i < catalogue.length(); i++) {
            JSONObject photo = catalogue.getJSONObject(i);
            String described = (photo.getString("title") + " " + photo.getJSONArray("tags").join(" ")).toLowerCase(Locale.ROOT);
            boolean matches = false;
            // Any query word found as a substring of the title or tags gives a match, which is
            // looser than Flickr's search.
            for (String word : words) {
                matches |= word.length() > 0 && described.contains(word);
            }
            if (matches) {
                found.put(new JSONObject().put("id", photo.getString("id")).put("title", photo.getString("title"))
                        .put("license", String.valueOf(photo.getInt("license")))
                        .put("url_m", getBaseAddress() + "/photos/" + photo.getString("file")));
            }
        }
        // Paging parameters are ignored: all matches come back as page 1 of 1.
        JSONObject photos = new JSONObject().put("page", 1).put("pages", 1).put("perpage", found.length())
                .put("total", found.length()).put("photo", found);
        return new JSONObject().put("photos", photos).put("stat", "ok");
    }
}
