/*
 * Holds one document's metadata as plain fields, with Lombok's @Data generating the getters,
 * setters, equals and toString. Readers fill a new object through the setters and report a failure
 * by setting the error flag and a message key instead of throwing.
 */
package model;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Data;
import meta.MetadataTable;

/**
 * Metadata of a document, or the template and search values loaded from a properties file.
 * Dates are kept as text.
 */
@Data
public class DocumentMetadata {

    private String title;
    private String subject;
    private String author;
    private String keywords;
    private String creationDate;
    private String modificationDate;
    private String lastModifiedBy;
    private String revisionNumber;
    private String lastPrintedBy;
    private String application;
    private long editionTotalTime;
    private String lastPrintedDate;
    private String comments;
    private String producer;
    private String creator;
    private String company;
    private String manager;
    private String category;
    private String status;
    private String template;
    private String contentType;
    private String presentationFormat;
    /**
     * Starts as an empty insertion-ordered map, so readers can put into getCustomProperties() at
     * once without a null check.
     */
    private Map<String, String> customProperties = new LinkedHashMap<>();
    private String creationDateFile;
    private String modificationDateFile;
    private String lastAccessDateFile;
    private String fileName;
    private String fileType;
    private String archiveName;
    private String exportFile;
    private MetadataTable mediaMetadata;
    private boolean error;
    private String errorMessage;
    private boolean removeAll;
    private boolean dummy;
    private boolean processSignedPdf;
    private boolean templateEmpty;
    private Boolean hasRejectedProperty;

    /**
     * Replaces a null argument with a new empty map, so getCustomProperties() keeps answering a
     * usable map after any call to this setter.
     */
    public void setCustomProperties(Map<String, String> customProperties) {
        this.customProperties = (customProperties == null) ? new LinkedHashMap<>() : customProperties;
    }

    /**
     * Answers the same flag as the Lombok getter isError(); the readers set it with
     * setError(true).
     */
    public boolean hasError() {
        return error;
    }
}
