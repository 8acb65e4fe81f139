// Stand-in for the app's content server (see README), which cannot be had here: a JDK-only HTTP
// server (com.sun.net.httpserver) bound to 127.0.0.1 that serves the sample site of SampleSite:
// the packlist, the bundle snapshot, model JSON, file contents and the in-app alerts, and accepts
// the push-notification device registration (PUT); under "/share" the share server's stand-in
// (ShareServer) takes the scrapbook sync's posts. GET answers 200 only for what exists, 404
// otherwise; bodies are never compressed (the app asks for no gzip). Switches (set) choose a
// variant of the site, or make a path fail.
package sample.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class ContentServer {
    private static final String DEVICE_REGISTRATION = "/api/3.0/a/" + SampleSite.APPLICATION_ID + "/n/d/";

    /** The setting (a Java system property) naming the site served: "scrapbook", "kiosk" or none. */
    public static final String SITE_SETTING = "sample.site";

    private final HttpServer server;
    private final Map<String, SampleSite.Resource> content;
    private final Map<String, Object> switches = new LinkedHashMap<>();
    private volatile String failing;
    private volatile long delay;
    private final List<String> requested = new CopyOnWriteArrayList<>();
    public final ShareServer share;

    /**
     * Starts serving on 127.0.0.1 at the given port; 0 takes a free one.
     */
    public ContentServer(int port) throws IOException {
        this(port, "");
    }

    /**
     * Starts serving on 127.0.0.1 at the given port (0 takes a free one) the sample site: "", or
     * "scrapbook" or "kiosk" (see SampleSite.content).
     */
    public ContentServer(int port, String site) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        if (!site.isEmpty()) {
            switches.put("site", site);
        }
        content = new ConcurrentHashMap<>(SampleSite.content(address(), switches));
        share = new ShareServer(address());
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                answer(exchange);
            }
        });
        server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable runnable) {
                Thread thread = new Thread(runnable, "content server");
                thread.setDaemon(true);
                return thread;
            }
        }));
        server.start();
    }

    /** The base address the app's server setting takes, e.g. http://127.0.0.1:8080. */
    public String address() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Stops serving a path (e.g. a file's content), which then answers 404; returns what it served. */
    public SampleSite.Resource remove(String path) {
        return content.remove(path);
    }

    /**
     * Sets a switch of the sample site (SampleSite.content; null clears it) and serves the site it
     * gives from then on. Two switches act on the answers instead: "fail" names the end of a path
     * that is then answered with 503 Service Unavailable, "delay" the milliseconds each file's
     * content takes to come (a slow network).
     */
    public synchronized void set(String name, Object value) throws IOException {
        if ("fail".equals(name)) {
            failing = (String) value;
            return;
        }
        if ("delay".equals(name)) {
            delay = value == null ? 0 : ((Number) value).longValue();
            return;
        }
        if (value == null) {
            switches.remove(name);
        } else {
            switches.put(name, value);
        }
        Map<String, SampleSite.Resource> site = SampleSite.content(address(), switches);
        content.keySet().retainAll(site.keySet());
        content.putAll(site);
    }

    /** The paths asked for so far, in order. */
    public List<String> requested() {
        return new ArrayList<>(requested);
    }

    public void stop() {
        server.stop(0);
    }

    private void answer(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requested.add(path);
        byte[] request = ShareServer.read(exchange.getRequestBody());
        if (path.startsWith(ShareServer.PATH + "/")) {
            share.answer(exchange, path, request);
            exchange.close();
            return;
        }
        SampleSite.Resource resource = "GET".equals(exchange.getRequestMethod()) ? content.get(path) : null;
        if (path.startsWith("/api/3.0/blob/")) {
            try {
                Thread.sleep(delay);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        String fail = failing;
        if (fail != null && path.endsWith(fail)) {
            exchange.sendResponseHeaders(503, -1);
        } else if (resource != null) {
            exchange.getResponseHeaders().set("Content-Type", resource.type);
            exchange.sendResponseHeaders(200, resource.body.length);
            OutputStream body = exchange.getResponseBody();
            body.write(resource.body);
            body.close();
        } else {
            boolean registration = "PUT".equals(exchange.getRequestMethod()) && path.startsWith(DEVICE_REGISTRATION);
            exchange.sendResponseHeaders(registration ? 200 : 404, -1);
        }
        exchange.close();
    }

    /**
     * Serves the sample site until stopped; the port is the first argument (8080 if none), the
     * site the setting's.
     */
    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        ContentServer server = new ContentServer(port, System.getProperty(SITE_SETTING, ""));
        System.out.println("Content server for the sample site at " + server.address()
                + " (the app's setting: -D" + com.brisalio.autour.Project.SERVER_SETTING + "=" + server.address() + ")");
    }
}
