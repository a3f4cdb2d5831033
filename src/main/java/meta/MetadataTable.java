package meta;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Metadata read by the media tool, in the tool's order. A key starting with "----" and holding a
 * null value is a group header; any other key is "group tag" with its value.
 */
public class MetadataTable {

    private final LinkedHashMap<String, String> properties = new LinkedHashMap<>();

    public LinkedHashMap getProperties() {
        return properties;
    }

    /**
     * The tags alone, without the group headers.
     */
    public Map<String, String> getTags() {
        Map<String, String> tags = new LinkedHashMap<>();
        for (Map.Entry<String, String> entry : properties.entrySet()) {
            if (entry.getValue() != null) {
                tags.put(entry.getKey(), entry.getValue());
            }
        }
        return tags;
    }
}
