/*
 * Parses the header lines of one HTTP/1.1 request into method, resource and a map of fields, and
 * builds the handshake reply. A request counts as a WebSocket upgrade exactly when it carries a
 * Sec-WebSocket-Key field. The reply's accept value is derived from that key.
 */
package chatserver;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

public class HTTPRequest {
	private Logger logger;
	private String type;
	private String resource;
	private HashMap<String, String> fields;

	public HTTPRequest(ArrayList<String> lines) throws BadRequestException {
		logger = Logger.getLogger("chatserver");
		if (lines.size() < 1) {
			throw new BadRequestException("empty request");
		}
		// The request line must have exactly three space-separated parts: "GET /chat HTTP/1.1"
		// gives type GET and resource /chat, and any other version is rejected.
		String[] headerTokens = lines.get(0).split(" ");
		if (headerTokens.length != 3) {
			throw new BadRequestException("malformed header");
		}
		type = headerTokens[0];
		resource = headerTokens[1];
		if (!headerTokens[2].equals("HTTP/1.1")) {
			throw new BadRequestException("malformed header");
		}

		logger.log(Level.INFO, "request type: " + type  + " resource: " + resource);

		fields = new HashMap<String, String>();

		//other fields
		for (int i = 1; i < lines.size(); i++) {
			// Each field line is split at its first ": ", so "Upgrade: websocket" maps Upgrade to
			// websocket. Keys are case-sensitive, and a repeated name keeps its last value.
			int sepIndex = lines.get(i).indexOf(": ");
			if (sepIndex == -1) {
				throw new BadRequestException("invalid field line: " + lines.get(i));
			}
			fields.put(lines.get(i).substring(0, sepIndex), lines.get(i).substring(sepIndex + 2));
		}
	}

	public boolean isWebSocketRequest() {
		return fields.containsKey("Sec-WebSocket-Key");
	}

	public String getSecWebSocketAccept() {
		if (!isWebSocketRequest())
			return null;
		// The accept value is the Base64 of the SHA-1 of the client key joined to the fixed GUID
		// the WebSocket protocol defines.
		String toHash = fields.get("Sec-WebSocket-Key") + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-1");
			byte[] digest = md.digest(toHash.getBytes());
			Base64.Encoder enc = Base64.getEncoder();
			return enc.encodeToString(digest);
		} catch (NoSuchAlgorithmException e) {
			logger.log(Level.SEVERE, "can't use SHA1... so quit", e);
			System.exit(1);
			return null;
		}
	}

	public String getResponseHeader() {
		StringBuilder sb = new StringBuilder();
		if (isWebSocketRequest()) {
			sb.append("HTTP/1.1 101 Switching Protocols\r\n");
			sb.append("Upgrade: websocket\r\n");
			sb.append("Connection: Upgrade\r\n");
			sb.append("Sec-WebSocket-Accept: " + getSecWebSocketAccept() + "\r\n");
		} else {
			sb.append("HTTP/1.1 200 OK\r\n");
		}
		sb.append("\r\n");
		logger.log(Level.INFO, "reponse header: " + sb);
		return sb.toString();
	}

	public String getRequestType() {
		return type;
	}

	public String getRequestedResource() {
		return resource;
	}
}
