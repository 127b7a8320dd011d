/*
 * Builds Spark column expressions and UDFs that normalize, tokenize, abbreviate and match text,
 * plus DataFrame helpers for ranking rows and filtering string columns. The UDFs are plain values
 * that callers apply to columns, and `encodeColumn` applies `encodeBase36` to a window row number.
 * The date helpers feed each other: `calculateStreak` parses and sorts catalogue dates with
 * `SortStringDates`, then turns them back into strings with `DatesToStrings`, so they can be
 * matched against the given list.
 */
package ai.couture.obelisk.search.util

import java.text.SimpleDateFormat
import java.util.Date

import ai.couture.obelisk.commons.Constants.REGEX_PATTERN
import ai.couture.obelisk.search.Constants.{MAX_SPECIAL_RIGHTWORD_LENGTH, charSetBase36}
import org.apache.commons.text.similarity.LevenshteinDistance
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{col, length, regexp_replace, row_number, _}
import org.apache.spark.sql.{Column, DataFrame}

object String {
  def getCanonicalForm (columnName: String): Column = {
    regexp_replace(col(columnName), "\\W+", "")
  }

  def getNormalizedCanonicalForm (columnName: String): Column = {
    regexp_replace(col(columnName), REGEX_PATTERN.NORMALIZATION, "")
  }

  def getNormalizedCanonicalForm (column: Column): Column = {
    regexp_replace(column, REGEX_PATTERN.NORMALIZATION, "")
  }

  // Replaces characters outside the Latin ranges with spaces, drops opening brackets and
  // punctuation followed by a space, and puts spaces between punctuation and adjacent letters/digits.
  val preprocess = udf {
    (sentence:String) =>

      val endingPunctuations=  Array('.', ',', '!', '\'', '\"', ':', '-', ')', '}', ']', '>')
      val startingPunctuations = Array('(', '{', '[', '<')
      var ans = ""
      val n=sentence.length
      // The loop stops one character early because each step looks at the next character; the last
      // character is handled after the loop.
      for (i <- 0 to n-2)
      {
        val char_ascii = sentence(i).asInstanceOf[Int]

        // Codes 192 to 383 are the Latin-1 letters and Latin Extended-A, so accented Latin letters
        // are kept and every other non-ASCII character becomes a space.
        if((char_ascii>127) && (char_ascii < 192 || char_ascii > 383))
        {
          ans=ans+" "
        }
        else
        {


        // An ending punctuation mark is dropped only when a space follows it, and opening brackets
        // are always dropped; for example "a, b" becomes "a b".
        if((!endingPunctuations.contains(sentence(i)) || sentence(i+1)!=' ')  && (!startingPunctuations.contains(sentence(i)) ))
        {
          ans=ans+sentence(i)
        }


        // A space is added after the character when the pair matches a case, for example "x/y"
        // becomes "x / y" through cases 4 and 5.
        if( (sentence(i).toString.matches("[0-9\\\":?;>.()]+") && sentence(i+1).toString.matches("[\\\":?;.()]+"))
         || (sentence(i).toString.matches("[a-zA-Z\\\":?;>.()]+") && sentence(i+1).toString.matches("[\\\":?;.()]+")) //1
         || (sentence(i).toString.matches("[\\\":?;>.()]+") && sentence(i+1).toString.matches("[a-zA-Z\\\":?;.()]+")) //2
         || (sentence(i).toString.matches("[\\\":?;>.()]+") && sentence(i+1).toString.matches("[0-9\\\":?;.()]+")) //3
         || (sentence(i).toString.matches("[a-zA-Z]+") && sentence(i+1).toString.matches("[/]+")) //4
         || (sentence(i).toString.matches("[/]+") && sentence(i+1).toString.matches("[a-zA-Z]+")) //5
         || (sentence(i).toString.matches("[:/]+") && sentence(i+1).toString.matches("[->]+"))) //6
        {
          ans=ans+" "

        }


        }

      }
      if(!endingPunctuations.contains(sentence(n-1))) {
        ans = ans + sentence(n - 1)
      }

      ans
  }

