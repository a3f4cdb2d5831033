package zip;

import java.io.File;

public class ZipBuilder {

    public void setOutputFile(String outputFile) {
    }

    public void setSourceDirectory(String sourceDirectory) {
    }

    public void addFolder(File folder) {
    }

    public void create(String zipFile) {
        throw new UnsupportedOperationException("zip archives: the archive issue");
    }
}
