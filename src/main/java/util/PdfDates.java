package util;

import java.util.Calendar;

public class PdfDates {

    public static Calendar parse(String date) {
        throw new UnsupportedOperationException("PDF dates: the PDF issue");
    }
}