  val splitter = udf {
    (sentence: String) =>
      var words = scala.collection.mutable.ArrayBuffer.empty[String]
      // The first tokenization splits on runs of non-letter, non-digit characters and drops
      // floats, empty tokens and tokens longer than MAX_SPECIAL_RIGHTWORD_LENGTH.
      for (word <- sentence.split("[^\\p{L}\\p{N}]+")) {
        if (!word.matches(REGEX_PATTERN.IS_FLOAT) && word.nonEmpty && word.length <= MAX_SPECIAL_RIGHTWORD_LENGTH)
          words += word
      }

      var words1 = scala.collection.mutable.ArrayBuffer.empty[String]
      // The second tokenization splits on "(", "," or whitespace, trims non-word characters other
      // than "%" from both ends, and keeps only tokens whose untrimmed form matches
      // ATLEAST_ONE_ALPHABET.
      for (word <- sentence.split("[(]|,|\\s+")) {
        val wordsTrimmed = word.replaceAll("^[^a-zA-Z_0-9%]+|[^a-zA-Z_0-9%]+$", "")
        if (word.matches(REGEX_PATTERN.ATLEAST_ONE_ALPHABET) && word.nonEmpty && wordsTrimmed.length <= MAX_SPECIAL_RIGHTWORD_LENGTH) {
          words1 += wordsTrimmed
        }
      }

      // ArrayBuffers compare by content, so when both tokenizations give the same list, distinct
      // leaves one list.
      Array(words, words1).distinct
  }

    val splitter_brands = udf {
      (sentence: String) =>
      var words = scala.collection.mutable.ArrayBuffer.empty[String]
      var words1 = scala.collection.mutable.ArrayBuffer.empty[String]

      // A whole sentence that is a float is kept as the only token, and the second list stays
      // empty.
      if (sentence.matches(REGEX_PATTERN.IS_FLOAT)) {
        words += sentence
      }
      else {
        for (word <- sentence.split("[^\\p{L}\\p{N}]+")) {
          if (!word.matches(REGEX_PATTERN.IS_FLOAT) && word.nonEmpty)
            words += word
        }

        for (word <- sentence.split("[(]|,|\\s+")) {
          val wordsTrimmed = word.replaceAll("^[^a-zA-Z_0-9%]+|[^a-zA-Z_0-9%]+$", "")
          if (word.matches(REGEX_PATTERN.ATLEAST_ONE_ALPHABET) && wordsTrimmed.nonEmpty) {
            words1 += wordsTrimmed
          }
        }

      }

      Array(words, words1).distinct
  }

  val encodeBase36 = udf {
    (rank: Int) =>
      var encoded_string = ""
      var num = rank
      while (num>0){
        // Digits come out least significant first. For example, 37 gives index 1 and then index 1
        // of charSetBase36.
        encoded_string += charSetBase36.charAt(num%36)
        num = num/36
      }
      // Padding is added before the reverse, so the zeros end up in front. Rank 0 gives "0000",
      // and ranks of 36^4 or more give longer codes.
      encoded_string.padTo(4, '0').reverse
  }

  val getClosestWord = udf {
    (arr: Seq[String], str:String) =>

      var min_dist = 100
      var final_word = ""

      val levObj = new LevenshteinDistance()
      if(arr.nonEmpty) {
        for (word <- arr) {
          val mod_word = word.toLowerCase()
          // With "<=", a tie goes to the later word. Words more than 100 edits away are never
          // chosen, and an empty array returns "". Only the candidates are lowercased, not str.
          if (levObj.apply(mod_word, str).asInstanceOf[Int] <= min_dist) {
            min_dist = levObj.apply(mod_word, str).asInstanceOf[Int]
            final_word = mod_word
          }
        }

      }
       final_word
  }

