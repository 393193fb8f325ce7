package tests;

import chatserver.BadRequestException;
import chatserver.HTTPRequest;
import chatserver.WebSockets;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * The handshake and frame rules that the chat rests on
 */
class HandshakeTests {

	@Test
	void upgradeRequestGetsAcceptValue() throws BadRequestException {
		HTTPRequest request = new HTTPRequest(new ArrayList<String>(List.of(
				"GET / HTTP/1.1", "Upgrade: websocket", "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==")));
		Assertions.assertEquals("s3pPLMBiTxaQ9kYGzzhZRbK+xOo=", request.getSecWebSocketAccept());
		Assertions.assertTrue(request.getResponseHeader().startsWith("HTTP/1.1 101 Switching Protocols\r\n"));
		Assertions.assertTrue(request.getResponseHeader().contains("Sec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo=\r\n"));
	}

	@Test
	void malformedRequestsAreRefused() {
		Assertions.assertThrows(BadRequestException.class,
				() -> new HTTPRequest(new ArrayList<String>(List.of("GET / HTTP/1.0"))));
		Assertions.assertThrows(BadRequestException.class,
				() -> new HTTPRequest(new ArrayList<String>(List.of("GET /", "Host: x"))));
		Assertions.assertThrows(BadRequestException.class,
				() -> new HTTPRequest(new ArrayList<String>(List.of("GET / HTTP/1.1", "Host:x"))));
	}

	@Test
	void unmaskedFrameIsRefused() throws BadRequestException {
		DataInputStream ds = new DataInputStream(new ByteArrayInputStream(new byte[]{(byte) 0x81, 0x05, 0x48}));
		Assertions.assertEquals(1, WebSockets.getMessageType(ds));
		Assertions.assertThrows(BadRequestException.class, () -> WebSockets.getMessageLength(ds));
	}
}
