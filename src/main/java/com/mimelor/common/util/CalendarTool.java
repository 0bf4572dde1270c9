/*
 * Date helpers that turn loosely written date strings into year, month and day numbers, step
 * through neighbouring days, weeks and months with GregorianCalendar, and write the results back
 * as unpadded "Y-M-D" strings. Most string-taking methods first return null for a null date or one
 * with none of '-', '.' and '/'. They then call parseDate(String), which yields a 1-based month,
 * so each subtracts 1 before building a calendar and adds 1 when reading MONTH back. The class has
 * no fields, and every call builds its own calendar or formatter. Other methods convert "HH:mm"
 * times to and from ints such as 1300.
 */
package com.mimelor.common.util;

import java.sql.Timestamp;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

public class CalendarTool{

    /**
     * Returns "" for a null object and for any object that is not a Date, so callers never get an
     * exception for a wrong type. A null or empty pattern falls back to "yyyy-MM-dd". A malformed
     * pattern makes SimpleDateFormat throw IllegalArgumentException.
     */
    public String FormatDate(Object obj, String formatStyle)
    {
        if (obj == null)
        {
            return "";
        }
        if (formatStyle == null || formatStyle.equals(""))
        {
            formatStyle = "yyyy-MM-dd";
        }
        String result = "";
        if (obj instanceof java.util.Date || obj instanceof Timestamp)
        {
            SimpleDateFormat fmt = new SimpleDateFormat(formatStyle);
            result = fmt.format(obj);
        }
        return result;
    }

    /**
     * Takes a 0-based month and returns nine entries: the Sunday-to-Saturday week holding the
     * date, plus the days just before and just after it. The shift by 1 minus DAY_OF_WEEK lands on
     * Sunday because SUNDAY is 1. Example: 2004-12-28 is a Tuesday (3), so it moves back 2 to the
     * 26th. Then prevweekdate is 2004-12-25, sat is 2005-1-1 and nextweekdate is 2005-1-2.
     */
    private HashMap buildWeekDates(int year, int month, int day)
    {
        GregorianCalendar calendar = new GregorianCalendar(year, month, day);
        //先将星期日作为一个星期的第一天
        calendar.setFirstDayOfWeek(GregorianCalendar.SUNDAY);
        //将指定的时间置为时间段周的开始
        calendar.add(GregorianCalendar.DAY_OF_YEAR,
            1 - calendar.get(GregorianCalendar.DAY_OF_WEEK));
        HashMap map = new HashMap();
        String[] name = { "prevweekdate", "sun", "mon", "tue", "wen", "thu",
                "fri", "sat", "nextweekdate" };
        // Stepping back one day only when i is 0 records the Saturday before the week. Each pass
        // then advances one day after recording, so the nine keys cover consecutive days.
        for (int i = 0; i < 9; i++)
        {
            if (i == 0)
            {
                calendar.add(GregorianCalendar.DAY_OF_YEAR, -1);
            }
            // Parts are not zero-padded, so keys hold forms such as "2005-1-2". Callers that
            // compare these strings must use the same form.
            String strday = "" + calendar.get(GregorianCalendar.YEAR) + "-"
                    + (calendar.get(GregorianCalendar.MONTH) + 1) + "-"
                    + calendar.get(GregorianCalendar.DAY_OF_MONTH);
            map.put(name[i], strday);
            calendar.add(GregorianCalendar.DAY_OF_YEAR, 1);
        }
        return map;
    }

    /*
     * 将String转化为int数据型,如13:00,12:00等
     */
    public int convertTimeToInt(String sstime){
        // Removes every colon and parses the rest, so "09:10" becomes "0910" and then 910. Null or
        // empty gives 0. Any other non-digit text throws NumberFormatException.
        int time = 0;
        if(sstime != null && !sstime.equals("")){
            String stime = sstime.replaceAll(":","");
            time = Integer.parseInt(stime);
        }
        return time;
    }
    /**
     * 将int数据型为:如1300、1100等转化为String如13:00或11:00等
     * @param time
     * @return
     */
    public String convertTimetoString(int time){
        // The last two digits become the minutes and the rest the hours. So 1810 gives "18:10",
        // 910 gives "9:10", 45 gives "00:45" and 5 gives "00:05".
        String stime = String.valueOf(time);
        String str = "";
        int strLen = stime.length();
        if(strLen == 1)
            str = "00:0"+stime;
        else if(strLen == 2)
            str = "00:"+stime;
        else if(strLen > 2)
            str = stime.substring(0,strLen-2)+":"+stime.substring(strLen-2,strLen);
        return str;
    }
    
