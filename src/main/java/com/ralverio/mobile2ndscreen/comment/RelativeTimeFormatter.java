/*
 * Turns a comment's post time into display text: relative for recent posts, absolute for older
 * ones. formatTimestamp stores fresh now and target calendars in fields, and resolveRelativeTime
 * classifies the gap between them into a RelativeTimeKind. A per-kind method then builds the text
 * from string resources, reading the same fields, so these helpers only work after formatTimestamp
 * has set them. setLocale chooses the date pattern and the 12- or 24-hour clock through
 * DateFormats. Until it is called, the formatter uses day-first dates and a 24-hour clock.
 */
package com.ralverio.mobile2ndscreen.comment;

import android.annotation.SuppressLint;
import android.content.Context;

import com.ralverio.mobile2ndscreen.R;
import com.ralverio.mobile2ndscreen.log.DebugLog;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class RelativeTimeFormatter {
    private static final String TAG = "c";

    /**
     * The kinds are listed roughly in the order resolveRelativeTime reaches them: future, then
     * minutes and hours, then calendar days. future_time_variable and time_variable both end up as
     * an absolute date in formatTimestamp.
     */
    private enum RelativeTimeKind {
        /** 未来 */
        future_time_variable,
        /** 現在 */
        just_now,
        /** x分前 */
        variable_minutes_ago,
        /** 1時間前 */
        one_hour_ago,
        /** x時間前 */
        variable_hours_ago,
        /** 今日 hh:mm */
        today_variable,
        /** 昨日 hh:mm */
        yesterday_variable,
        /** 日曜 hh:mm */
        sunday_variable,
        /** 月曜 hh:mm */
        monday_variable,
        /** 火曜 hh:mm */
        tuesday_variable,
        /** 水曜 hh:mm */
        wednesday_variable,
        /** 木曜 hh:mm */
        thursday_variable,
        /** 金曜 hh:mm */
        friday_variable,
        /** 土曜 hh:mm */
        saturday_variable,
        /** yyyy/mm/dd */
        time_variable
    }

    /**
     * Both calendars are replaced on every formatTimestamp call and read by the helpers
     * afterwards, so helper output reflects only the most recent call.
     */
    private Calendar now;
    private Calendar target;
    /**
     * Seconds added to every input before it is converted to milliseconds; the constructor sets it
     * to 0.
     */
    private long timeOffset;
    private DateFormats.DateOrder dateOrder;
    private DateFormats.HourFormat hourFormat;
    private Context context;

   /**
    * The starting date order and clock match what DateFormats returns for an unknown country. An
    * instance that never has setLocale called therefore behaves like one given an unlisted code.
    */
   public RelativeTimeFormatter(Context context) {
       this.context = context;
       this.dateOrder = DateFormats.DateOrder.DDMMYYYY;
       this.hourFormat = DateFormats.HourFormat._24Hour;
       this.timeOffset = 0;
   }

    /**
     * <pre>
     * 種類は下記の通り。
     * 一覧
     * 1. 現在
     * 2. x分前
     * 3. 1時間前
     * 4. x時間前
     * 今日 hh:mm
     * 昨日 hh:mm
     * 日曜 hh:mm
     * 月曜 hh:mm
     * 火曜 hh:mm
     * 水曜 hh:mm
     * 木曜 hh:mm
     * 金曜 hh:mm
     * 土曜 hh:mm
     * yyyy/mm/dd
     * </pre>
     * The kind is chosen from the difference between now and the target time.
     */
    @SuppressLint("SwitchIntDef")
    private RelativeTimeKind resolveRelativeTime() {
        RelativeTimeKind retType = RelativeTimeKind.future_time_variable;
        final long SEC = 1000;
        final long TARGET = target.getTimeInMillis();
        // 現在時刻
        final long NOW = now.getTimeInMillis();
        // Integer division truncates toward zero. A target 59 seconds ahead gives diffMin 0 and
        // counts as just now, while 60 seconds ahead gives -1 and counts as future. A target 90
        // seconds ago gives diffMin 1, which is also just now.
        long diffSec = (NOW - TARGET) / SEC;
        long diffHour = diffSec / 60 / 60;
        long diffMin = diffSec / 60;

        // Past gaps fall into bands: 2 to 59 minutes gives minutes ago, 60 to 119 minutes gives
        // one hour ago, and 2 to 4 hours gives hours ago. Gaps of 5 hours or more are decided by
        // calendar days.
        if (diffSec >= 0) {
            // 2分以上
            if (diffMin >= 2) {
                // 1時間未満
                if (diffMin < 60) {
                    retType = RelativeTimeKind.variable_minutes_ago;
                } else if (diffHour < 2) {
                    // 2時間未満。
                    retType = RelativeTimeKind.one_hour_ago;
                } else if (diffHour < 5) {
                    // xx hours ago.xxは2-4。
                    retType = RelativeTimeKind.variable_hours_ago;
                } else {
                    long now_year_part = now.get(Calendar.YEAR);
                    long now_day_part = now.get(Calendar.DAY_OF_YEAR);
                    // Days are counted as year times 365 plus day of year, in the default time
                    // zone. For a target on day 365 of one year and now on day 1 of the next, the
                    // count is 365 + 1 - 365 = 1, so the post reads as yesterday.
                    long diff = now_year_part * 365;
                    diff += now_day_part;
                    long dayCount = diff;
                    long target_year_part = target.get(Calendar.YEAR);
                    long target_day_part = target.get(Calendar.DAY_OF_YEAR);
                    diff = target_year_part * 365;
                    diff += target_day_part;
                    dayCount -= diff;

                    // A count of 0 is only possible after the five-hour check, so today appears
                    // only for posts at least five hours old. A count of 2 to 6 days gives a
                    // weekday name, and 7 or more gives the full date.
                    if (dayCount < 1) {
                        retType = RelativeTimeKind.today_variable;
                    } else if (dayCount < 2) {
                        retType = RelativeTimeKind.yesterday_variable;
                    } else if (dayCount < 7) {
                        // The weekday is taken from the target, so a post from last Tuesday shows
                        // Tuesday's text with its time.
                        switch (target.get(Calendar.DAY_OF_WEEK)) {
                        case Calendar.SATURDAY:
                            retType = RelativeTimeKind.saturday_variable;
                            break;
                        case Calendar.SUNDAY:
                            retType = RelativeTimeKind.sunday_variable;
                            break;
                        case Calendar.MONDAY:
                            retType = RelativeTimeKind.monday_variable;
                            break;
                        case Calendar.TUESDAY:
                            retType = RelativeTimeKind.tuesday_variable;
                            break;
                        case Calendar.WEDNESDAY:
                            retType = RelativeTimeKind.wednesday_variable;
                            break;
                        case Calendar.THURSDAY:
                            retType = RelativeTimeKind.thursday_variable;
                            break;
                        case Calendar.FRIDAY:
                            retType = RelativeTimeKind.friday_variable;
                            break;
                        default:
                            retType = RelativeTimeKind.time_variable;
                            break;
                        }
                    } else {
                        retType = RelativeTimeKind.time_variable;
                    }
                }
            } else {
                retType = RelativeTimeKind.just_now;
            }
        } else {
            // A target at least one whole minute ahead is treated as future and later printed as
            // an absolute date. Smaller differences read as just now.
            if (diffMin <= -1) {
                retType = RelativeTimeKind.future_time_variable;
            } else {
                retType = RelativeTimeKind.just_now;
            }
        }
        DebugLog.logDebug(TAG, "retType = " + retType);
        return retType;
    }

    /**
     * Thin wrapper that logs the DateFormats lookup; the code passed in must be non-null.
     */
    private DateFormats.DateOrder parseDateOrder(String locale) {
        DateFormats.DateOrder dateFormat = DateFormats.dateOrderFor(locale);
        DebugLog.logDebug(TAG, "dateFormat = " + dateFormat);
        return dateFormat;
    }

    /**
     * The pattern comes from dateOrder, and Locale.ENGLISH keeps the digits ASCII whatever the
     * device language.
     */
    private String formatAbsoluteDate() {
        String pattern = dateOrder.toString();
        DateFormat df = new SimpleDateFormat(pattern, Locale.ENGLISH);
        return df.format(target.getTime());
    }

    private DateFormats.HourFormat parseHourFormat(String locale) {
        DateFormats.HourFormat timeFormat =DateFormats.hourFormatFor(locale);
        DebugLog.logDebug(TAG, "timeFormat = " + timeFormat);
        return  timeFormat;
    }

    private String justNowText() {
        return context.getString(R.string.msg_just_now);
    }

    /**
     * Seconds are truncated before subtracting, so a 185-second gap gives 3. The % 60 changes
     * nothing here, because this kind is only chosen for 2 to 59 minutes.
     */
    @SuppressLint("StringFormatMatches")
    private String minutesAgoText() {
        final long PER_SEC = 1000;
        final long PER_MINUTES = 60;
        // 現在時刻
        long now_time_part = now.getTimeInMillis() / PER_SEC /* ミリ秒→秒へ。*/;
        long target_time_part = target.getTimeInMillis() / PER_SEC /* ミリ秒→秒へ。*/;
        long minute_part = (now_time_part - target_time_part) / PER_MINUTES /* 秒→分へ。*/;
        long elapsedMinutes = minute_part % PER_MINUTES;
        String base = context.getString(R.string.msg_variable_minutes_ago);
        return String.format(Locale.ENGLISH, base, elapsedMinutes);
    }

    private String oneHourAgoText() {
        return context.getString(R.string.msg_one_hour_ago);
    }

    /**
     * A gap of 3 hours 50 minutes, or 13800 seconds, divides down to 3 whole hours. The % 24 does
     * not change the 2 to 4 hours this kind covers.
     */
    @SuppressLint("StringFormatMatches")
    private String hoursAgoText() {
        final long PER_SEC = 1000;
        final long PER_MINUTES = 60;
        final long PER_HOURS = 24;
        // 現在時刻
        long now_time_part = now.getTimeInMillis() / PER_SEC /* ミリ秒→秒へ。*/;
        long target_time_part = target.getTimeInMillis() / PER_SEC /* ミリ秒→秒へ。*/;
        long hours_part = (now_time_part - target_time_part) / PER_MINUTES / PER_MINUTES;
        long elapsed = hours_part % PER_HOURS;
        String base = context.getString(R.string.msg_variable_hours_ago);
        return String.format(Locale.ENGLISH, base, elapsed);
    }

    /**
     * Today's posts show only the clock time, with no resource text around it.
     */
    private String todayText() {
        return formatTime();
    }

    /**
     * The yesterday resource receives the formatted clock time as its single argument. The weekday
     * methods below follow the same pattern, each with its own resource.
     */
    private String yesterdayText() {
        String base = context.getString(R.string.msg_yesterday_variable);
        String hoursMinutes = formatTime();
        return String.format(Locale.ENGLISH, base, hoursMinutes);
    }

    private String sundayText() {
        String base = context.getString(R.string.msg_sunday_variable);
        String hoursMinutes = formatTime();
        return String.format(Locale.ENGLISH, base, hoursMinutes);
    }

    private String mondayText() {
        String base = context.getString(R.string.msg_monday_variable);
        String hoursMinutes = formatTime();
        return String.format(Locale.ENGLISH, base, hoursMinutes);
    }

    private String tuesdayText() {
        String base = context.getString(R.string.msg_tuesday_variable);
        String hoursMinutes = formatTime();
        return String.format(Locale.ENGLISH, base, hoursMinutes);
    }

    private String wednesdayText() {
        String base = context.getString(R.string.msg_wednesday_variable);
        String hoursMinutes = formatTime();
        return String.format(Locale.ENGLISH, base, hoursMinutes);
    }

    private String thursdayText() {
        String base = context.getString(R.string.msg_thursday_variable);
        String hoursMinutes = formatTime();
        return String.format(Locale.ENGLISH, base, hoursMinutes);
    }

    private String fridayText() {
        String base = context.getString(R.string.msg_friday_variable);
        String hoursMinutes = formatTime();
        return String.format(Locale.ENGLISH, base, hoursMinutes);
    }

    private String saturdayText() {
        String base = context.getString(R.string.msg_saturday_variable);
        String hoursMinutes = formatTime();
        return String.format(Locale.ENGLISH, base, hoursMinutes);
    }

    /**
     * 24-hour output pads only the minutes, giving 9:05 or 21:05. On the 12-hour clock
     * Calendar.HOUR runs 0 to 11, so 0 is shown as 12: 00:30 becomes 12:30 inside the AM resource,
     * and 13:07 becomes 1:07 inside the PM resource.
     */
    private String formatTime() {
        if (hourFormat == DateFormats.HourFormat._24Hour) {
            int hour = target.get(Calendar.HOUR_OF_DAY);
            int minute = target.get(Calendar.MINUTE);
            String hourStr = String.format(Locale.ENGLISH, "%1$d", hour);
            String minuteStr = String.format(Locale.ENGLISH, "%1$02d", minute);
            return hourStr + ":" + minuteStr;
        } else {
            int hour = target.get(Calendar.HOUR);
            if (hour == 0) {
                hour = 12;
            }
            String hourStr = String.format(Locale.ENGLISH, "%1$d", hour);
            int minute = target.get(Calendar.MINUTE);
            String minuteStr = String.format(Locale.ENGLISH, "%1$02d", minute);
            String base = null;
            if (target.get(Calendar.AM_PM) == Calendar.AM) {
                base = context.getString(R.string.msg_am_variable);
            } else {
                base = context.getString(R.string.msg_pm_variable);
            }
            return String.format(Locale.ENGLISH, base, hourStr + ":" + minuteStr);
        }
    }

    /**
     * 日時を入力し、相対的時刻の文字列を返す。
     * @param unixtime 秒単位の日時
     */
    public String formatTimestamp(long unixtime) {
        // Reading now once per call means every later check compares against the same instant.
        // Both calendars use the default time zone.
        now = Calendar.getInstance();
        target = Calendar.getInstance();
        // 秒→ミリ秒へ。
        target.setTimeInMillis((unixtime + timeOffset) * 1000);
        String noticeTime = "";
        // モードを検出する。
        RelativeTimeKind retType = resolveRelativeTime();
        // future_time_variable and time_variable have no case of their own and fall to the
        // default, which prints the absolute date.
        switch (retType) {
        case just_now:
            noticeTime = justNowText();
            break;
        case variable_minutes_ago:
            noticeTime = minutesAgoText();
            break;
        case one_hour_ago:
            noticeTime = oneHourAgoText();
            break;
        case variable_hours_ago:
            noticeTime = hoursAgoText();
            break;
        case today_variable:
            noticeTime = todayText();
            break;
        case yesterday_variable:
            noticeTime = yesterdayText();
            break;
        case sunday_variable:
            noticeTime = sundayText();
            break;
        case monday_variable:
            noticeTime = mondayText();
            break;
        case tuesday_variable:
            noticeTime = tuesdayText();
            break;
        case wednesday_variable:
            noticeTime = wednesdayText();
            break;
        case thursday_variable:
            noticeTime = thursdayText();
            break;
        case friday_variable:
            noticeTime = fridayText();
            break;
        case saturday_variable:
            noticeTime = saturdayText();
            break;
        default:
            noticeTime = formatAbsoluteDate();
            break;
        }
        return noticeTime;
    }

    /**
     * Parse a countrycode and set the formats accordingly
     * @param countryCode the country code; "UK" is used if null
     */
    public void setLocale(String countryCode) {
        // "UK" is not a table key, so a null code gets day-first dates and a 24-hour clock. "us"
        // would give month-first dates and a 12-hour clock.
        if (countryCode != null) {
            this.dateOrder = parseDateOrder(countryCode);
        } else {
            this.dateOrder = parseDateOrder("UK");
            countryCode = "UK";
        }
        // countryCode is used after the null replacement, so the hour lookup never receives null.
        this.hourFormat = parseHourFormat(countryCode);
    }

}
