/*
 * Reads one client-to-server WebSocket frame from a blocking stream in three steps, which must run
 * in order: getMessageType reads the first byte, getMessageLength reads the mask bit and length,
 * and getMessage reads the masking key and unmasks the payload. Any read failure or rule break
 * becomes a BadRequestException.
 */
package chatserver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;

public class WebSockets {
	public static byte getMessageType(DataInputStream ds) throws BadRequestException {
		byte h1;
		try {
			h1 = ds.readByte();
			// The XOR flips FIN, so the high nibble is zero only for a final frame with no
			// reserved bits. For example, 0x81 becomes 0x01 and passes, while 0x01 becomes 0x81
			// and is rejected.
			if (((h1 ^ 0b10000000) & 0b11110000) != 0)
				throw new BadRequestException("frame header");
		} catch (IOException e) {
			throw new BadRequestException("frame header" + e.getMessage());
		}
		return (byte) (h1 & 0b00001111);
	}

	public static long getMessageLength(DataInputStream ds) throws BadRequestException {
		try {
			byte header = ds.readByte();
			// The byte is sign-extended to an int, so the shift is nonzero exactly when the top
			// bit, the mask flag, is set.
			boolean mask = (header >>> 7) != 0;
			if (!mask)
				throw new BadRequestException("unmasked");
			long messageLength = header & 0b01111111;
			if (messageLength == 126) {
				// Length 126 means a 2-byte big-endian length follows: bytes 0x01 and 0x2C give
				// 300.
				messageLength = (ds.readUnsignedByte() << 8) | ds.readUnsignedByte();
			} else if (messageLength == 127) {
				messageLength = ds.readLong();
				if (messageLength < 0)
					throw new BadRequestException("frame length");
			}
			return messageLength;
		} catch (IOException e) {
			throw new BadRequestException(e.getMessage());
		}
	}

	public static byte[] getMessage(long messageLength, DataInputStream ds) throws BadRequestException {
		byte[] maskingKey = new byte[4];
		try {
			ds.readFully(maskingKey);
			// The masking key is read before the length check, so a rejected frame has already
			// consumed those four bytes.
			if (messageLength < 0 || messageLength >= Integer.MAX_VALUE)
				throw new BadRequestException("frame length");
			byte[] chunk = new byte[8192];
			ByteArrayOutputStream buffer = new ByteArrayOutputStream((int) Math.min(messageLength, chunk.length));
			long remaining = messageLength;
			while (remaining > 0) {
				// Reading in 8192-byte chunks means memory grows with the bytes actually received,
				// not with the length the header claims.
				int bytesRead = ds.read(chunk, 0, (int) Math.min(remaining, chunk.length));
				if (bytesRead == -1)
					throw new EOFException();
				buffer.write(chunk, 0, bytesRead);
				remaining -= bytesRead;
			}
			byte[] message = buffer.toByteArray();
			// Payload byte i is XORed with key byte i mod 4, cycling through the four key bytes.
			for (int i = 0; i < messageLength; i++)
				message[i] ^= maskingKey[i % 4];
			return message;
		} catch (IOException e) {
			throw new BadRequestException("get message:" + e.getMessage());
		}
	}
}
