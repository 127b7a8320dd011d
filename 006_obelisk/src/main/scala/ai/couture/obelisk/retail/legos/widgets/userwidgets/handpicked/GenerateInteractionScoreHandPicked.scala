package ai.couture.obelisk.retail.legos.widgets.userwidgets.handpicked

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.retail.legos.HyperParams.B2CHandPicked._
import ai.couture.obelisk.retail.legos.HyperParams.{B2CHandPicked => config}
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

object GenerateInteractionScoreHandPicked extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Replaced in place by each step. After doTransformations it holds the aggregated scores that
   * save writes.
   */
  var usereventdetails: DataFrame = _
  var PLPViewweight: Double = _
  var PLPClickweight: Double = _
  var PDPViewweight: Double = _
  var ATCweight: Double = _
  var Checkoutweight: Double = _


  override def setArguments(): Unit = {
    PLPViewweight = setArgument("PLPViewweight", config.plpviewweight)
    PLPClickweight = setArgument("PLPClickweight", config.plpclickweight)
    PDPViewweight = setArgument("PDPViewweight", config.pdpviewweight)
    ATCweight = setArgument("ATCweight", config.atcweight)
    Checkoutweight = setArgument("Checkoutweight", config.checkoutweight)
  }

  def load(): Unit = {
    usereventdetails = ParquetToDF.getDF(setInputPath("usereventdetails"))
  }

  def doTransformations(): Unit = {
    // Each event type gets a fixed rank from 1 (PLP view) to 5 (checkout); other events count as 0
    usereventdetails =
      usereventdetails.withColumn(
        eventweight,
        when(col(EVENT) === PLPView, 1)
          .when(col(EVENT) === PLPClick, 2)
          .when(col(EVENT) === PDPView, 3)
          .when(col(EVENT) === ATC, 4)
          .when(col(EVENT) === Checkout, 5)
          .otherwise(0)
      )
    // Score is rank times event count, so 3 PDP views give 3 * 3 = 9. A null count gives a null
    // score.
    usereventdetails = usereventdetails.withColumn(INTERACTION_SCORE, col(eventweight) * col(eventcount))
    usereventdetails =
      // Collapses to one row per user and product. For example, 2 PLP views (2) and 1 ATC (4) sum
      // to 6. Null scores are skipped by sum.
      usereventdetails.groupBy(USERID, PRODUCTID).agg(sum(INTERACTION_SCORE).as(INTERACTION_SCORE))

  }

  def save(): Unit = {
    DFToParquet.putDF(setOutputPath("userproductinteractionscore", default = "userproductinteractionscore"), usereventdetails)
  }
}
