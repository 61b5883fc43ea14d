/*
 * Loads an animation in two parts, the images and a binary frame table, then draws the current
 * frame and steps through the frames. loadImages and loadFrames must both run before draw, since
 * draw reads each frame's image indices and offsets and looks them up in images. nextFrame and
 * reset move the shared currentFrame, and release drops every array so the sequence must be loaded
 * again before drawing.
 */
import engine.game.io.BinaryFile;
import engine.game.io.ImageLoader;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FrameSequence {
	int currentFrame = 0;
    Image[] images;
    short frameCount;
    short[][] offsetX;
    short[][] offsetY;
    byte[][] frameIndices;
     
    public void draw(Graphics graphics, int x, int y) {
		// A frame whose item count was zero keeps a null row and draws nothing.
		if (frameIndices[currentFrame] != null) {
	        for (int i = 0; i < frameIndices[currentFrame].length; ++i) {
	        	// Each stored byte is used directly as an index into images, so it must be below
	        	// images.length.
	        	graphics.drawImage(images[frameIndices[currentFrame][i]], x+offsetX[currentFrame][i], y+offsetY[currentFrame][i], 0);
	        }
	    }
    }
    
    /**
     * 
     * @return if currentFrame is the last frame
     */
    public boolean nextFrame() {
    	// Stops on the last frame rather than wrapping: with frameCount 3 the calls go 0 to 1
    	// (false), 1 to 2 (false), then return true and stay on 2.
    	if (currentFrame >= (frameCount - 1)) {
    		return true;
    	} else {
    		++currentFrame;
    		return false;
    	}
    }
    
    public void reset() {
    	currentFrame = 0;
    }
    
    public void loadImages(String resourceUri, int imageCount) throws IOException {
        images = new Image[imageCount];
        for (int i = 0; i < imageCount; i++) {
        	// Image i comes from resourceUri followed by i and ".dat", so imageCount 2 reads names
        	// ending 0.dat and 1.dat.
        	images[i] = ImageLoader.load(resourceUri + i + ".dat");
        }
        
    }
    public void loadFrames(String resourceUri) throws IOException {
        BinaryFile reader = new BinaryFile(resourceUri);     
        // The frame count is a single byte from 0 to 255. Each frame is then an item-count byte
        // followed by that many records of an image-index byte and two shorts.
        frameCount = (short)toUnsigned((byte) reader.readUnsignedByte());
        
        if (frameCount > 0) {
	        frameIndices = new byte[frameCount][];
	        offsetX = new short[frameCount][];
	        offsetY = new short[frameCount][];
	        for (int i = 0; i < frameCount; i++) {
	            int itemCount = reader.readUnsignedByte();
	            if (itemCount > 0) {
	            	frameIndices[i] = new byte[itemCount];
	            	offsetX[i] = new short[itemCount];
	            	offsetY[i] = new short[itemCount];
	            	for (int k = 0; k < itemCount; k++) {
	    	            frameIndices[i][k] = (byte) reader.readUnsignedByte();
	                    offsetX[i][k] = reader.readShort();
	                    offsetY[i][k] = reader.readShort();
	            	}
	            }
	        }
        }
        reader.close();
        reader = null;
    }

    /*
      Converts a signed byte to its unsigned value (0 ~ 255).
    */
    public static int toUnsigned(byte x) {
        int result = (int)x;
        if (result < 0) {
            // Shifts a negative byte into the upper half, so -1 becomes 255.
            result += 256;
        }
		return result;
    }
    
    public void release() {
    	if (frameIndices != null) {
            for (int i = 0; i < frameCount; i++) {
            	if (frameIndices[i] != null) {
            		frameIndices[i] = null;
            		offsetX[i] = null;
            		offsetY[i] = null;
            	}
            }
            frameIndices = null;
            offsetX = null;
            offsetY = null;
    	}
    	if (images != null) {
            for (int i = 0; i < images.length; i++) {
            	if (images[i] != null) {
            		images[i] = null;
            	}
            }
            images = null;
    	}
    }

}
