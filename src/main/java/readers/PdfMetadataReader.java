package readers;

import model.DocumentMetadata;

public class PdfMetadataReader {

    public static DocumentMetadata read(DocumentMetadata metadata) {
        throw new UnsupportedOperationException("PDF reader: the PDF issue");
    }
}
