/*
 * Keeps only usable search terms, dropping rows whose query is too long, matches a fixed label
 * list, or is only whitespace.
 */
package ai.couture.obelisk.search.history

import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, length}
import ai.couture.obelisk.search.Constants._

class Queries(queryCol: String = SEARCH_TERM_COLUMN,
              querySplitCol: String = "query_normalised",
              freqCol: String = "freq"){

  def cleanUserQueries(historyQueries: DataFrame): DataFrame = {

    val mis = Seq("history", "slp screen", "search_text", "history_searchbar", "history_search_text",
      "user completed", "auto correction_user completed", "auto suggested")

    // Rows with a null query are dropped too, because the length check yields null and filter
    // removes it.
    historyQueries
      .filter(length(col(queryCol)) <= MAX_CHARS_IN_QUERY)
      .filter(!col(queryCol).isin(mis: _*))
      .filter(!col(queryCol).rlike("^\\s+$"))
  }
}
