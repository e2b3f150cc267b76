/*
 * Maps a two-letter country code to the date order and clock style used when comment times are
 * printed. A static block fills one HashMap with RegionFormat pairs and wraps it as unmodifiable,
 * so the table is fixed once the class loads. dateOrderFor and hourFormatFor each upper-case the
 * code and look it up on their own. Codes not in the table fall back to day-first order and a
 * 24-hour clock. DateOrder's text is a SimpleDateFormat pattern; HourFormat's text only shows up
 * through toString.
 */
package com.ralverio.mobile2ndscreen.comment;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Locale date converter. Converts a countrycode to the appropriate dateOrder
 * and hourFormat.
 */
public class DateFormats {

    /**
     * toString returns the pattern that RelativeTimeFormatter.formatAbsoluteDate hands to
     * SimpleDateFormat, so changing a value changes the printed date. Every pattern pads day and
     * month to two digits and prints the year with at least four.
     */
    public enum DateOrder {
        YYYYMMDD("yyyy/MM/dd"),
        MMDDYYYY("MM/dd/yyyy"),
        DDMMYYYY("dd/MM/yyyy");
        private final String value;
        DateOrder(String value) {
            this.value = value;
        }
        @Override
        public String toString() {
            return this.value;
        }
    }

    /**
     * RelativeTimeFormatter compares these by identity to pick its clock style. The "12" and "24"
     * strings are only seen through toString, for instance in debug logs.
     */
    public enum HourFormat {
        _12Hour("12"),
        _24Hour("24");
        private final String value;
        HourFormat(String value) {
            this.value = value;
        }
        @Override
        public String toString() {
            return this.value;
        }
    }

    /**
     * Pairs one DateOrder with one HourFormat. For a day-first, 24-hour region, toString gives
     * "[dd/MM/yyyy],[24]".
     */
    public static class RegionFormat {

        private DateOrder dateOrder;
        private HourFormat hourFormat;

        public RegionFormat(DateOrder dateOrder, HourFormat hourFormat) {
            this.dateOrder = dateOrder;
            this.hourFormat = hourFormat;
        }

        public DateOrder getDateOrder() {
            return this.dateOrder;
        }

        public HourFormat getHourFormat() {
            return this.hourFormat;
        }

        @Override
        public String toString() {
            return "[" + dateOrder.toString() + "]," + "[" + hourFormat.toString() + "]";
        }
    }