    /**
     * "2004-6-3" gives "2004年6月3日". A null or empty date makes parseDate return null, and indexing
     * that array throws NullPointerException.
     */
    public String convertToChinaFormat(String date){
    	int[] tmpDate = parseDate(date);
    	return tmpDate[0] + "年" + tmpDate[1] + "月" + tmpDate[2] + "日";
    }
    
    /**
     * A title longer than four characters is cut to its first four plus an ellipsis character. A
     * null title throws NullPointerException.
     */
    public String formatCalendarTitle(String sTitle)
    {     
    	if (sTitle.length() > 4){    	
    		return sTitle.substring(0, 4) + "…";
    	}
    	return sTitle;
    }

    
    /**
     * Only a '-' date is rewritten to drop leading zeros, so "2004-06-03" is stored as "2004-6-3".
     * A '.' or '/' date keeps its own text under "thisday". The neighbours come from getPrevDay
     * and getNextDay, so "2004-12-31" gives prevday "2004-12-30" and nextday "2005-1-1".
     */
    public HashMap getDaysMap(String date)
    {
        if (date == null
                || date.indexOf("-") == -1 && date.indexOf(".") == -1
                && date.indexOf("/") == -1)
        {
            return null;
        }
        else
        {
            if (date.indexOf("-") != -1)
            {
                int[] tmpDate = parseDate(date);
                date = tmpDate[0] + "-" + tmpDate[1] + "-" + tmpDate[2];
            }
            HashMap map = new HashMap();
            String prevDay = getPrevDay(date);
            String nextDay = getNextDay(date);
            map.put("prevday", prevDay);
            map.put("thisday", date);
            map.put("nextday", nextDay);
            
            return map;
        }
    }
    
    public HashMap getExtendWeekMap(String date)
    {
        if (date == null
                || date.indexOf("-") == -1 && date.indexOf(".") == -1
                && date.indexOf("/") == -1)
        {
            return null;
        }
        else
        {
            // The month is turned back to 0-based for buildWeekDates. The returned map therefore
            // has that method's nine keys.
            int[] tmpDate = parseDate(date);
            if (date.indexOf("-") != -1)
            {
                date = "" + tmpDate[0] + "-" + tmpDate[1] + "-" + tmpDate[2];
            }
            return buildWeekDates(tmpDate[0], tmpDate[1] - 1, tmpDate[2]);
        }
    }
    /*
     * 根据指定的日期和任意时间，建立包含该时间的日期
     */
    public Date getICalDate(Date aDate, int aTime){
        // A null date gives null. aTime is in the HHmm form that convertTimeToInt produces, so
        // 1330 sets hour 13 and minute 30.
        if(aDate == null) return null;
        Calendar cal = Calendar.getInstance();
        cal.setTime(aDate);
        cal.set(Calendar.HOUR_OF_DAY,aTime / 100);
        cal.set(Calendar.MINUTE,aTime % 100);
        // Only seconds are zeroed, so the milliseconds of aDate carry over into the result.
        cal.set(Calendar.SECOND,0);
        return cal.getTime();
    }
    /*
     * 获取时间段的天数
     */
    public long  getIntervalDays(String beginDate,String endDate){
        long i = 0;
        // A null date, or one with none of the separators '-', '.' and '/', gives 0.
        if(beginDate == null || endDate == null
                || (beginDate.indexOf("-") == -1 && beginDate.indexOf(".") == -1 && beginDate.indexOf("/") == -1) 
                || (endDate.indexOf("-") == -1 && endDate.indexOf(".") == -1 && endDate.indexOf("/") == -1))
            return i;
        // Both dates go through parseDate. They may use different separators, such as "2004-1-1"
        // and "2004/1/31".
        int [] tmpDate1 = parseDate(beginDate);
        int [] tmpDate2 = parseDate(endDate);
        GregorianCalendar calendar1 = new GregorianCalendar(tmpDate1[0],
                        tmpDate1[1] - 1, tmpDate1[2]);
        GregorianCalendar calendar2 = new GregorianCalendar(tmpDate2[0],
                                tmpDate2[1] - 1, tmpDate2[2]);
        long intervalMilli = calendar2.getTimeInMillis()-calendar1.getTimeInMillis();
        // The result is end minus begin in days, negative when end is earlier, rounded so that a
        // daylight-saving hour does not cost a day. 2004-1-1 to 2004-1-31 gives 30.
        i = Math.round(intervalMilli / (1000.0 * 3600 * 24));
        return i;
    }
    
