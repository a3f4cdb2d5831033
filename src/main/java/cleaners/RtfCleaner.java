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
            String s = RtfMetadataReader.load(pathFile);
            int i = s.indexOf("{\\info");
            if (i < 0) {
                // No group: one is put before the first group of the header
                i = Math.max(s.indexOf('{', 1), 6);
                s = s.substring(0, i) + "{\\info}" + s.substring(i);
            }
            int e = RtfMetadataReader.end(s, i);
            String info = "";
            if (!metadata.isRemoveAll()) {
                info = s.substring(i + 6, e);
                String[][] values = {{"title", text(metadata.getTitle())}, {"subject", text(metadata.getSubject())}, {"author", text(metadata.getAuthor())},
                    {"keywords", text(metadata.getKeywords())}, {"doccomm", text(metadata.getComments())}, {"operator", text(metadata.getLastModifiedBy())},
                    {"creatim", time(metadata.getCreationDate())}, {"revtim", time(metadata.getModificationDate())},
                    {"version", "0".equals(metadata.getRevisionNumber()) ? null : metadata.getRevisionNumber()},
                    {"edmins", (metadata.getEditionTotalTime() > 0) ? "" + metadata.getEditionTotalTime() : null},
                    {"*\\company", text(metadata.getCompany())}, {"*\\manager", text(metadata.getManager())}, {"*\\category", text(metadata.getCategory())}};
                // A value the template sets replaces the group's; an empty one drops it
                for (String[] value : values) {
                    if (value[1] != null) {
                        info = info.replaceAll(RtfMetadataReader.GROUP.replace("[a-z]+)", value[0].replace("*\\", "") + ")(?![a-z])"), "");
                        if (!value[1].isEmpty()) {
                            info += "{\\" + value[0] + value[1] + "}";
                        }
                    }
                }
                // Custom properties go in the userprops group, each in place of one of the same name
                StringBuilder props = new StringBuilder();
                for (Map.Entry<String, String> p : metadata.getCustomProperties().entrySet()) {
                    info = info.replaceAll("\\{\\\\propname" + Pattern.quote(text(p.getKey())) + "\\}\\\\proptype\\d+\\{\\\\staticval(?:\\\\[{}\\\\]|[^{}])*\\}", "");
                    props.append("{\\propname").append(text(p.getKey())).append("}\\proptype30{\\staticval").append(text(p.getValue())).append("}");
                }
                int u = info.indexOf("{\\*\\userprops") + 13;
                if (props.length() > 0) {
                    info = (u < 13) ? info + "{\\*\\userprops " + props + "}" : info.substring(0, u) + props + info.substring(u);
                }
            }
            Files.write(Paths.get(docFileName), (s.substring(0, i) + "{\\info" + info + s.substring(e)).getBytes(StandardCharsets.ISO_8859_1));
        } catch (IOException e) {
            return "error";
        } catch (Exception e) {
            return "ficheroCorrupto";
        }
        return Utils.completeClean(pathFile, docFileName, metadata, saveFileOriginal);
    }

    /**
     * A value as RTF text, after a space.
     */
    static String text(String value) {
        if (value == null || value.isEmpty()) {
            return value;
        }
        StringBuilder b = new StringBuilder(" ");
        for (char c : value.toCharArray()) {
            b.append((c > 127) ? "\\u" + (short) c + "?" : ("\\{}".indexOf(c) >= 0) ? "\\" + c : "" + c);
        }
        return b.toString();
    }

    /**
     * A template date as RTF time; "" when it is empty.
     */
    static String time(String value) {
        Date date = Utils.parseDate(value);
        return (value == null || date == null) ? value : new SimpleDateFormat("'\\yr'yyyy'\\mo'M'\\dy'd'\\hr'H'\\min'm'\\sec's").format(date);
    }
}
