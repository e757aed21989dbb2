/*
 * Serves a folder over HTTP on 127.0.0.1. A POST to the cgi path is parsed as a form. A mode
 * starting with list answers one path,mode,size,md5 line per file, and any other mode sends the
 * file named by file=. Any other request sends the file at its path, or a 404. With packs, the
 * files in img and script are concatenated in sorted order into data.mkp, indexed by data.mkh, and
 * served in their place.
 */
package jp.garrerix.sorceryjokers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the game's server, on this machine: it serves the files of a folder. A GET answers
 * the file at its path; a POST to the CGI answers mode=list or listbuy with the list of every file
 * ("path,mode,size,md5" a line), listtry without those that bought.txt names, one a line, and
 * mode=file or header with the file named by file=.
 * With packs, the files under img/ and script/ are served in one pack instead, data.mkh and
 * data.mkp, in the format TStorage reads.
 */
public class GameServer {
    private final HttpServer server;
    private final Map<String, byte[]> packFiles = new HashMap<>();

    public GameServer(int port, final File root, String cgi) throws IOException {
        this(port, root, cgi, false);
    }

    public GameServer(int port, final File root, String cgi, boolean packs) throws IOException {
        if (packs) {
            StringBuilder header = new StringBuilder("version 1\n");
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            for (String dir : new String[] { "img", "script" }) {
                File[] files = new File(root, dir).listFiles();
                java.util.Arrays.sort(files);
                for (File f : files) {
                    byte[] bytes = Files.readAllBytes(f.toPath());
                    header.append(dir).append('/').append(f.getName()).append(',').append(data.size()).append(',').append(bytes.length).append('\n');
                    data.write(bytes);
                }
            }
            packFiles.put("data.mkh", header.toString().getBytes("UTF-8"));
            packFiles.put("data.mkp", data.toByteArray());
        }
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
                File bought = new File(root, "bought.txt");
                List<String> skip = new ArrayList<>(List.of(bought.getName()));
                if (mode.equals("listtry") && bought.isFile())
                    skip.addAll(Files.readAllLines(bought.toPath()));
                if (mode.startsWith("list"))
                    answer(exchange, list(root, root, skip).getBytes("UTF-8"));
                else
                    answer(exchange, root, String.valueOf(form.get("file")));
            } else {
                answer(exchange, root, path);
            }
        });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    private String list(File root, File dir, List<String> skip) throws IOException {
        StringBuilder lines = new StringBuilder();
        if (dir == root)
            for (Map.Entry<String, byte[]> pack : packFiles.entrySet())
                lines.append(line(pack.getKey(), pack.getKey().endsWith(".mkp") ? "pack" : "direct", pack.getValue()));
        File[] files = dir.listFiles();
        java.util.Arrays.sort(files);
        for (File f : files) {
            String path = root.toPath().relativize(f.toPath()).toString();
            if (f.isDirectory() && !(packFiles.size() > 0 && (path.equals("img") || path.equals("script"))))
                lines.append(list(root, f, skip));
            else if (f.isFile() && !skip.contains(path))
                lines.append(line(path, "direct", Files.readAllBytes(f.toPath())));
        }
        return lines.toString();
    }

    private static String line(String path, String mode, byte[] data) throws IOException {
        String md5 = "";
        try {
            for (byte b : MessageDigest.getInstance("MD5").digest(data))
                md5 += String.format("%02x", b);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
        return path + "," + mode + "," + data.length + "," + md5 + "\n";
    }

    private void answer(HttpExchange exchange, File root, String path) throws IOException {
        File file = new File(root, path);
        if (packFiles.containsKey(path)) {
            answer(exchange, packFiles.get(path));
        } else if (file.isFile()) {
            answer(exchange, Files.readAllBytes(file.toPath()));
        } else {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        }
    }

    private static void answer(HttpExchange exchange, byte[] data) throws IOException {
        exchange.sendResponseHeaders(200, data.length == 0 ? -1 : data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }
}
