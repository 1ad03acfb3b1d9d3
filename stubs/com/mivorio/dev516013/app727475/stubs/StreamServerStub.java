package com.mivorio.dev516013.app727475.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;

/**
 * STAND-IN for the live stream server the app's "live" tracks and podcast feed point at
 * (http://localhost:8000/...). Not part of the app. It streams one audio file endlessly at
 * /stream, answers the SHOUTcast v1 status page /7.html from its real connections, and serves the
 * files of a folder (the podcast RSS feed and its episodes).
 *
 * Usage: java ... StreamServerStub [port (8000)] [folder (stubs/podcast)] [stream file (folder/stream.wav)]
 */
public class StreamServerStub {

	/**
	 * The limit is fixed at 32, whereas a SHOUTcast server takes its maximum listener count from
	 * its configuration.
	 */
	private static final int MAX_LISTENERS = 32;

	private final File folder;
	private final byte[] header;
	private final byte[] audio;
	private final int bytesPerSecond;
	private final String songTitle;
	/** Open /stream connections per client address. */
	private final Map<String, Integer> listeners = new HashMap<>();
	private int current;
	private int peak;

	StreamServerStub(File folder, File streamFile) throws IOException {
		this.folder = folder.getCanonicalFile();
		byte[] bytes = Files.readAllBytes(streamFile.toPath());
		int dataStart = wavDataStart(bytes);
		if (dataStart > 0) {
			// A WAV stream: the header once, its sizes set to the maximum, then the samples repeated.
			header = java.util.Arrays.copyOf(bytes, dataStart);
			ByteBuffer view = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
			view.putInt(4, -1);
			view.putInt(dataStart - 4, -1);
			audio = java.util.Arrays.copyOfRange(bytes, dataStart, bytes.length);
			bytesPerSecond = view.getInt(28);
		} else {
			header = new byte[0];
			audio = bytes;
			// A non-WAV file is paced and reported at a fixed 16000 bytes per second (128 kbit/s)
			// whatever its real bitrate, whereas a SHOUTcast server reports its source's bitrate.
			bytesPerSecond = 16000;
		}
		String name = streamFile.getName();
		songTitle = name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
	}

	/** Offset of the samples of a RIFF/WAVE file, or -1 for any other file. */
	private static int wavDataStart(byte[] b) {
		if (b.length < 44 || !new String(b, 0, 4, StandardCharsets.US_ASCII).equals("RIFF")) {
			return -1;
		}
		ByteBuffer buf = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
		for (int pos = 12; pos + 8 <= b.length; pos += 8 + buf.getInt(pos + 4)) {
			if (new String(b, pos, 4, StandardCharsets.US_ASCII).equals("data")) {
				return pos + 8;
			}
		}
		return -1;
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8000;
		File folder = new File(args.length > 1 ? args[1] : "stubs/podcast");
		File streamFile = args.length > 2 ? new File(args[2]) : new File(folder, "stream.wav");
		StreamServerStub stub = new StreamServerStub(folder, streamFile);
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", stub::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		System.out.println("Stream server stand-in on http://localhost:" + port + "/ serving " + stub.folder);
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			if (path.equals("/stream")) {
				stream(exchange);
			} else if (path.equals("/7.html")) {
				send(exchange, 200, "text/html", statusPage().getBytes(StandardCharsets.UTF_8));
			} else {
				File file = new File(folder, path).getCanonicalFile();
				if (file.isFile() && file.getPath().startsWith(folder.getPath() + File.separator)) {
					send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
				} else {
					send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
				}
			}
		} finally {
			exchange.close();
		}
	}

	/** CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE */
	synchronized String statusPage() {
		// STREAMSTATUS is always 1 here, while a SHOUTcast server gives 0 when no source is
		// connected.
		return "<html><body>" + current + ",1," + peak + "," + MAX_LISTENERS + "," + listeners.size() + ","
				+ (bytesPerSecond * 8 / 1000) + "," + songTitle + "</body></html>";
	}

	private synchronized boolean join(String client) {
		if (current >= MAX_LISTENERS) {
			return false;
		}
		current++;
		peak = Math.max(peak, current);
		listeners.merge(client, 1, Integer::sum);
		return true;
	}

	private synchronized void leave(String client) {
		current--;
		listeners.computeIfPresent(client, (k, n) -> n > 1 ? n - 1 : null);
	}

	/** Sends the audio in a loop at its own byte rate until the listener disconnects. */
	private void stream(HttpExchange exchange) throws IOException {
		String client = exchange.getRemoteAddress().getAddress().getHostAddress();
		if (!join(client)) {
			send(exchange, 503, "text/plain", "server full".getBytes(StandardCharsets.UTF_8));
			return;
		}
		try {
			exchange.getResponseHeaders().set("Content-Type", header.length > 0 ? "audio/wav" : "audio/mpeg");
			exchange.getResponseHeaders().set("icy-br", String.valueOf(bytesPerSecond * 8 / 1000));
			exchange.getResponseHeaders().set("icy-name", songTitle);
			// An Icy-MetaData request header is ignored and no in-stream title metadata is sent,
			// unlike a SHOUTcast server, which interleaves metadata when a client asks for it.
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			out.write(header);
			int chunk = Math.max(1, bytesPerSecond / 10);
			for (int pos = 0; ; ) {
				int n = Math.min(chunk, audio.length - pos);
				out.write(audio, pos, n);
				out.flush();
				pos = (pos + n) % audio.length;
				Thread.sleep(Math.max(1, 1000L * n / bytesPerSecond));
			}
		} catch (IOException | InterruptedException e) {
			// the listener went away
		} finally {
			leave(client);
		}
	}

	private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(code, body.length);
		exchange.getResponseBody().write(body);
	}

	private static String contentType(String name) {
		if (name.endsWith(".xml")) {
			return "application/rss+xml";
		}
		if (name.endsWith(".wav")) {
			return "audio/wav";
		}
		return name.endsWith(".mp3") ? "audio/mpeg" : "application/octet-stream";
	}
}
