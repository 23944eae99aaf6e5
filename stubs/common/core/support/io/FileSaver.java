/*
 * Stand-in for the outside file writer library (served by no registry). The first commit wrote
 * bytes to a file under two names (common.core.support.io.FileSaver.saveBytes and
 * app.common.core.io.FileStore.write); this is the one writer.
 */
package common.core.support.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class FileSaver {

    private FileSaver() {
    }

    /**
     * Writes the bytes to the file at path (replacing it), making its folder first.
     *
     * @return the path when written, else null
     */
    public static String saveBytes(String path, byte[] data) {
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(data);
            out.flush();
            return path;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