    //返回某月的上下限时间

    public HashMap getMonthLimitMap(String date)
    {
        String startdate = null;
        String enddate = null;
        if (date == null
                || date.indexOf("-") == -1 && date.indexOf(".") == -1
                && date.indexOf("/") == -1)
        {
            return null;
        }
        else
        {
            int[] tmpDate = parseDate(date);
            if (date.indexOf("-") != -1)
            {
                date = "" + tmpDate[0] + "-" + tmpDate[1] + "-" + tmpDate[2];
            }
            GregorianCalendar calendar = new GregorianCalendar(tmpDate[0],
                tmpDate[1] - 1, tmpDate[2]);
            // Setting the day to 1 gives the first day of the month, whatever day the input named.
            calendar.set(GregorianCalendar.DATE, 1);
            startdate = "" + calendar.get(GregorianCalendar.YEAR) + "-"
                    + (calendar.get(GregorianCalendar.MONTH) + 1) + "-"
                    + calendar.get(GregorianCalendar.DAY_OF_MONTH);
            // From the 1st, rolling by the month length minus 1 reaches the last day without
            // leaving the year. Example: "2004-2-4" is in a leap February of 29 days, so it rolls
            // 28 and enddate is "2004-2-29".
            calendar.roll(GregorianCalendar.DAY_OF_YEAR, calendar
                .getActualMaximum(GregorianCalendar.DAY_OF_MONTH) - 1);
            enddate = "" + calendar.get(GregorianCalendar.YEAR) + "-"
                    + (calendar.get(GregorianCalendar.MONTH) + 1) + "-"
                    + calendar.get(GregorianCalendar.DAY_OF_MONTH);
            HashMap map = new HashMap();
            map.put("startdate", startdate);
            map.put("enddate", enddate);
            return map;
        }
    }

    public HashMap getMonthMap(String date)
    {
        String prevMonth = "";
        String nextMonth = "";
        if (date == null
                || date.indexOf("-") == -1 && date.indexOf(".") == -1
                && date.indexOf("/") == -1)
        {
            return null;
        }
        else
        {
            int[] tmpDate = parseDate(date);
            if (date.indexOf("-") != -1)
            {
                date = "" + tmpDate[0] + "-" + tmpDate[1] + "-" + tmpDate[2];
            }
            GregorianCalendar fc = new GregorianCalendar(tmpDate[0],
                tmpDate[1] - 1, tmpDate[2]);
            // Adding months clamps the day to the shorter month, and the +2 then starts from that
            // clamped day. Example: "2004-3-31" gives prevmonth "2004-2-29" and nextmonth
            // "2004-4-29".
            fc.add(GregorianCalendar.MONTH, -1);
            prevMonth = "" + fc.get(GregorianCalendar.YEAR) + "-"
                    + (fc.get(GregorianCalendar.MONTH) + 1) + "-"
                    + fc.get(GregorianCalendar.DAY_OF_MONTH);
            fc.add(GregorianCalendar.MONTH, 2);
            nextMonth = "" + fc.get(GregorianCalendar.YEAR) + "-"
                    + (fc.get(GregorianCalendar.MONTH) + 1) + "-"
                    + fc.get(GregorianCalendar.DAY_OF_MONTH);
            HashMap map = new HashMap();
            map.put("prevmonth", prevMonth);
            map.put("thismonth", date);
            map.put("nextmonth", nextMonth);
            return map;
        }
    }

