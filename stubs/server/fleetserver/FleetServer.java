// Stand-in for the fleet tracking web server, which can't be had here: a small HTTP server on loopback
// that answers from the accounts and devices in stubs/server/fleet.csv.
//   /settings.properties              the settings that ReadPropertiesFile.makeSettings reads
//   /login?&uid=U&passwd=P             the manager id, -1 for an unknown user or a wrong password,
//                                      -2 for a deactivated account
//   /devices?managerId=N               the manager's devices, one row of 14 fields each
package fleetserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FleetServer {

	private final List<String[]> rows = new ArrayList<String[]>();
	private final HttpServer server;

	public FleetServer() throws IOException {
		for (String line : Files.readAllLines(Paths.get("stubs/server/fleet.csv"))) {
			if (!line.startsWith("#") && !line.trim().isEmpty())
				rows.add(line.split(","));
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The address that SystemParameters.deviceLink is pointed at. */
	public String settingsUrl() {
		return base() + "/settings.properties";
	}

	public void stop() {
		server.stop(0);
	}

	private String base() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private void handle(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0)
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
		String path = exchange.getRequestURI().getPath(), body;
		if (path.equals("/settings.properties"))
			body = "url=login,demo,device\nlogin.site=" + base() + "/login?\ndemo.site=" + base()
					+ "/login?&uid=demo&passwd=demo\ndevice.site=" + base() + "/devices?managerId=\n";
		else if (path.equals("/login"))
			body = login(query.get("uid"), query.get("passwd"));
		else if (path.equals("/devices"))
			body = devices(query.get("managerId"));
		else
			body = null;
		byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	private String login(String uid, String passwd) {
		for (String[] row : rows) {
			if (row[0].equals("account") && row[1].equals(uid))
				return !row[2].equals(passwd) ? "-1" : row[4].equals("active") ? row[3] : "-2";
		}
		return "-1";
	}

	// Columns as TrackMap.makeDeviceArray reads them: 0 id, 1 name, 2 description, 3 latitude,
	// 4 longitude, 6 date, 7 time, 8 speed, 9 heading; the others are unknown here and left "".
	private String devices(String managerId) {
		StringBuilder out = new StringBuilder("[");
		for (String[] row : rows) {
			if (!row[0].equals("device") || !row[1].equals(managerId))
				continue;
			String[] fields = new String[14];
			Arrays.fill(fields, "");
			System.arraycopy(row, 2, fields, 0, 5);
			System.arraycopy(row, 7, fields, 6, 4);
			out.append(out.length() > 1 ? ",[\"" : "[\"").append(String.join("\",\"", fields)).append("\"]");
		}
		return out.append("]").toString();
	}
}
