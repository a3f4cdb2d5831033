package cleaners;

import model.DocumentMetadata;

public class AviCleaner {

    public static String clean(String pathFile, String docFileName, DocumentMetadata metadata, Boolean saveFileOriginal) {
        throw new UnsupportedOperationException("Avi cleaner: its format issue");
    }
}
