/*
 * Shared helpers for the jewels jobs: a temp-directory function built on a fixed path, and a
 * curried invoice-date mapper.
 */
package ai.couture.obelisk.jewels

import ai.couture.obelisk.Utils.{createTempDirFunction, mapDateIds}
import ai.couture.obelisk.jewels.Constants.STANDARD_COL_NAMES
import org.apache.spark.sql.DataFrame

object Utils {

  val setTempDir = createTempDirFunction("/data/ecomm/acme/processed/jewels/temp/")
  /**
   * Call this as mapInvoiceDateToId(dates, flag)(data). It forwards to mapDateIds with
   * INVOICE_DATE for both column arguments, DATE, and "inner".
   */
  val mapInvoiceDateToId = (dates: DataFrame, flag: Boolean) => (data: DataFrame) => mapDateIds(dates, flag, STANDARD_COL_NAMES.INVOICE_DATE, STANDARD_COL_NAMES.INVOICE_DATE, STANDARD_COL_NAMES.DATE, "inner")(data)

}
