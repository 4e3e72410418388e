// Stand-in for the app store's public web pages (an app's details page and its cover image; the
// store can't be reached from here). Serves the apps given to it; any other request gets 404.
package standin.server;

import com.sun.net.httpserver.HttpExchange;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * {@code GET /details?id={package}}: an HTML page whose og:image meta tag points at the app's
 * cover, {@code GET /cover/{package}}: the cover image, for the apps given to {@link #putApp}.
 */
public class StorePageServer extends HttpStandIn {

    private final Map<String, byte[]> covers = new HashMap<>();

    public StorePageServer start() {
        listen();
        return this;
    }

    /** The address of the app pages, for the app's "store_url" setting. */
    public String detailsUrl() {
        return url() + "/details";
    }

    public synchronized void putApp(String packageName, byte[] coverPng) {
        covers.put(packageName, coverPng);
    }

    @Override
    synchronized void handle(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        // Only a query starting with "id=" is read, so "?hl=en&id=..." gets 404 here, unlike the
        // store.
        String id = query != null && query.startsWith("id=") ? query.substring(3) : null;
        if (path.equals("/details") && covers.containsKey(id)) {
            String page = "<html><head><title>" + id + "</title>\n<meta property=\"og:image\" content=\""
                    + url() + "/cover/" + id + "\"></head><body></body></html>";
            send(exchange, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        } else if (path.startsWith("/cover/") && covers.containsKey(path.substring(7))) {
            send(exchange, 200, "image/png", covers.get(path.substring(7)));
        } else {
            send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
        }
    }
}
