// Stand-in for a Midas data server: a small HTTP server on this machine that serves a data folder.
// Its top folders are communities (one holding a ".private" file only for a logged-in user); the
// folders below are folders, except one holding sceneDescription.xml, which is an item (a dataset)
// whose other files are its downloads and whose screenshot.jpg is its preview. The file "users" holds
// "email password" lines. Ids, sizes and MD5 checksums are computed from the files. Answers are plain
// text, a line per entry, fields split by tabs; ShadowKiwiNative is its client. README: Midas server.
// Start: java stubs/host/midas/MidasServer.java <data folder> <port>
package midas;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class MidasServer {

    static final String SCENE = "sceneDescription.xml";

    private final Path root;

    MidasServer(File data) {
        root = data.toPath().toAbsolutePath().normalize();
    }

    public static HttpServer start(File data, int port) throws IOException {
        MidasServer midas = new MidasServer(data);
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", midas::handle);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(new File(args[0]), Integer.parseInt(args[1]));
        System.out.println("Midas server stand-in serving " + args[0] + " on http://localhost:" + args[1]);
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", "UTF-8"));
        }
        int status = 200;
        byte[] body;
        try {
            boolean user = validKey(query.get("apikey"));
            switch (exchange.getRequestURI().getPath()) {
                case "/login":
                    String key = apikey(query.get("email"), query.get("password"));
                    status = validKey(key) ? 200 : 401;
                    body = (status == 200 ? key : "wrong email or password").getBytes(StandardCharsets.UTF_8);
                    break;
                case "/renew":
                    status = user ? 200 : 401;
                    body = new byte[0];
                    break;
                case "/children":
                    body = children(query.containsKey("id") ? find(query.get("id"), user) : root, user);
                    break;
                case "/downloads":
                    body = downloads(find(query.get("id"), user));
                    break;
                case "/checksum":
                    body = md5(find(query.get("id"), user)).getBytes(StandardCharsets.UTF_8);
                    break;
                case "/bitstream":
                    body = Files.readAllBytes(find(query.get("id"), user));
                    break;
                case "/download":
                    body = Files.readAllBytes(byChecksum(query.get("checksum"), user));
                    break;
                default:
                    throw new IllegalArgumentException("unknown request");
            }
        } catch (Exception e) {
            status = 404;
            body = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** The folders, then the items, below a folder: "folder id name" and "item id name size screenshot scene sceneSize checksum". */
    private byte[] children(Path folder, boolean user) throws Exception {
        StringBuilder folders = new StringBuilder();
        StringBuilder items = new StringBuilder();
        for (Path child : list(folder)) {
            if (!Files.isDirectory(child) || !visible(child, user)) {
                continue;
            }
            Path scene = child.resolve(SCENE);
            if (!Files.exists(scene)) {
                folders.append("folder\t").append(id(child)).append('\t').append(child.getFileName()).append('\n');
                continue;
            }
            long size = 0;
            for (Path file : files(child)) {
                size += Files.size(file);
            }
            Path shot = child.resolve("screenshot.jpg");
            items.append("item\t").append(id(child)).append('\t').append(child.getFileName()).append('\t').append(size)
                    .append('\t').append(Files.exists(shot) ? id(shot) : "").append('\t').append(id(scene))
                    .append('\t').append(Files.size(scene)).append('\t').append(md5(scene)).append('\n');
        }
        return folders.append(items).toString().getBytes(StandardCharsets.UTF_8);
    }

    /** An item's downloads: "name checksum bytes". */
    private byte[] downloads(Path item) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Path file : files(item)) {
            sb.append(file.getFileName()).append('\t').append(md5(file)).append('\t').append(Files.size(file)).append('\n');
        }
        return sb.toString().getBytes(StandardCharsets.UTF_8);
    }

    private List<Path> list(Path folder) throws IOException {
        try (Stream<Path> children = Files.list(folder)) {
            return children.sorted().collect(Collectors.toList());
        }
    }

    private List<Path> files(Path item) throws IOException {
        return list(item).stream().filter(f -> Files.isRegularFile(f) && !f.getFileName().toString().equals(SCENE))
                .collect(Collectors.toList());
    }

    /** Only a logged-in user sees into a community holding a .private file. */
    private boolean visible(Path path, boolean user) {
        Path rel = root.relativize(path);
        return user || rel.getNameCount() == 0 || !Files.exists(root.resolve(rel.getName(0)).resolve(".private"));
    }

    private Path find(String id, boolean user) throws IOException {
        try (Stream<Path> all = Files.walk(root)) {
            return all.filter(p -> id(p).equals(id) && visible(p, user)).findFirst()
                    .orElseThrow(() -> new IOException("no such id " + id));
        }
    }

    private Path byChecksum(String checksum, boolean user) throws IOException {
        try (Stream<Path> all = Files.walk(root)) {
            return all.filter(p -> Files.isRegularFile(p) && visible(p, user) && md5(p).equals(checksum)).findFirst()
                    .orElseThrow(() -> new IOException("no file with checksum " + checksum));
        }
    }

    /** A path's id: a number computed from its place in the data folder. */
    private String id(Path path) {
        return String.valueOf(root.relativize(path).toString().hashCode() & 0x7fffffff);
    }

    private boolean validKey(String key) throws IOException {
        File users = root.resolve("users").toFile();
        if (key == null || !users.exists()) {
            return false;
        }
        for (String line : Files.readAllLines(users.toPath())) {
            String[] user = line.trim().split("\\s+", 2);
            if (user.length == 2 && apikey(user[0], user[1]).equals(key)) {
                return true;
            }
        }
        return false;
    }

    private static String apikey(String email, String password) {
        return hex(("apikey\n" + email + "\n" + password).getBytes(StandardCharsets.UTF_8));
    }

    private static String md5(Path file) {
        try {
            return hex(Files.readAllBytes(file));
        } catch (IOException e) {
            return "";
        }
    }

    private static String hex(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
