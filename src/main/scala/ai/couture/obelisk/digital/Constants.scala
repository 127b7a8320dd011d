/*
 * Holds the base temp directory and the column names shared by the digital tasks.
 */
package ai.couture.obelisk.digital

object Constants {
  /**
   * Ends with a slash, so Utils appends the task name directly.
   */
  val tempBaseDir = "/data/retail/digital/temp/"

  // common columns
  val PINCODE = "pincode"
  val ARTICLE_ID = "article_id"
  val CHANNEL = "channel"
  val N_STEP = "n_step"
  val PREDICTED = "predicted"
  val ACTUAL = "actual"
  val QUANTITY = "quantity"
  val DATE = "date"
}
