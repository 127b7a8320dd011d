package ai.couture.obelisk.retail.legos.widgets.userwidgets.inspiredbybrowsinghistory

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.retail.legos.BaseBlocks
import ai.couture.obelisk.retail.legos.HyperParams.B2CInspiredFromBrowsingHistory._
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, sum, when}

object GenerateInteractionScore extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Null until load runs; each step below reassigns it.
   */
  var usereventdetails: DataFrame = _
  var PLPViewweight, PLPClickweight, PDPViewweight, ATCweight, Checkoutweight: Double = _

  override def setArguments(): Unit = {

    PLPViewweight = setArgument("PLPViewweight", plpviewweight)
    PLPClickweight = setArgument("PLPClickweight", plpclickweight)
    PDPViewweight = setArgument("PDPViewweight",pdpviewweight)
    ATCweight = setArgument("ATCweight", atcweight)
    Checkoutweight = setArgument("Checkoutweight", checkoutweight)
  }

  def load(): Unit = {

    usereventdetails = ParquetToDF.getDF(setInputPath("usereventdetails"))
  }

  /**
   * Must run after load; replaces the event rows with one row per user and product.
   */
  def doTransformations(): Unit = {

    // Weight each event type by how deep in the funnel it is
    usereventdetails = usereventdetails.withColumn(eventweight,
      when(col(Constants.STANDARD_COL_NAMES.EVENT) === PLPView, PLPViewweight)
        .when(col(Constants.STANDARD_COL_NAMES.EVENT) === PLPClick, PLPClickweight)
        .when(col(Constants.STANDARD_COL_NAMES.EVENT) === PDPView, PDPViewweight)
        .when(col(Constants.STANDARD_COL_NAMES.EVENT) === ATC, ATCweight)
        .when(col(Constants.STANDARD_COL_NAMES.EVENT) === Checkout, Checkoutweight)
        .otherwise(0))
    // Score is weight times count, e.g. 3 ATC events give ATCweight * 3. Unmatched events weigh 0, so
    // a pair with only such events still gets a row scored 0. A null count gives a null score,
    // which the sum skips.
    usereventdetails = usereventdetails.withColumn(Constants.STANDARD_COL_NAMES.INTERACTION_SCORE, col(eventweight) * col(eventcount))
    // Total interaction score per user and product
    usereventdetails = usereventdetails.groupBy(Constants.STANDARD_COL_NAMES.USERID, Constants.STANDARD_COL_NAMES.PRODUCTID)
      .agg(sum(Constants.STANDARD_COL_NAMES.INTERACTION_SCORE) as Constants.STANDARD_COL_NAMES.INTERACTION_SCORE)
  }

  def save(): Unit = {

    DFToParquet.putDF(setOutputPath("userproductinteractionscore","userproductinteractionscore"), usereventdetails)

  }


}
