/*
 * Rewrites an OpenDocument zip entry by entry into docFileName. meta.xml goes through meta, which
 * either empties office:meta or sets the template's values in it through set and add; every other
 * entry is copied byte for byte. Encrypted packages are refused before anything is written. The
 * mimetype entry is written first and stored, with size and CRC set ahead of its data, as
 * ZipOutputStream requires for stored entries. On success the output goes to Utils.completeClean;
 * on a failure after opening, the partial output is deleted.
 */
package cleaners;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import core.Utils;
import model.DocumentMetadata;
import readers.OdfMetadataReader;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import static readers.OdfMetadataReader.DC;
import static readers.OdfMetadataReader.META;

/**
 * Removes or sets the values of meta.xml of an OpenDocument file; every other entry is copied
 * unchanged, the mimetype entry first and stored.
 */
public class OdfCleaner {

    public static String clean(String pathFile, String docFileName, DocumentMetadata metadata, Boolean saveFileOriginal) {
        if (metadata.isDummy()) {
            return "correcto::::Dummie";
        }
        try (ZipFile zip = new ZipFile(pathFile)) {
            if (OdfMetadataReader.isEncrypted(zip)) {
                return "ficheroProtegido";
            }
            List<? extends ZipEntry> entries = Collections.list(zip.entries());
            // false sorts before true, so only mimetype gets key false and moves to the front; the
            // sort is stable, so the other entries keep their order.
            entries.sort((a, b) -> Boolean.compare(!a.getName().equals("mimetype"), !b.getName().equals("mimetype")));
            try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(docFileName))) {
                for (ZipEntry source : entries) {
                    byte[] data = zip.getInputStream(source).readAllBytes();
                    if (source.getName().equals("meta.xml")) {
                        data = meta(data, metadata);
                    }
                    // A new entry, so the source's compressed size is not carried over to data
                    // whose length may have changed.
                    ZipEntry entry = new ZipEntry(source.getName());
                    entry.setTime(source.getTime());
                    // Stored entries need size and CRC before putNextEntry; deflated ones get them
                    // from the stream.
                    if (source.getMethod() == ZipEntry.STORED || source.getName().equals("mimetype")) {
                        CRC32 crc = new CRC32();
                        crc.update(data);
                        entry.setMethod(ZipEntry.STORED);
                        entry.setSize(data.length);
                        entry.setCrc(crc.getValue());
                    }
                    out.putNextEntry(entry);
                    out.write(data);
                }
            }
        } catch (FileNotFoundException e) {
            // Raised by FileOutputStream when docFileName cannot be created.
            return "ScheduledTaskMsg14";
        } catch (Exception e) {
            new File(docFileName).delete();
            return "ficheroCorrupto";
        }
        return Utils.completeClean(pathFile, docFileName, metadata, saveFileOriginal);
    }

    /**
     * meta.xml with every value removed, or with those the template sets.
     */
    private static byte[] meta(byte[] data, DocumentMetadata metadata) throws Exception {
        Document doc = OdfMetadataReader.parse(new ByteArrayInputStream(data));
        // Values are read and written inside the first office:meta element.
        Element meta = (Element) doc.getElementsByTagNameNS("urn:oasis:names:tc:opendocument:xmlns:office:1.0", "meta").item(0);
        if (metadata.isRemoveAll()) {
            while (meta.hasChildNodes()) {
                meta.removeChild(meta.getFirstChild());
            }
        } else {
            set(meta, DC, "dc:title", metadata.getTitle());
            set(meta, DC, "dc:subject", metadata.getSubject());
            set(meta, META, "meta:keyword", metadata.getKeywords());
            set(meta, DC, "dc:description", metadata.getComments());
            set(meta, META, "meta:initial-creator", metadata.getAuthor());
            set(meta, DC, "dc:creator", metadata.getLastModifiedBy());
            set(meta, META, "meta:creation-date", isoDate(metadata.getCreationDate()));
            set(meta, DC, "dc:date", isoDate(metadata.getModificationDate()));
            set(meta, META, "meta:editing-cycles", "0".equals(metadata.getRevisionNumber()) ? null : metadata.getRevisionNumber());
            set(meta, META, "meta:editing-duration", (metadata.getEditionTotalTime() > 0) ? "PT" + metadata.getEditionTotalTime() + "M" : null);
            set(meta, META, "meta:generator", metadata.getApplication());
            for (Map.Entry<String, String> property : metadata.getCustomProperties().entrySet()) {
                NodeList fields = meta.getElementsByTagNameNS(META, "user-defined");
                // Walked backwards because the NodeList is live: removing an item shifts those
                // after it.
                for (int i = fields.getLength() - 1; i >= 0; i--) {
                    if (((Element) fields.item(i)).getAttributeNS(META, "name").equals(property.getKey())) {
                        meta.removeChild(fields.item(i));
                    }
                }
                // Each template property ends as one new meta:user-defined element; a property
                // Client, for example, replaces any earlier Client field.
                add(meta, META, "meta:user-defined", property.getValue()).setAttributeNS(META, "meta:name", property.getKey());
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An identity transformer serializes the edited DOM back to bytes.
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(out));
        return out.toByteArray();
    }

    /**
     * Replaces the elements of that name with the value (one keyword a comma-separated part); a
     * null value leaves them, an empty one removes them.
     */
    private static void set(Element meta, String ns, String name, String value) {
        if (value != null) {
            // Elements are matched by local name, the text after the prefix, e.g. keyword for
            // meta:keyword.
            NodeList old = meta.getElementsByTagNameNS(ns, name.substring(name.indexOf(':') + 1));
            // The list is live, so item 0 is removed until the list is empty.
            while (old.getLength() > 0) {
                meta.removeChild(old.item(0));
            }
            // Keywords become one element each: "a, b,,c" gives a, b and c; an empty value gives
            // no element, so the old ones are just removed.
            for (String part : name.equals("meta:keyword") ? value.split(",") : new String[]{value}) {
                if (!part.trim().isEmpty()) {
                    add(meta, ns, name, part.trim());
                }
            }
        }
    }

    private static Element add(Element meta, String ns, String name, String value) {
        Element element = meta.getOwnerDocument().createElementNS(ns, name);
        element.setTextContent(value);
        meta.appendChild(element);
        return element;
    }

    /**
     * A template date (formatDate text) as an ODF date; other text as it is.
     */
    private static String isoDate(String text) {
        // When Utils.parseDate gives null the text is returned unchanged, so an empty value stays
        // empty and removes the element; a parsed date becomes text such as 2021-03-04T10:15:30.
        Date date = Utils.parseDate(text);
        return (date == null) ? text : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(date);
    }
}
