package ai.couture.obelisk.retail.legos.archive.cartpagerecommendations

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.ml.customtemplates.RulesBasedRecommendations
import ai.couture.obelisk.commons.utils.ClusterUtil
import ai.couture.obelisk.retail.legos.{BaseBlocks, HyperParams}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.StringType

import scala.collection.mutable
import scala.util.Random

object ServeCartPageRecommendations extends ArgumentsSetterUtils with BaseBlocks {
  var ordersData: DataFrame = _
  var products: DataFrame = _
  var lookUp: DataFrame = _
  var rules: DataFrame = _
  var sumGeneratedRecommendations: DataFrame = _

  // Scale shuffle partitions to the cluster size
  ClusterUtil.setShufflePartitions(ClusterUtil.getMaxNumberOfExecutorCores() * 4)

  def load(): Unit = {
    rules = ParquetToDF.getDF(inputPath + "/clusterToProductRules")
    ordersData = ParquetToDF.getDF("/Archive/analyst/jioMartUPI")
    products = ParquetToDF.getDF("/data/newcomm/jiokart/processed/productAttributes")
    lookUp = ParquetToDF
      .getDF(inputPath + "/FPMlookuptable")
      .withColumnRenamed("products", "items")
  }

  def doTransformations(): Unit = {
    val productsColumn = "products"
    val orderId = "saleid"

    //TODO Boiler Plate
    ordersData = ordersData
      .columns            // Array of all column names
      .foldLeft(ordersData) { (memoDF, colName) =>
      memoDF.withColumn(
        colName,
        col(colName).cast(StringType))}
    products = products
      .columns            // Array of all column names
      .foldLeft(products) { (memoDF, colName) =>
      memoDF.withColumn(
        colName,
        col(colName).cast(StringType))

    }

    // collect_set drops duplicate SKUs, so the diff below removes every cart item from the
    // relevant items.
    ordersData = ordersData
      .groupBy(orderId)
      .agg(collect_set("productskuid").as("products"))

    val maxProductsKnown = 9;
    val random = new scala.util.Random

    // Randomly picks a subset of the order's products to act as the cart
    def randomPickItems = udf((c: mutable.WrappedArray[String]) => {
      // The filter below keeps orders with at least 3 products, so nextInt gets a bound of 2 or
      // more. The cart then holds 1 to size-1 products and leaves at least one relevant item. For
      // example, with 4 products nextInt(3) gives 0–2, so the cart has 1–3 items. Orders with 11
      // or more products always get 10 cart items.
      val num: Int = if (c.size < maxProductsKnown + 2) random.nextInt(c.size - 1) else maxProductsKnown
      Random.shuffle(c).take(1 + num)
    })
    val getDifference = udf((a: Seq[String], b: Seq[String]) => a.diff(b))
    // Persisted so both join branches reuse one random cart split instead of re-running the random
    // UDF.
    val divideOrders = (ordersData
      .where(size(col(productsColumn)) > 2) //Product column
      .withColumn("cartitems", randomPickItems(col(productsColumn)))
      //TODO test sort_array
      .withColumn("relevantitems", sort_array(getDifference(col(productsColumn), col("cartitems"))))
      .select(productsColumn, "relevantitems", "cartitems", orderId)
      ).persist()

    // Both arrays are sorted before comparison, so a shuffled cart matches a lookup row regardless
    // of element order.
    val rulesJoined =
      divideOrders
        .join(lookUp, sort_array(lookUp("items")) === sort_array(divideOrders("cartitems")), "left")

    // Orders with no lookup match fall back to rule-based generation.
    val missingOrdersFromLookUp =
      rulesJoined
        .where(col("items").isNull)
        .select(productsColumn, "relevantitems", "cartitems", orderId)

    //Orders where LookUpTable generated the Consequent set

    val generatedRulesByLookUp =
      rulesJoined
        .where(col("items").isNotNull)
        .drop("items")
        .select(
          col(productsColumn)
          , col("relevantitems")
          , col("cartitems")
          , col(orderId)
          , col("sumconsequent").as("consequent")
          , col("recommendedpos")
          , col("sumscore").as("netscore")
        )

    generatedRulesByLookUp.write.mode("Overwrite").parquet(outputPath + "/genFreqRulesByLookUp/")
    missingOrdersFromLookUp.write.mode("Overwrite").parquet(outputPath + "/missingOrders/")

    sumGeneratedRecommendations =
      RulesBasedRecommendations
        .generateRecommendations(missingOrdersFromLookUp
          , "cartitems"
          , rules
          , HyperParams.CartPageRecommendationParams.MAX_COMBINATIONS
          , HyperParams.CartPageRecommendationParams.DELIMITER
          , HyperParams.CartPageRecommendationParams.NUM_RECOMMENDATIONS)

  }

  def save(): Unit = {
    DFToParquet.putDF(outputPath + "/sumGeneratedRecommendations", sumGeneratedRecommendations)
  }

}
