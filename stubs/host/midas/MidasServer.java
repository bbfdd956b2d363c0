// Stand-in for a Midas data server: an HTTP server on this machine serving a data folder laid out as the README
// says; ids, sizes and MD5s are computed from the files. Answers are a line per entry, fields split by tabs.
// Start: java stubs/host/midas/MidasServer.java <data folder> <port>
package midas;

import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class MidasServer {

	final Path root;

	MidasServer(File data) {
		root = data.toPath().toAbsolutePath();
	}

	public static HttpServer start(File data, int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", new MidasServer(data)::handle);
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		start(new File(args[0]), Integer.parseInt(args[1]));
		System.out.println("Midas server stand-in serving " + args[0] + " on http://localhost:" + args[1]);
	}

	void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<>();
		for (String pair : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&")) {
			String[] kv = pair.split("=", 2);
			query.put(kv[0], URLDecoder.decode(kv.length > 1 ? kv[1] : "", UTF_8));
		}
		int status = 200;
		byte[] body;
		try {
			boolean user = validKey(query.get("apikey"));
			String id = query.get("id"), checksum = query.get("checksum"), text = "";
			switch (exchange.getRequestURI().getPath()) {
				case "/login":
					String key = apikey(query.get("email") + " " + query.get("password"));
					status = validKey(key) ? 200 : 401;
					text = status == 200 ? key : "";
					break;
				case "/renew":
					status = user ? 200 : 401;
					break;
				case "/children":
					text = children(id.isEmpty() ? root : find(id, user), user);
					break;
				case "/downloads":
					for (Path file : files(find(id, user))) {
						text += "file\t" + id(file) + "\t" + file.getFileName() + "\t" + Files.size(file) + "\t\t\t\t" + md5(file) + "\n";
					}
					break;
				case "/checksum":
					text = md5(find(id, user));
					break;
				default: // a file by its id or checksum
					text = null;
			}
			body = text != null ? text.getBytes(UTF_8)
					: Files.readAllBytes(find(p -> id(p).equals(id) || Files.isRegularFile(p) && md5(p).equals(checksum), user));
		} catch (Exception e) {
			status = 404;
			body = String.valueOf(e).getBytes(UTF_8);
		}
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		exchange.getResponseBody().write(body);
		exchange.close();
	}

	// the folders, then the items, below a folder: "folder id name" and "item id name size screenshot scene sceneSize checksum"
	String children(Path folder, boolean user) throws Exception {
		StringBuilder folders = new StringBuilder(), items = new StringBuilder();
		for (Path child : list(folder)) {
			Path scene = child.resolve("sceneDescription.xml"), shot = child.resolve("screenshot.jpg");
			if (!Files.isDirectory(child) || !visible(child, user)) {
				continue;
			} else if (!Files.exists(scene)) {
				folders.append("folder\t" + id(child) + "\t" + child.getFileName() + "\n");
			} else {
				long size = files(child).stream().mapToLong(f -> f.toFile().length()).sum();
				items.append("item\t" + id(child) + "\t" + child.getFileName() + "\t" + size + "\t" + (Files.exists(shot) ? id(shot) : "")
						+ "\t" + id(scene) + "\t" + Files.size(scene) + "\t" + md5(scene) + "\n");
			}
		}
		return folders.append(items).toString();
	}

	List<Path> list(Path folder) throws IOException {
		try (Stream<Path> children = Files.list(folder)) {
			return children.sorted().toList();
		}
	}

	List<Path> files(Path item) throws IOException {
		return list(item).stream().filter(f -> Files.isRegularFile(f) && !f.endsWith("sceneDescription.xml")).toList();
	}

	// only a logged-in user sees into a community holding a .private file
	boolean visible(Path path, boolean user) {
		Path rel = root.relativize(path);
		return user || !Files.exists(root.resolve(rel.getName(0)).resolve(".private"));
	}

	Path find(String id, boolean user) throws IOException {
		return find(p -> id(p).equals(id), user);
	}

	Path find(java.util.function.Predicate<Path> wanted, boolean user) throws IOException {
		try (Stream<Path> all = Files.walk(root)) {
			return all.filter(p -> !p.equals(root) && visible(p, user) && wanted.test(p)).findFirst().orElseThrow();
		}
	}

	// a path's id: a number computed from its place in the data folder
	String id(Path path) {
		return String.valueOf(root.relativize(path).toString().hashCode() & 0x7fffffff);
	}

	// the users file's "email password" lines
	boolean validKey(String key) throws IOException {
		Path users = root.resolve("users");
		return Files.exists(users) && Files.readAllLines(users).stream().anyMatch(user -> apikey(user.trim()).equals(key));
	}

	static String apikey(String user) {
		return md5(("apikey " + user).getBytes(UTF_8));
	}

	public static String md5(Path file) {
		try {
			return md5(Files.readAllBytes(file));
		} catch (IOException e) {
			return "";
		}
	}

	public static String md5(byte[] data) {
		try {
			return HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(data));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
