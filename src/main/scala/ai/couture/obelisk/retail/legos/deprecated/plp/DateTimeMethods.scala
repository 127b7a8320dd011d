package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.utils.DateTimeUtil

object DateTimeMethods  {

  def getWeekOftheYear(date: String) = {
    var weekOftheYear=DateTimeUtil.getWeekOfYear(date).toString()
    // Pads single-digit weeks to two digits, so week 5 of 2021 gives "2021_05". The year is that of the ISO week.
    if(weekOftheYear.length()==1){weekOftheYear="0"+weekOftheYear}
    val Year=java.time.LocalDate.parse(date).get(java.time.temporal.IsoFields.WEEK_BASED_YEAR).toString()
    var week_year=(Year)+"_"+(weekOftheYear)
    week_year
  }
}
