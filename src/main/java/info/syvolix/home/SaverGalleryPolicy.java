/*
 * Validates gallery records and creates the temporary file a download is staged in.
 */
package info.syvolix.home;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

final class SaverGalleryPolicy {
    static File stage(File directory, String file) throws IOException {
        return File.createTempFile(file + "-", ".part", directory);
    }

    static boolean valid(String file, String theme, String sha, long bytes, boolean bundled) {
        // The name pattern allows only lowercase letters, digits and hyphens before .webp, so no
        // path separator reaches the files directory; size is checked only for downloadable
        // records.
        return file != null && file.matches("[a-z0-9-]+\\.webp")
                && Arrays.asList("nature", "space", "steampunk", "industrial", "cyberpunk").contains(theme)
                && sha != null && sha.matches("(?i)[0-9a-f]{64}")
                && (bundled || (bytes > 0 && bytes <= SaverGallery.MAX_IMAGE));
    }
}
