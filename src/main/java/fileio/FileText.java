package fileio;

import java.io.File;

/** Writes a whole file as UTF-8 text. */
public final class FileText {
    private FileText() {
    }

    public static void writeText(File file, String text) {
        kotlin.io.FilesKt.writeText(file, text, textkit.CharsetDefaults.UTF_8);
    }
}