    /**
     * Returns "" when parseDate returns null, which happens for a null or empty date. Adding a day
     * carries over month and year ends, so "2004-12-31" gives "2005-1-1".
     */
    public String getNextDay(String date)
    {
        String day = "";
        int[] tmpDate;
        if ((tmpDate = parseDate(date)) != null)
        {
            GregorianCalendar calendar = new GregorianCalendar(tmpDate[0],
                tmpDate[1] - 1, tmpDate[2]);
            calendar.add(GregorianCalendar.DAY_OF_YEAR, 1);
            day = "" + calendar.get(GregorianCalendar.YEAR) + "-"
                    + (calendar.get(GregorianCalendar.MONTH) + 1) + "-"
                    + calendar.get(GregorianCalendar.DAY_OF_MONTH);
        }
        return day;
    }

    /**
     * Works like getNextDay but goes one day back, so "2005-1-1" gives "2004-12-31". A null or
     * empty date gives "".
     */
    public String getPrevDay(String date)
    {
        String day = "";
        int[] tmpDate;
        if ((tmpDate = parseDate(date)) != null)
        {
            GregorianCalendar calendar = new GregorianCalendar(tmpDate[0],
                tmpDate[1] - 1, tmpDate[2]);
            calendar.add(GregorianCalendar.DAY_OF_YEAR, -1);
            day = "" + calendar.get(GregorianCalendar.YEAR) + "-"
                    + (calendar.get(GregorianCalendar.MONTH) + 1) + "-"
                    + calendar.get(GregorianCalendar.DAY_OF_MONTH);
        }
        return day;
    }

    public String getToday()
    {
        // Uses the default time zone and locale, and writes the same unpadded "Y-M-D" form as the
        // other methods.
        Calendar calendar = Calendar.getInstance();
        String today = "" + calendar.get(GregorianCalendar.YEAR) + "-"
                + (calendar.get(GregorianCalendar.MONTH) + 1) + "-"
                + calendar.get(GregorianCalendar.DAY_OF_MONTH);
        return today;
    }
    public String getWeekName(String date){
        if (date == null
                || date.indexOf("-") == -1 && date.indexOf(".") == -1
                && date.indexOf("/") == -1)
        {
            return null;
        }
        else
        {
            String weekName = "";
            int[] tmpDate = parseDate(date);
            // DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday whatever the first day of the
            // week is set to, and the switch maps each value to a Chinese weekday name. Example:
            // "2004-6-4" is 6, so the name is 星期五.
            GregorianCalendar calendar = new GregorianCalendar(tmpDate[0],
                    tmpDate[1] - 1, tmpDate[2]);
            calendar.setFirstDayOfWeek(GregorianCalendar.SUNDAY);
            int daynumweek = calendar.get(GregorianCalendar.DAY_OF_WEEK);
            switch (daynumweek){
            case 1:
                weekName = "星期日";
                break;
            case 2:
                weekName = "星期一";
                break;
            case 3:
                weekName = "星期二";
                break;
            case 4:
                weekName = "星期三";
                break;
            case 5:
                weekName = "星期四";
                break;
            case 6:
                weekName = "星期五";
                break;
            case 7:
                weekName = "星期六";
                break;
            }
            return weekName;
        }
    }
    public String getWeekName(Timestamp t){
        String weekstr = "";
        // The weekday is read in the default time zone, and a null Timestamp throws
        // NullPointerException. Setting Monday as the first day does not change DAY_OF_WEEK, so
        // the same 1-to-7 mapping applies.
        GregorianCalendar cal = new GregorianCalendar();
        cal.setTimeInMillis(t.getTime());
        cal.setFirstDayOfWeek(GregorianCalendar.MONDAY);
        int weekday = cal.get(GregorianCalendar.DAY_OF_WEEK);
        switch (weekday){
        case 1:
            weekstr = "星期日";
            break;
        case 2:
            weekstr = "星期一";
            break;
        case 3:
            weekstr = "星期二";
            break;
        case 4:
            weekstr = "星期三";
            break;
        case 5:
            weekstr = "星期四";
            break;
        case 6:
            weekstr = "星期五";
            break;
        case 7:
            weekstr = "星期六";
            break;
        }
        return weekstr;
    }
    /*
     * 是否为节假日
     */
    public boolean isFeast(int month,int date)
    {
        // The month is 1-based here. It returns true only for January 1 and for days 1 to 3 of
        // months 5 and 10.
        boolean isf = false;
        if(month == 5 || month == 10)
        {
            if(date == 1 || date == 2 || date == 3)
                isf = true;
        }
        if ( month == 1 && date == 1)
            isf = true;
        return isf;
    }
    public static void main(String[] args)
    {
        // Prints sample results to standard output for a quick manual check.
        CalendarTool ct = new CalendarTool();
        HashMap mm = ct.getExtendWeekMap("2004-12-28");
        System.out.println("月日期集合"+ct.getMonthMap("2004-1-4"));

        System.out.println("[2004-6-3]周日期集合" + mm);
        System.out.println("[2004-6-3]下一天" + ct.getNextDay("2004-1-1"));
        System.out.println("[2004-6-3]上一天" + ct.getPrevDay("2004-6-3"));
        System.out.println("[2004-6-4]日日期集合" + ct.getDaysMap("2004-12-31"));
        System.out.println("今天是星期几？"+ct.getWeekName("2004-6-4"));
        System.out.println("格式化日期"+ct.FormatDate(new Date(),""));
        System.out.println("月的上下日期界限"+ct.getMonthLimitMap("2004-12-4"));
        System.out.println("测试时间转换1810"+ct.convertTimetoString(1810));
        System.out.println("当前的日期"+ct.getToday());
        System.out.println(ct.convertTimeToInt("09:10"));
    }

