/*
 * Stand-in for the game's server (deposit, promotion and point), for the tests and the start
 * example: a JDK HttpServer on 127.0.0.1 at a free port. A form POST with non-empty signedData,
 * signature and mainToken gets {"code":100}, any other POST {"code":400}. Each request's form
 * fields are kept, by path, in the order they came.
 */
package gameserver;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class GameServer {
    public static final String DEPOSIT = "/deposit";
    public static final String PROMOTION = "/promotion";
    public static final String POINT = "/point";

    public final List<String> paths = new CopyOnWriteArrayList<>();
    public final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();
    private final HttpServer mServer;

    public GameServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (String path : new String[] {DEPOSIT, PROMOTION, POINT}) {
            mServer.createContext(path, exchange -> {
                Map<String, String> form = new HashMap<>();
                for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
                    String[] kv = pair.split("=", 2);
                    if (kv.length == 2) {
                        form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
                    }
                }
                paths.add(path);
                requests.add(form);
                boolean ok = "POST".equals(exchange.getRequestMethod()) && !form.getOrDefault("signedData", "").isEmpty()
                        && !form.getOrDefault("signature", "").isEmpty() && !form.getOrDefault("mainToken", "").isEmpty();
                byte[] body = (ok ? "{\"code\":100}" : "{\"code\":400}").getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            });
        }
        mServer.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + path;
    }

    public void stop() {
        mServer.stop(0);
    }
}
