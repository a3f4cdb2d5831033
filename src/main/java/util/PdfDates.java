package util;

import java.util.Calendar;

import org.apache.pdfbox.util.DateConverter;

/**
 * Reads the date text of PDF files.
 */
public class PdfDates {

    /**
     * A PDF date ("D:20240131120000+01'00'") as a Calendar; null when it does not parse.
     */
    public static Calendar parse(String date) {
        return DateConverter.toCalendar(date);
    }
}
