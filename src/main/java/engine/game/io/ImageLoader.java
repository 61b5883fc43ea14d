package engine.game.io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * Loads the game's images. An image file (/img/NAME.dat) is an indexed-colour PNG whose PLTE chunk
 * is left out; the one palette of the game (/pt.plte, a complete PLTE chunk: length, "PLTE", RGB
 * triplets, CRC) is kept by loadPalette and spliced in right after IHDR by load.
 */
public class ImageLoader {
    private static byte[] palette;

    public static void loadPalette(String name) {
        try {
            // If reading fails, the previous palette is kept; with none, images are decoded
            // without splicing.
            palette = readAll("/" + name);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static Image load(String path) throws IOException {
        byte[] data = readAll(path);
        // The chunks start after the 8-byte signature; IHDR is the first, 25 bytes long.
        int afterHeader = 8 + 25;
        boolean hasPalette = false;
        // Each chunk is a 4-byte big-endian length, a 4-byte type, the data and a 4-byte CRC, so
        // the next chunk starts length + 12 further on.
        for (int pos = 8; pos + 8 <= data.length; ) {
            int length = (data[pos] & 0xff) << 24 | (data[pos + 1] & 0xff) << 16 | (data[pos + 2] & 0xff) << 8 | data[pos + 3] & 0xff;
            if (data[pos + 4] == 'P' && data[pos + 5] == 'L' && data[pos + 6] == 'T' && data[pos + 7] == 'E') {
                hasPalette = true;
                break;
            }
            pos += length + 12;
        }
        // A file carrying its own PLTE, or any file while no palette is loaded, is decoded as it
        // stands.
        if (hasPalette || palette == null) {
            return Image.createImage(data, 0, data.length);
        }
        byte[] png = new byte[data.length + palette.length];
        // Splice order: signature and IHDR, then the whole palette chunk, then the rest of the
        // file.
        System.arraycopy(data, 0, png, 0, afterHeader);
        System.arraycopy(palette, 0, png, afterHeader, palette.length);
        System.arraycopy(data, afterHeader, png, afterHeader + palette.length, data.length - afterHeader);
        return Image.createImage(png, 0, png.length);
    }

    private static byte[] readAll(String path) throws IOException {
        InputStream in = ImageLoader.class.getResourceAsStream(path);
        if (in == null) {
            throw new IOException(path);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
