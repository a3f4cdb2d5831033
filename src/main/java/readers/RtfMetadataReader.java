/*
 * Reads an RTF file as Latin-1 text and cuts out the {\info ...} group by counting braces. It then
 * walks each flat group inside it with the GROUP pattern, and the control word picks the field to
 * fill. Text values have their escapes decoded, dates are built from their time words, and version
 * and edmins take the word's numeric parameter. A \staticval is stored under the name from the
 * last \propname seen. Any exception, including a file that is not RTF, sets ficheroCorrupto.
 */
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

    private static final Pattern ESCAPE = Pattern.compile("\\\\u(-?\\d+) ?(?:\\\\'..|[^\\\\])?|\\\\'(..)|\\\\(.)");

    /**
     * Index order matches the field array in date(): year, month, day, hour, minute, second.
     */
    private static final List<String> TIME_WORDS = List.of("yr", "mo", "dy", "hr", "min", "sec");

    public static DocumentMetadata read(String pathFile) {
        DocumentMetadata meta = new DocumentMetadata();
        try {
            String document = load(pathFile);
            int start = document.indexOf("{\\info");
            String info = "";
            if (start >= 0) {
                info = document.substring(start, end(document, start));
            }
            // The outer {\info group never matches, because its text holds braces; find() lands on
            // the inner flat groups in document order.
            Matcher group = Pattern.compile(GROUP).matcher(info);
            String propertyName = "";
            while (group.find()) {
                String word = group.group(1);
                String number = group.group(2);
                String text = group.group(3);
                // Trimming before decoding drops the whitespace around the text.
                String value = decode(text.trim());
                if (word.equals("title")) {
                    meta.setTitle(value);
                } else if (word.equals("subject")) {
                    meta.setSubject(value);
                } else if (word.equals("author")) {
                    meta.setAuthor(value);
                } else if (word.equals("keywords")) {
                    meta.setKeywords(value);
                } else if (word.equals("doccomm") || word.equals("comment")) {
                    meta.setComments(value);
                } else if (word.equals("operator")) {
                    meta.setLastModifiedBy(value);
                } else if (word.equals("company")) {
                    meta.setCompany(value);
                } else if (word.equals("manager")) {
                    meta.setManager(value);
                } else if (word.equals("category")) {
                    meta.setCategory(value);
                } else if (word.equals("creatim")) {
                    // Dates get the raw text, because decode() would turn \yr into yr and date()
                    // could then find no time words.
                    meta.setCreationDate(date(text));
                } else if (word.equals("revtim")) {
                    meta.setModificationDate(date(text));
                } else if (word.equals("version")) {
                    meta.setRevisionNumber(number);
                } else if (word.equals("edmins")) {
                    meta.setEditionTotalTime(Long.parseLong(number));
                } else if (word.equals("propname")) {
                    // A \staticval is stored under this name until the next \propname replaces it.
                    propertyName = value;
                } else if (word.equals("staticval")) {
                    meta.getCustomProperties().put(propertyName, value);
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
        // ISO-8859-1 maps each byte to the char of the same value, so non-ASCII bytes survive
        // until decode() reads the \'hh escapes as Windows-1252.
        String document = new String(Files.readAllBytes(Paths.get(pathFile)), StandardCharsets.ISO_8859_1);
        if (!document.startsWith("{\\rtf")) {
            throw new IllegalArgumentException();
        }
        return document;
    }

    /**
     * Where the group that opens at start closes.
     */
    public static int end(String document, int start) {
        // Depth counts from the brace at start, so the first return is its matching close, and a
        // backslash skips the next character so that \{ and \} are not counted. An unclosed group
        // runs past the end and throws, which read() catches.
        int depth = 0;
        for (int index = start; ; index++) {
            char character = document.charAt(index);
            if (character == '\\') {
                index++;
            } else if (character == '{') {
                depth++;
            } else if (character == '}') {
                depth--;
                if (depth == 0) {
                    return index;
                }
            }
        }
    }

    /**
     * A group's text with its escapes read: \\uN (and the character that stands in for it) as that
     * character, \'hh as that Windows-1252 byte, a backslash and a character as the character.
     */
    private static String decode(String text) {
        Matcher escape = ESCAPE.matcher(text);
        StringBuilder decoded = new StringBuilder();
        while (escape.find()) {
            String character;
            if (escape.group(1) != null) {
                character = String.valueOf((char) Integer.parseInt(escape.group(1)));
            } else if (escape.group(2) != null) {
                // Two hex digits give 0 to 255; the cast to byte and decoding as Windows-1252 turn
                // \'e9 into é.
                byte[] code = {(byte) Integer.parseInt(escape.group(2), 16)};
                character = new String(code, Charset.forName("windows-1252"));
            } else {
                character = escape.group(3);
            }
            // quoteReplacement keeps a decoded backslash or dollar sign from being read as a group
            // reference.
            escape.appendReplacement(decoded, Matcher.quoteReplacement(character));
        }
        escape.appendTail(decoded);
        return decoded.toString();
    }

    /**
     * \yr2024\mo1\dy31\hr9\min30 as Date.toString() text.
     */
    private static String date(String time) {
        // A time word absent from the text stays 0; with no \mo the month becomes -1, which the
        // lenient calendar rolls back to December of the previous year.
        int[] fields = new int[6];
        Matcher field = Pattern.compile("\\\\(yr|mo|dy|hr|min|sec)(\\d+)").matcher(time);
        while (field.find()) {
            int position = TIME_WORDS.indexOf(field.group(1));
            fields[position] = Integer.parseInt(field.group(2));
        }
        // RTF months count from 1 and Calendar months from 0, so \mo1 becomes month 0; the default
        // time zone applies.
        return new GregorianCalendar(fields[0], fields[1] - 1, fields[2], fields[3], fields[4], fields[5]).getTime().toString();
    }
}
