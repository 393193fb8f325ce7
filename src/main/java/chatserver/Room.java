/*
 * Groups the connections that have joined one chat room and fans each new post out to them. Posts
 * are stored through the shared Database under the room key first. Listeners are then notified
 * through Connection.update, and the room's monitor guards the connection set.
 */
package chatserver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.logging.Level;
import java.util.logging.Logger;

public class Room {
	private Database db;
	private HashSet<Connection> connections;
	private String roomKey;
	private Logger logger;

	public Room(Database db, String roomKey) {
		this.db  = db;
		this.roomKey = roomKey;
		connections = new HashSet<Connection>();
		logger = Logger.getLogger("chatserver");
	}

	/**
	 * Listeners are notified only if the insert succeeds. A failing update is logged and does not
	 * stop the other connections from receiving the post.
	 */
	public synchronized void postMessage(String user, String message) {
		if(db.post(roomKey, user, message)) {
			logger.log(Level.INFO, "message posted, " + connections.size() + " users in room");
			for (Connection c : connections) {
				try {
					c.update(new MessagePost(user, message));
				} catch (Exception e) {
					logger.log(Level.WARNING, "couldn't update message: ", e);
				}
			}
		}
	}

	public synchronized void addUser(Connection conn) {
		connections.add(conn);
	}

	public synchronized void removeUser(Connection conn) {
		connections.remove(conn);
	}

	/**
	 * This method is not synchronized itself; Connection calls it while holding the room lock so
	 * that no post falls between history and pipe.
	 */
	public ArrayList<MessagePost> getPosts() {
		return db.getPosts(roomKey);
	}
}
