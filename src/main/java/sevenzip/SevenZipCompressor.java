package sevenzip;

import java.io.File;

public class SevenZipCompressor {

    public static void compress(String archive, File[] folders) {
        throw new UnsupportedOperationException("7z archives: the archive issue");
    }
}
