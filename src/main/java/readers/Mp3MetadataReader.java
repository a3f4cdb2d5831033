package readers;

import model.DocumentMetadata;

public class Mp3MetadataReader {

    public static DocumentMetadata read(String pathFile) {
        throw new UnsupportedOperationException("Mp3 reader: its format issue");
    }
}
