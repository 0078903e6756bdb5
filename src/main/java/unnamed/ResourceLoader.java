/*
 * Caches images loaded from the /res/ folder by name, so repeated loads share one Image until
 * release drops the entry and a later load reads the file again.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

public final class ResourceLoader {
    private static final Hashtable images = new Hashtable();

    private ResourceLoader() {
    }

    /** Loads /res/NAME once; later calls share the same image until it is released. */
    public static Image loadImage(String name) {
        Image image = (Image) images.get(name);
        if (image == null) {
            try {
                image = Image.createImage("/res/" + name);
            } catch (IOException ex) {
                // A missing or unreadable file becomes an unchecked RuntimeException, so callers
                // need no IOException handling.
                throw new RuntimeException("cannot load image /res/" + name);
            }
            images.put(name, image);
        }
        return image;
    }

    public static void release(String name) {
        images.remove(name);
    }

    /**
     * Creates a new mutable image; it is not cached.
     */
    public static Image createImage(int width, int height) {
        return Image.createImage(width, height);
    }
}
