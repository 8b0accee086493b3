/*
 * Formats and parses dates with SimpleDateFormat, computes an age in whole years from a yyyy-MM-dd
 * birth date or from epoch seconds, and turns a date into a relative day label. getDateDetail
 * resets today and the target to hour, minute and second zero and turns their gap into a day
 * offset. It then passes that offset to showDateDetail to pick the label. A new SimpleDateFormat
 * is built on every call, so no formatter state is shared.
 */
package com.telririo.gospot.common.util

import com.orhanobut.logger.Logger
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date

class DateUtils {
    companion object {
        const val DATE_PATTERN = "yyyy-MM-dd"
        const val DATE_TIME_PATTERN = "yyyy-MM-dd HH:mm:ss"

        fun format(date: Date?): String? {
            return format(date, DATE_PATTERN)
        }

        fun format(date: Date?, pattern: String?): String? {
            // A null date yields null rather than an empty string.
            date?.let {
                return SimpleDateFormat(pattern).format(date)
            } ?: return null
        }

        fun parse(date: String?, pattern: String?): Date? {
            // Only ParseException is caught, so an unparseable string returns null, while other
            // exceptions propagate to the caller.
            try {
                return SimpleDateFormat(pattern).parse(date)
            } catch (e: ParseException) {
                e.printStackTrace()
            }
            return null
        }

        fun getAgeFromBirthTime(birthTimeString: String): Int {
            // Expects at least three dash-separated numeric parts; fewer parts or a non-numeric
            // part throws.
            val birthDates = birthTimeString.trim().split("-")
            val birthYear = birthDates[0].toInt()
            val birthMonth = birthDates[1].toInt()
            val birthDay = birthDates[2].toInt()
            // 得到当前时间的年、月、日
            val cal = Calendar.getInstance()
            val yearNow = cal[Calendar.YEAR]
            // Calendar months are zero-based, hence the +1 to match the one-based month read from
            // the string.
            val monthNow = cal[Calendar.MONTH] + 1
            val dayNow = cal[Calendar.DAY_OF_MONTH]
            // 用当前年月日减去生日年月日
            val yearMinus = yearNow - birthYear
            val monthMinus = monthNow - birthMonth
            var age = yearMinus
            when {
                yearMinus < 0 -> {
                    // 选了未来的年份
                    age = 0
                }
                yearMinus == 0 -> {
                    // 同年的，为0
                    if (monthMinus <= 0) {
                        // 选了未来的月份或者当月
                        age = 0
                    } else {
                        age = 0
                    }
                }
                // Example: birth month equals the current month, birth day 15, today the 10th, so
                // dayMinus is -5 and one year is taken off yearMinus; on the 15th itself the full
                // yearMinus stands.
                yearMinus > 0 -> {
                    if (monthMinus < 0) {
                        // 当前月<生日月
                        age--
                    } else if (monthMinus == 0) {// 当前月=生日月，但未满一年
                        val dayMinus = dayNow - birthDay
                        if (dayMinus < 0) {
                            age--
                        }
                    }
                }
            }
            return age
        }

        /**
         * 根据出生时间获年龄
         *
         * @param birthTimeLong sec
         * @return 年龄
         */
        fun getAgeFromBirthTime(birthTimeLong: Long): Int {
            // Seconds are scaled to milliseconds for Date, then formatted as yyyy-MM-dd in the
            // device's default time zone and handed to the string overload.
            val birthDate = Date(1000 * birthTimeLong)
            val birth = SimpleDateFormat(DATE_PATTERN).format(birthDate)
            return getAgeFromBirthTime(birth)
        }

        /**
         * 格式化日期
         */
        private fun showDateDetail(dayOffset: Int, target: Calendar): String? {
            // dayOffset is the offset of target from today, in days. Offsets within ±2 get a relative word,
            // and anything more than 7 days back gets the full date. Every other offset, including
            // future ones above 2, gets a weekday name.
            when (dayOffset) {
                -2 -> return "前天"
                -1 -> return "昨天"
                0 -> return "今天"
                1 -> return "明天"
                2 -> return "后天"
                else -> if (dayOffset < -7) {
                    return format(target.time)
                } else {
                    when (target.get(Calendar.DAY_OF_WEEK)) {
                        Calendar.MONDAY -> return "星期一"
                        Calendar.TUESDAY -> return "星期二"
                        Calendar.WEDNESDAY -> return "星期三"
                        Calendar.THURSDAY -> return "星期四"
                        Calendar.FRIDAY -> return "星期五"
                        Calendar.SATURDAY -> return "星期六"
                        Calendar.SUNDAY -> return "星期天"
                    }
                }
            }
            // Reached only if DAY_OF_WEEK returns a value outside the seven weekday constants.
            return null
        }

        // 格式化日期
        fun getDateDetail(date: Date?): String? {
            val start = Calendar.getInstance()
            val target = Calendar.getInstance()
            start.time = Date()
            start.set(Calendar.HOUR_OF_DAY, 0)
            start.set(Calendar.MINUTE, 0)
            start.set(Calendar.SECOND, 0)
            target.time = date
            target.set(Calendar.HOUR_OF_DAY, 0)
            target.set(Calendar.MINUTE, 0)
            target.set(Calendar.SECOND, 0)
            // 得到两个日期相差的天数
            val diffSeconds = (target.time.time - start.time.time) / 1000
            val oneday = 3600 * 24 // 一天的秒数
            val dayOffset: Int = if (diffSeconds > 0) {
                // Math.ceil 返回大于参数（diffSeconds / oneday）的最小整数
                Math.ceil(diffSeconds / oneday.toDouble()).toInt()
            } else {
                // Math.rint 返回参数（diffSeconds / oneday）的整数，结果类型 double
                Math.rint(diffSeconds / oneday.toDouble()).toInt()
            }
            Logger.d("send time:intervalMilli:$diffSeconds dayOffset:$dayOffset")
            // 格式化日期
            return showDateDetail(dayOffset, target)
        }
    }
}
