package media;

import java.io.File;
import java.util.Map;

import meta.MetadataTable;
import tags.TagSet;

public class MediaMetadataTool {

    public MediaMetadataTool(ToolFeature feature) {
    }

    public MetadataTable readMetadata(File file, TagSet tags) {
        throw new UnsupportedOperationException("media files: the ExifTool issue");
    }

    public String writeTags(File file, Map tags, String outputDirectory) {
        throw new UnsupportedOperationException("media files: the ExifTool issue");
    }

    public void close() {
    }
}