    /**
     * Keys are upper-case two-letter codes. The lookups upper-case their input, so a key added in
     * lower case would never match.
     */
    private static final Map<String, RegionFormat> COUNTRY_FORMATS;
    static {
        Map<String, RegionFormat> map = new HashMap<String, RegionFormat>();
        map.put("JP", new RegionFormat(DateOrder.YYYYMMDD, HourFormat._24Hour));
        map.put("KR", new RegionFormat(DateOrder.YYYYMMDD, HourFormat._24Hour));
        // This run and the entries down to CY all use day-first order with a 24-hour clock. That
        // is the same pair an unknown code gets, so removing one of them would not change its
        // output.
        map.put("GB", new RegionFormat(DateOrder.DDMMYYYY, HourFormat._24Hour));
        map.put("IE", new RegionFormat(DateOrder.DDMMYYYY, HourFormat._24Hour));
        map.put("BE", new RegionFormat(DateOrder.DDMMYYYY, HourFormat._24Hour));
        map.put("LU", new RegionFormat(DateOrder.DDMMYYYY, HourFormat._24Hour));
        map.put("NL", new RegionFormat(DateOrder.DDMMYYYY, HourFormat._24Hour));
        map.put("FR", new RegionFormat(DateOrder.DDMMYYYY, HourFormat._24Hour));
        map.put("DE", new RegionFormat(DateOrder.DDMMYYYY, HourFormat._24Hour));
        map.put("AT", new RegionFormat(DateOrder.DDMMYYYY, HourFormat._24Hour));
        map.put("CH", new RegionFormat(DateOrder.DDMMYYYY, HourFormat._24Hour));
        map.put("IT", new RegionFormat(DateOrder.DDMMYYYY, HourFormat._24Hour));
        map.put("PT", new RegionFormat(DateOrder.DDMMYYYY, HourFormat._24Hour));
        map.put("DK", new RegionFormat(DateOrder.DDMMYYYY, HourFormat._24Hour));
        map.put("FI", new RegionFormat(DateOrder.DDMMYYYY, HourFormat._24Hour));
        map.put("NO", new RegionFormat(DateOrder.DDMMYYYY, HourFormat._24Hour));
        map.put("SE", new RegionFormat(DateOrder.DDMMYYYY, HourFormat._24Hour));
        map.put("AU", new RegionFormat(DateOrder.DDMMYYYY, HourFormat._24Hour));
        map.put("NZ", new RegionFormat(DateOrder.DDMMYYYY, HourFormat._24Hour));

        map.put("ES", new RegionFormat(DateOrder.DDMMYYYY, HourFormat._24Hour));

        map.put("RU", new RegionFormat(DateOrder.DDMMYYYY, HourFormat._24Hour));
        map.put("AE", new RegionFormat(DateOrder.DDMMYYYY, HourFormat._24Hour));
        map.put("ZA", new RegionFormat(DateOrder.DDMMYYYY, HourFormat._24Hour));
        map.put("PL", new RegionFormat(DateOrder.DDMMYYYY, HourFormat._24Hour));
        map.put("GR", new RegionFormat(DateOrder.DDMMYYYY, HourFormat._24Hour));
        map.put("SA", new RegionFormat(DateOrder.DDMMYYYY, HourFormat._24Hour));
        map.put("CZ", new RegionFormat(DateOrder.DDMMYYYY, HourFormat._24Hour));
        map.put("TR", new RegionFormat(DateOrder.DDMMYYYY, HourFormat._24Hour));
        map.put("IN", new RegionFormat(DateOrder.DDMMYYYY, HourFormat._24Hour));
        map.put("HR", new RegionFormat(DateOrder.DDMMYYYY, HourFormat._24Hour));
        map.put("SI", new RegionFormat(DateOrder.DDMMYYYY, HourFormat._24Hour));
        map.put("KW", new RegionFormat(DateOrder.DDMMYYYY, HourFormat._24Hour));
        map.put("IL", new RegionFormat(DateOrder.DDMMYYYY, HourFormat._24Hour));
        map.put("UA", new RegionFormat(DateOrder.DDMMYYYY, HourFormat._24Hour));
        map.put("BG", new RegionFormat(DateOrder.DDMMYYYY, HourFormat._24Hour));
        map.put("HU", new RegionFormat(DateOrder.DDMMYYYY, HourFormat._24Hour));
        map.put("QA", new RegionFormat(DateOrder.DDMMYYYY, HourFormat._24Hour));
        map.put("RO", new RegionFormat(DateOrder.DDMMYYYY, HourFormat._24Hour));
        map.put("SK", new RegionFormat(DateOrder.DDMMYYYY, HourFormat._24Hour));
        map.put("BH", new RegionFormat(DateOrder.DDMMYYYY, HourFormat._24Hour));
        map.put("LB", new RegionFormat(DateOrder.DDMMYYYY, HourFormat._24Hour));
        map.put("OM", new RegionFormat(DateOrder.DDMMYYYY, HourFormat._24Hour));
        map.put("MT", new RegionFormat(DateOrder.DDMMYYYY, HourFormat._24Hour));
        map.put("IS", new RegionFormat(DateOrder.DDMMYYYY, HourFormat._24Hour));
        map.put("CY", new RegionFormat(DateOrder.DDMMYYYY, HourFormat._24Hour));
        // CN through TH use year-first dates with a 12-hour clock.
        map.put("CN", new RegionFormat(DateOrder.YYYYMMDD, HourFormat._12Hour));
        map.put("HK", new RegionFormat(DateOrder.YYYYMMDD, HourFormat._12Hour));
        map.put("TW", new RegionFormat(DateOrder.YYYYMMDD, HourFormat._12Hour));
        map.put("SG", new RegionFormat(DateOrder.YYYYMMDD, HourFormat._12Hour));
        map.put("MY", new RegionFormat(DateOrder.YYYYMMDD, HourFormat._12Hour));
        map.put("ID", new RegionFormat(DateOrder.YYYYMMDD, HourFormat._12Hour));
        map.put("TH", new RegionFormat(DateOrder.YYYYMMDD, HourFormat._12Hour));
        // Only this group, US through NI, puts the month first; all of them use a 12-hour clock.
        map.put("US", new RegionFormat(DateOrder.MMDDYYYY, HourFormat._12Hour));
        map.put("CA", new RegionFormat(DateOrder.MMDDYYYY, HourFormat._12Hour));
        map.put("PA", new RegionFormat(DateOrder.MMDDYYYY, HourFormat._12Hour));
        map.put("CR", new RegionFormat(DateOrder.MMDDYYYY, HourFormat._12Hour));
        map.put("EC", new RegionFormat(DateOrder.MMDDYYYY, HourFormat._12Hour));
        map.put("GT", new RegionFormat(DateOrder.MMDDYYYY, HourFormat._12Hour));
        map.put("SV", new RegionFormat(DateOrder.MMDDYYYY, HourFormat._12Hour));
        map.put("PY", new RegionFormat(DateOrder.MMDDYYYY, HourFormat._12Hour));
        map.put("HN", new RegionFormat(DateOrder.MMDDYYYY, HourFormat._12Hour));
        map.put("BO", new RegionFormat(DateOrder.MMDDYYYY, HourFormat._12Hour));
        map.put("UY", new RegionFormat(DateOrder.MMDDYYYY, HourFormat._12Hour));
        map.put("NI", new RegionFormat(DateOrder.MMDDYYYY, HourFormat._12Hour));
        // MX through CO keep day-first dates but use a 12-hour clock.
        map.put("MX", new RegionFormat(DateOrder.DDMMYYYY, HourFormat._12Hour));
        map.put("CL", new RegionFormat(DateOrder.DDMMYYYY, HourFormat._12Hour));
        map.put("AR", new RegionFormat(DateOrder.DDMMYYYY, HourFormat._12Hour));
        map.put("BR", new RegionFormat(DateOrder.DDMMYYYY, HourFormat._12Hour));
        map.put("PE", new RegionFormat(DateOrder.DDMMYYYY, HourFormat._12Hour));
        map.put("CO", new RegionFormat(DateOrder.DDMMYYYY, HourFormat._12Hour));
       // Wrapping makes any later put throw UnsupportedOperationException, so the table is
       // read-only after class loading.
       COUNTRY_FORMATS = Collections.unmodifiableMap(map);
    }

