package ai.couture.obelisk.commons.utils

import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.time.{LocalDate, ZoneId, ZonedDateTime}

/**
 * Date arithmetic on dates written as text. Each method takes the format of its input date and of
 * its output date ("yyyy-MM-dd" unless given); the output format defaults to the input one.
 */
object DateTimeUtil {

  val DEFAULT_FORMAT = "yyyy-MM-dd"

  private def parse(date: String, format: String): LocalDate =
    LocalDate.parse(date, DateTimeFormatter.ofPattern(format))

  private def format(date: LocalDate, format: String): String =
    date.format(DateTimeFormatter.ofPattern(format))

  def getCurrentDate(format: String = DEFAULT_FORMAT): String =
    ZonedDateTime.now().format(DateTimeFormatter.ofPattern(format))

  def getCurrentTimeInTimeZone(timeZone: String, format: String = DEFAULT_FORMAT): String =
    ZonedDateTime.now(ZoneId.of(timeZone)).format(DateTimeFormatter.ofPattern(format))

  /** The date the given number of days before today. */
  def getOldDate(days: Int, format: String = DEFAULT_FORMAT): String =
    this.format(LocalDate.now().minusDays(days), format)

  /** The date the given number of months before today. */
  def getOldMonthDate(months: Int, format: String = DEFAULT_FORMAT): String =
    this.format(LocalDate.now().minusMonths(months), format)

  def getOldDateFromHere(days: Int, date: String, inputFormat: String = DEFAULT_FORMAT, outputFormat: String = null): String =
    format(parse(date, inputFormat).minusDays(days), Option(outputFormat).getOrElse(inputFormat))

  def getFutureDateFromHere(days: Int, date: String, inputFormat: String = DEFAULT_FORMAT, outputFormat: String = null): String =
    format(parse(date, inputFormat).plusDays(days), Option(outputFormat).getOrElse(inputFormat))

  def getOldMonthDateFromHere(months: Int, date: String, inputFormat: String = DEFAULT_FORMAT, outputFormat: String = null): String =
    format(parse(date, inputFormat).minusMonths(months), Option(outputFormat).getOrElse(inputFormat))

  def getFutureMonthDateFromHere(months: Int, date: String, inputFormat: String = DEFAULT_FORMAT, outputFormat: String = null): String =
    format(parse(date, inputFormat).plusMonths(months), Option(outputFormat).getOrElse(inputFormat))

  /** Days from startDate to endDate: negative when endDate comes first. */
  def getNumberOfDaysBetweenTwoDates(startDate: String, endDate: String, format: String = DEFAULT_FORMAT): Long =
    ChronoUnit.DAYS.between(parse(startDate, format), parse(endDate, format))

  /** Whole weeks from startDate to endDate. */
  def getNumOfWeeksBetweenTwoDates(startDate: String, endDate: String): Long =
    ChronoUnit.WEEKS.between(parse(startDate, DEFAULT_FORMAT), parse(endDate, DEFAULT_FORMAT))

  /** Whole months from startDate to endDate. */
  def getNumOfMonthsBetweenTwoDates(startDate: String, endDate: String): Long =
    ChronoUnit.MONTHS.between(parse(startDate, DEFAULT_FORMAT), parse(endDate, DEFAULT_FORMAT))

  /** Every date from startDate up to endDate, endDate left out (callers append it when they need it), in order. */
  def getDatesBetweenTwoDates(startDate: String, endDate: String,
                              inputFormat: String = DEFAULT_FORMAT, outputFormat: String = null): Array[String] = {
    val start = parse(startDate, inputFormat)
    val days = ChronoUnit.DAYS.between(start, parse(endDate, inputFormat))
    (0L until days).map(d => format(start.plusDays(d), Option(outputFormat).getOrElse(inputFormat))).toArray
  }

  def getYearFromDate(date: String, format: String = DEFAULT_FORMAT): Int = parse(date, format).getYear

  /** The ISO day of the week of the date, 1 (Monday) to 7 (Sunday). */
  def getDayOfWeek(date: String, format: String = DEFAULT_FORMAT): Int = parse(date, format).getDayOfWeek.getValue

  /** The ISO week of the year (1 to 53) that the date falls in. */
  def getWeekOfYear(date: String, format: String = DEFAULT_FORMAT): Int =
    parse(date, format).get(java.time.temporal.IsoFields.WEEK_OF_WEEK_BASED_YEAR)

  /** Epoch milliseconds of the start of the date (system time zone). */
  def dateTimeToMillis(date: String, format: String = DEFAULT_FORMAT): Long =
    parse(date, format).atStartOfDay(ZoneId.systemDefault()).toInstant.toEpochMilli

  /** The Monday and the Sunday of the week before the one the date falls in. */
  def getStartAndEndDateUsingWeekDate(date: String, format: String = DEFAULT_FORMAT): (String, String) = {
    val monday = parse(date, format).`with`(java.time.DayOfWeek.MONDAY).minusWeeks(1)
    (this.format(monday, format), this.format(monday.plusDays(6), format))
  }
}
