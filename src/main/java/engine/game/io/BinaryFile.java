/*
 * Opens the resource once in the constructor and then reads it forward only. Each number is built
 * from single bytes fetched through readUnsignedByte, which turns end of stream into an
 * IOException. Strings are read in bulk, and the caller closes the file when done.
 */
package engine.game.io;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads a classpath resource. Numbers are little-endian, like the project's own readers
 * (GameCanvas.readShort, SaveManager.readInt). A string is a u16 byte length followed by that
 * many UTF-8 bytes.
 */
public class BinaryFile {
    private InputStream in;

    public BinaryFile(String path) throws IOException {
        in = getClass().getResourceAsStream(path);
        if (in == null) {
            throw new IOException(path);
        }
    }

    public int readUnsignedByte() throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new IOException("EOF");
        }
        return b;
    }

    public byte readByte() throws IOException {
        return (byte) readUnsignedByte();
    }

    public short readShort() throws IOException {
        int lo = readUnsignedByte();
        // Example: bytes 0x34, 0x12 give 0x1234. The cast sign-extends, so 0xFF, 0xFF gives -1.
        return (short) (lo | readUnsignedByte() << 8);
    }

    public int readInt() throws IOException {
        // Java evaluates left to right, so the lowest byte is read first.
        int lo = readUnsignedByte() | readUnsignedByte() << 8;
        return lo | readUnsignedByte() << 16 | readUnsignedByte() << 24;
    }

    public String readString() throws IOException {
        // The mask makes the length 0..65535. A length of 0 gives an empty string.
        byte[] data = new byte[readShort() & 0xffff];
        int done = 0;
        while (done < data.length) {
            // read may return fewer bytes than asked, so it loops until the array is full.
            int n = in.read(data, done, data.length - done);
            if (n < 0) {
                throw new IOException("EOF");
            }
            done += n;
        }
        return new String(data, "UTF-8");
    }

    public void close() throws IOException {
        in.close();
    }
}
