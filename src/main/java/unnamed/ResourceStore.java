package unnamed;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

/**
 * The jar's resources, read by id: data streams are /res/<id>, images /res/<id>.png.
 */
final class ResourceStore {
	public final InputStream open(String name) {
		// Null when the resource is missing; the name must start with '/', or it resolves relative
		// to the package unnamed.
		return getClass().getResourceAsStream(name);
	}

	public final InputStream openStream(int id) {
		return open("/res/" + id);
	}

	/**
	 * Returns null when the image is missing or unreadable.
	 */
	public final Image loadImage(int id) {
		try {
			return Image.createImage("/res/" + id + ".png");
		}
		catch (IOException e) {
			return null;
		}
	}
}