  // abbreviation variants: lower and upper case initials, each with and without dots

  var formAbbreviation = udf { (str: String) =>
    val split_words = str.split(" ")
    var abb_up : Seq[String] = Seq()
    var abb_lo : Seq[String] = Seq()
    var results: Seq[String] = Seq()

    for (word <- split_words) {
      if (word.forall(Character.isDigit)) {
        abb_lo = abb_lo :+ word
        abb_up = abb_up :+ word
      } else {
        abb_lo = abb_lo :+ word.charAt(0).toString
        abb_up = abb_up :+ word.toUpperCase().charAt(0).toString
      }
    }
    // For example, "new york 2" gives "ny2", "n.y.2", "NY2" and "N.Y.2". Digit-only words are kept
    // whole instead of cut to their first character.
    results ++ List(abb_lo.mkString(""), abb_lo.mkString("."), abb_up.mkString(""), abb_up.mkString("."))
  }

  /**
   * Ranks the rows of the input DataFrame by the given column and stores the rank, Base36 encoded with
   * at least 4 characters (left padded with 0), in the column "product_code".
   *
   * @param df
   * @param column
   * @return DataFrame
   */
  def encodeColumn(df: DataFrame, column: String): DataFrame = {
    // The window has no partition, so all rows are ranked in one partition with row numbers
    // starting at 1. The later repartition then spreads the result again.
    df.withColumn("rank", row_number().over(Window.partitionBy().orderBy(column)))
      .withColumn(s"product_code", encodeBase36(col("rank")))
      .drop("rank")
      .repartition(220)
  }

  /**
   * A row passes only if every listed column is non-null, non-empty, and starts and ends with an
   * alphanumeric character by the shared patterns. The curried signature allows use with
   * df.transform.
   */
  def cleanStringColumns(columns: Seq[String])(df: DataFrame): DataFrame = {
    val nullAndEmptyFilterCondition = columns
      .map(colName => col(colName).isNotNull && length(col(colName)) > 0)
      .reduce(_ && _)

    val terminalCharactersFilterCondition = columns
      .map(colName => col(colName).rlike(REGEX_PATTERN.STARTS_WITH_ALPHANUM) && col(colName).rlike(REGEX_PATTERN.ENDS_WITH_ALPHANUM))
      .reduce(_ && _)

    df.filter(nullAndEmptyFilterCondition && terminalCharactersFilterCondition)
  }


def SortStringDates(arr_dates: Seq[String], format:String): Seq[Date] ={
  val dateFormat = new SimpleDateFormat(format)
  // Each string must match the format, or parse throws a ParseException.
  arr_dates.map(i => dateFormat.parse(i)).sorted
}

  def DatesToStrings(dates: Seq[Date],format:String): Seq[String] ={

    val dateFormat = new SimpleDateFormat(format)
    dates.map(date => dateFormat.format(date))
  }

  // longest run of consecutive catalogues (ordered by date) that are contained in arr
  def calculateStreak(arr: Seq[String], all_catalogues: Seq[String],format:String): Int ={
      // The parse and format round trip puts the dates in order, and the strings in arr must use
      // the same format to match.
      val sorted_dates = SortStringDates(all_catalogues,format)
     val formatted_dates = DatesToStrings(sorted_dates,format)

     var streak = 0
     var temp_max = streak

     // For example, with dates d1<d2<d3<d4 and arr holding d1, d2 and d4, the runs are 2 and 1, so
     // the result is 2.
     for (i <- formatted_dates) {
       if (arr.contains(i)) {
         temp_max = temp_max + 1
       }
       else {
         if (temp_max > streak) streak = temp_max
         temp_max = 0
       }
     }
     // This covers a run that reaches the last date, because no miss follows it to record it.
     if (temp_max > streak) streak = temp_max
     streak
   }



}
