/*
 * Stand-in for the live stream's server (a SHOUTcast v1 server) and the web server of the remote
 * track: an HTTP server on a loopback port that plays a tone it makes itself as the live stream
 * (/live), serves a one-second WAV tone as a file (/tone.wav) and answers the status page /7.html
 * from its own counters: "current listeners,status,peak listeners,max listeners,unique
 * listeners,bitrate,song title". Plain Java; start it with
 *   java stubs/com/lanravex/zft/stub/StreamServer.java [port]
 * (port 8765 by default, where the app's settings point), or in-process with start() and stop().
 */
package com.lanravex.zft.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class StreamServer {
	public static final int DEFAULT_PORT = 8765;
	public static final int MAX_LISTENERS = 4;
	static final int SAMPLE_RATE = 8000;
	static final int TONE_HZ = 440;

	/**
	 * The song the status page names.
	 */
	public volatile String song = "Stand-in tone, 440 Hz";
	/**
	 * While set, the server gives no status page (404), as a server without one.
	 */
	public volatile boolean silent;
	/**
	 * How often the status page was asked for.
	 */
	public final AtomicInteger statusRequests = new AtomicInteger();

	private final HttpServer server;
	private final ExecutorService executor = Executors.newFixedThreadPool(MAX_LISTENERS + 2);
	private final Map<String, Integer> listeners = new HashMap<>();
	private int currentListeners;
	private int peakListeners;
	private volatile boolean running;

	public StreamServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setExecutor(executor);
		server.createContext("/7.html", this::status);
		server.createContext("/live", this::live);
		server.createContext("/tone.wav", exchange -> {
			byte[] wav = wav(SAMPLE_RATE);
			exchange.getResponseHeaders().set("Content-Type", "audio/wav");
			send(exchange, 200, wav);
		});
	}

	public static void main(String[] args) throws IOException {
		StreamServer streamServer = new StreamServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		streamServer.start();
		Runtime.getRuntime().addShutdownHook(new Thread(streamServer::stop));
		System.out.println("Stream server on http://127.0.0.1:" + streamServer.port() + "/ (live, tone.wav, 7.html); Ctrl-C stops it");
	}

	public void start() {
		running = true;
		server.start();
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/**
	 * Ends the live streams, closes the port and waits for the handlers to end.
	 */
	public void stop() {
		running = false;
		server.stop(0);
		executor.shutdownNow();
		try {
			executor.awaitTermination(5, TimeUnit.SECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private void status(HttpExchange exchange) throws IOException {
		statusRequests.incrementAndGet();
		if (silent) {
			send(exchange, 404, new byte[0]);
			return;
		}
		String body;
		synchronized (this) {
			body = currentListeners + ",1," + peakListeners + "," + MAX_LISTENERS + "," + listeners.size() + ","
					+ SAMPLE_RATE * 16 / 1000 + "," + song;
		}
		exchange.getResponseHeaders().set("Content-Type", "text/html");
		send(exchange, 200, ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * The live stream: a WAV header without end, then the tone in real time until the listener
	 * leaves or the server stops.
	 */
	private void live(HttpExchange exchange) throws IOException {
		String address = exchange.getRemoteAddress().getAddress().getHostAddress();
		if (!join(address)) {
			send(exchange, 503, new byte[0]);
			return;
		}
		try {
			exchange.getResponseHeaders().set("Content-Type", "audio/wav");
			exchange.sendResponseHeaders(200, 0);
			OutputStream out = exchange.getResponseBody();
			out.write(header(Integer.MAX_VALUE - 44));
			byte[] chunk = samples(SAMPLE_RATE / 10);
			while (running) {
				out.write(chunk);
				out.flush();
				Thread.sleep(100);
			}
		} catch (IOException | InterruptedException e) {
			// the listener left or the server stops
		} finally {
			leave(address);
			exchange.close();
		}
	}

	private synchronized boolean join(String address) {
		if (currentListeners >= MAX_LISTENERS)
			return false;
		currentListeners++;
		peakListeners = Math.max(peakListeners, currentListeners);
		listeners.merge(address, 1, Integer::sum);
		return true;
	}

	private synchronized void leave(String address) {
		currentListeners--;
		if (listeners.merge(address, -1, Integer::sum) == 0)
			listeners.remove(address);
	}

	private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
		exchange.sendResponseHeaders(code, body.length > 0 ? body.length : -1);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}

	/**
	 * A whole WAV file of the tone: 16-bit mono samples.
	 */
	static byte[] wav(int sampleCount) {
		byte[] header = header(sampleCount * 2);
		byte[] samples = samples(sampleCount);
		byte[] wav = new byte[header.length + samples.length];
		System.arraycopy(header, 0, wav, 0, header.length);
		System.arraycopy(samples, 0, wav, header.length, samples.length);
		return wav;
	}

	private static byte[] header(int dataSize) {
		java.nio.ByteBuffer header = java.nio.ByteBuffer.allocate(44).order(java.nio.ByteOrder.LITTLE_ENDIAN);
		header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + dataSize)
				.put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
				.putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2).putShort((short) 2).putShort((short) 16)
				.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(dataSize);
		return header.array();
	}

	/**
	 * sampleCount samples of the tone; a tenth of a second (800 samples) holds 44 whole periods, so
	 * such chunks follow each other without a click.
	 */
	private static byte[] samples(int sampleCount) {
		byte[] samples = new byte[sampleCount * 2];
		for (int i = 0; i < sampleCount; i++) {
			short value = (short) (Math.sin(2 * Math.PI * TONE_HZ * i / SAMPLE_RATE) * 8000);
			samples[2 * i] = (byte) value;
			samples[2 * i + 1] = (byte) (value >> 8);
		}
		return samples;
	}
}
