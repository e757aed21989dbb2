package jp.garrerix.sorceryjokers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the game's server, on this machine: it serves the files of a folder. A GET answers
 * the file at its path; a POST to the CGI answers mode=list, listbuy or listtry with the list of
 * every file ("path,direct,size,md5" a line), and mode=file or header with the file named by file=.
 */
public class GameServer {
    private final HttpServer server;

    public GameServer(int port, final File root, String cgi) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath().substring(1);
            if ("POST".equals(exchange.getRequestMethod()) && path.equals(cgi)) {
                Map<String, String> form = new HashMap<>();
                for (String pair : new String(exchange.getRequestBody().readAllBytes(), "UTF-8").split("&")) {
                    int eq = pair.indexOf('=');
                    if (eq > 0)
                        form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
                String mode = String.valueOf(form.get("mode"));
                if (mode.startsWith("list"))
                    answer(exchange, list(root, root).getBytes("UTF-8"));
                else
                    answer(exchange, new File(root, String.valueOf(form.get("file"))));
            } else {
                answer(exchange, new File(root, path));
            }
        });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private static String list(File root, File dir) throws IOException {
        StringBuilder lines = new StringBuilder();
        File[] files = dir.listFiles();
        java.util.Arrays.sort(files);
        for (File f : files) {
            if (f.isDirectory()) {
                lines.append(list(root, f));
            } else {
                byte[] data = Files.readAllBytes(f.toPath());
                String md5 = "";
                try {
                    for (byte b : MessageDigest.getInstance("MD5").digest(data))
                        md5 += String.format("%02x", b);
                } catch (java.security.NoSuchAlgorithmException e) {
                    throw new IOException(e);
                }
                lines.append(root.toPath().relativize(f.toPath())).append(",direct,").append(data.length).append(',').append(md5).append('\n');
            }
        }
        return lines.toString();
    }

    private static void answer(HttpExchange exchange, File file) throws IOException {
        if (file.isFile()) {
            answer(exchange, Files.readAllBytes(file.toPath()));
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        }
    }

    private static void answer(HttpExchange exchange, byte[] data) throws IOException {
        exchange.sendResponseHeaders(200, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }
}
