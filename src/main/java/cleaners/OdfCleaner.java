package cleaners;

import model.DocumentMetadata;

public class OdfCleaner {

    public static String clean(String pathFile, String docFileName, DocumentMetadata metadata, Boolean saveFileOriginal) {
        throw new UnsupportedOperationException("Odf cleaner: its format issue");
    }
}
