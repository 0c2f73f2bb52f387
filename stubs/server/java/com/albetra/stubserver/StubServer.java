// A replacement for the app's backend server, for running and testing the app here (not the maker's server).
package com.albetra.stubserver;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

/**
 * A replacement for the app's backend server, for running and testing the app on this machine.
 * It is not the maker's server: it listens on a loopback port, answers every fid the app sends
 * from the data set in stubs/server/data.json (see {@link Backend}), and serves the images, flyer
 * zips, uploaded pictures and web pages that its answers name. The app is pointed at it with the
 * system property albetra.server=http://127.0.0.1:PORT.
 *
 * In-process: {@link #start(int)} and {@link #stop()}. On its own: {@link #main(String[])}, with
 * an optional port argument, prints the address and serves until killed. The folder that holds
 * data.json and images/ is the system property albetra.stubserver.dir, else stubs/server under
 * the working directory.
 *
 * The ad service of the embedded offer-wall SDK gets a plain stand-in: its API paths (/2/...)
 * answer "not available" (retcode 0), its icon path (/gameIngots/...) a placeholder image. The
 * system property yqbsdk.server points the SDK's coded hosts here.
 */
public final class StubServer {

	private static HttpServer server;
	private static Backend backend;
	private static String address;
	private static Path dir;

	private StubServer() {
	}

	/** Starts the server on the loopback port (0 = a free one) and returns its base URL. */
	public static synchronized String start(int port) {
		stop();
		try {
			System.setProperty("java.awt.headless", "true");
			dir = Paths.get(System.getProperty("albetra.stubserver.dir", "stubs/server"));
			backend = new Backend(dir);
			server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		server.createContext("/", StubServer::handle);
		server.start();
		address = "http://127.0.0.1:" + server.getAddress().getPort();
		return address;
	}

	public static synchronized void stop() {
		if (server != null) {
			server.stop(0);
			server = null;
		}
	}

	/**
	 * What the server recorded of the app's shares, oldest first, for a run to check: JSON text, so that code in
	 * another class loader (a Robolectric sandbox) can read it.
	 */
	public static String shares() {
		synchronized (backend) {
			return JSON.toJSONString(backend.shares());
		}
	}

	public static void main(String[] args) {
		System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0));
	}

	private static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			byte[] body = ex.getRequestBody().readAllBytes();
			String host = ex.getRequestHeaders().getFirst("Host");
			String base = host == null ? address : "http://" + host;
			if (path.endsWith(".action")) {
				Map<String, String> query = form(ex.getRequestURI().getRawQuery());
				JSONObject answer;
				synchronized (backend) {
					answer = backend.call(query, body, base);
				}
				send(ex, 200, "application/json; charset=UTF-8", answer.toJSONString().getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/gameIngots/")) {
				send(ex, 200, "image/png", read(dir.resolve("images/task.png")));
			} else if (path.startsWith("/2/")) {
				send(ex, 200, "application/json; charset=UTF-8",
						"{\"retcode\":0,\"err_msg\":\"本机没有广告服务\"}".getBytes(StandardCharsets.UTF_8));
			} else {
				byte[] file;
				synchronized (backend) {
					file = backend.file(path, base);
				}
				if (file == null) {
					send(ex, 404, "text/plain; charset=UTF-8", "not found".getBytes(StandardCharsets.UTF_8));
				} else {
					send(ex, 200, type(path), file);
				}
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			send(ex, 500, "text/plain; charset=UTF-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
	}

	private static String type(String path) {
		if (path.endsWith(".png")) return "image/png";
		if (path.endsWith(".jpg")) return "image/jpeg";
		if (path.endsWith(".zip")) return "application/zip";
		return "text/html; charset=UTF-8";
	}

	private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, data.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(data);
		}
	}

	/** Decodes a query string or form body ("+" is a space, UTF-8). */
	static Map<String, String> form(String text) {
		Map<String, String> map = new HashMap<>();
		if (text == null || text.isEmpty()) return map;
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			String key = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			try {
				map.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(value, "UTF-8"));
			} catch (IOException | IllegalArgumentException e) {
				map.put(key, value);
			}
		}
		return map;
	}

	static byte[] read(Path file) {
		try {
			return Files.readAllBytes(file);
		} catch (IOException e) {
			return null;
		}
	}

	/** A solid-colour JPEG page, for the flyers. */
	static byte[] jpeg(int width, int height, int rgb) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D graphics = image.createGraphics();
		graphics.setColor(new Color(rgb));
		graphics.fillRect(0, 0, width, height);
		graphics.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			ImageIO.write(image, "jpg", out);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return out.toByteArray();
	}

	/**
	 * The app's TEA (zero key, 32 rounds, little-endian words): full 8-byte blocks from offset 0,
	 * then, when the length is not a multiple of 8, the last 8 bytes once more. Decoding undoes the
	 * steps in the reverse order. Inputs shorter than 8 bytes are returned unchanged.
	 */
	static byte[] tea(byte[] in, boolean encrypt) {
		byte[] data = in.clone();
		int len = data.length;
		boolean tail = len % 8 != 0 && len >= 8;
		if (!encrypt && tail) teaBlock(data, len - 8, false);
		for (int i = 0; i <= len - 8; i += 8) teaBlock(data, i, encrypt);
		if (encrypt && tail) teaBlock(data, len - 8, true);
		return data;
	}

	private static void teaBlock(byte[] data, int offset, boolean encrypt) {
		final int delta = 0x9E3779B9;
		final int k0 = 0, k1 = 0, k2 = 0, k3 = 0;
		int y = word(data, offset), z = word(data, offset + 4);
		if (encrypt) {
			int sum = 0;
			for (int n = 0; n < 32; n++) {
				sum += delta;
				y += ((z << 4) + k0) ^ (z + sum) ^ ((z >>> 5) + k1);
				z += ((y << 4) + k2) ^ (y + sum) ^ ((y >>> 5) + k3);
			}
		} else {
			int sum = delta * 32;
			for (int n = 0; n < 32; n++) {
				z -= ((y << 4) + k2) ^ (y + sum) ^ ((y >>> 5) + k3);
				y -= ((z << 4) + k0) ^ (z + sum) ^ ((z >>> 5) + k1);
				sum -= delta;
			}
		}
		for (int j = 0; j < 4; j++) {
			data[offset + j] = (byte) (y >>> (8 * j));
			data[offset + 4 + j] = (byte) (z >>> (8 * j));
		}
	}

	private static int word(byte[] data, int offset) {
		return (data[offset] & 0xff) | (data[offset + 1] & 0xff) << 8 | (data[offset + 2] & 0xff) << 16 | (data[offset + 3] & 0xff) << 24;
	}
}
