/*
 * Builds user–product pairs for a reverse market basket step. The `checkorpdp` argument decides
 * the source of pairs: product-page views, or new checkout purchases with positive quantity.
 * Product attributes are then joined onto those pairs, and both a plain copy and an `sp_`-prefixed
 * copy are saved. The methods share mutable fields, so `setArguments`, `load`, `doTransformations`
 * and `save` must run in that order.
 */
package ai.couture.obelisk.retail.legos.archive.crosssellrecom

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, lower}

/**
  * Pre-process for reverse market basket analysis model.
  * This step involve generation of important data needed for downstream step.
  *
  */
object GenerateProductUsers extends ArgumentsSetterUtils with BaseBlocks {

  var inputdf: DataFrame = _
  var topprods: DataFrame = _
  var prodAttrs: DataFrame = _

  var user_prods: DataFrame = _
  var user_sp_prods: DataFrame = _

  var checkorpdp: String = _

  override def setArguments(): Unit = {
    // Defaults to "check"; any value other than "pdp" selects the checkout branch in `load`.
    checkorpdp = setArgument("checkorpdp", "check", args = taskConfigs)

  }

  override def load(): Unit = {
    if(checkorpdp=="pdp")
    inputdf = ParquetToDF.getDF(setInputPath("inputdatapath", args = taskConfigs))
      .filter(col("PDPCountPerDay") >0 )  // products viewed at least once
      .select(STANDARD_COL_NAMES.USERID, STANDARD_COL_NAMES.PRODUCTID)
      .distinct()
    else
      // A row passes only when user, product and date are non-null, the event is "checkout" and
      // `purchase` is "new", both compared case-insensitively.
      inputdf = ParquetToDF.getDF(setInputPath("inputdatapath", args = taskConfigs))
        .filter(col(STANDARD_COL_NAMES.USERID).isNotNull && col(STANDARD_COL_NAMES.PRODUCTID).isNotNull && col(STANDARD_COL_NAMES.DATE).isNotNull
          && lower(col(STANDARD_COL_NAMES.EVENT))===("checkout")&&lower(col("purchase"))===("new"))  // checkout events only
        .where(col(STANDARD_COL_NAMES.QUANTITY) > 0)
        .select(STANDARD_COL_NAMES.USERID, STANDARD_COL_NAMES.PRODUCTID)
        .distinct()

    // `ITEM_ID` is renamed to `PRODUCTID` so the join below can use a single shared column name.
    prodAttrs = ParquetToDF.getDF(setInputPath("prodAttrs", args = taskConfigs))
                  .select(STANDARD_COL_NAMES.ITEM_ID,STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL,"price")
                  .withColumnRenamed(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.PRODUCTID)
                  .distinct()

  }

  override def doTransformations(): Unit = {

    val prods = inputdf
    // The inner join drops pairs whose product has no attribute row; a product with several
    // distinct attribute rows yields several rows per pair.
    user_prods = prods.join(prodAttrs,STANDARD_COL_NAMES.PRODUCTID)
    user_sp_prods = user_prods.withColumnRenamed(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, "sp_brickid")
      .withColumnRenamed(STANDARD_COL_NAMES.PRODUCTID, "sp_productid")
      .withColumnRenamed("price", "sp_price")

  }

  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("user_prods", "user_prods", args = taskConfigs), user_prods)
    DFToParquet.putDF(setOutputPath("user_sp_prods","user_sp_prods", args = taskConfigs), user_sp_prods)
  }

}
