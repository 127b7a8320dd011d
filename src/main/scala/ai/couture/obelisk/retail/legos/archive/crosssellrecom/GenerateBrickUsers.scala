/*
 * Builds cross-sell inputs: products tied to their mapped bricks, and each user's brick pairs that
 * the mapping supports. `load` reads the interactions, live product attributes, a CSV brick
 * mapping and, optionally, top products. `doTransformations` joins these, and `save` writes both
 * results as Parquet. The overrides share state through the object's vars, so `setArguments`,
 * `load`, `doTransformations` and `save` must run in that order.
 */
package ai.couture.obelisk.retail.legos.archive.crosssellrecom

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToParquet, ParquetToDF}
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, lower}

object GenerateBrickUsers extends ArgumentsSetterUtils with BaseBlocks {

  var mapping, inputdata, prodAttrs, topprods, recomprods, brickusers: DataFrame = _
  /**
   * Both flags are compared as exact strings, so any value other than "true" or "pdp" takes the
   * default branch.
   */
  var onlytop, checkorpdp: String = _

  override def setArguments(): Unit = {
    onlytop = setArgument("onlytop", "false")
    checkorpdp = setArgument("checkorpdp", "check")
  }

  override def load(): Unit = {
    if (onlytop == "true")
      topprods = ParquetToDF
        .getDF(setInputPath("top_products", taskConfigs))
        .select(STANDARD_COL_NAMES.PRODUCTID)
        .distinct()

    // The "pdp" mode keeps pairs with a positive `PDPCountPerDay`. Any other mode keeps non-null
    // checkout events with purchase "new" and positive quantity, and lowercasing makes those
    // matches case-insensitive.
    if (checkorpdp == "pdp")
      inputdata = ParquetToDF.getDF(setInputPath("inputdatapath", taskConfigs))
        .filter(col("PDPCountPerDay") > 0)
        .select(STANDARD_COL_NAMES.USERID, STANDARD_COL_NAMES.PRODUCTID).distinct()
    else inputdata = ParquetToDF.getDF(setInputPath("inputdatapath", taskConfigs))
      .filter(
        col(STANDARD_COL_NAMES.USERID).isNotNull &&
          col(STANDARD_COL_NAMES.PRODUCTID).isNotNull &&
          col(STANDARD_COL_NAMES.DATE).isNotNull &&
          lower(col(STANDARD_COL_NAMES.EVENT)).===("checkout") &&
          lower(col("purchase")).===("new"))
      .where(col(STANDARD_COL_NAMES.QUANTITY) > 0)
      .select(STANDARD_COL_NAMES.USERID, STANDARD_COL_NAMES.PRODUCTID)
      .distinct()

    mapping = CSVToDF.getDF(setInputPath("brickmappings", taskConfigs))

    // Only live products are kept, and the item id is renamed so it joins on product id.
    prodAttrs = ParquetToDF
      .getDF(setInputPath("prodAttrs", taskConfigs))
      .filter(col("livestatus") === 1)
      .select(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, "price")
      .withColumnRenamed(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.PRODUCTID)
      .distinct()
  }

  override def doTransformations(): Unit = {

    recomprods =
      // A brick with several mapping rows yields one output row per mapping row.
      if (onlytop == "true")
        prodAttrs.join(topprods, STANDARD_COL_NAMES.PRODUCTID).join(mapping, "similargrouplevel")
      else
        prodAttrs.join(mapping, STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL)

    // This inner join drops interactions with products that are not live.
    val inputwithbrick =
      inputdata.join(prodAttrs.select(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL), STANDARD_COL_NAMES.PRODUCTID)
    // Example: a user with bricks A and B self-joins to (A,A), (A,B), (B,A) and (B,B).
    val usersim = inputwithbrick.select(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, STANDARD_COL_NAMES.USERID).distinct()
    // Pair every brick a user interacted with against the user's other bricks, keeping only pairs present in the recommendations
    brickusers = usersim.join(usersim.withColumnRenamed(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, "sp_brickid"), STANDARD_COL_NAMES.USERID)
      .join(recomprods.select(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, "sp_brickid").distinct(), Seq(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, "sp_brickid")).distinct()
  }

  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("recom_products", "recom_products", taskConfigs), recomprods)
    DFToParquet.putDF(setOutputPath("valid_users_brick", "valid_users_brick", taskConfigs), brickusers)
  }
}
