package zip;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.TreeSet;

import lombok.Setter;

import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.TrueFileFilter;

import view.MetaCleanCL;

/**
 * Packs folders into a zip, each entry named by its path under the source directory.
 */
@Setter
public class ZipBuilder {

    private String outputFile;
    private String sourceDirectory;
    private final TreeSet<File> files = new TreeSet<>();

    /**
     * Adds the folder's subfolders and files, every level down.
     */
    public void addFolder(File folder) {
        files.addAll(FileUtils.listFilesAndDirs(folder, TrueFileFilter.TRUE, TrueFileFilter.TRUE));
    }

    /**
     * Writes the added entries to zipFile, then forgets them.
     * licenseManager.lastError: "", or the failure (which leaves no file).
     */
    public void create(String zipFile) {
        File target = new File(zipFile);
        MetaCleanCL.licenseManager.lastError = "";
        try (ZipArchiveOutputStream zip = new ZipArchiveOutputStream(target)) {
            for (File file : files) {
                String name = Paths.get(sourceDirectory).relativize(file.toPath()).toString().replace(File.separatorChar, '/');
                if (!name.isEmpty()) {
                    zip.putArchiveEntry(zip.createArchiveEntry(file, name));
                    if (file.isFile()) {
                        Files.copy(file.toPath(), zip);
                    }
                    zip.closeArchiveEntry();
                }
            }
        } catch (Exception e) {
            MetaCleanCL.licenseManager.lastError = MetaCleanCL.messages.getString("errorComprimir").replace("XXX", target.getPath()) + e.getMessage();
            if (target.isFile()) {
                target.delete();
            }
        } finally {
            files.clear();
        }
    }
}
