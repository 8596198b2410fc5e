/*
 * Speaks the current time or date through TtsRequests, depending on flag bit 4. When the bit is
 * set, it speaks the time in 24-hour or 12-hour form according to tts24format. When it is clear,
 * it speaks the weekday, an ordinal day and the month. All wording is English, built from the
 * fixed arrays below, and the method always returns TYPE.
 */
package modules;

import torvilin.Action;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import java.util.Calendar;
import java.util.UUID;

import albezo.TtsRequests;

/**
 * Tells the user the time (flag bit 4) or the date
 */

public class TTSTimeItem extends Action {
    public static final int TYPE = 0b101;
    public boolean tts24format = false;

    @Override
    public int action(Context context, int flag) {
        final String[] weekdays = new String[] {
                "Sunday",
                "Monday",
                "Tuesday",
                "Wednesday",
                "Thursday",
                "Friday",
                "Saturday"
        };

        final String[] months = new String[]{
                "January",
                "February",
                "March",
                "April",
                "May",
                "June",
                "July",
                "August",
                "September",
                "October",
                "November",
                "December"
        };
        Calendar today = Calendar.getInstance();
        int date_int;
        int minutes = 0;
        int hours = 0;
        // This initial value is overwritten in the 12-hour branch and unused otherwise.
        String meridiem = "A M";
        if((flag & 4) == 4){
            minutes = today.get(Calendar.MINUTE);
            String say_string;
            if(tts24format){
                hours = today.get(Calendar.HOUR_OF_DAY);
                // Minutes are not zero-padded, so 14:05 is spoken from "It's 14 5.".
                say_string = "It's " + Integer.toString(hours) + " " + Integer.toString(minutes) + ".";

            }
            else {
                // HOUR runs 0 to 11, so noon and midnight come back as 0 and are spoken as 12 below.
                hours = today.get(Calendar.HOUR);
                int am_pm = today.get(Calendar.AM_PM);
                if (am_pm == Calendar.AM) {
                    meridiem = "A M";
                } else {
                    meridiem = "P M";
                }
                if (hours == 0) hours = 12;
                // For example, 00:30 gives "It's 12 30 A M.", and 15:07 gives "It's 3 7 P M.".
                say_string = "It's " + Integer.toString(hours) + " " + Integer.toString(minutes) + " " + meridiem + ".";
            }
            TtsRequests.sendRequest(context, tts_id, say_string, TextToSpeech.QUEUE_FLUSH);
        }
        else{
            date_int = today.get(Calendar.DAY_OF_MONTH);
            String date_str;
            // MONTH is zero-based with January as 0, which matches the months array index.
            int month = today.get(Calendar.MONTH);
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, so subtracting one indexes
            // weekdays from 0.
            int day = today.get(Calendar.DAY_OF_WEEK) - 1;
            // Only days whose ordinal isn't the number plus "th" get their own wording, with the
            // tens digits written as a number before the word. Day 12 falls through to "12th",
            // while 21 becomes "20 first".
            if(date_int == 1){
                date_str = "first";
            }
            else if(date_int == 2){
                date_str = "second";
            }
            else if(date_int == 3){
                date_str = "third";
            }
            else if(date_int == 5){
                date_str = "fifth";
            }
            else if(date_int == 21){
                date_str = "20 first";
            }
            else if(date_int == 22){
                date_str = "20 second";
            }
            else if(date_int == 23){
                date_str = "20 third";
            }
            else if(date_int == 25){
                date_str = "20 fifth";
            }
            else if(date_int == 31){
                date_str = "30 first";
            }
            else{
                date_str = Integer.toString(date_int) + "th";
            }
            // For example, a Monday, 21 March produces "It's Monday, the 20 first of March.".
            String say_string = "It's " + weekdays[day] + ", the " + date_str + " of " + months[month] + ".";
            TtsRequests.sendRequest(context,tts_id, say_string, TextToSpeech.QUEUE_FLUSH);
        }
        return TYPE;
    }

    public TTSTimeItem(String name, UUID buttoncode) {
        super(name, buttoncode, TYPE);
    }
}
