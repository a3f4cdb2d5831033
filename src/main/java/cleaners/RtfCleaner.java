package cleaners;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;
import java.util.regex.Pattern;

import core.Utils;
import model.DocumentMetadata;
import readers.RtfMetadataReader;

/**
 * Empties the {\info ...} group of an RTF document or writes the template's values in it; the
 * rest of the document is copied as it is.
 */
public class RtfCleaner {

    public static String clean(String pathFile, String docFileName, DocumentMetadata metadata, Boolean saveFileOriginal) {
        if (metadata.isDummy()) {
            return "correcto::::Dummie";
        }
        try {
            String document = RtfMetadataReader.load(pathFile);
            int start = document.indexOf("{\\info");
            if (start < 0) {
                // No group: one is put before the first group of the header
                start = Math.max(document.indexOf('{', 1), 6);
                document = document.substring(0, start) + "{\\info}" + document.substring(start);
            }
            int end = RtfMetadataReader.end(document, start);
            String info = "";
            if (!metadata.isRemoveAll()) {
                info = document.substring(start + 6, end);
                info = replaceGroup(info, "title", text(metadata.getTitle()));
                info = replaceGroup(info, "subject", text(metadata.getSubject()));
                info = replaceGroup(info, "author", text(metadata.getAuthor()));
                info = replaceGroup(info, "keywords", text(metadata.getKeywords()));
                info = replaceGroup(info, "doccomm", text(metadata.getComments()));
                info = replaceGroup(info, "operator", text(metadata.getLastModifiedBy()));
                info = replaceGroup(info, "creatim", time(metadata.getCreationDate()));
                info = replaceGroup(info, "revtim", time(metadata.getModificationDate()));
                info = replaceGroup(info, "version", "0".equals(metadata.getRevisionNumber()) ? null : metadata.getRevisionNumber());
                info = replaceGroup(info, "edmins", (metadata.getEditionTotalTime() > 0) ? Long.toString(metadata.getEditionTotalTime()) : null);
                info = replaceGroup(info, "*\\company", text(metadata.getCompany()));
                info = replaceGroup(info, "*\\manager", text(metadata.getManager()));
                info = replaceGroup(info, "*\\category", text(metadata.getCategory()));
                // Custom properties go in the userprops group, each in place of one of the same name
                StringBuilder properties = new StringBuilder();
                for (Map.Entry<String, String> property : metadata.getCustomProperties().entrySet()) {
                    String name = text(property.getKey());
                    String oldProperty = "\\{\\\\propname" + Pattern.quote(name) + "\\}\\\\proptype\\d+\\{\\\\staticval(?:\\\\[{}\\\\]|[^{}])*\\}";
                    info = info.replaceAll(oldProperty, "");
                    properties.append("{\\propname").append(name).append("}\\proptype30{\\staticval").append(text(property.getValue())).append("}");
                }
                if (properties.length() > 0) {
                    int userProperties = info.indexOf("{\\*\\userprops");
                    if (userProperties < 0) {
                        info = info + "{\\*\\userprops " + properties + "}";
                    } else {
                        int afterWord = userProperties + "{\\*\\userprops".length();
                        info = info.substring(0, afterWord) + properties + info.substring(afterWord);
                    }
                }
            }
            String cleaned = document.substring(0, start) + "{\\info" + info + document.substring(end);
            Files.write(Paths.get(docFileName), cleaned.getBytes(StandardCharsets.ISO_8859_1));
        } catch (IOException e) {
            return "error";
        } catch (Exception e) {
            return "ficheroCorrupto";
        }
        return Utils.completeClean(pathFile, docFileName, metadata, saveFileOriginal);
    }

    /**
     * The info text with the word's groups dropped and, when value is not empty, a group of the
     * word and value added; as it is when value is null (the template does not set it).
     */
    private static String replaceGroup(String info, String word, String value) {
        if (value == null) {
            return info;
        }
        String name = word.replace("*\\", "");
        String group = RtfMetadataReader.GROUP.replace("[a-z]+)", name + ")(?![a-z])");
        info = info.replaceAll(group, "");
        if (!value.isEmpty()) {
            info = info + "{\\" + word + value + "}";
        }
        return info;
    }

    /**
     * A value as RTF text, after a space.
     */
    private static String text(String value) {
        if (value == null || value.isEmpty()) {
            return value;
        }
        StringBuilder text = new StringBuilder(" ");
        for (char character : value.toCharArray()) {
            if (character > 127) {
                text.append("\\u").append((short) character).append("?");
            } else if (character == '\\' || character == '{' || character == '}') {
                text.append("\\").append(character);
            } else {
                text.append(character);
            }
        }
        return text.toString();
    }

    /**
     * A template date as RTF time; "" when it is empty.
     */
    private static String time(String value) {
        Date date = Utils.parseDate(value);
        if (value == null || date == null) {
            return value;
        }
        return new SimpleDateFormat("'\\yr'yyyy'\\mo'M'\\dy'd'\\hr'H'\\min'm'\\sec's").format(date);
    }
}
