package cleaners;

import model.DocumentMetadata;

public class PdfCleaner {

    public static String clean(String pathFile, String docFileName, DocumentMetadata metadata, Boolean saveFileOriginal) {
        throw new UnsupportedOperationException("Pdf cleaner: its format issue");
    }
}
