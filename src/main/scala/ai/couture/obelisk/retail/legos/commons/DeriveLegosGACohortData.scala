/*
 * Appends daily per-product, per-cluster engagement totals to a date-partitioned parquet output.
 * load reads only source rows dated after the newest stored partition, or after twelve months
 * before currDate when the output does not exist yet. doTransformations then buckets cohorts into
 * two clusters and sums the metrics. save appends the result, with the three methods sharing
 * gaCohortVisibility in that order.
 */
package ai.couture.obelisk.retail.legos.commons

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES.{CLUSTERID, DATE, _}
import ai.couture.obelisk.commons.Constants._
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.sql.ColumnFunctions
import ai.couture.obelisk.commons.utils.DateTimeUtil.getOldMonthDateFromHere
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.{DataFrame, SaveMode}
import org.apache.spark.sql.functions._

object DeriveLegosGACohortData extends ArgumentsSetterUtils with BaseBlocks {

  var gaCohortVisibility: DataFrame = _
  var lastProcessedDate: String = _
  private val gaMetricColumns = Seq(PDPCountPerDay, PLPViewsPerDay, PLPClicksPerDay, TotalAddToCartPerDay, CheckoutsPerDay)

  override def load() = {
    lastProcessedDate = if (HdfsUtils.existPath(GA_COHORT_VISIBILITY_LEGOS)) {
      // Drops the _SUCCESS marker so only partition directory names are sorted.
      val listOfFiles = HdfsUtils.getListOfFiles(GA_COHORT_VISIBILITY_LEGOS).map(x => x.getName).filter(x => x != "_SUCCESS")
      // Latest partition directory is named "<column>=<date>"; take its date
      listOfFiles.sorted.reverse.head.split("=")(1)
    } else {
      getOldMonthDateFromHere(12, currDate, "yyyy-MM-dd")
    }
    gaCohortVisibility = ParquetToDF.getDF("/data/ecomm/acmeretail/processed/GaCohortVisibility").filter(col(DATE) > lastProcessedDate)
  }

  override def doTransformations() = {
    // Maps each metric column to "sum" for the groupBy aggregation.
    val sumOperableColumns: Map[String, String] = (
      for (column <- gaMetricColumns) yield (column -> "sum")
      ).toMap
    // Only "premium" becomes cluster1; any other value, including null, falls to cluster0. Cart
    // adds minus removes, e.g. 5 and 2, give 3. toDF renames by position, so the select order must
    // match.
    gaCohortVisibility = gaCohortVisibility.withColumn(CLUSTERID, when(col("primarycohortvalue") === "premium", "cluster1").otherwise("cluster0"))
      .withColumn(TotalAddToCartPerDay, col("product_adds_to_cart")-col("product_removes_from_cart"))
      .select(DATE, PRODUCTID, CLUSTERID, "product_detail_views", "product_list_views_plp", "product_list_clicks_plp", TotalAddToCartPerDay, "product_purchase")
      .toDF(DATE, PRODUCTID, CLUSTERID, PDPCountPerDay, PLPViewsPerDay, PLPClicksPerDay, TotalAddToCartPerDay, CheckoutsPerDay)
      .groupBy(DATE, PRODUCTID, CLUSTERID)
      .agg(sumOperableColumns).transform(ColumnFunctions.renameAggFields(sumOperableColumns))

  }

  override def save() = {
    // The strict date filter in load keeps Append from duplicating already-stored dates.
    DFToParquet.putDF(GA_COHORT_VISIBILITY_LEGOS, gaCohortVisibility, SaveMode.Append, DATE)
  }


}
