package tests;

import chatserver.ChatServer;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The chat as its clients see it, against the real server on a free port
 */
class ChatServerTests {
	private static int port;

	@BeforeAll
	static void startServer() throws Exception {
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		Thread server = new Thread(() -> {
			try {
				new ChatServer(port);
			} catch (Exception e) {
				e.printStackTrace();
			}
		});
		server.setDaemon(true);
		server.start();
		Thread.sleep(1000);
	}

	/** a new room's name, of random letters a-z, since db.db persists */
	private static String newRoom() {
		StringBuilder sb = new StringBuilder();
		Random random = new Random();
		for (int i = 0; i < 12; i++) {
			sb.append((char) ('a' + random.nextInt(26)));
		}
		return sb.toString();
	}

	private static String json(String user, String message) {
		return "{\"user\": \"" + user + "\", \"message\": \"" + message + "\"}";
	}

	/** a WebSocket client that queues the texts it receives */
	private static class Client implements WebSocket.Listener {
		final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
		final CompletableFuture<Void> ended = new CompletableFuture<Void>();
		final StringBuilder part = new StringBuilder();
		final WebSocket socket;

		Client() {
			socket = HttpClient.newHttpClient().newWebSocketBuilder()
					.buildAsync(URI.create("ws://localhost:" + port + "/"), this).join();
		}

		void send(String text) {
			socket.sendText(text, true).join();
		}

		String next() throws InterruptedException {
			String text = received.poll(10, TimeUnit.SECONDS);
			Assertions.assertNotNull(text, "no message arrived");
			return text;
		}

		void assertEnded() throws Exception {
			ended.get(10, TimeUnit.SECONDS);
		}

		@Override
		public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
			part.append(data);
			if (last) {
				received.add(part.toString());
				part.setLength(0);
			}
			webSocket.request(1);
			return null;
		}

		@Override
		public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
			ended.complete(null);
			return null;
		}

		@Override
		public void onError(WebSocket webSocket, Throwable error) {
			ended.complete(null);
		}
	}

	@Test
	void postsReachTheRoomAndItsHistory() throws Exception {
		String room = newRoom();
		Client alice = new Client();
		Client bob = new Client();
		alice.send("join " + room);
		bob.send("join " + room);
		alice.send("alice hi");
		Assertions.assertEquals(json("alice", "hi"), alice.next());
		Assertions.assertEquals(json("alice", "hi"), bob.next());
		bob.send("bob say \"yes\"\tor\\no");
		String escaped = json("bob", "say \\\"yes\\\"\\u0009or\\\\no");
		Assertions.assertEquals(escaped, alice.next());
		Assertions.assertEquals(escaped, bob.next());

		Client carol = new Client();
		carol.send("join " + room);
		Assertions.assertEquals(json("alice", "hi"), carol.next());
		Assertions.assertEquals(escaped, carol.next());
	}

	@Test
	void crossingPostsAllArrive() throws Exception {
		String room = newRoom();
		Client alice = new Client();
		Client bob = new Client();
		CompletableFuture<Void> aliceJoins = CompletableFuture.runAsync(() -> alice.send("join " + room));
		bob.send("join " + room);
		aliceJoins.join();
		alice.send("alice ready");
		Assertions.assertEquals(json("alice", "ready"), alice.next());
		Assertions.assertEquals(json("alice", "ready"), bob.next());

		List<String> expected = new ArrayList<String>();
		for (int i = 0; i < 20; i++) {
			expected.add(json("alice", "a" + i));
			expected.add(json("bob", "b" + i));
		}
		CompletableFuture<Void> alicePosts = CompletableFuture.runAsync(() -> {
			for (int i = 0; i < 20; i++) {
				alice.send("alice a" + i);
			}
		});
		for (int i = 0; i < 20; i++) {
			bob.send("bob b" + i);
		}
		alicePosts.join();
		Collections.sort(expected);
		for (Client client : new Client[]{alice, bob}) {
			List<String> got = new ArrayList<String>();
			for (int i = 0; i < 40; i++) {
				got.add(client.next());
			}
			Collections.sort(got);
			Assertions.assertEquals(expected, got);
		}
	}

	@Test
	void badRequestsEndTheConnection() throws Exception {
		Client refused = new Client();
		refused.send("join Bad1");
		refused.assertEnded();
		Client keyword = new Client();
		keyword.send("join select");
		keyword.assertEnded();

		String room = newRoom();
		Client alice = new Client();
		Client bob = new Client();
		alice.send("join " + room);
		bob.send("join " + room);
		alice.send("hello");
		alice.assertEnded();
		bob.send("bob still here");
		Assertions.assertEquals(json("bob", "still here"), bob.next());
	}

	/** sends the text, ends the output and reads what comes back until the server closes */
	private static String request(String text) throws Exception {
		try (Socket socket = new Socket("localhost", port)) {
			socket.setSoTimeout(10000);
			socket.getOutputStream().write(text.getBytes());
			socket.shutdownOutput();
			return new String(socket.getInputStream().readAllBytes());
		}
	}

	private static String get(String resource) throws Exception {
		return request("GET " + resource + " HTTP/1.1\r\nHost: localhost\r\n\r\n");
	}

	@Test
	void onlyFilesInsideResourcesAreServed() throws Exception {
		byte[] page = Files.readAllBytes(Path.of("resources/index.html"));
		Assertions.assertEquals("HTTP/1.1 200 OK\r\nContent-Length: " + page.length + "\r\n\r\n" + new String(page), get("/"));
		Assertions.assertTrue(get("/missing.html").startsWith("HTTP/1.1 404 "));
		Assertions.assertTrue(Files.exists(Path.of("pom.xml")));
		Assertions.assertTrue(get("/../pom.xml").startsWith("HTTP/1.1 404 "));
	}

	@Test
	void unservedRequestsAreClosed() throws Exception {
		Assertions.assertEquals("", request("POST / HTTP/1.1\r\n\r\n"));
		Assertions.assertEquals("", request("GET / HTTP/1.1\r\n"));
	}

	private static int openFiles() {
		return new File("/proc/self/fd").list().length;
	}

	@Test
	void endedConnectionsReleaseTheirFiles() throws Exception {
		String webSocket = "GET / HTTP/1.1\r\nSec-WebSocket-Key: x\r\n\r\n";
		get("/");
		request(webSocket);
		Thread.sleep(500);
		int before = openFiles();
		for (int i = 0; i < 20; i++) {
			get("/");
			request(webSocket);
		}
		for (int i = 0; i < 50 && openFiles() >= before + 5; i++) {
			Thread.sleep(100);
		}
		Assertions.assertTrue(openFiles() < before + 5, before + " open files before, " + openFiles() + " after");
	}
}
