package sevenzip;

import java.io.File;
import java.util.TreeSet;

import org.apache.commons.compress.archivers.sevenz.SevenZOutputFile;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;

import view.MetaCleanCL;

/**
 * Packs folders into a 7z archive, each entry named by its path under its folder.
 */
public class SevenZipCompressor {

    /**
     * Writes each folder's subfolders and files to the 7z archive, named by their path under that
     * folder. licenseManager.lastError: "", or the failure (which leaves no file).
     */
    public static void compress(String archive, File[] folders) {
        MetaCleanCL.licenseManager.lastError = "";
        try (SevenZOutputFile out = new SevenZOutputFile(new File(archive))) {
            for (File folder : folders) {
                for (File file : new TreeSet<>(FileUtils.listFilesAndDirs(folder, TrueFileFilter.TRUE, TrueFileFilter.TRUE))) {
                    if (!file.equals(folder)) {
                        out.putArchiveEntry(out.createArchiveEntry(file, folder.toPath().relativize(file.toPath()).toString().replace(File.separatorChar, '/')));
                        if (file.isFile()) {
                            out.write(file.toPath());
                        }
                        out.closeArchiveEntry();
                    }
                }
            }
        } catch (Exception e) {
            MetaCleanCL.licenseManager.lastError = MetaCleanCL.messages.getString("errorComprimir").replace("XXX", archive) + e.getMessage();
            if (new File(archive).isFile()) {
                new File(archive).delete();
            }
        }
    }
}
