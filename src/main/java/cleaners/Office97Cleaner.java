/*
 * Loads an OLE2 file into memory, refuses password-protected ones, and rewrites its
 * SummaryInformation and DocumentSummaryInformation streams. With removeAll both streams start as
 * new empty property sets. Otherwise the existing sets are read and the template's values are put
 * over them: a null value keeps the old one and an empty one removes it. The edited tree is then
 * copied into a new filesystem, written to docFileName and handed to Utils.completeClean. result
 * holds the key of the step that last failed, so an exception at any point returns that message,
 * and the source filesystem is closed in finally.
 */
package cleaners;

import static org.apache.poi.hpsf.wellknown.PropertyIDMap.PID_APPNAME;
import static org.apache.poi.hpsf.wellknown.PropertyIDMap.PID_AUTHOR;
import static org.apache.poi.hpsf.wellknown.PropertyIDMap.PID_CATEGORY;
import static org.apache.poi.hpsf.wellknown.PropertyIDMap.PID_COMMENTS;
import static org.apache.poi.hpsf.wellknown.PropertyIDMap.PID_COMPANY;
import static org.apache.poi.hpsf.wellknown.PropertyIDMap.PID_CONTENTSTATUS;
import static org.apache.poi.hpsf.wellknown.PropertyIDMap.PID_CONTENTTYPE;
import static org.apache.poi.hpsf.wellknown.PropertyIDMap.PID_CREATE_DTM;
import static org.apache.poi.hpsf.wellknown.PropertyIDMap.PID_KEYWORDS;
import static org.apache.poi.hpsf.wellknown.PropertyIDMap.PID_LASTAUTHOR;
import static org.apache.poi.hpsf.wellknown.PropertyIDMap.PID_LASTPRINTED;
import static org.apache.poi.hpsf.wellknown.PropertyIDMap.PID_LASTSAVE_DTM;
import static org.apache.poi.hpsf.wellknown.PropertyIDMap.PID_MANAGER;
import static org.apache.poi.hpsf.wellknown.PropertyIDMap.PID_REVNUMBER;
import static org.apache.poi.hpsf.wellknown.PropertyIDMap.PID_SUBJECT;
import static org.apache.poi.hpsf.wellknown.PropertyIDMap.PID_TEMPLATE;
import static org.apache.poi.hpsf.wellknown.PropertyIDMap.PID_TITLE;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.poi.hpsf.CustomProperties;
import org.apache.poi.hpsf.DocumentSummaryInformation;
import org.apache.poi.hpsf.PropertySet;
import org.apache.poi.hpsf.PropertySetFactory;
import org.apache.poi.hpsf.Section;
import org.apache.poi.hpsf.SummaryInformation;
import org.apache.poi.poifs.filesystem.DirectoryNode;
import org.apache.poi.poifs.filesystem.EntryUtils;
import org.apache.poi.poifs.filesystem.NPOIFSFileSystem;
import org.apache.poi.poifs.filesystem.OfficeXmlFileException;
import org.apache.poi.poifs.filesystem.POIFSFileSystem;
import org.apache.poi.util.LittleEndian;

import core.Utils;
import model.DocumentMetadata;

/**
 * Empties the summary property sets of an OLE2 Office file (doc, xls, ppt), or sets the template's values in them.
 */
public class Office97Cleaner {

