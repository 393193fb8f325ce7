/*
 * Runs the server. A non-blocking accept loop on one selector hands each accepted socket to a new
 * thread. That thread builds a Connection over the one shared Database and calls serve only if the
 * handshake asked for a WebSocket. The constructor never returns: it opens the log file, binds the
 * port and opens the database, then loops forever.
 */
package chatserver;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ChatServer {
	private Database database;
	private Logger logger;
	
	public ChatServer(int port) throws IOException{
		logger = Logger.getLogger("chatserver");
		logger.addHandler(new FileHandler("chatserver.log"));

		final ServerSocketChannel ssc = ServerSocketChannel.open();
		Selector selector = Selector.open();

		System.out.println("selector: " + selector);

		ssc.bind(new InetSocketAddress(port));
		ssc.configureBlocking(false);
		// Only accept readiness is registered, so this selector never reads client data; each
		// per-client thread reads its own socket.
		ssc.register(selector,SelectionKey.OP_ACCEPT);

		try {
			//for now, store the database in the working directory
			database = new Database("db.db");
		} catch (SQLException e){
			logger.log(Level.SEVERE, "DB error", e);
			// Without the database no room can be joined, so the process exits instead of
			// accepting clients.
			System.exit(1);
		}
		
		logger.log(Level.INFO, "running");
		while(true){
			selector.select();
			Iterator<SelectionKey> iter = selector.selectedKeys().iterator();
			while(iter.hasNext()) {
				SelectionKey key = iter.next();
				// A selected key stays in the selected set until it is removed, so leaving it
				// there would make the next select() handle it again.
				iter.remove();
				if(key.isAcceptable()) {
					//launch a new thread to serve clients
					final SocketChannel sc = ((ServerSocketChannel) key.channel()).accept();
					(new Thread(new Runnable() {
						@Override
						public void run() {
							try {
								// The constructor already reads and answers the request, so a
								// plain GET has been served and its socket closed by the time this
								// returns.
								Connection conn = new Connection(sc, database);
								if (conn.isWebSocket()) {
									conn.serve();
								}
							} catch (BadRequestException e) {
								// A bad request leaves the socket open, so it is closed here; the
								// IOException branch below only logs.
								logger.log(Level.WARNING, "couldn't start conncetion: ", e);
								try {
									sc.close();
								} catch (IOException e1) {
									logger.log(Level.WARNING, "couldn't close socket", e1);
								}
							} catch (IOException e){
								logger.log(Level.WARNING, "couldn't connect", e);
							}
						}
					})).start();
				}
			}
		}
	}

	public static void main(String [] args) {
		try {
			// The constructor runs the accept loop forever, so this call returns only by throwing.
			new ChatServer(8080);
		} catch (IOException e) {
			Logger.getLogger("chatserver").log(Level.SEVERE, "couldn't start our server", e);
		}
	}
}
