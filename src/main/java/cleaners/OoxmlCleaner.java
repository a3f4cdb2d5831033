/*
 * Opens an OOXML package from a stream, sets or clears its core, extended and custom properties,
 * and commits them. It then saves to docFileName and passes that to Utils.completeClean. With
 * removeAll, the extended and custom parts are replaced by empty ones and the identifier,
 * language, version and revision are cleared. The core fields still take the template's values,
 * and an empty one clears the field. result holds the key of the step that last failed, and the
 * package is reverted in finally so nothing is written back to the source.
 */
package cleaners;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.Map;
import java.util.function.Consumer;

import org.apache.poi.POIXMLProperties;
import org.apache.poi.openxml4j.opc.OPCPackage;
import org.apache.poi.openxml4j.opc.internal.PackagePropertiesPart;
import org.openxmlformats.schemas.officeDocument.x2006.customProperties.CTProperty;
import org.openxmlformats.schemas.officeDocument.x2006.extendedProperties.CTProperties;

import app.office.meta.OoxmlMetadataReader;
import core.Utils;
import model.DocumentMetadata;

/**
 * Clears the core, extended and custom properties of an OOXML document, or sets the template's values in them.
 */
public class OoxmlCleaner {

    public static String clean(String pathFile, String docFileName, DocumentMetadata metadata, Boolean saveFileOriginal) {
        if (metadata.isDummy()) {
            return "correcto::::Dummie";
        }
        OPCPackage pkg;
        try (InputStream in = new FileInputStream(pathFile)) {
            // Opened from a stream, the package is held in memory and not tied to pathFile.
            pkg = OPCPackage.open(in);
        } catch (Exception e) {
            // failure tells a protected file from a corrupt one.
            return OoxmlMetadataReader.failure(pathFile);
        }
        String result = "ficheroCorrupto";
        try {
            POIXMLProperties props = new POIXMLProperties(pkg);
            PackagePropertiesPart core = props.getCoreProperties().getUnderlyingProperties();
            CTProperties ext = props.getExtendedProperties().getUnderlyingProperties();
            org.openxmlformats.schemas.officeDocument.x2006.customProperties.CTProperties custom = props.getCustomProperties().getUnderlyingProperties();
            boolean remove = metadata.isRemoveAll();
            String revision = metadata.getRevisionNumber();
            if (remove) {
                // Removal: every value goes, the template's blank ones and the rest.
                ext.set(CTProperties.Factory.newInstance());
                custom.set(org.openxmlformats.schemas.officeDocument.x2006.customProperties.CTProperties.Factory.newInstance());
                core.setIdentifierProperty(null);
                core.setLanguageProperty(null);
                core.setVersionProperty(null);
                // An empty revision clears it in the set call below, since only "0" counts as
                // unset.
                revision = "";
            }
            set(metadata.getTitle(), core::setTitleProperty);
            set(metadata.getSubject(), core::setSubjectProperty);
            set(metadata.getAuthor(), core::setCreatorProperty);
            set(metadata.getKeywords(), core::setKeywordsProperty);
            set(metadata.getComments(), core::setDescriptionProperty);
            set(metadata.getCategory(), core::setCategoryProperty);
            set(metadata.getStatus(), core::setContentStatusProperty);
            set(metadata.getContentType(), core::setContentTypeProperty);
            set(metadata.getLastModifiedBy(), core::setLastModifiedByProperty);
            set("0".equals(revision) ? null : revision, core::setRevisionProperty);
            set(date(metadata.getCreationDate()), core::setCreatedProperty);
            set(date(metadata.getModificationDate()), core::setModifiedProperty);
            set(date(metadata.getLastPrintedDate()), core::setLastPrintedProperty);
            // After removal the extended and custom parts stay empty.
            if (!remove) {
                set(metadata.getApplication(), ext::setApplication);
                set(metadata.getCompany(), ext::setCompany);
                set(metadata.getManager(), ext::setManager);
                set(metadata.getTemplate(), ext::setTemplate);
                if (metadata.getEditionTotalTime() > 0) {
                    // The total is cast to int, as the extended-properties field holds an int.
                    ext.setTotalTime((int) metadata.getEditionTotalTime());
                }
                for (Map.Entry<String, String> entry : metadata.getCustomProperties().entrySet()) {
                    CTProperty[] old = custom.getPropertyArray();
                    // Walked backwards so removing one index leaves the unchecked lower ones in
                    // place.
                    for (int i = old.length - 1; i >= 0; i--) {
                        if (old[i].getName().equals(entry.getKey())) {
                            custom.removeProperty(i);
                        }
                    }
                    // The new property is added after every same-named one is gone, so each name
                    // appears once.
                    props.getCustomProperties().addProperty(entry.getKey(), entry.getValue());
                }
            }
            // commit writes the edited property parts into the package before it is saved.
            props.commit();
            result = "ficheroAbierto";
            // Saved under a new name; the source stays as it was.
            pkg.save(new File(docFileName));
            result = Utils.completeClean(pathFile, docFileName, metadata, saveFileOriginal);
        } catch (Exception e) {
            // result names the step that failed
        } finally {
            // revert closes the package without writing anything back to the source.
            pkg.revert();
        }
        return result;
    }

    private static void set(String value, Consumer<String> setter) {
        // null means the template leaves the field; an empty string is passed on and clears it.
        if (value != null) {
            setter.accept(value);
        }
    }

    /**
     * A template date (formatDate text) as OOXML writes it; "" stays "" and clears the value.
     */
    private static String date(String value) {
        Date date = Utils.parseDate(value);
        // A parsed date becomes UTC ISO-8601 text such as 2021-03-04T10:15:30Z; unparsed text is
        // returned as it is.
        return (date == null) ? value : date.toInstant().toString();
    }
}
