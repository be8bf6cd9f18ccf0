/*
 * Splits a GS1-128 barcode string into a map from application identifier to value and offers
 * getters for the GTIN, serial number and expiry date. The constructor grows a candidate
 * identifier one character at a time until it matches the shared static table. It then reads that
 * identifier's value up to its maximum length or until the separator. CreateAIInfo refills the
 * table on each construction with the same entries, so every instance sees identical lengths.
 */
package com.evvotix.merlinwarehouse;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class GS128Barcode {
    private final Map<String, String>       data;
    /**
     * Keyed by identifier code; because it is static and put overwrites keys, refilling it for
     * each barcode leaves one entry per code.
     */
    private static final Map<String, AII>   aiinfo = new HashMap<>();

    public GS128Barcode(final String barcode,
                        final char separator)
    {
        data = new HashMap<>();

        StringBuilder ai = new StringBuilder();
        CreateAIInfo();
        int i = 0;
        // Example with separator '|': "01" plus 14 digits, then "10ABC|21X". "0" finds nothing,
        // "01" matches and reads exactly 14 digits, "10" matches and reads "ABC", the '|' is
        // consumed, and "21" reads "X".
        while ( i < barcode.length() ) {
            ai.append( barcode.charAt(i++) );
            AII ainfos = aiinfo.get( ai.toString() );
            if (ainfos != null) {
                StringBuilder value = new StringBuilder();
                for (
                        int valueIndex = 0;
                        valueIndex < ainfos.maxLength && i < barcode.length();
                        valueIndex++
                        )
                {
                    char c = barcode.charAt( i++ );
                    // The separator is consumed by i++ before the break and never stored;
                    // fixed-length values stop at maxLength and need no separator.
                    if (c == separator)
                        break;
                    value.append( c );
                }
                // A repeated identifier replaces its earlier value.
                data.put(ai.toString(), value.toString());
                ai.setLength(0);
            }
        }
        // Characters left at the end that never form a known identifier are not stored.
        if (ai.length() > 0)
            {} // TODO throw exception
    }

    private static void AddAI(final String ai,
                              final int minLength,
                              final int maxLength)
    {
        aiinfo.put(ai, new AII(ai,minLength,maxLength));
    }
    private static void AddAI(final String ai,
                              final int length)
    {
        aiinfo.put(ai, new AII(ai,length,length));
    }
    private void CreateAIInfo() {

        AddAI("00", 18);
        AddAI("01", 14);
        AddAI("02", 14);
        AddAI("10", 1, 20);
        AddAI("11", 6);
        AddAI("12", 6);
        AddAI("13", 6);
        AddAI("15", 6);
        AddAI("16", 6);
        AddAI("17", 6);
        AddAI("20", 2);
        AddAI("21", 1, 20);
    }

    static class AII {
        final int       minLength;
        final int       maxLength;

        public AII(
                final String ai,
                final int minLength,
                final int maxLength)
        {
            this.minLength = minLength;
            this.maxLength = maxLength;
        }
    }

    public String getGTIN() {
        // "01" is checked before "02", so "01" wins when both are present; a missing GTIN gives an
        // empty string.
        if (data.containsKey("01"))
            return data.get("01");
        else if (data.containsKey("02"))
            return data.get("02");
        else
            return "";
    }

    public String getSerialNumber() {
        if (data.containsKey("21"))
            return data.get("21");
        else
            return "";
    }

    public String  getExpiryDate() {
        if (data.containsKey("17"))
        {
            // Get the date from string using SimpleDateFormat.
            SimpleDateFormat df = new SimpleDateFormat ("yyMMdd", Locale.ENGLISH);
            try {
                String s = data.get("17");
                // A day of "00" means the month's last day: the value is parsed with day 01, then
                // the day is set to the month's actual maximum, giving 28 for a non-leap February
                // and 30 for April.
                boolean endOfMonth = s.length() == 6 && s.endsWith("00");
                Date d = df.parse(endOfMonth ? s.substring(0, 4) + "01" : s);
                if (endOfMonth) {
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(d);
                    cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
                    d = cal.getTime();
                }
                // Output is always dd/MM/yyyy; df is lenient by default, so an out-of-range part
                // such as month 13 rolls over instead of throwing, and a ParseException is logged
                // and gives an empty string.
                return new SimpleDateFormat("dd/MM/yyyy").format(d);

            } catch (ParseException pe) {
                Common.WriteLog(pe,null);
            }
            return "";
        }
        else
            return "";
    }

}
