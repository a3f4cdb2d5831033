package readers;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import model.DocumentMetadata;

/**
 * The values of the {\info ...} group of an RTF document.
 */
public class RtfMetadataReader {

    /**
     * A flat group {\word text} or {\*\word text}: word, number, text.
     */
    public static final String GROUP = "\\{(?:\\\\\\*)?\\\\([a-z]+)(-?\\d+)? ?((?:\\\\[{}\\\\]|[^{}])*)\\}";

    public static DocumentMetadata read(String pathFile) {
        DocumentMetadata meta = new DocumentMetadata();
        try {
            String s = load(pathFile);
            int i = s.indexOf("{\\info");
            Matcher m = Pattern.compile(GROUP).matcher(i < 0 ? "" : s.substring(i, end(s, i)));
            String name = "";
            while (m.find()) {
                String v = Pattern.compile("\\\\u(-?\\d+) ?(?:\\\\'..|[^\\\\])?|\\\\'(..)|\\\\(.)").matcher(m.group(3).trim()).replaceAll(r -> Matcher.quoteReplacement(r.group(1) != null ? "" + (char) Integer.parseInt(r.group(1))
                        : r.group(2) != null ? new String(new byte[]{(byte) Integer.parseInt(r.group(2), 16)}, Charset.forName("windows-1252")) : r.group(3)));
                switch (m.group(1)) {
                    case "title" -> meta.setTitle(v);
                    case "subject" -> meta.setSubject(v);
                    case "author" -> meta.setAuthor(v);
                    case "keywords" -> meta.setKeywords(v);
                    case "doccomm", "comment" -> meta.setComments(v);
                    case "operator" -> meta.setLastModifiedBy(v);
                    case "company" -> meta.setCompany(v);
                    case "manager" -> meta.setManager(v);
                    case "category" -> meta.setCategory(v);
                    case "creatim" -> meta.setCreationDate(date(m.group(3)));
                    case "revtim" -> meta.setModificationDate(date(m.group(3)));
                    case "version" -> meta.setRevisionNumber(m.group(2));
                    case "edmins" -> meta.setEditionTotalTime(Long.parseLong(m.group(2)));
                    case "propname" -> name = v;
                    case "staticval" -> meta.getCustomProperties().put(name, v);
                    default -> { }
                }
            }
        } catch (Exception e) {
            meta.setError(true);
            meta.setErrorMessage("ficheroCorrupto");
        }
        return meta;
    }

    /**
     * The document as text, one char a byte; IllegalArgumentException when it is not RTF.
     */
    public static String load(String pathFile) throws IOException {
        String s = new String(Files.readAllBytes(Paths.get(pathFile)), StandardCharsets.ISO_8859_1);
        if (!s.startsWith("{\\rtf")) {
            throw new IllegalArgumentException();
        }
        return s;
    }

    /**
     * Where the group that opens at start closes.
     */
    public static int end(String s, int start) {
        for (int depth = 0; ; start++) {
            char c = s.charAt(start);
            if (c == '\\') {
                start++;
            } else if (c == '{') {
                depth++;
            } else if (c == '}' && --depth == 0) {
                return start;
            }
        }
    }

    /**
     * \yr2024\mo1\dy31\hr9\min30 as Date.toString() text.
     */
    static String date(String time) {
        int[] f = new int[6];
        Matcher m = Pattern.compile("\\\\(yr|mo|dy|hr|min|sec)(\\d+)").matcher(time);
        while (m.find()) {
            f[List.of("yr", "mo", "dy", "hr", "min", "sec").indexOf(m.group(1))] = Integer.parseInt(m.group(2));
        }
        return new GregorianCalendar(f[0], f[1] - 1, f[2], f[3], f[4], f[5]).getTime().toString();
    }
}
