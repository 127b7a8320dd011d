/*
 * Mines attribute combinations that sell together, separately for each similar-group-level and
 * month pair, using Spark's FPGrowth. setArguments reads and checks the settings, and load reads
 * SKU attributes, monthly sales and a product-option mapper. doTransformations builds one basket
 * per group, month and level key, whose items are attribute_value strings. It keeps baskets at or
 * above a sales percentile, fits one FPGrowth model per pair and unions the itemsets. save writes
 * the itemsets and two stats tables as CSV and removes the temp directory. The steps share state
 * through the object's vars, so they must run as setArguments, load, doTransformations, save.
 */
package ai.couture.obelisk.retail.usecases.demandforecast.visualisation

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.sql.UnionFunctions._
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.commons.utils.DataFrameUtil._
import org.apache.spark.ml.fpm.FPGrowth
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.StringType

import scala.util.Random

/**
  * Use this class to extract frequent attributes - attributes which are sold together frequently.
  *
  * Frequent attribute sets are mined separately for every (similar_group_level, month) pair,
  * each attribute being encoded as an item of the form attribute_value.
  *
  */

object ExtractFrequentAttributes extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * A random 20-character suffix gives each run its own folder for intermediate frames; save
   * deletes it at the end.
   */
  private val tempDir = "/data/ecomm/shopco/processed/temp/" + this.getClass.getSimpleName.replaceAllLiterally("$", "") + "/" + Random.alphanumeric.take(20).mkString
  //argument-variables
  var level: String = _
  /**
   * Sets the share of top-selling baskets kept per group-month: the cut-off is the sales value at
   * fraction 1 - percentile/100. For example, 20 gives 0.8, which keeps roughly the top fifth,
   * while the default of 100 gives 0, the minimum, which keeps every basket.
   */
  var percentile: Double = _
  /**
   * Minimum fraction of a group-month's baskets that an itemset must appear in to be reported.
   */
  var support: Double = _
  var attributes: Array[String] = _

  // input-output dataframes
  private var skuAttributes, skuMonthlySales, marketBasket: DataFrame = _

  private var frequentAttributes, basketStats, frequentAttributesStats, productOptionMapper: DataFrame = _

  /**
    * The method should consist of operations to set the global variable values
    * If not set, variables are assigned with default values
    * This method should also validate the argument values
    */
  override def setArguments(): Unit = {
    percentile = setArgument("percentile", 100.0)
    support = setArgument("support", 0.1)
    level = setArgument("level", "productsku")
    attributes = setArgument("attributes", Array(Constants.STANDARD_COL_NAMES.BRANDNAME, "colorfamily", "pattern", "pricebucket", "sleeve", "styletype", "fabrictype"))

    // level becomes a groupBy key, so only productsku, or productid (added by the mapper join), is
    // accepted.
    if (!(level.equals(Constants.STANDARD_COL_NAMES.PRODUCTSKU) || level.equals(Constants.STANDARD_COL_NAMES.PRODUCTID)))
      throw new IllegalArgumentException(s"Invalid value received for argument `level`=${level}, acceptable values are productid, productsku")
  }

  /**
    * The method should consist of operations the extract and load steps
    * in the ETL job.
    *
    */
  override def load(): Unit = {
    // The SKU and group columns are cast to string so that the joins match and the later getString
    // calls succeed.
    skuAttributes = ParquetToDF.getDF(setInputPath("sku_attributes", taskConfigs))
      .select((Array(Constants.STANDARD_COL_NAMES.PRODUCTSKU, Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL) ++ attributes).map(col): _*)
      .withColumn(Constants.STANDARD_COL_NAMES.PRODUCTSKU, col(Constants.STANDARD_COL_NAMES.PRODUCTSKU).cast(StringType))
      .withColumn(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, col(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL).cast(StringType))

    skuMonthlySales = ParquetToDF.getDF(setInputPath("sku_monthly_sales", taskConfigs))
      .select(Constants.STANDARD_COL_NAMES.PRODUCTSKU, "month", "sales")
    // Renames item_id and item_sku_id to the standard names; distinct stops duplicate mapper rows
    // from multiplying sales rows in the join.
    productOptionMapper = ParquetToDF.getDF(setInputPath("product_option_mapper", taskConfigs))
      .select(
        col(Constants.STANDARD_COL_NAMES.ITEM_ID).as(Constants.STANDARD_COL_NAMES.PRODUCTID),
        col(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL),
        col(Constants.STANDARD_COL_NAMES.ITEM_SKU_ID).as(Constants.STANDARD_COL_NAMES.PRODUCTSKU)
      ).distinct()
  }

  override def doTransformations(): Unit = {
    // The inner join adds productid and similar_group_level, and drops SKUs that the mapper does
    // not know.
    skuMonthlySales = skuMonthlySales.join(productOptionMapper, Seq(Constants.STANDARD_COL_NAMES.PRODUCTSKU))

    // agg needs its first column passed separately, which is why the array is later split into
    // head and tail.
    val aggExpr = Array(sum("sales").as("sales")) ++ attributes.map(attr => max(attr).cast(StringType).as(attr)) // max keeps a single value of each attribute per group

    marketBasket = skuMonthlySales
      .join(skuAttributes, Seq(Constants.STANDARD_COL_NAMES.PRODUCTSKU, Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL))
      .groupBy(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, "month", level)
      .agg(aggExpr.head, aggExpr.tail: _*)
      .withColumn("attributes", lit(""))

    // Appends ",attr_value" for each non-null attribute. For example, brand X with a null pattern
    // gives ",brandname_X", and null attributes are left out of the basket.
    for (attr <- attributes) {
      marketBasket = marketBasket.withColumn("attributes",
        when(col(attr).isNotNull, concat(col("attributes"), lit(","), lit(attr), lit("_"), col(attr))).otherwise(col("attributes"))
      )
    }

    // substring from position 2 strips the leading comma before splitting into the item array.
    marketBasket = marketBasket
      .select(level, Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, "month", "sales", "attributes")
      .withColumn("attributes", split(substring(col("attributes"), 2, 100000), ","))
      .transform(df => persistToHDFS(s"${tempDir}/MarketBasket", df))

    // Uses Spark SQL's built-in percentile aggregate, an exact percentile of sales within each
    // group-month.
    val percentileSales = marketBasket
      .groupBy(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, "month")
      .agg(
        callUDF("percentile", col("sales"), lit(1 - (percentile / 100))).as("percentileSalesLimit")
      )

    marketBasket = marketBasket
      .join(percentileSales, Seq(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, "month"))
      .filter(col("sales") >= col("percentileSalesLimit"))
      .transform(df => persistToHDFS(s"${tempDir}/PercentileMarketBasket", df))

    val fpg = new FPGrowth()
      .setItemsCol("attributes")
      .setMinSupport(support)
      .setMinConfidence(0.0001)

    // Collects the distinct pairs to the driver and fits the models one after another. month is
    // read with getString, so it must be a string column, and reduce throws if no baskets survive.
    // The itemsets are persisted as arrays, then items is joined with commas for the CSV output.
    frequentAttributes = marketBasket
      .select(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, "month")
      .distinct()
      .collect().map(x => (x.getString(0), x.getString(1)))
      .map {
        case (brickId, month) =>
          fpg.fit(marketBasket
            .filter(col(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL) === brickId && col("month") === month)
            .drop(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, "month", "percentile")
          ).freqItemsets.withColumn(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, lit(brickId)).withColumn("month", lit(month))
      }.reduce((left, right) => union(left, right))
      .transform(df => persistToHDFS(setOutputPath("frequent_attributes", "FrequentAttributes", taskConfigs), df))
      .withColumn("items", concat_ws(",", col("items")))

    // Summarises the filtered baskets per group-month: row counts, total sales and the sales
    // cut-off used.
    basketStats = marketBasket
      .groupBy(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, "month")
      .agg(
        count(level).as(s"count_${level}"),
        sum("sales").as("total_sales"),
        countDistinct(level).as("distinct_" + level),
        max("percentileSalesLimit").as("max_percentile_sales_limit"),
        min("percentileSalesLimit").as("min_percentile_sales_limit")
      )

    // attribute_set_length is the number of frequent itemsets found for the pair; the freq columns
    // describe their basket counts.
    frequentAttributesStats = frequentAttributes
      .groupBy(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, "month")
      .agg(
        count("items").as("attribute_set_length"),
        min("freq").as("min_frequency"),
        max("freq").as("max_frequency"),
        avg("freq").as("avg_frequency")
      )

  }

  override def save(): Unit = {

    // coalesce(1) makes each output a single CSV part file.
    DFToCSV.putDF(setOutputPath("frequent_attributes_reformatted", "FrequentAttributesReformatted", taskConfigs), frequentAttributes.coalesce(1))

    DFToCSV.putDF(setOutputPath("basket_stats", "BasketStats", taskConfigs), basketStats.coalesce(1))

    DFToCSV.putDF(setOutputPath("frequent_attributes_stats", "FrequentAttributesStats", taskConfigs), frequentAttributesStats.coalesce(1))
    // The temp folder is removed only after every output derived from the persisted frames has
    // been written.
    HdfsUtils.delete(tempDir)
  }

}
