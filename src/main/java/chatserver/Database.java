package chatserver;

import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;

public class Database {
	private java.sql.Connection connection;
	private HashMap<String, Room> rooms;

	public Database(String dbName) throws SQLException {
		rooms = new HashMap<String, Room>();
		String url = "jdbc:sqlite:" + dbName;
		connection = DriverManager.getConnection(url);
	}

	private boolean validateRoom(String roomKey) {
		for (int i = 0; i < roomKey.length(); i++) {
			if (roomKey.charAt(i) < 'a' || roomKey.charAt(i) > 'z')
				return false;
		}
		return true;
	}

	/**
	 * This is the entry point to a room. Look at a HashMap of rooms. If
	 * a room with that key exists, great, return it. If not, create a
	 * new table in the DB and return a new Room object.
	 * @param roomKey
	 * @return Room object from db
	 */
	public synchronized Room getRoom(String roomKey) throws BadRequestException {
		if (!validateRoom(roomKey)) {
			throw new BadRequestException("unsafe room key! " + roomKey);
		}
		//first, does room exist in my list?
		Room r = rooms.get(roomKey);
		if (r != null) {
			return r;
		}
		//if not, does it exist in db?
		try {
			Statement findRoom = connection.createStatement();
			String sql = "create table if not exists " + roomKey + "(user text, datetime text, message text); ";
			findRoom.execute(sql);
			findRoom.close();
			r = new Room(this, roomKey);
			rooms.put(roomKey, r);
			return r;
		} catch (SQLException e) {
			System.out.println("SQL failure... not sure how to handle it");
			e.printStackTrace();
			throw new BadRequestException("couldn't create room: " + roomKey);
		}
	}

	/**
	 * Given a room key, post a message to the room's database
	 * @param roomKey
	 * @param user
	 * @param message
	 * @return true on success
	 */
	public boolean post(String roomKey, String user, String message) {
		try {
			String time = ZonedDateTime.now().format(DateTimeFormatter.ISO_INSTANT);
			PreparedStatement insert = connection.prepareStatement("INSERT INTO " + roomKey + " VALUES(?, ?, ?)");
			insert.setString(1, user);
			insert.setString(2, time);
			insert.setString(3, message);
			insert.executeUpdate();
			insert.close();
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * return all messages in the room, oldest first, for display on init
	 * @param roomKey
	 * @return
	 */
	ArrayList<MessagePost> getPosts(String roomKey) {
		ArrayList<MessagePost> ret = new ArrayList<MessagePost>();
		try {
			Statement sql = connection.createStatement();
			ResultSet result = sql.executeQuery("SELECT user, message FROM " + roomKey + " ORDER BY datetime ASC");
			while (result.next()) {
				ret.add(new MessagePost(result.getString(1), result.getString(2)));
			}
			result.close();
			sql.close();
		} catch (SQLException e) {
			System.out.println("couldn't read database: ");
			e.printStackTrace();
		}
		return ret;
	}

}
