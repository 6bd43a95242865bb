// Stand-in tile server: a generated 256x256 PNG for any path ending in {zoom}/{x}/{y}.png (java stubs/tileserver/TileServer.java [port]).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class TileServer {
	private static final Pattern TILE = Pattern.compile(".*/(\\d{1,2})/(\\d{1,9})/(\\d{1,9})\\.png");
	private static final String UNISSUED_KEY = "YOUR_CLOUDMADE_API_KEY";
	private static HttpServer server;

	public static void main(String[] args) {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 80;
		start(port);
		System.out.println(server != null ? "tile server on port " + port : "port " + port + " already taken; not started");
	}

	/** Starts the server once per JVM; returns quietly when the port is already taken. */
	public static synchronized void start(int port) {
		if (server != null) return;
		try {
			HttpServer s = HttpServer.create(new InetSocketAddress("0.0.0.0", port), 0);
			s.createContext("/", TileServer::handle);
			s.start();
			server = s;
		} catch (BindException e) {
			// another instance serves this port
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Matcher m = TILE.matcher(path);
		int status = 404;
		byte[] body = "not found\n".getBytes(StandardCharsets.US_ASCII);
		if (path.contains(UNISSUED_KEY)) {
			status = 403;
			body = "key not issued\n".getBytes(StandardCharsets.US_ASCII);
		} else if (m.matches()) {
			int z = Integer.parseInt(m.group(1)), x = Integer.parseInt(m.group(2)), y = Integer.parseInt(m.group(3));
			if (z <= 30 && x < (1L << z) && y < (1L << z)) {
				status = 200;
				// Every in-range tile is a generated flat-colour square with a black border, not
				// map content: a real map tile service answers the same zoom/x/y path with
				// rendered imagery of that area, such as roads, land and labels.
				body = png(z, x, y);
			}
		}
		exchange.getResponseHeaders().set("Content-Type", status == 200 ? "image/png" : "text/plain");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/** A solid colour derived from z/x/y with a 1-px black border. */
	static byte[] png(int z, int x, int y) throws IOException {
		int h = ((z * 0x01000193) ^ x) * 0x01000193 ^ y;
		h *= 0x9E3779B1;
		h ^= h >>> 15;
		byte r = (byte) (64 + (h & 0xFF) % 192), g = (byte) (64 + (h >>> 8 & 0xFF) % 192), b = (byte) (64 + (h >>> 16 & 0xFF) % 192);
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		try (DeflaterOutputStream deflate = new DeflaterOutputStream(raw)) {
			byte[] line = new byte[1 + 256 * 3];
			for (int row = 0; row < 256; row++) {
				for (int col = 0; col < 256; col++) {
					boolean edge = row == 0 || row == 255 || col == 0 || col == 255;
					line[1 + col * 3] = edge ? 0 : r;
					line[2 + col * 3] = edge ? 0 : g;
					line[3 + col * 3] = edge ? 0 : b;
				}
				deflate.write(line);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(png);
		out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream ihdr = new DataOutputStream(header);
		ihdr.writeInt(256);
		ihdr.writeInt(256);
		ihdr.write(new byte[] {8, 2, 0, 0, 0}); // 8-bit RGB, no interlace
		chunk(out, "IHDR", header.toByteArray());
		chunk(out, "IDAT", raw.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
		byte[] name = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(name);
		crc.update(data);
		out.writeInt(data.length);
		out.write(name);
		out.write(data);
		out.writeInt((int) crc.getValue());
	}
}
