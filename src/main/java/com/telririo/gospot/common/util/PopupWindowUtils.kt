/*
 * Builds and shows bottom option pickers with the pickerview library's OptionsPickerBuilder: a
 * two-level province/city picker and a one-level type picker, both fed from lists cached by
 * SharedPreferencesUtils, and a three-level day/hour/minute picker whose options are computed from
 * the current time. Each method fills parallel lists and hands them to setPicker. In the select
 * callback it turns the returned indices back into strings for the caller's lambda. All three
 * pickers share the same black cancel and submit text and clear outside color.
 */
package com.telririo.gospot.common.util

import android.content.Context
import android.view.View
import com.bigkoo.pickerview.builder.OptionsPickerBuilder
import com.bigkoo.pickerview.listener.OnOptionsSelectListener
import com.orhanobut.logger.Logger
import com.telririo.gospot.R
import com.telririo.gospot.common.view.PushToast
import java.util.Calendar

class PopupWindowUtils {

    companion object {
        /**
         * When no city list is cached, the user gets an error toast, no picker opens and the
         * lambda is never called. The picker has two levels, so cities.cities must hold one inner
         * list per province, in the same order as cities.provinces.
         */
        fun showCityPicker(context: Context, selectedListener: (String, String) -> Unit) {
            val cities = SharedPreferencesUtils.getCities()
            if (cities == null) {
                PushToast.INSTANCE.showError("获取城市列表失败")
                return
            }
            val pickerView = OptionsPickerBuilder(context, object: OnOptionsSelectListener {
                override fun onOptionsSelect(options1: Int, options2: Int, option3: Int, v: View?) {
                    // 返回的分别是三个级别的选中位置
                    val province: String = cities.provinces[options1]
                    val city: String = cities.cities[options1][options2]
                    selectedListener.invoke(province , city)
                }

            })
                .setCancelColor(context.getColor(R.color.text_black))
                .setSubmitColor(context.getColor(R.color.text_black))
                .setOutSideColor(context.getColor(R.color.clear))
                .build<Any>()
            pickerView.setPicker(cities.provinces, cities.cities)
            pickerView.show()
        }

        /**
         * If no types are saved, the list is empty and the picker opens with no options; confirming
         * it then selects nothing. The names list is parallel to types, so one index serves both.
         */
        fun showTypePicker(context: Context, selectedListener: (key: Int, value: String) -> Unit) {
            // getTypes returns an empty list rather than null when nothing is cached, so no null
            // check is needed here.
            val types = SharedPreferencesUtils.getTypes()
            val list: MutableList<String> = ArrayList()
            for (dto in types) {
                list.add(dto.name)
            }
            val pickerView = OptionsPickerBuilder(context, object: OnOptionsSelectListener {
                override fun onOptionsSelect(options1: Int, options2: Int, option3: Int, v: View?) {
                    // 返回的分别是三个级别的选中位置
                    if (types.isNotEmpty()) selectedListener.invoke(types[options1].key, list[options1])
                }

            })
                .setCancelColor(context.getColor(R.color.text_black))
                .setSubmitColor(context.getColor(R.color.text_black))
                .setOutSideColor(context.getColor(R.color.clear))
                .build<String>()
            pickerView.setPicker(list)
            pickerView.show()
        }

        /**
         * Offers start times on half-hour slots, from the rounded current time up to 48 hours
         * ahead. The lambda gets a display string and a date-time string for the same slot.
         */
        fun showTimePicker(context: Context, selectedListener: (String, String) -> Unit) {
            val calendar = Calendar.getInstance() // 当前日期
            // The remainder is counted from the epoch, in milliseconds since the last half-hour
            // boundary.
            val msPastHalfHour = calendar.timeInMillis % (60 * 30 * 1000)
            // Rounds up to the next boundary unless the current time is within one minute past
            // one. For example, 10:17:00 has a remainder of 17 minutes; adding 30 minutes and
            // subtracting 17 gives 10:30. At 10:00:40 the remainder is 40000 ms, so it rounds down
            // to 10:00.
            if (msPastHalfHour > 60000) {
                calendar.add(Calendar.MINUTE, 30)
            }
            calendar.add(Calendar.MILLISECOND, -msPastHalfHour.toInt())

            // The upper limit is the unrounded current time plus 48 hours, so the slots near the
            // end stop at an arbitrary minute.
            val maxCal = Calendar.getInstance()
            maxCal.add(Calendar.HOUR, 48)
            Logger.d("max date:" + maxCal.time)

            val days: MutableList<String> = ArrayList()// 存储日期描述
            val dates: MutableList<String> = ArrayList()// 存储日期
            val hourOptions: MutableList<MutableList<String>> = ArrayList() // 存储每天的小时
            val minuteOptions: MutableList<MutableList<MutableList<String>>> = ArrayList() // 存储每小时的分钟

            val cal = Calendar.getInstance()
            cal.time = calendar.time
            // Runs once per calendar day from the rounded start, which usually gives two or three
            // days. After the first day, cal moves to midnight of the next day, so only the first
            // day can start part way through.
            while (cal < maxCal) {
                val date = DateUtils.format(cal.time, DateUtils.DATE_PATTERN)
                val day = DateUtils.getDateDetail(cal.time)
                days.add(day!!)
                dates.add(date!!)
                val dayHours: MutableList<String> = ArrayList() // 当天的小时集合
                val dayMinutes: MutableList<MutableList<String>> = ArrayList() // 每小时的分钟集合
                for (j in 0..23) {
                    var hour = "$j"
                    if (j < 10) {
                        hour = "0$j"
                    }

                    // An hour is skipped when even its :30 slot lies before the rounded start.
                    // Comparing with :31 keeps hour 10 for a 10:30 start, because 10:31 is not
                    // before it, and drops hour 9. A skipped hour adds neither a label nor a
                    // minute list, which keeps dayHours and dayMinutes aligned.
                    val endTime = DateUtils.parse("$date $hour:31:00", DateUtils.DATE_TIME_PATTERN)!!
                    if (endTime < calendar.time) {
                        // 已经超过当前时间了
                        continue
                    }

                    val startTime = DateUtils.parse("$date $hour:00:00", DateUtils.DATE_TIME_PATTERN)!!
                    // Hours rise in order, so once one starts after maxCal every later hour would
                    // too.
                    if (startTime > maxCal.time) {
                        // 已经超过48小时了
                        break
                    }
                    dayHours.add("$hour" + "时") // 当天的每个小时
                    val minutes: MutableList<String> = ArrayList()
                    // Using :00:01 lets a start exactly on the hour still offer :00. With a
                    // 10:00:00 start, 10:00:01 is later, so "00" is added; with a 10:30 start it
                    // is not.
                    var sTime = DateUtils.parse("$date $hour:00:01", DateUtils.DATE_TIME_PATTERN)!!
                    if (sTime > calendar.time) {
                        minutes.add("00" + "分")
                    }
                    // :30 is offered only before maxCal. If maxCal is 10:17 on the last day, hour
                    // 10 gets only "00".
                    sTime = DateUtils.parse("$date $hour:30:00", DateUtils.DATE_TIME_PATTERN)!!
                    if (sTime < maxCal.time) {
                        minutes.add("30" + "分")
                    }
                    dayMinutes.add(minutes)
                }
                minuteOptions.add(dayMinutes)
                hourOptions.add(dayHours)
                cal.add(Calendar.DAY_OF_MONTH, 1)
                cal[Calendar.HOUR_OF_DAY] = 0
                cal[Calendar.MINUTE] = 0
                Logger.d("max date: tmp:" + cal.time)
            }

            val pickerView = OptionsPickerBuilder(context, object: OnOptionsSelectListener {
                override fun onOptionsSelect(options1: Int, options2: Int, option3: Int, v: View?) {
                    // 返回的分别是三个级别的选中位置
                    val day = days[options1] // 天
                    val hour = hourOptions[options1][options2] // 小时
                    val h = hour.replace("时", ":")
                    val minute = minuteOptions[options1][options2][option3] // 分钟
                    val time = "$day $h" + minute.replace("分", "")

                    val d = dates[options1] // 天
                    val mo = hourOptions[options1][options2] // 小时
                    val mh = mo.replace("时", ":")
                    val m = minuteOptions[options1][options2][option3] // 分钟
                    val t = "$d $mh" + m.replace("分", ":") + "00"
                    selectedListener.invoke(time , t)
                    Logger.d("day:$time,date:$t")
                }

            })
                .setCancelColor(context.getColor(R.color.text_black))
                .setSubmitColor(context.getColor(R.color.text_black))
                .setOutSideColor(context.getColor(R.color.clear))
                .build<String>()
            // days, dates, hourOptions and minuteOptions are parallel. Picker indices [i][j][k] select the same
            // entry in each.
            pickerView.setPicker(days, hourOptions, minuteOptions)
            pickerView.show()
        }
    }
}
