/*
 * Builds a per-user list of up to 25 ranked products from four parquet sources. load tags each
 * source with an algorank: 1 for brickdf and branddf, 2 for brickdfall and branddfall.
 * doTransformations merges and re-ranks the sources, and save writes the result as JSON. The steps
 * share the object's mutable fields, so they must run as load, then doTransformations, then save.
 */
package ai.couture.obelisk.retail.legos.widgets.userwidgets.trendingnearyou.deprecated

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES.{PRODUCTID, USERID}
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToJSON, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._

object GenerateTrendingNearYouJSON extends ArgumentsSetterUtils with BaseBlocks {

  var inputdf: DataFrame = _
  var inputdf2: DataFrame = _
  var inputdf3: DataFrame = _
  var inputdf4: DataFrame = _
  var opjson: DataFrame = _
  var op: DataFrame = _

  override def load(): Unit = {
    // Every source is projected to the same four columns in the same order, because union matches
    // columns by position.
    inputdf = ParquetToDF.getDF(setInputPath("brickdf", taskConfigs))
      .withColumn("algorank", lit(1))
      .select(USERID, PRODUCTID, "rank", "algorank")
    inputdf2 = ParquetToDF.getDF(setInputPath("branddf", taskConfigs))
      .withColumn("algorank", lit(1))
      .select(USERID, PRODUCTID, "rank", "algorank")
    inputdf3 = ParquetToDF.getDF(setInputPath("brickdfall", taskConfigs))
      .withColumn("algorank", lit(2))
      .select(USERID, PRODUCTID, "rank", "algorank")
    inputdf4 = ParquetToDF.getDF(setInputPath("branddfall", taskConfigs))
      .withColumn("algorank", lit(2))
      .select(USERID, PRODUCTID, "rank", "algorank")

  }

  override def doTransformations(): Unit = {

    // Lower algorank sources take precedence, then the source's own rank
    val rankwindow = Window.partitionBy(USERID).orderBy("algorank", "rank")
    val finalrankwindow = Window.partitionBy(USERID).orderBy("finalrank")

    val mergeddf = inputdf.union(inputdf2).union(inputdf3).union(inputdf4)
    // Row numbers run across all sources for each user, so a product found in several sources
    // keeps only its best position; for example, positions 3 and 40 give a finalrank of 3.
    val newrankdf = mergeddf.withColumn("minrank", row_number().over(rankwindow))
      .groupBy(USERID, PRODUCTID)
      .agg(min("minrank").as("finalrank"))
      .withColumn("rank", row_number().over(finalrankwindow))
      .filter(col("rank") <= 25)
      .select(USERID, PRODUCTID, "rank")

    opjson = newrankdf
      .groupBy(USERID)
      .agg(collect_list(struct(col(PRODUCTID), col("rank"))).as("productrankings"))
      .select(USERID, "productrankings")

  }

  override def save(): Unit = {

    // One partition makes the JSON output a single file.
    DFToJSON.putDF(setOutputPath("jsonfile", "jsonfile", taskConfigs), opjson.repartition(1))

  }
}
