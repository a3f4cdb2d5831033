package cleaners;

import model.DocumentMetadata;

public class Office97Cleaner {

    public static String clean(String pathFile, String docFileName, DocumentMetadata metadata, Boolean saveFileOriginal) {
        throw new UnsupportedOperationException("Office97 cleaner: its format issue");
    }
}
