package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.io.{DFToParquet, ParquetToDF}
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{broadcast, col, countDistinct, desc, row_number, when, sum => SUM}
import ai.couture.obelisk.commons.Constants._
import ai.couture.obelisk.commons.io.ArgumentsSetterUtils
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.legos.HyperParams.BrickClustersParams

object AssignClusterIdsUsingSalesThreshold extends ArgumentsSetterUtils with BaseBlocks {

    /**
     * Creates product clusters based on cumulative sales ratio:
     * - Calculate cumulative sales ratio for each (sorted) product in each Brick
     * - Segregate best-selling, average-selling, and low-selling products based on configurable cumulative sales ratio thresholds
     *
     * argument(s): output path, where the clusterIds for each Product is saved
     */
    val yestDate: String = DateTimeUtil.getOldDate(1)
    /**
     * These dates are computed once, when the object is initialised, not on each execute call.
     */
    val oneMonthOldDate: String = DateTimeUtil.getOldMonthDate(BrickClustersParams.numMonthsOfDataForClustering)
    var productDailyMetrics, validBricks, productWithSalesRatio, productWithClusterId: DataFrame = _

    def execute(args: Array[String]): Unit = {
        // Throws if no argument is given.
        outputPath = args(0)
        load()
        doTransformations()
        save()
    }

    override def load(): Unit = {
        // Nulls become 0 so that a product whose purchases are all null sums to 0 rather than
        // null.
        productDailyMetrics = ParquetToDF.getDF(PRODUCT_INTERACTION_METRICS_PATH)
            .select(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.ITEM_HIERARCHY, "TotalPurchasesPerDay")
            .filter(col(STANDARD_COL_NAMES.DATE) between(oneMonthOldDate, yestDate))
            .na.fill(0.0, Seq("TotalPurchasesPerDay"))

        // Products in bricks below the live-product minimum are removed by the inner join.
        validBricks = ParquetToDF.getDF(PRODUCTS_PATH)
            .transform(filterLiveProducts)
            .groupBy(STANDARD_COL_NAMES.ITEM_HIERARCHY)
            .agg(countDistinct(STANDARD_COL_NAMES.ITEM_ID) as "numliveproducts")
            .filter(col("numliveproducts") >= BrickClustersParams.minLiveProductsForClustering)
            .select(STANDARD_COL_NAMES.ITEM_HIERARCHY)
            .distinct()
    }

    /**
     * Example: a brick's purchases of 50, 30 and 20 give cumSalesRatio 0.5, 0.8 and 1.0; with a
     * first threshold of 0.6 only the top product gets cluster 1. Bricks whose total sales are
     * zero are dropped to avoid dividing by zero, so their products get no cluster.
     */
    override def doTransformations(): Unit = {
        //Windows to calculate cumulative sales
        val brickWindow = Window.partitionBy(STANDARD_COL_NAMES.ITEM_HIERARCHY)
        // Ties in purchase are broken arbitrarily, so which of two equal sellers gets the lower
        // cumSalesRatio can vary between runs.
        val orderedBrickWindow = Window.partitionBy(STANDARD_COL_NAMES.ITEM_HIERARCHY).orderBy(desc("purchase"))
        // Ordering by the row_number rank instead of by purchase gives tied products distinct
        // running sums; the default frame then sums from the first row through the current one.
        val orderedBrickWindowOnRank = Window.partitionBy(STANDARD_COL_NAMES.ITEM_HIERARCHY).orderBy("productRank")

        /***
         * Get Sales ratio for each product within a Brick with products ordered by decreasing sales
         * cumSalesRatio = ratio of prev_cum sales + current product sales to total brick sales
         */
        productWithSalesRatio = productDailyMetrics
            .join(broadcast(validBricks), Seq(STANDARD_COL_NAMES.ITEM_HIERARCHY), "inner")
            .groupBy(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.ITEM_HIERARCHY).agg(SUM("TotalPurchasesPerDay") as "purchase")
            .withColumn("brickSales", SUM("purchase").over(brickWindow)).filter(col("brickSales") =!= 0.0)
            .withColumn("productRank", row_number().over(orderedBrickWindow))
            .withColumn("cumSales", SUM("purchase").over(orderedBrickWindowOnRank))
            .withColumn("cumSalesRatio", col("cumSales") / col("brickSales"))
            .select(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.ITEM_HIERARCHY, "cumSalesRatio")

        /***
         * assign Levels to each Product based on where they lie in cumSalesRatio:
         * clusterIds: 1,2,3 ( 1 is highest selling and 3 is lowest selling Products)
         */
        productWithClusterId = productWithSalesRatio
            .withColumn(STANDARD_COL_NAMES.CLUSTERID, when(col("cumSalesRatio").<=(BrickClustersParams.thresholdForFirstCluster), 1)
            .when(col("cumSalesRatio") > BrickClustersParams.thresholdForFirstCluster && col("cumSalesRatio") <= BrickClustersParams.thresholdForSecondCluster, 2)
            .otherwise(3)).drop("cumSalesRatio")
    }

    override def save(): Unit =
        DFToParquet.putDF(s"$outputPath/ProductSalesProfileClusters", productWithClusterId)

}
