package app.office.meta;

import model.DocumentMetadata;

public class OoxmlMetadataReader {

    public static DocumentMetadata Office2007(String file) {
        throw new UnsupportedOperationException("OOXML reader: the Office issue");
    }
}
