/*
 * Reads the core, extended and custom properties of an OOXML package into a new DocumentMetadata
 * without changing the file. Any failure while opening or reading marks the result as an error and
 * takes its message key from failure, which the OOXML cleaner also calls when it cannot open a
 * file. failure gives ficheroProtegido for an OLE2 container holding an EncryptionInfo entry and
 * ficheroCorrupto for anything else.
 */
package app.office.meta;

import java.io.File;

import org.apache.poi.POIXMLProperties;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.PackageAccess;
import org.apache.poi.poifs.filesystem.NPOIFSFileSystem;
import org.apache.xmlbeans.XmlCursor;
import org.openxmlformats.schemas.officeDocument.x2006.customProperties.CTProperty;

import model.DocumentMetadata;

/**
 * The core, extended and custom properties of an OOXML document (docx, xlsx, pptx).
 */
public class OoxmlMetadataReader {

    /**
     * The core, extended and custom properties of an OOXML document.
     */
    public static DocumentMetadata Office2007(String file) {
        DocumentMetadata meta = new DocumentMetadata();
        // Opened read-only, and closed by the try block even when a getter throws.
        try (OPCPackage pkg = OPCPackage.open(file, PackageAccess.READ)) {
            POIXMLProperties props = new POIXMLProperties(pkg);
            POIXMLProperties.CoreProperties core = props.getCoreProperties();
            meta.setTitle(core.getTitle());
            meta.setSubject(core.getSubject());
            meta.setAuthor(core.getCreator());
            meta.setKeywords(core.getKeywords());
            meta.setComments(core.getDescription());
            meta.setCategory(core.getCategory());
            meta.setStatus(core.getContentStatus());
            meta.setContentType(core.getContentType());
            meta.setLastModifiedBy(core.getLastModifiedByUser());
            meta.setRevisionNumber(core.getRevision());
            // Absent dates stay unset instead of being stored as text.
            if (core.getCreated() != null) {
                meta.setCreationDate(core.getCreated().toString());
            }
            if (core.getModified() != null) {
                meta.setModificationDate(core.getModified().toString());
            }
            if (core.getLastPrinted() != null) {
                meta.setLastPrintedDate(core.getLastPrinted().toString());
            }
            POIXMLProperties.ExtendedProperties ext = props.getExtendedProperties();
            meta.setApplication(ext.getApplication());
            meta.setCompany(ext.getCompany());
            meta.setManager(ext.getManager());
            meta.setTemplate(ext.getTemplate());
            meta.setPresentationFormat(ext.getPresentationFormat());
            // A negative total time is stored as 0.
            meta.setEditionTotalTime(Math.max(ext.getTotalTime(), 0));
            for (CTProperty p : props.getCustomProperties().getUnderlyingProperties().getPropertyArray()) {
                // The property's value is taken as the text inside its element, whatever variant
                // type it is stored as; the cursor is disposed after each read.
                XmlCursor cursor = p.newCursor();
                meta.getCustomProperties().put(p.getName(), cursor.getTextValue());
                cursor.dispose();
            }
        } catch (Exception e) {
            // Values set before the failing step stay in the result next to the error flag.
            meta.setError(true);
            meta.setErrorMessage(failure(file));
        }
        return meta;
    }

    /**
     * The result key of an OOXML file POI cannot open: an encrypted one is an OLE2 file holding an
     * EncryptionInfo entry.
     */
    public static String failure(String file) {
        try (NPOIFSFileSystem fs = new NPOIFSFileSystem(new File(file), true)) {
            return fs.getRoot().hasEntry("EncryptionInfo") ? "ficheroProtegido" : "ficheroCorrupto";
        } catch (Exception e) {
            // A file that is not an OLE2 container either, or cannot be read, counts as corrupt.
            return "ficheroCorrupto";
        }
    }
}
