/*
 * Counts, for each product and similar-group product pair, the distinct users found in both the
 * item-user and similar-user tables. The two tables are joined on group level, brick and user,
 * optionally filtered by price, then grouped per pair. load must run before doTransformations,
 * which fills actual for save to write as parquet.
 */
package ai.couture.obelisk.retail.legos.archive.crosssellrecom

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, countDistinct}

object CalculateActual extends ArgumentsSetterUtils with BaseBlocks {
  var allusercount: DataFrame = _
  var itemusers: DataFrame = _
  var itemusercount: DataFrame = _
  var similarusers: DataFrame = _
  var similarusercount: DataFrame = _
  var actual: DataFrame = _
  var expected: DataFrame = _
  var lim: Double = 0.3

  /**
   * A limit of 30 gives lim 0.3; a limit of zero or less turns off the price filter.
   */
  override def setArguments(): Unit = {
    // "limit" is given as a percentage
    lim = setArgument("limit", 30).toFloat / 100

  }

  override def load(): Unit = {

    itemusers = ParquetToDF.getDF(setInputPath("all_item_users", taskConfigs))
    similarusers = ParquetToDF.getDF(setInputPath("all_similar_users", taskConfigs))
  }

  override def doTransformations(): Unit = {

    //Determine actual counts

    var crosstable = itemusers.join(similarusers, Seq(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, "sp_brickid", Constants.STANDARD_COL_NAMES.USERID))

    // Filter by price if limit set to a positive value
    if (lim > 0)
      // With lim 0.3 and price 100, only rows with sp_price up to 30 are kept.
      crosstable = crosstable.filter(col("sp_price") <= (col("price") * lim))

    // countDistinct counts a user once per pair, even when the join yields several rows for that
    // user.
    actual = crosstable
      .groupBy(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, Constants.STANDARD_COL_NAMES.PRODUCTID, "sp_brickid", "sp_productid")
      .agg(countDistinct(Constants.STANDARD_COL_NAMES.USERID).as("actualvalue"))

  }

  override def save(): Unit = {

    DFToParquet
      .putDF(setOutputPath("actual_counts", "actual_counts", taskConfigs), actual)

  }
}