    /**
     * @param countryCode country code, e.g. GB or US; case is ignored.
     * @return the date order, DDMMYYYY if the code is unknown
     */
    public static DateOrder dateOrderFor(String countryCode) {
        // countryCode must not be null, because toUpperCase is called on it directly.
        // RelativeTimeFormatter.setLocale substitutes "UK" for null, and the table stores Britain
        // as "GB", so "UK" gets this default.
        final DateOrder default_ = DateOrder.DDMMYYYY;
        // Locale.ENGLISH keeps upper-casing independent of the device language, so "id" becomes
        // "ID" even where a Turkish locale would produce a dotted capital I.
        final String ccode = countryCode.toUpperCase(Locale.ENGLISH);
        RegionFormat format = COUNTRY_FORMATS.get(ccode);
        // For example, "us" becomes "US" and yields MMDDYYYY, while "xx" finds no entry and yields
        // DDMMYYYY.
        return format != null ? format.getDateOrder() : default_;
    }

    /**
     * @param countryCode country code, e.g. GB or US; case is ignored.
     * @return the hour format, 24 hours if the code is unknown
     */
    public static HourFormat hourFormatFor(String countryCode) {
        // Same lookup and same non-null precondition as dateOrderFor. "jp" yields 24-hour, "us"
        // yields 12-hour, and unknown codes yield 24-hour.
        final HourFormat default_ = HourFormat._24Hour;
        final String ccode = countryCode.toUpperCase(Locale.ENGLISH);
        RegionFormat format = COUNTRY_FORMATS.get(ccode);
        return format != null ? format.getHourFormat() : default_;
    }

}
