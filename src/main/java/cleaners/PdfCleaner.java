/*
 * Loads a PDF with PDFBox and refuses encrypted files, and signed ones unless processSignedPdf is
 * set. It removes the XMP metadata stream, then clears the information dictionary or writes the
 * template's values and custom properties into it. The result is saved to docFileName and passed
 * to Utils.completeClean.
 */
package cleaners;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;

import core.Utils;
import model.DocumentMetadata;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.apache.pdfbox.util.DateConverter;

/**
 * Clears a PDF's information dictionary and XMP metadata, or sets the template's values in the dictionary.
 */
public class PdfCleaner {

    /**
     * Same order as the values array in clean: the first six are text, the last two dates.
     */
    private static final String[] KEYS = {"Title", "Author", "Subject", "Keywords", "Creator", "Producer", "CreationDate", "ModDate"};

    public static String clean(String pathFile, String docFileName, DocumentMetadata metadata, Boolean saveFileOriginal) {
        if (metadata.isDummy()) {
            return "correcto::::Dummie";
        }
        PDDocument doc;
        try {
            doc = PDDocument.load(new File(pathFile));
        } catch (InvalidPasswordException e) {
            // A password is needed to open the file.
            return "PDFContrasenaNoProcesado";
        } catch (IOException e) {
            return "ficheroCorrupto";
        }
        try (PDDocument pdf = doc) {
            // A file that opened without a password can still be encrypted, and is refused as
            // well.
            if (pdf.isEncrypted()) {
                return "PDFContrasenaNoProcesado";
            } else if (!metadata.isProcessSignedPdf() && !pdf.getSignatureDictionaries().isEmpty()) {
                return "correctoPDFSigned";
            }
            PDDocumentInformation info = pdf.getDocumentInformation();
            // the XMP goes on both branches, so readers find only the info values
            pdf.getDocumentCatalog().setMetadata(null);
            if (metadata.isRemoveAll()) {
                info.getCOSObject().clear();
            } else {
                String[] values = {metadata.getTitle(), metadata.getAuthor(), metadata.getSubject(), metadata.getKeywords(), metadata.getCreator(), metadata.getProducer(), metadata.getCreationDate(), metadata.getModificationDate()};
                for (int i = 0; i < KEYS.length; i++) {
                    // only what the template sets; its dates are formatDate text, an empty one removes the entry
                    if (values[i] != null) {
                        // Dates go through pdfDate, whose null for empty or unparsable text
                        // removes the entry.
                        info.setCustomMetadataValue(KEYS[i], (i < 6) ? values[i] : pdfDate(values[i]));
                    }
                }
                // Each custom property becomes its own dictionary key.
                metadata.getCustomProperties().forEach(info::setCustomMetadataValue);
            }
            pdf.save(docFileName);
        } catch (IOException e) {
            return "error";
        }
        return Utils.completeClean(pathFile, docFileName, metadata, saveFileOriginal);
    }

    /**
     * Formats the date as PDF date text in the default time zone; null when Utils.parseDate cannot
     * read it.
     */
    private static String pdfDate(String text) {
        Date date = Utils.parseDate(text);
        if (date == null) {
            return null;
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return DateConverter.toString(calendar);
    }
}
