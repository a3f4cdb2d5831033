package cleaners;

import model.DocumentMetadata;

public class RtfCleaner {

    public static String clean(String pathFile, String docFileName, DocumentMetadata metadata, Boolean saveFileOriginal) {
        throw new UnsupportedOperationException("Rtf cleaner: its format issue");
    }
}
