/*
 * Extracts every entry of a zip file under a destination folder, in the order the entries appear
 * in the archive.
 */
package app.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.FileUtils;

/**
 * Unpacks a zip file into a folder.
 */
public final class ZipHelper {
    private ZipHelper() {
    }

    public static void unzip(String zipPath, String destDir) throws IOException {
        try (InputStream file = FileUtils.openInputStream(new File(zipPath)); ZipInputStream zip = new ZipInputStream(file)) {
            ZipEntry entry;
            while ((entry = zip.getNextEntry()) != null) {
                File target = new File(destDir, entry.getName());
                if (entry.isDirectory()) {
                    target.mkdirs();
                } else {
                    // copyToFile leaves the zip stream open, so the loop can move on to the next
                    // entry; reading stops where the current entry ends.
                    FileUtils.copyToFile(zip, target);
                }
            }
        }
    }
}
