package readers;

import model.DocumentMetadata;

public class RtfMetadataReader {

    public static DocumentMetadata read(String pathFile) {
        throw new UnsupportedOperationException("Rtf reader: its format issue");
    }
}
