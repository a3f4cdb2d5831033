package cleaners;

import model.DocumentMetadata;

public class OoxmlCleaner {

    public static String clean(String pathFile, String docFileName, DocumentMetadata metadata, Boolean saveFileOriginal) {
        throw new UnsupportedOperationException("Ooxml cleaner: its format issue");
    }
}
