// Stand-in forum server, for runs and tests of the forum module: a real forum server can't be had
// here. It answers the module's JSON requests (config, account, statistics, sign-out) from a data
// file (forum-data.txt beside it says its format) and the tokens revoked since it started.
// Start: java stubs/server/forumserver/ForumServer.java PORT DATA_FILE
package forumserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.Collectors;

public final class ForumServer {
    /** A session seen within this many minutes is online; a member seen within the second, active. */
    private static final long ONLINE_MINUTES = 15, ACTIVE_MINUTES = 30 * 24 * 60;

    private String module;
    private final Map<String, Object> config = new LinkedHashMap<>();
    private final List<String[]> members = new ArrayList<>(), threads = new ArrayList<>(), sessions = new ArrayList<>();
    private final Set<String> revoked = ConcurrentHashMap.newKeySet();
    private final Path avatars;
    private final HttpServer http;

    public static void main(String[] args) throws IOException {
        ForumServer server = new ForumServer(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Forum server on http://127.0.0.1:" + server.port() + "/");
    }

    public ForumServer(int port, Path data) throws IOException {
        for (String line : Files.readAllLines(data)) {
            String[] f = line.split("\\|", -1);
            switch (f[0]) {
                case "module": module = f[1]; break;
                case "config": config.put(f[1], f[2]); break;
                case "member": members.add(f); break;
                case "thread": threads.add(f); break;
                case "session": sessions.add(f); break;
                default: if (!line.isBlank() && !line.startsWith("#")) throw new IOException("Unknown record: " + line);
            }
        }
        avatars = data.toAbsolutePath().resolveSibling("avatars");
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if (path.startsWith("/avatars/")) {
            Path file = avatars.resolve(Path.of(path).getFileName());
            boolean found = Files.isRegularFile(file);
            send(exchange, found ? 200 : 404, "image/png", found ? Files.readAllBytes(file) : new byte[0]);
            return;
        }
        String query = String.valueOf(exchange.getRequestURI().getQuery());
        if (!query.equals("module=" + module)) {
            answer(exchange, 404, failure("No forum module " + query.replaceFirst("^module=", "")));
            return;
        }
        String[] member = member(exchange.getRequestHeaders().getFirst("X-Access-Token"), exchange.getRequestHeaders().getFirst("X-Token-Secret"));
        if (path.equals("/config")) {
            answer(exchange, 200, success(config));
        } else if (path.equals("/statistics")) {
            answer(exchange, 200, success(statistics()));
        } else if ((path.equals("/account") || path.equals("/signout") && exchange.getRequestMethod().equals("POST")) && member == null) {
            answer(exchange, 401, failure("The token was not accepted"));
        } else if (path.equals("/account")) {
            Map<String, Object> user = new LinkedHashMap<>();
            user.put("userId", Long.parseLong(member[1]));
            user.put("userName", member[2]);
            user.put("avatarUrl", member[6].isEmpty() ? "" : "http://" + exchange.getRequestHeaders().getFirst("Host") + "/avatars/" + member[6]);
            user.put("restricted", member[5]);
            answer(exchange, 200, success(user));
        } else if (path.equals("/signout") && exchange.getRequestMethod().equals("POST")) {
            revoked.add(member[3]);
            answer(exchange, 200, success(new LinkedHashMap<>()));
        } else {
            answer(exchange, 404, failure("No such request: " + exchange.getRequestMethod() + " " + path));
        }
    }

    /** The member whose token pair this is, unless the token was revoked. */
    private String[] member(String accessToken, String tokenSecret) {
        for (String[] member : members) {
            if (member[3].equals(accessToken) && member[4].equals(tokenSecret) && !revoked.contains(accessToken)) {
                return member;
            }
        }
        return null;
    }

    /** The statistics that the data has records for. */
    private Map<String, Object> statistics() {
        Map<String, Object> statistics = new LinkedHashMap<>();
        if (!threads.isEmpty()) {
            statistics.put("totalThreads", threads.size());
            statistics.put("totalPosts", threads.stream().mapToLong(thread -> Long.parseLong(thread[3])).sum());
        }
        if (!members.isEmpty()) {
            statistics.put("totalMembers", members.size());
        }
        if (!sessions.isEmpty()) {
            statistics.put("activeMembers", seen(ACTIVE_MINUTES, false).stream().map(session -> session[1]).distinct().count());
            List<String[]> online = seen(ONLINE_MINUTES, true);
            statistics.put("totalOnline", online.size());
            statistics.put("guestOnline", online.stream().filter(session -> session[1].equals("guest")).count());
        }
        return statistics;
    }

    private List<String[]> seen(long minutes, boolean guests) {
        return sessions.stream()
                .filter(session -> Long.parseLong(session[2]) <= minutes && (guests || !session[1].equals("guest")))
                .collect(Collectors.toList());
    }

    private static Map<String, Object> success(Map<String, Object> data) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("success", true);
        answer.put("data", data);
        return answer;
    }

    private static Map<String, Object> failure(String message) {
        Map<String, Object> answer = new LinkedHashMap<>();
        answer.put("success", false);
        answer.put("message", message);
        return answer;
    }

    private static String json(Object value) {
        if (value instanceof Map) {
            return ((Map<?, ?>) value).entrySet().stream()
                    .map(entry -> json(entry.getKey()) + ":" + json(entry.getValue()))
                    .collect(Collectors.joining(",", "{", "}"));
        }
        if (value instanceof String) {
            return "\"" + ((String) value).replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
        }
        return String.valueOf(value);
    }

    private static void answer(HttpExchange exchange, int code, Map<String, Object> body) throws IOException {
        send(exchange, code, "application/json", json(body).getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
