/*
 * Loads a PDF with PDFBox and copies the standard information-dictionary entries into a new
 * DocumentMetadata. Every other key that has a value goes into the custom properties. Only the
 * file name is taken from the argument.
 */
package readers;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import model.DocumentMetadata;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;

/**
 * The information dictionary of a PDF: its standard values, and the other keys as custom properties.
 */
public class PdfMetadataReader {

    private static final List<String> STANDARD = Arrays.asList("Title", "Author", "Subject", "Keywords", "Creator", "Producer", "CreationDate", "ModDate", "Trapped");

    /**
     * The information dictionary of the file named by metadata's fileName, in a new object. Dates
     * are kept as the PDF date text.
     */
    public static DocumentMetadata read(DocumentMetadata metadata) {
        DocumentMetadata meta = new DocumentMetadata();
        meta.setFileName(metadata.getFileName());
        try (PDDocument doc = PDDocument.load(new File(metadata.getFileName()))) {
            PDDocumentInformation info = doc.getDocumentInformation();
            meta.setTitle(info.getTitle());
            meta.setAuthor(info.getAuthor());
            meta.setSubject(info.getSubject());
            meta.setKeywords(info.getKeywords());
            meta.setCreator(info.getCreator());
            meta.setProducer(info.getProducer());
            // Read as raw strings rather than through the Calendar getters, so the dates keep the
            // PDF's own D: text form.
            meta.setCreationDate(info.getCustomMetadataValue("CreationDate"));
            meta.setModificationDate(info.getCustomMetadataValue("ModDate"));
            for (String key : info.getMetadataKeys()) {
                String value = info.getCustomMetadataValue(key);
                // STANDARD filters out the keys mapped above and also Trapped, which is not copied
                // anywhere.
                if (value != null && !STANDARD.contains(key)) {
                    meta.getCustomProperties().put(key, value);
                }
            }
        } catch (InvalidPasswordException e) {
            meta.setError(true);
            meta.setErrorMessage("PDFContrasenaNoProcesado");
        } catch (IOException e) {
            meta.setError(true);
            meta.setErrorMessage("ficheroCorrupto");
        }
        return meta;
    }
}
