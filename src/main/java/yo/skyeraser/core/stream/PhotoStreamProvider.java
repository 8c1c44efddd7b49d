package yo.skyeraser.core.stream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens the photo's bytes, each time from the start.
 */
public interface PhotoStreamProvider {
    InputStream open() throws IOException;
}