    public static String clean(String pathFile, String docFileName, DocumentMetadata metadata, Boolean saveFileOriginal) {
        if (metadata.isDummy()) {
            return "correcto::::Dummie";
        }
        NPOIFSFileSystem fs;
        try (InputStream in = new FileInputStream(pathFile)) {
            // The whole stream is read into memory; an OOXML file given here raises
            // OfficeXmlFileException.
            fs = new NPOIFSFileSystem(in);
        } catch (OfficeXmlFileException e) {
            return "formatoFicheroIncorrecto";
        } catch (Exception e) {
            return "ficheroCorrupto";
        }
        // ficheroCorrupto until the property streams are written, ficheroAbierto while the output
        // file is written.
        String result = "ficheroCorrupto";
        try {
            DirectoryNode root = fs.getRoot();
            if (isProtected(root)) {
                return "ficheroProtegido";
            }
            // Removal starts from empty property sets: every value and custom property goes.
            boolean remove = metadata.isRemoveAll();
            SummaryInformation si = (SummaryInformation) read(root, SummaryInformation.DEFAULT_STREAM_NAME, remove, PropertySetFactory.newSummaryInformation());
            DocumentSummaryInformation dsi = (DocumentSummaryInformation) read(root, DocumentSummaryInformation.DEFAULT_STREAM_NAME, remove, PropertySetFactory.newDocumentSummaryInformation());
            Section s = si.getFirstSection();
            put(s, PID_TITLE, metadata.getTitle());
            put(s, PID_SUBJECT, metadata.getSubject());
            put(s, PID_AUTHOR, metadata.getAuthor());
            put(s, PID_KEYWORDS, metadata.getKeywords());
            put(s, PID_COMMENTS, metadata.getComments());
            put(s, PID_TEMPLATE, metadata.getTemplate());
            put(s, PID_LASTAUTHOR, metadata.getLastModifiedBy());
            put(s, PID_APPNAME, metadata.getApplication());
            // A revision of "0" is treated as unset and leaves the stored one.
            put(s, PID_REVNUMBER, "0".equals(metadata.getRevisionNumber()) ? null : metadata.getRevisionNumber());
            put(s, PID_CREATE_DTM, date(metadata.getCreationDate()));
            put(s, PID_LASTSAVE_DTM, date(metadata.getModificationDate()));
            put(s, PID_LASTPRINTED, date(metadata.getLastPrintedDate()));
            if (metadata.getEditionTotalTime() > 0) {
                // Edit time is stored in 100-nanosecond units: one minute is 60 × 10,000,000 =
                // 600,000,000, so 2 minutes become 1,200,000,000.
                si.setEditTime(metadata.getEditionTotalTime() * 600000000L);
            }
            s = dsi.getFirstSection();
            put(s, PID_CATEGORY, metadata.getCategory());
            put(s, PID_COMPANY, metadata.getCompany());
            put(s, PID_MANAGER, metadata.getManager());
            put(s, PID_CONTENTTYPE, metadata.getContentType());
            put(s, PID_CONTENTSTATUS, metadata.getStatus());
            if (!metadata.getCustomProperties().isEmpty()) {
                // Template properties are merged over the existing ones, replacing any of the same
                // name; after removal the new set has none, so a new CustomProperties is made.
                CustomProperties custom = (dsi.getCustomProperties() == null) ? new CustomProperties() : dsi.getCustomProperties();
                custom.putAll(metadata.getCustomProperties());
                dsi.setCustomProperties(custom);
            }
            // Written back into the in-memory tree, replacing the old streams.
            si.write(root, SummaryInformation.DEFAULT_STREAM_NAME);
            dsi.write(root, DocumentSummaryInformation.DEFAULT_STREAM_NAME);
            result = "ficheroAbierto";
            // Copied into a fresh filesystem, so the freed sectors with the old values stay behind.
            try (POIFSFileSystem copy = new POIFSFileSystem(); OutputStream out = new FileOutputStream(docFileName)) {
                EntryUtils.copyNodes(root, copy.getRoot());
                // The root's class ID is carried over so the copy keeps the source's storage
                // class.
                copy.getRoot().setStorageClsid(root.getStorageClsid());
                copy.writeFilesystem(out);
            }
            result = Utils.completeClean(pathFile, docFileName, metadata, saveFileOriginal);
        } catch (Exception e) {
            // result names the step that failed
        } finally {
            try {
                // Closed here on every path once the clean has run or failed.
                fs.close();
            } catch (Exception e) {
                // nothing to keep
            }
        }
        return result;
    }

    private static PropertySet read(DirectoryNode root, String name, boolean remove, PropertySet empty) throws Exception {
        // A missing stream or removeAll gives the empty set passed in.
        return (remove || !root.hasEntry(name)) ? empty : PropertySetFactory.create(root, name);
    }

    private static void put(Section section, int id, Object value) {
        // An empty string removes the property, null leaves it, and any other value replaces it.
        if ("".equals(value)) {
            section.removeProperty(id);
        } else if (value != null) {
            section.setProperty(id, value);
        }
    }

    private static Object date(String value) {
        // Null or empty stays as it is for put; other text is parsed to a Date by Utils.parseDate.
        return (value == null || value.isEmpty()) ? value : Utils.parseDate(value);
    }

    /**
     * Password protected: encrypted property streams, Word's fEncrypted flag, or Excel's FILEPASS
     * record after the BOF.
     */
    private static boolean isProtected(DirectoryNode root) throws Exception {
        // Only the first 32 bytes of each stream are needed.
        byte[] head = new byte[32];
        if (root.hasEntry("encryption") || root.hasEntry("EncryptedSummary")) {
            return true;
        } else if (root.hasEntry("WordDocument")) {
            root.createDocumentInputStream("WordDocument").read(head);
            // Bit 0 of byte 11 is the high byte of the FIB flags word at offset 10, where
            // fEncrypted sits.
            return (head[11] & 1) != 0;
        } else if (root.hasEntry("Workbook")) {
            root.createDocumentInputStream("Workbook").read(head);
            // The first record is the BOF and its length is at offset 2, so the next record's type
            // is read at 4 plus that length; a 16-byte BOF, for example, puts it at offset 20, and
            // type 0x2F is FILEPASS.
            return LittleEndian.getUShort(head, 4 + LittleEndian.getUShort(head, 2)) == 0x2F;
        }
        return false;
    }
}
