package core;

import java.text.ParseException;

import model.DocumentMetadata;

public class MetadataExporter {

    public ExportResult open(String file) {
        throw new UnsupportedOperationException("export: the export issue");
    }

    public ExportResult export(DocumentMetadata metadata, String pathFile) throws ParseException {
        throw new UnsupportedOperationException("export: the export issue");
    }

    public void write() {
    }
}
