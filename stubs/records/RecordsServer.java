// Stand-in for the game's records (leaderboard) server.
package records;

import cat.lib.cript.CriptUtils;
import cat.lib.errors.ErrorEx;
import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.torvitra.solitaires.klondike2.classes.Record;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RecordsServer {
    private final Map<String, Map<String, Record>> games = new HashMap<String, Map<String, Record>>();

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new RecordsServer()::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8099);
        System.out.println("Records server on -Drecords.url=http://127.0.0.1:" + server.getAddress().getPort());
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                form.put(pair.substring(0, i), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        String body = null;
        int status = 404;
        if (exchange.getRequestMethod().equals("POST") && exchange.getRequestURI().getPath().endsWith("/apis")) {
            Map<String, Record> game = this.games.computeIfAbsent(form.get("game"), k -> new LinkedHashMap<String, Record>());
            String idUser = form.get("idUser");
            boolean add = "addRecord".equals(form.get("action"));
            String sco = CriptUtils.bookDecript(form.getOrDefault("sco", ""), new ErrorEx());
            status = (add && ((sco == null) || !CriptUtils.md5Cript(sco).equals(form.get("crc")))) ? 400 : 200;
            if (status == 200) {
                if (add) {
                    int punts = Integer.parseInt(sco);
                    Record old = game.get(idUser);
                    if ((old == null) || (punts > old.getPunts())) {
                        game.put(idUser, new Record(form.get("name"), punts, 0, idUser));
                    }
                }
                List<Record> sorted = new ArrayList<Record>(game.values());
                sorted.sort((a, b) -> b.getPunts() - a.getPunts());
                int rows = Math.min(sorted.size(), Integer.parseInt(form.getOrDefault("rows", "20")));
                Map<String, Object> answer = new HashMap<String, Object>();
                List<Record> top = new ArrayList<Record>();
                for (int i = 0; i < sorted.size(); i++) {
                    Record r = new Record(sorted.get(i).getNom(), sorted.get(i).getPunts(), i + 1, sorted.get(i).getIdUser());
                    if (i < rows) {
                        top.add(r);
                    }
                    if (add && r.getIdUser().equals(idUser)) {
                        answer.put("record", r);
                    }
                }
                answer.put("records", top);
                body = new Gson().toJson(answer);
            }
        }
        byte[] bytes = body != null ? body.getBytes(StandardCharsets.UTF_8) : new byte[0];
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length > 0 ? bytes.length : -1);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(bytes);
        }
    }
}
