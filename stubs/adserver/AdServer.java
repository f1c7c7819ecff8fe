/*
 * Stand-in for the CysaRel ad server. The real ad service is not rebuilt here: this small program
 * only lets the SDK's own code run against 127.0.0.1. It answers
 *   /ad?ad_unit_id=X...   an ad in the form ResponseParser reads, or 204 (no ad) for a unit it does not serve
 *   /page/video, /page/landing   the two ad pages, each loading resources from /res/ by absolute address
 *   /preview/{srcId}      the preview-by-source-id service (BusinessConstants.HOST_SRC_ID())
 *   /track/{event}?unit=X every tracker address; each hit is printed and kept, like each ad request
 * Run: java stubs/adserver/AdServer.java PORT UNIT [UNIT...]   (the units it serves)
 */
package adserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

public class AdServer {
    private static final String AD_JS = "function setAndroidVersion(v){}\nfunction setSdkVersionNumber(v){}\n"
            + "function pauseVideoAudio(){}\nfunction resumeVideoAudio(){}\n"
            + "function showCloseButton(){document.getElementById('close').style.display='block';}\n"
            + "function showInstallButton(){document.getElementById('install').style.display='block';}\n"
            + "function startAd(){CysaRel.mediationStart();setTimeout(function(){CysaRel.mediationEnd();},15000);}\n";
    private static final String AD_CSS = "body{margin:0;background:#1e2a44;color:#fff;font-family:sans-serif;text-align:center}\n"
            + "button{font-size:20px;margin:12px;padding:10px 24px}\n";

    private final HttpServer server;
    private final Set<String> units;
    private final List<String> hits = Collections.synchronizedList(new ArrayList<String>());

    public AdServer(int port, String... units) throws IOException {
        this.units = new HashSet<>(Arrays.asList(units));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Ad requests ("ad:unit") and tracker hits ("event:unit", download_end with ":state") seen so far. */
    public List<String> hits() {
        synchronized (hits) {
            return new ArrayList<>(hits);
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String unit = query.get(path.equals("/ad") ? "ad_unit_id" : "unit");
        String base = address();
        if (path.equals("/ad")) {
            hits.add("ad:" + unit);
            System.out.println("ad request: unit=" + unit);
            if (units.contains(unit)) {
                send(exchange, 200, "application/json", adJson(base, unit));
            } else {
                send(exchange, 204, null, null);
            }
        } else if (path.startsWith("/preview/") && units.contains(path.substring(9))) {
            String id = path.substring(9);
            send(exchange, 200, "application/json", "{\"video_page_url\":\"" + base + "/page/video?unit=" + id
                    + "\",\"landing_page_url\":\"" + base + "/page/landing?unit=" + id
                    + "\",\"target_url\":\"" + base + "/store/details?id=com.example.playable\"}");
        } else if (path.equals("/page/video")) {
            send(exchange, 200, "text/html", page(base, "Playable ad: " + unit,
                    "<button id=\"close\" style=\"display:none\" onclick=\"CysaRel.closeWebView()\">Close</button>"));
        } else if (path.equals("/page/landing")) {
            send(exchange, 200, "text/html", page(base, "Get the game",
                    "<button id=\"install\" onclick=\"CysaRel.goInstallApp()\">Install</button>"
                            + "<button onclick=\"CysaRel.closeWebView()\">Close</button>"));
        } else if (path.equals("/res/ad.js")) {
            send(exchange, 200, "application/javascript", AD_JS);
        } else if (path.equals("/res/ad.css")) {
            send(exchange, 200, "text/css", AD_CSS);
        } else if (path.startsWith("/track/")) {
            String state = query.get("download_state");
            String hit = path.substring(7) + ":" + unit + (state == null ? "" : ":" + state);
            hits.add(hit);
            System.out.println("tracker hit: " + hit);
            send(exchange, 200, "text/plain", "");
        } else {
            send(exchange, 404, "text/plain", "not found");
        }
    }

    private static String page(String base, String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title>"
                + "<link rel=\"stylesheet\" href=\"" + base + "/res/ad.css\">"
                + "<script src=\"" + base + "/res/ad.js\"></script></head>"
                + "<body><h1>" + title + "</h1>" + body + "</body></html>";
    }

    private static String adJson(String base, String unit) {
        String t = base + "/track/";
        String u = "?unit=" + unit;
        return "{\"video\":{\"url\":\"" + base + "/page/video" + u + "\","
                + "\"video_start_playing_trackers\":[\"" + t + "video_start" + u + "\"],"
                + "\"video_ended_playing_trackers\":[\"" + t + "video_end" + u + "\"],"
                + "\"click_trackers\":[\"" + t + "click" + u + "\"],"
                + "\"show_close_button_countdown\":0,\"show_install_button_countdown\":3,\"force_close_button\":5},"
                + "\"landing_page\":{\"url\":\"" + base + "/page/landing" + u + "\","
                + "\"landing_page_presented_trackers\":[\"" + t + "landing_presented" + u + "\"],"
                + "\"landing_page_dismissed_trackers\":[\"" + t + "landing_dismissed" + u + "\"],"
                + "\"download_start_trackers\":[\"" + t + "app_download_start" + u + "\"],"
                + "\"download_finished_trackers\":[],\"app_launched_trackers\":[],"
                + "\"click_to_action\":{\"action\":\"market\",\"url\":\"" + t + "click_action" + u + "\","
                + "\"app_name\":\"Playable Game\",\"target_url\":\"" + base + "/store/details?id=com.example.playable\"}},"
                + "\"tracker\":{\"download_start\":\"" + t + "download_start" + u + "\","
                + "\"download_end\":\"" + t + "download_end" + u + "\","
                + "\"force_close\":\"" + t + "force_close" + u + "\"},"
                + "\"interval\":{\"no_content\":60,\"default\":30}}";
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> map = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
                }
            }
        }
        return map;
    }

    private static void send(HttpExchange exchange, int code, String type, String body) throws IOException {
        if (body == null) {
            exchange.sendResponseHeaders(code, -1);
        } else {
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
            exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(bytes);
            }
        }
        exchange.close();
    }

    public static void main(String[] args) throws IOException {
        AdServer server = new AdServer(Integer.parseInt(args[0]), Arrays.copyOfRange(args, 1, args.length));
        System.out.println("ad server stand-in on " + server.address() + " serving " + server.units);
    }
}
