/*
 * Checked exception that carries only a message; it is thrown when a client request, a WebSocket
 * frame or a room name cannot be handled.
 */
package chatserver;

public class BadRequestException extends Exception {
	public BadRequestException(String message) {
		super(message);
	}
}