    /**
     * @param date：【String】日期，XXXX-XX-XX（将以"-"为分割得到YYYY，MM，DD）或XXXX.XX.XX
     *            ，或XXXX/XX/XX
     * @return 返回分割后的三要素的年月日数组如int[] :YYYY,MM,DD :
     */
    public int[] parseDate(String date)
    {
        // A null or empty date gives null. Separator check order matters: a '.' date is
        // normalised, but '/' is then left alone.
        if (date == null || date.length() == 0)
        {
            return null;
        }
        int[] tmpDate = new int[3];
        int YYYY = 0, MM = 0, DD = 0;
        String[] str = null;

        if (date.indexOf(".") != -1)
        {
            // replaceAll takes a regular expression, so the dot is escaped to match a literal dot.
            date = date.replaceAll("\\.", "-");

        }
        else if (date.indexOf("/") != -1)
        {
            date = date.replaceAll("/", "-");
        }
        try
        {
            // With fewer than three parts, str[2] throws ArrayIndexOutOfBoundsException, which
            // this catch does not handle. Extra parts are ignored. A non-numeric part leaves it
            // and every later part at 0, so "2004-x-3" gives {2004, 0, 0}.
            str = date.split("-");
            YYYY = Integer.parseInt(str[0]);
            MM = Integer.parseInt(str[1]);
            DD = Integer.parseInt(str[2]);
        }
        catch (NumberFormatException ex)
        {
            ex.printStackTrace();
        }
        tmpDate[0] = YYYY;
        tmpDate[1] = MM;
        tmpDate[2] = DD;
        return tmpDate;
    }
    /**
     * 
     * @param assignedFormat 指定的日期格式 :用来解析的 strDate时的格式如"yyyy-MM-dd","yy.MM.dd.HH"
     *           ,"yyyy/MM/dd".
     * @param strDate 输入的待格式化的字符串型日期
     * @return 格式化后的java.util.Date 型
     */
	public Date parseDate(String assignedFormat, String strDate) {
		// Returns null, after printing the stack trace, when the text does not match the pattern.
		// DateFormat.parse(String) needs only a leading part of strDate to match.
		DateFormat formater = new SimpleDateFormat(assignedFormat);
		Date dt = null;
		try {
			dt = formater.parse(strDate);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return dt;
	}
}
