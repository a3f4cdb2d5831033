/*
 * Opens an OpenDocument file as a zip and first checks its manifest for encryption. If there is
 * none, it parses meta.xml with a namespace-aware DOM parser and copies Dublin Core and ODF meta
 * elements into a new DocumentMetadata. Dates become Date.toString() text, the editing duration
 * becomes whole minutes, and user-defined fields become custom properties. Any exception ends the
 * read with the error flag and a key chosen from whether the file exists or is empty.
 */
package readers;

import java.io.File;
import java.io.InputStream;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.datatype.DatatypeFactory;
import javax.xml.parsers.DocumentBuilderFactory;

import core.Utils;
import model.DocumentMetadata;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads meta.xml of an OpenDocument file (odt, ods, odp).
 */
public class OdfMetadataReader {

    public static final String META = "urn:oasis:names:tc:opendocument:xmlns:meta:1.0", DC = "http://purl.org/dc/elements/1.1/";

    public static DocumentMetadata read(String pathFile) {
        DocumentMetadata meta = new DocumentMetadata();
        File file = new File(pathFile);
        try (ZipFile zip = new ZipFile(file)) {
            ZipEntry entry = zip.getEntry("meta.xml");
            // Checked before meta.xml is read, so a protected document reports ficheroProtegido
            // and no fields. A document with neither encryption nor meta.xml comes back without
            // error and with every field empty.
            if (isEncrypted(zip)) {
                meta.setError(true);
                meta.setErrorMessage("ficheroProtegido");
            } else if (entry != null) {
                Document doc = parse(zip.getInputStream(entry));
                meta.setTitle(text(doc, DC, "title"));
                meta.setSubject(text(doc, DC, "subject"));
                meta.setKeywords(text(doc, META, "keyword"));
                meta.setComments(text(doc, DC, "description"));
                // ODF keeps the first author in meta:initial-creator and the last editor in
                // dc:creator, which is why the two map to author and lastModifiedBy.
                meta.setAuthor(text(doc, META, "initial-creator"));
                meta.setLastModifiedBy(text(doc, DC, "creator"));
                meta.setCreationDate(date(text(doc, META, "creation-date")));
                meta.setModificationDate(date(text(doc, DC, "date")));
                meta.setRevisionNumber(text(doc, META, "editing-cycles"));
                meta.setApplication(text(doc, META, "generator"));
                String duration = text(doc, META, "editing-duration");
                if (duration != null) {
                    // Measures the ISO 8601 duration from the epoch in milliseconds, then divides
                    // by 60000 with integer division: PT1H30M45S gives 5445000 ms and so 90
                    // minutes.
                    meta.setEditionTotalTime(DatatypeFactory.newInstance().newDuration(duration).getTimeInMillis(new Date(0)) / 60000);
                }
                NodeList fields = doc.getElementsByTagNameNS(META, "user-defined");
                for (int i = 0; i < fields.getLength(); i++) {
                    Element field = (Element) fields.item(i);
                    // A later field with the same name replaces the earlier one in the map.
                    meta.getCustomProperties().put(field.getAttributeNS(META, "name"), field.getTextContent());
                }
            }
        } catch (Exception e) {
            meta.setError(true);
            // The checks run on the path after the failure: a missing file gives ficheroNoExiste,
            // a zero-length file gives ficheroVacio, and anything else gives ficheroCorrupto.
            meta.setErrorMessage(!file.exists() ? "ficheroNoExiste" : (file.length() == 0) ? "ficheroVacio" : "ficheroCorrupto");
        }
        return meta;
    }

    public static Document parse(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        // Without namespace awareness getElementsByTagNameNS finds nothing, so every lookup in
        // this class depends on this setting.
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().parse(in);
    }

    /**
     * Whether the manifest lists encryption data (a password protected document).
     */
    public static boolean isEncrypted(ZipFile zip) throws Exception {
        ZipEntry manifest = zip.getEntry("META-INF/manifest.xml");
        return manifest != null && parse(zip.getInputStream(manifest)).getElementsByTagNameNS("urn:oasis:names:tc:opendocument:xmlns:manifest:1.0", "encryption-data").getLength() > 0;
    }

    /**
     * The text of the elements of that name, joined by ", " (keywords); null when there is none.
     */
    private static String text(Document doc, String ns, String name) {
        NodeList nodes = doc.getElementsByTagNameNS(ns, name);
        List<String> values = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++) {
            values.add(nodes.item(i).getTextContent());
        }
        return values.isEmpty() ? null : String.join(", ", values);
    }

    /**
     * An ODF date (with or without fraction and offset) as Date.toString() text.
     */
    private static String date(String text) {
        if (text == null) {
            return null;
        }
        try {
            // OffsetDateTime.parse needs an offset such as Z or +01:00; text without one throws
            // and is handled by the fallback below.
            return Date.from(OffsetDateTime.parse(text).toInstant()).toString();
        } catch (Exception e) {
            // Strips a trailing fraction of seconds before handing the text to Utils.parseDate;
            // when that answers null, the date stays unset.
            Date date = Utils.parseDate(text.replaceFirst("\\.\\d+$", ""));
            return (date == null) ? null : date.toString();
        }
    }
}
