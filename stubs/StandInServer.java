/*
 * Stand-in for the maker's licence, update and dashboard servers, which cannot be had. It is not
 * part of the program: start it by hand on this machine and point settings.properties at it.
 *
 *   java stubs/StandInServer.java <port> <folder>
 *
 * POST /license   always refuses (the program stays a trial).
 * GET  /update    answers the newest "<product> <version>.jar" file of the folder as "<version> <file>",
 *                 or nothing; GET /update/<file> serves that file.
 * POST /dashboard keeps what it receives in the folder, as dashboard-<time>.log.
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class StandInServer {

    public static void main(String[] args) throws Exception {
        File folder = new File(args[1]);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", Integer.parseInt(args[0])), 0);
        server.createContext("/license", exchange -> answer(exchange, 403, "Activation refused: the code is not valid for this installation".getBytes(StandardCharsets.UTF_8)));
        server.createContext("/update", exchange -> {
            String path = exchange.getRequestURI().getPath();
            if (path.startsWith("/update/")) {
                File file = new File(folder, new File(path.substring(8)).getName());
                answer(exchange, file.isFile() ? 200 : 404, file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0]);
                return;
            }
            String query = exchange.getRequestURI().getRawQuery();
            String product = URLDecoder.decode(query == null ? "" : query.replaceFirst("^product=", ""), StandardCharsets.UTF_8);
            String newest = "";
            String[] names = folder.list();
            for (String name : names == null ? new String[0] : names) {
                if (name.startsWith(product + " ") && name.endsWith(".jar")) {
                    String version = name.substring(product.length() + 1, name.length() - 4);
                    if (newest.isEmpty() || compare(version, newest.split(" ")[0]) > 0) {
                        newest = version + " " + name;
                    }
                }
            }
            answer(exchange, 200, newest.getBytes(StandardCharsets.UTF_8));
        });
        server.createContext("/dashboard", exchange -> {
            Files.write(new File(folder, "dashboard-" + System.currentTimeMillis() + ".log").toPath(), exchange.getRequestBody().readAllBytes());
            answer(exchange, 200, "received".getBytes(StandardCharsets.UTF_8));
        });
        server.start();
        System.out.println("Stand-in server on port " + server.getAddress().getPort());
    }

    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            int d = Integer.parseInt(i < x.length ? x[i] : "0") - Integer.parseInt(i < y.length ? y[i] : "0");
            if (d != 0) {
                return d;
            }
        }
        return 0;
    }

    static void answer(HttpExchange exchange, int status, byte[] body) throws java.io.IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }
}
