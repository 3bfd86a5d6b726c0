// Stand-in for the profile service, not the real one: answers a UUID's names on the stand-in server, or 404.
package org.bukkit;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.*;
import java.nio.charset.StandardCharsets;
import java.util.*;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

final class ProfileService {
    static HttpServer start(Map<UUID, List<String>> names) throws IOException {
        URI base = URI.create(System.getProperty("accprotector.profiles"));
        // The server binds only to loopback on the URI's port, so any host named in
        // accprotector.profiles is ignored.
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), base.getPort()), 0);
        http.createContext(base.getPath() + "/user/profiles/", exchange -> {
            String[] path = exchange.getRequestURI().getPath().split("/");
            JSONArray history = new JSONArray();
            names.forEach((uuid, known) -> {
                if (uuid.toString().replace("-", "").equals(path[path.length - 2])) {
                    known.forEach(name -> history.add(new JSONObject(Map.of("name", name))));
                }
            });
            byte[] body = history.toJSONString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(history.isEmpty() ? 404 : 200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        http.start();
        return http;
    }
}
