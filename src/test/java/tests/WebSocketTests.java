package tests;

import chatserver.BadRequestException;
import chatserver.WebSockets;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import junit.framework.Assert;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * A class for testing websockets
 */
class WebSocketTests {

    /**
     * test if the perfect message will be parsed correctly
     * @throws BadRequestException if the frame cannot be parsed
     */
    @Test
    void maskedTextFrameIsParsed() throws BadRequestException {
        // First byte sets the final-frame bit with opcode 1; second sets the mask bit with length
        // 5, so four mask-key bytes precede the five masked payload bytes.
        byte[] frame = new byte[]{
                (byte)0x81, (byte)0x85, 0x37, (byte)0xfa, 0x21, 0x3d, 0x7f, (byte)0x9f, 0x4d, 0x51, 0x58
        };
        DataInputStream ds = new DataInputStream(new ByteArrayInputStream(frame));
        // The calls must run in this order, because each one reads the next part of the same
        // stream.
        byte type = WebSockets.getMessageType(ds);
        long length = WebSockets.getMessageLength(ds);
        byte[] message = WebSockets.getMessage(length, ds);

        Assert.assertEquals(type,1);
        Assert.assertEquals(length,5);
        Assertions.assertArrayEquals(new byte[]{0x48, 0x65, 0x6c, 0x6c, 0x6f},message);
    }
}
