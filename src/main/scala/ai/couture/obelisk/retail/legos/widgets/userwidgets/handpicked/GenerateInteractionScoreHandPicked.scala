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
    // Each event type gets its configured weight, from PLP view to checkout; other events count as 0
    usereventdetails =
      usereventdetails.withColumn(
        eventweight,
        when(col(EVENT) === PLPView, PLPViewweight)
          .when(col(EVENT) === PLPClick, PLPClickweight)
          .when(col(EVENT) === PDPView, PDPViewweight)
          .when(col(EVENT) === ATC, ATCweight)
          .when(col(EVENT) === Checkout, Checkoutweight)
          .otherwise(0)
      )
    // Score is weight times event count, so 3 PDP views give 3 * PDPViewweight. A null count gives a null
    // score.
    usereventdetails = usereventdetails.withColumn(INTERACTION_SCORE, col(eventweight) * col(eventcount))
    usereventdetails =
      // Collapses to one row per user and product. For example, 2 PLP views and 1 ATC sum
      // to 2 * PLPViewweight + ATCweight. Null scores are skipped by sum.
      usereventdetails.groupBy(USERID, PRODUCTID).agg(sum(INTERACTION_SCORE).as(INTERACTION_SCORE))

  }

  def save(): Unit = {
    DFToParquet.putDF(setOutputPath("userproductinteractionscore", default = "userproductinteractionscore"), usereventdetails)
  }
}
