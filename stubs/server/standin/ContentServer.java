/*
 * Stand-in for the app's server, www.feedback.example/primary-care/xml/, which can't be had: the
 * update check, menu and article changes, pharmacies by distance, and emails.php, which records and
 * prints each feedback message instead of mailing it. Every answer is computed from the request and
 * the data file (stubs/server/data.tsv). stubs/hosts points www.feedback.example at 127.0.0.1.
 * Runs by itself: java stubs/server/standin/ContentServer.java [port] [data file]
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContentServer {
	/**
	 * Column names in field order after the kind and change stamp: xml writes row[i + 2] under
	 * columns[i], so a menu row in the data file is kind, stamp, then these eight values.
	 */
	static final String[] MENU = {"_id", "parentid", "articleid", "heading", "colour", "label", "published", "orderval"};
	static final String[] ARTICLE = {"_id", "heading", "content", "published"};
	/** Pharmacies farther than this from the asked point are left out. */
	static final double RADIUS_KM = 5;

	private final HttpServer server;
	/**
	 * Every data row split on tabs, loaded once in the constructor and only read afterwards.
	 */
	private final List<String[]> rows = new ArrayList<>();
	/**
	 * Synchronized because exchanges are handled on the server's own thread while callers read
	 * messages().
	 */
	private final List<String> messages = Collections.synchronizedList(new ArrayList<>());

	public static ContentServer start(int port, Path data) throws IOException {
		return new ContentServer(port, data);
	}

	private ContentServer(int port, Path data) throws IOException {
		for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
			if (!line.isEmpty() && !line.startsWith("#")) {
				// The -1 limit keeps trailing empty fields, so "a\tb\t" gives three fields, not
				// two, and empty values don't shorten the row; blank lines and lines starting with
				// # are skipped.
				rows.add(line.split("\t", -1));
			}
		}
		// Binds to loopback only; a backlog of 0 takes the system default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		// One context covers every script under the prefix, and handle chooses the answer by the
		// path's ending.
		server.createContext("/primary-care/xml/", this::handle);
		server.start();
	}

	public void stop() {
		// A delay of 0 stops at once, without waiting for exchanges still in progress.
		server.stop(0);
	}

	/** Feedback received so far: "To", "Subject" and the decoded message. */
	public List<String> messages() {
		return messages;
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = query(ex.getRequestURI().getRawQuery());
		String body;
		// Answers "1" when any menu or article row is newer than lastupdate, otherwise "0".
		if (path.endsWith("/updatecheck.php")) {
			body = changed("menu", q).isEmpty() && changed("article", q).isEmpty() ? "0" : "1";
		} else if (path.endsWith("/menu.php")) {
			body = xml("menus", "menu", MENU, changed("menu", q));
		} else if (path.endsWith("/articles.php")) {
			body = xml("articles", "article", ARTICLE, changed("article", q));
		} else if (path.endsWith("/pharmacy.php")) {
			// lat and lng are required: parseDouble throws on a missing one, and no answer is
			// written.
			body = pharmacies(Double.parseDouble(q.get("lat")), Double.parseDouble(q.get("lng")));
		} else if (path.endsWith("/emails.php")) {
			// The form fields come in the request body, and this map replaces the one parsed from
			// the URL.
			q = query(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			String message = "To: " + q.get("to") + "\nSubject: " + q.get("subject") + "\n\n" + q.get("message");
			messages.add(message);
			System.out.println("emails.php received (not sent):\n" + message);
			body = "1";
		} else {
			// A length of -1 sends the 404 with no body.
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		// The type is chosen by the body's first character, so the XML lists go out as text/xml
		// and "0", "1" and pharmacy lists go out as text/plain.
		ex.getResponseHeaders().set("Content-Type", body.startsWith("<") ? "text/xml; charset=utf-8" : "text/plain; charset=utf-8");
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	/**
	 * Pairs with no '=' or an empty name are dropped, a repeated name keeps its last value, and
	 * only values are URL-decoded.
	 */
	private static Map<String, String> query(String raw) {
		Map<String, String> q = new HashMap<>();
		if (raw != null) {
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
				}
			}
		}
		return q;
	}

	/** Rows of the kind changed after lastupdate, which comes as "2012-04-29sp00dot00dot00". */
	private List<String[]> changed(String kind, Map<String, String> q) {
		// For example, "2012-04-29sp00dot00dot00" becomes "2012-04-29 00:00:00". With no
		// lastupdate the cutoff is "", so every row with a non-empty stamp counts as changed.
		String since = q.getOrDefault("lastupdate", "").replace("sp", " ").replace("dot", ":");
		List<String[]> out = new ArrayList<>();
		for (String[] row : rows) {
			// Plain string order works because the fixed-width yyyy-MM-dd HH:mm:ss stamps sort by
			// time; a strict comparison means a row stamped exactly at the cutoff is not sent
			// again.
			if (row[0].equals(kind) && row[1].compareTo(since) > 0) {
				out.add(row);
			}
		}
		return out;
	}

	private static String xml(String root, String tag, String[] columns, List<String[]> rows) {
		StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + root + ">\n");
		for (String[] row : rows) {
			sb.append("<").append(tag).append(">");
			for (int i = 0; i < columns.length; i++) {
				// Each row needs at least columns.length + 2 fields, or the array index throws.
				sb.append("<").append(columns[i]).append(">").append(escape(row[i + 2])).append("</").append(columns[i]).append(">");
			}
			sb.append("</").append(tag).append(">\n");
		}
		return sb.append("</").append(root).append(">\n").toString();
	}

	private static String escape(String s) {
		// & is replaced first, so the entities added after it are not escaped a second time.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	/** Pharmacies within RADIUS_KM of the point, nearest first: id, name, description, lat, lng. */
	private String pharmacies(double lat, double lng) {
		List<String[]> near = new ArrayList<>();
		for (String[] row : rows) {
			if (row[0].equals("pharmacy") && km(lat, lng, row) <= RADIUS_KM) {
				near.add(row);
			}
		}
		// Distance is computed again inside the comparator; rows beyond RADIUS_KM were already
		// dropped by the filter above.
		near.sort(Comparator.comparingDouble(row -> km(lat, lng, row)));
		List<String> entries = new ArrayList<>();
		for (String[] row : near) {
			// Fields are joined with "splime" and entries with "::"; when nothing is near, the
			// body is empty.
			entries.add(String.join("splime", row[1], row[2], row[3], row[4], row[5]));
		}
		return String.join("::", entries);
	}

	private static double km(double lat, double lng, String[] row) {
		double lat2 = Double.parseDouble(row[4]), lng2 = Double.parseDouble(row[5]);
		double dLat = Math.toRadians(lat2 - lat), dLng = Math.toRadians(lng2 - lng);
		double a = Math.pow(Math.sin(dLat / 2), 2)
				+ Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLng / 2), 2);
		// Haversine distance on a sphere of radius 6371 km; for example, 0.01° of latitude apart
		// gives about 1.11 km.
		return 6371 * 2 * Math.asin(Math.sqrt(a));
	}

	public static void main(String[] args) throws IOException {
		// The defaults are port 80 and a data path relative to the working directory.
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		Path data = Paths.get(args.length > 1 ? args[1] : "stubs/server/data.tsv");
		start(port, data);
		System.out.println("Server stand-in listening on 127.0.0.1:" + port);
	}
}
