package readers;

import model.DocumentMetadata;

public class OdfMetadataReader {

    public static DocumentMetadata read(String pathFile) {
        throw new UnsupportedOperationException("Odf reader: its format issue");
    }
}
