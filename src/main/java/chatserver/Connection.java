/*
 * Handles one client socket from its HTTP request onward. The constructor reads the header lines
 * up to the blank line and parses them into an HTTPRequest. It then either answers the WebSocket
 * handshake or serves a file and closes the socket, and isWebSocket tells the caller whether serve
 * should run. serve waits on a private selector over the socket and a pipe. Client frames are
 * decoded through WebSockets into join or post commands on a Room, while posts from any connection
 * in the room reach this one when update writes into the pipe and processPipe relays them with
 * sendText.
 */
package chatserver;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.nio.channels.Channels;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.Pipe;
import java.nio.channels.SelectableChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Connection {
	private Logger logger;
	private SocketChannel socket;
	private Selector selector;
	private boolean isWebSocket;
	private Room room;
	private Database database;
	private Pipe pipe;

	public Connection(SocketChannel socket, Database database) throws BadRequestException {
		logger = Logger.getLogger("chatserver");
		this.socket = socket;
		try {
			// Blocking mode is needed because the socket's stream adapters throw on a non-blocking
			// channel, and the accepted channel inherits nothing from the server channel's mode.
			this.socket.configureBlocking(true);
		} catch (IOException e) {
			throw new BadRequestException(e.getMessage());
		}
		this.database = database;
		this.room = null;

		InputStream is;
		try {
			is = this.socket.socket().getInputStream();
		} catch (IOException e) {
			throw new BadRequestException("couldn't get socket input stream");
		}
		Scanner s = new Scanner(is);
		logger.log(Level.INFO, "request from from client:");
		ArrayList<String> lines = new ArrayList<String>();
		String line;
		try {
			// Header lines are collected until the first empty line; if the stream ends before it,
			// nextLine throws and the request is rejected.
			while (!(line = s.nextLine()).equals("")) {
				lines.add(line);
			}
		} catch (NoSuchElementException e) {
			throw new BadRequestException("request ended before its blank line");
		}
		OutputStream response;
		try {
			response = this.socket.socket().getOutputStream();
		} catch (IOException e) {
			throw new BadRequestException("couldnt' open socket for response: " + e.getMessage());
		}
		HTTPRequest hreq = new HTTPRequest(lines);
		isWebSocket = hreq.isWebSocketRequest();
		if (isWebSocket) {
			System.out.println("ws response: " + hreq.getSecWebSocketAccept());
			try {
				response.write(hreq.getResponseHeader().getBytes());
				response.flush();
			} catch (IOException e) {
				throw new BadRequestException("Couldn't write response: " + e.getMessage());
			}
			logger.log(Level.INFO, "websocket response sent");
		} else {
			// Any method other than GET on a plain HTTP request is refused; ChatServer then closes
			// the socket.
			if (!hreq.getRequestType().equals("GET")) {
				throw new BadRequestException("Can't handle request: " + hreq.getRequestType());
			}
			this.serveResource(hreq.getRequestedResource());
		}
	}
	public boolean isWebSocket() {
		return isWebSocket;
	}

    /** Waits on both the websocket and the room's update pipe. The ready
     * channel is read in blocking mode, then registered again.
     *
     * @throws IOException
     */
	public void serve() throws IOException {
		selector = Selector.open();
		System.out.println("selector: " + selector);
		socket.configureBlocking(false);
		socket.register(selector, SelectionKey.OP_READ);

		// The pipe is the only path by which other connections' posts reach this thread; update
		// writes into its sink and the source wakes this selector.
		pipe = Pipe.open();
		Pipe.SourceChannel source = pipe.source();
		source.configureBlocking(false);
		source.register(selector, SelectionKey.OP_READ);

		logger.log(Level.INFO, "websocket serving");
		boolean quit = false;

		try {
			while (!quit) {
				selector.select();
				Iterator<SelectionKey> iter = selector.selectedKeys().iterator();
				// one key per select(): handling it registers channels again, which changes the selected set
				if (iter.hasNext()) {
					SelectionKey key = iter.next();
					iter.remove();
					SelectableChannel channel = key.channel();
					// The key is cancelled so the channel can be switched to blocking mode; a
					// channel with a valid registration cannot change mode.
					key.cancel();
					channel.configureBlocking(true);
					if (channel == socket) {
						if (!processWebSocket()) {
							quit = true;
						}
					} else {
						// The socket is taken out of the selector and made blocking too, because
						// sendText writes through a channel stream that throws in non-blocking
						// mode.
						SelectionKey socketKey = socket.keyFor(selector);
						socketKey.cancel();
						socket.configureBlocking(true);
						if (!processPipe()) {
							quit = true;
						}
						socket.configureBlocking(false);
						// A cancelled key is only dropped at the next selection, and registering
						// before that throws, so selectNow() flushes it first.
						selector.selectNow();
						socket.register(selector, SelectionKey.OP_READ);
					}
					channel.configureBlocking(false);
					selector.selectNow();
					channel.register(selector, SelectionKey.OP_READ);
				}
			}
		} catch (ClosedChannelException e) {
			logger.log(Level.INFO, "connection closed");
			selector.close();
			return;
		}
		closeConnection();
		selector.close();
	}

    private boolean processPipe() {
        try {
            // Each call builds a fresh ObjectInputStream to match update, which writes a fresh
            // stream header before every object; each read consumes one header and one
            // MessagePost.
            ObjectInputStream ois = new ObjectInputStream(Channels.newInputStream(pipe.source()));
            MessagePost mp = (MessagePost) ois.readObject();
            System.out.println("got message: " + mp.toJson());
            sendText(mp.toJson());
			return true;
        } catch (Exception e) {
            e.printStackTrace();
            closeConnection();
            return false;
        }
    }

	private boolean processWebSocket() {
		DataInputStream ds;
		try {
			ds = new DataInputStream(socket.socket().getInputStream());
		} catch (IOException e) {
			logger.log(Level.WARNING, "couldn't open socket input stream: ", e);
			return false;
		}
		byte messageType = 0;
		long messageLength = 0;
		try {
			messageType = WebSockets.getMessageType(ds);
			messageLength = WebSockets.getMessageLength(ds);
			logger.log(Level.INFO, "message length: " + messageLength);
			// The payload goes into a byte array, so lengths that do not fit an int array end the
			// connection here.
			if (messageLength >= Integer.MAX_VALUE) {
				logger.log(Level.WARNING, "message too long, quitting");
				closeConnection();
				return false;
			}
			byte[] message = WebSockets.getMessage(messageLength, ds);
			// Opcode 0x1 is a text frame and 0x8 is a close frame; other opcodes have their
			// payload read and are then dropped.
			switch (messageType) {
				case 0x1:
					// A false result means the connection was already closed, so serve must stop.
					if (!processText(new String(message))) {
						return false;
					}
					break;
				//  Close the connection
				case 0x8:
					closeConnection();
					return false;
				default:
					logger.log(Level.WARNING, "unsupported message type... ignoring");
			}
		} catch (BadRequestException | IOException e) {
			logger.log(Level.WARNING, "message error: ", e);
			closeConnection();
			return false;
		}
		return true;
	}

	private boolean processText(String message) throws IOException {
		// Before joining, the only accepted text is "join <roomname>": "join lobby" splits into
		// two words and joins lobby, while "join my room" gives three words and closes the
		// connection.
		if (room == null) {
			//task is to parse "join <roomname>"
			String[] words = message.split(" ");
			if (words.length == 2 && words[0].equals("join")) {
				try {
					// Database.getRoom rejects names with characters outside a to z, which ends
					// the connection here.
					room = database.getRoom(words[1]);
				} catch (BadRequestException e) {
					logger.log(Level.WARNING, "error getting room", e);
					closeConnection();
					return false;
				}
				ArrayList<MessagePost> posts;
				// a post lands either in the history or in the pipe, never in both
				synchronized (room) {
					room.addUser(this);
					posts = room.getPosts();
				}
				// History is sent after the lock is released; posts made after addUser arrive
				// through the pipe instead.
				for (MessagePost mp : posts) {
					sendText(mp.toJson());
				}
				return true;
			} else {
				logger.log(Level.WARNING, "invalid chat request: " + message);
				closeConnection();
				return false;
			}
		} else {
			// After joining, the text up to the first space is the user and the rest is the
			// message: "alice hi there" posts "hi there" as alice, and text with no space closes
			// the connection.
			int space = message.indexOf(" ");
			if (space == -1) {
				logger.log(Level.WARNING, "invalid chat request: " + message);
				closeConnection();
				return false;
			}
			room.postMessage(message.substring(0, space), message.substring(space + 1));
			return true;
		}
	}

	/**
	 * Removing the user from the room first stops further update calls from writing into a pipe
	 * that is about to close.
	 */
	private void closeConnection() {
		if (room != null) {
			room.removeUser(this);
		}
		try {
			this.socket.close();
			pipe.source().close();
			pipe.sink().close();
		} catch (IOException e) {
			logger.log(Level.WARNING, "couldn't close socket", e);
		}
	}

	/**
	 * Builds one unmasked text frame. The first byte 0x81 sets FIN and the text opcode, and the
	 * length counts the encoded bytes rather than the characters.
	 */
	public void sendText(String text) throws IOException {
		OutputStream os = Channels.newOutputStream(socket);
		byte[] header = new byte[2];
		header[0] = (byte) 0x81;
		byte [] messageBytes = text.getBytes();
		long len = messageBytes.length;
		// For example, 300 bytes gives header byte 126 followed by 300/256 = 1 and 300%256 = 44;
		// 40000 bytes takes the 127 branch with an 8-byte length.
		if (len < 126) {
			header[1] = (byte) len;
			os.write(header);
		} else if (len < Short.MAX_VALUE) {
			header[1] = (byte) 126;
			os.write(header);
			byte[] lengthField = new byte[2];
			lengthField[0] = (byte) (len / 256);
			lengthField[1] = (byte) (len % 256);
			os.write(lengthField);
		} else {
			header[1] = (byte) 127;
			os.write(header);
			DataOutputStream dos = new DataOutputStream(os);
			dos.writeLong(len);
		}
		os.write(messageBytes);
		os.flush();
	}

	private void serveResource(String resource) {
		// Files are looked up under resources relative to the working directory, and "/" maps to
		// index.html.
		if (resource.equals("/")) {
			resource = "index.html";
		}
		logger.log(Level.INFO, "serving " + resource);
		File f = new File("resources/" + resource);
		logger.log(Level.INFO, "exists? " + f.exists());

		try {
			// only files inside the resources directory are served
			if (!f.getCanonicalFile().toPath().startsWith(new File("resources").getCanonicalFile().toPath())) {
				throw new FileNotFoundException(resource);
			}
			FileInputStream fis = new FileInputStream(f);
			long len = f.length();
			OutputStream os = socket.socket().getOutputStream();
			// The reply has only a status line and Content-Length, and the body is streamed in
			// 1024-byte chunks.
			os.write("HTTP/1.1 200 OK\r\n".getBytes());
			os.write(("Content-Length: " + Long.toString(len) + "\r\n").getBytes());
			os.write("\r\n".getBytes());
			byte[] chunk = new byte[1024];
			int bytesRead;
			while ((bytesRead = fis.read(chunk)) != -1) {
				os.write(chunk, 0, bytesRead);
			}
			fis.close();
			os.flush();
			logger.log(Level.INFO, "served: " + resource);
		} catch (FileNotFoundException e) {
			try {
				OutputStream os = socket.socket().getOutputStream();
				os.write("HTTP/1.1 404 Resource Not Found\r\n\r\n".getBytes());
				os.flush();
			} catch (IOException e1) {
				logger.log(Level.WARNING, "couldn't write 404 for some reason", e1);
			}
		} catch (IOException e) {
			logger.log(Level.WARNING, "??", e);
		}
		// The socket is closed on every path, so each plain HTTP connection serves exactly one
		// request.
		try {
			socket.close();
		} catch (IOException e) {
			logger.log(Level.WARNING, "couldn't close socket", e);
		}
	}

	/**
	 * It is synchronized so that concurrent callers do not interleave their bytes in the pipe;
	 * each call writes a stream header plus one object, which processPipe reads back as a pair.
	 */
	synchronized public void update(MessagePost mp) throws Exception {
		ObjectOutputStream oos = new ObjectOutputStream(Channels.newOutputStream(pipe.sink()));
		oos.writeObject(mp);
	}
}
