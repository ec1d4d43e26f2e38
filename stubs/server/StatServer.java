// Stand-in for the app's statistics server, which is not part of this project: a small working replacement
// that keeps its users in memory. JDK only; run it with
//   java stubs/server/StatServer.java [port [update_seconds ads_seconds]]
// (port 18080, 5 and 30 seconds unless given). It answers the form fields that the app posts (field "action").

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

public class StatServer {
    static final int START = 0, TAP = 1, TIME = 2, LIKE = 3;

    static class User {
        final String pass, deviceId;
        final int[] stat = new int[4];

        User(String pass, String deviceId) {
            this.pass = pass;
            this.deviceId = deviceId;
        }
    }

    final Map<String, User> users = new LinkedHashMap<>();
    final int updateSeconds, adsSeconds;

    StatServer(int updateSeconds, int adsSeconds) {
        this.updateSeconds = updateSeconds;
        this.adsSeconds = adsSeconds;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        StatServer stat = args.length > 2
                ? new StatServer(Integer.parseInt(args[1]), Integer.parseInt(args[2])) : new StatServer(5, 30);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", stat::handle);
        server.start();
        System.out.println("StatServer listening on http://localhost:" + port + "/");
    }

    void handle(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        byte[] answer = answer(form(body)).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
        exchange.sendResponseHeaders(200, answer.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(answer);
        }
    }

    static Map<String, String> form(String body) {
        Map<String, String> fields = new HashMap<>();
        for (String pair : body.split("&")) {
            String[] nameValue = pair.split("=", 2);
            if (nameValue.length == 2)
                fields.put(nameValue[0], URLDecoder.decode(nameValue[1], StandardCharsets.UTF_8));
        }
        return fields;
    }

    String answer(Map<String, String> f) {
        String nick = f.getOrDefault("nick", ""), pass = f.getOrDefault("pass", "");
        User user = users.get(nick);
        boolean match = user != null && user.pass.equals(pass);
        switch (f.getOrDefault("action", "")) {
            case "reg_log":
                if (nick.isEmpty() || pass.isEmpty())
                    return "Введите ник и пароль";
                if (user == null) {
                    users.put(nick, new User(pass, f.getOrDefault("device_id", "")));
                    return "reg_ok";
                }
                return match ? "auth_ok" : "Неверный пароль для этого ника";
            case "check_pass":
                return match ? "ok" : "not_ok";
            case "get_user_data":
                return match ? join(user.stat[START], user.stat[TAP], user.stat[TIME], user.stat[LIKE]) : "error";
            case "update_user_stat_get_all_stat":
                if (!match)
                    return "error";
                try {
                    int[] stat = {Integer.parseInt(f.get("user_start")), Integer.parseInt(f.get("user_tap")),
                            Integer.parseInt(f.get("user_time")), Integer.parseInt(f.get("user_like"))};
                    System.arraycopy(stat, 0, user.stat, 0, 4);
                } catch (NumberFormatException e) {
                    return "error";
                }
                return allStat();
            default:
                return "error";
        }
    }

    // all starts, likes, users, taps, seconds; the leaders in starts, taps and seconds with their counts;
    // the best user (most taps); the averages of starts, taps and seconds; the update and ads intervals
    String allStat() {
        int[] sum = new int[4];
        String[] leader = new String[4];
        for (Map.Entry<String, User> e : users.entrySet()) {
            for (int i = 0; i < 4; i++) {
                sum[i] += e.getValue().stat[i];
                if (leader[i] == null || e.getValue().stat[i] > users.get(leader[i]).stat[i])
                    leader[i] = e.getKey();
            }
        }
        int n = users.size();
        return join(sum[START], sum[LIKE], n, sum[TAP], sum[TIME],
                leader[START], users.get(leader[START]).stat[START],
                leader[TAP], users.get(leader[TAP]).stat[TAP],
                leader[TIME], users.get(leader[TIME]).stat[TIME],
                leader[TAP],
                sum[START] / n, sum[TAP] / n, sum[TIME] / n,
                updateSeconds, adsSeconds);
    }

    static String join(Object... fields) {
        return Arrays.stream(fields).map(String::valueOf).collect(Collectors.joining("::"));
    }
}
