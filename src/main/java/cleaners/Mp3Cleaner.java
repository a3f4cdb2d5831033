package cleaners;

import model.DocumentMetadata;

public class Mp3Cleaner {

    public static String clean(String pathFile, String docFileName, DocumentMetadata metadata, Boolean saveFileOriginal) {
        throw new UnsupportedOperationException("Mp3 cleaner: its format issue");
    }
}
