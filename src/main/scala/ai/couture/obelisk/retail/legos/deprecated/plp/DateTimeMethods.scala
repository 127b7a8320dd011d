package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.utils.DateTimeUtil

object DateTimeMethods  {

  def getWeekOftheYear(date: String) = {
    var weekOftheYear=DateTimeUtil.getWeekOfYear(date).toString()
    // Pads single-digit weeks to two digits, so week 5 of 2021 gives "2021_05".
    if(weekOftheYear.length()==1){weekOftheYear="0"+weekOftheYear}
    val Year=DateTimeUtil.getYearFromDate(date).toString()
    var week_year=(Year)+"_"+(weekOftheYear)
    week_year
  }
}
