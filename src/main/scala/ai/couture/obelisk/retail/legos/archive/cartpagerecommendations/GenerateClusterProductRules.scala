/*
 * Mines association rules in two stages: first between product clusters ("brickid") across orders,
 * then, for each cluster rule, from the antecedent clusters to individual products of the
 * consequent clusters. Orders and product attributes are read as Parquet, every column is cast to
 * string, and FP-Growth runs on per-order cluster sets to give cluster frequent itemsets and
 * cluster-to-cluster rules. Each cluster rule then drives its own product-level FP-Growth run,
 * scored with PMI and NPMI and written to its own folder under "rules". save must run after
 * doTransformations, since it reads those folders and the cluster itemsets kept in a field.
 */
package ai.couture.obelisk.retail.legos.archive.cartpagerecommendations

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.maths.evaluationmetrics.informationretrieval.MutualInformationMetrics
import ai.couture.obelisk.commons.ml.algorithms.frequentpatternmining.highlevel.FrequentPatternMining
import ai.couture.obelisk.retail.legos.{BaseBlocks, HyperParams}
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{col, _}
import org.apache.spark.sql.types.StringType
import org.apache.spark.sql.{DataFrame, SaveMode}

import scala.collection.JavaConverters._
import breeze.linalg.max

/**
 * Keeps loaded and derived DataFrames in mutable fields so load, doTransformations and save can
 * pass data to each other.
 */
object GenerateClusterProductRules extends ArgumentsSetterUtils with BaseBlocks{

  var ordersData: DataFrame = _
  var products: DataFrame = _
  var upi:DataFrame = _
  /**
   * Set by doTransformations and read by save, so save fails if doTransformations has not run
   * first.
   */
  var clusterFreqItemSets: DataFrame = _
  var clusterToProductRules: DataFrame = _

  override def load(): Unit = {
    // Each row is one order line holding the order id, product SKU and cluster id columns used
    // below.
    ordersData = ParquetToDF.getDF("/Archive/analyst/retailerUPI")
    products = ParquetToDF.getDF("/data/newcomm/retailer/processed/productAttributes")
  }

  override def doTransformations(): Unit = {
    val orderId = "saleid"
    val itemsColumn = "products"
    val productColumn = "productskuid"
    val clusterColumn = "brickid"

    // Casts every column to string so ids read through getString and compared by isin match across
    // both tables.
    ordersData = ordersData.columns.foldLeft(ordersData){(memoDF, colName) =>
      memoDF.withColumn(
        colName,
        col(colName).cast(StringType)
      )
    }

    products = products.columns.foldLeft(products){(memoDF, colName) =>
      memoDF.withColumn(
        colName,
        col(colName).cast(StringType)
      )
    }

    val pmiMetric = udf((associationProbability: Double, antecedentProbability: Double, consequentProbability: Double) =>
      MutualInformationMetrics.PMIMetric(associationProbability, antecedentProbability, consequentProbability))


    /**-------------------------------------------------------------------------------*/
    /**-------- Generates Cluster to Cluster rules -----------*/
    /**-------------------------------------------------------------------------------*/

    val w1 = Window.partitionBy().orderBy(orderId)

    // One row per order holding its distinct clusters; the empty partitionBy moves all rows into
    // one partition to number the orders.
    val clusterData = ordersData.groupBy(orderId).agg(collect_set(col(clusterColumn)).as("clusters")).withColumn("ordernumber", row_number().over(w1))

    // Collected to the driver as order id to cluster list, then inverted just below into cluster
    // to order ids for intersecting orders by cluster.
    val clusterMap = clusterData.select(orderId, "clusters").rdd.map(x=> x.getString(0) -> x.getList[String](1).asScala.toList).collectAsMap()

    // cluster -> ids of the orders containing it
    val clusterOrderIndex = clusterMap.flatten {case (k,vs) => vs.map((_, k))}.groupBy(_._1).mapValues(_.map(_._2).toList)

    val numOfClusters = products.select(clusterColumn).dropDuplicates().count()

    // Minimum support is the number of distinct clusters divided by the number of order rows, not
    // orders; 50 clusters over 10,000 rows gives 0.005.
    val support = numOfClusters/ordersData.count().toDouble

    // The confidence threshold comes from the CLUSTER_TO_PRODUCT_SUPPORT parameter.
    val FPMClusterToCluster = new FrequentPatternMining()
      .FPGrowth()
      .setConfidence(HyperParams.CartPageRecommendationParams.CLUSTER_TO_PRODUCT_SUPPORT)
      .setItemsCol("clusters")
      .setItemDelimiter(HyperParams.CartPageRecommendationParams.DELIMITER)
      .setSupport(support)
      .setItemOrders(clusterData)

    FPMClusterToCluster.fit()

    val clusterFreqItemSets = FPMClusterToCluster.getFrequentItemSets

    val clusterFpmRules = FPMClusterToCluster.getAssociationRules()

    DFToParquet.putDF(s"$outputPath/clusterFreqItemSets",clusterFreqItemSets)
    DFToParquet.putDF(s"$outputPath/clusterToCLusterRules",clusterFpmRules)

    this.clusterFreqItemSets = clusterFreqItemSets

    /**-------------------------------------------------------------------------------*/
    /**-------- Calculates Association Rules for each Cluster to Cluster -------------*/
    /**-------------------------------------------------------------------------------*/

    val productToClusterMap = products.select(productColumn,clusterColumn).collect().map(x=>(x.getString(0),x.getString(1))).toMap

    val productToCluster  = udf((products: Seq[String]) => products.toArray.map(product => if(productToClusterMap.keys.toList.contains(product)) productToClusterMap(product) else "0").distinct)

    // Rules are collected to the driver and made a parallel collection, so each rule's Spark jobs
    // below are launched concurrently from driver threads.
    val clusterRules = clusterFpmRules.select(col("antecedent"),col("consequent")).collect().map(x => (x.getString(0),x.getString(1))).toList.par

    clusterRules.foreach(clusterRule =>{

      val antecedent = clusterRule._1
      val consequent = clusterRule._2

      // appends the rule's antecedent to each order's item list
      def addValue = udf[collection.Seq[String], Seq[String]](_ ++ Array(antecedent))

      val startTimeMillis = System.currentTimeMillis()

      // Antecedent and consequent strings hold DELIMITER-joined cluster ids, split here into one
      // sorted list of every cluster in the rule.
      val ruleClusters = (antecedent.split(HyperParams.CartPageRecommendationParams.DELIMITER).toList ::: consequent.split(HyperParams.CartPageRecommendationParams.DELIMITER).toList).sorted

      // Orders that contain every cluster of the rule, found by intersecting the per-cluster order
      // lists; for a rule A to B, orders holding A only or B only are excluded.
      val filterOrders = (ruleClusters.map(cluster => clusterOrderIndex(cluster))).reduce((a,b) => a intersect b)

      // Used only to count the distinct products of the rule's clusters for the support threshold.
      val filteredProducts = products.filter(col(clusterColumn) isin (ruleClusters:_*))

      /**-------------------------------------------------------------------------------*/
      /**-------- Calculates the Association Rules for Products in Cluster -------------*/
      /**-------------------------------------------------------------------------------*/

      var filterOrdersData = ordersData
        .filter(col(orderId) isin (filterOrders:_*))
        .withColumn(
        productColumn,
        when(col(clusterColumn) isin (antecedent.split(HyperParams.CartPageRecommendationParams.DELIMITER):_*),lit(null) )
          .otherwise(col(productColumn))
      )
        .na.drop()

      // Rows in antecedent clusters were nulled and dropped above, so each basket holds only
      // non-antecedent products plus the whole antecedent string as one extra item, letting rules
      // read antecedent token to products.
      filterOrdersData = filterOrdersData.groupBy(orderId).agg(collect_set(productColumn).as(itemsColumn))
        .withColumn(itemsColumn,addValue(col(itemsColumn)))

      val ordersCount = filterOrdersData.count()

      val distinctProducts = filteredProducts.select(productColumn).dropDuplicates().count()

      // Support is the larger of one over the product count and 0.01: 40 products give 0.025,
      // while 500 products give 0.01.
      val minSupport = max(1.0/distinctProducts,0.01)

      val FPMClusterToProduct = new FrequentPatternMining()
        .FPGrowth()
        .setConfidence(0.5)
        .setItemsCol("products")
        .setItemDelimiter(HyperParams.CartPageRecommendationParams.DELIMITER)
        .setSupport(minSupport)
        .setItemOrders(filterOrdersData)

      val model = FPMClusterToProduct.fit()

      val freqItemSets0 = FPMClusterToProduct.getFrequentItemSets

      val fpmRules = FPMClusterToProduct.getAssociationRules()

      // Renamed so the join below can match an itemset's items string to a rule's consequent
      // string.
      var freqItemSets = freqItemSets0.withColumnRenamed("items",itemsColumn)


      // Counts shared elements of two string sequences; checkconsequnt adds the count both ways,
      // and the filter keeps rules whose result is zero.
      val diffUDF = udf { (a: Seq[String], b: Seq[String]) =>
        a.intersect(b).length
      }

      val startTimeMillis2 = System.currentTimeMillis()

      var assocRules =fpmRules.withColumn("consequentclusters",split(col("consequent"),HyperParams.CartPageRecommendationParams.DELIMITER))
        .withColumn("ruleantecedent",lit(antecedent))
        .withColumn("ruleconsequent",lit(consequent.split(HyperParams.CartPageRecommendationParams.DELIMITER)))
        .withColumn("checkconsequnt",lit(diffUDF(col("consequentclusters"), col("ruleconsequent")) + diffUDF(col("ruleconsequent"), col("consequentclusters"))))

      // Keeps only rules whose antecedent is exactly the antecedent token; with antecedent
      // frequency fixed at 1, association frequency equals confidence, and probabilities divide by
      // the basket count, so confidence 0.6 over 200 baskets gives 0.003.
      assocRules = assocRules.filter(col("checkconsequnt")===0)
        .filter(col("ruleantecedent")===col("antecedent"))
        .withColumn("antecedentfrequency",lit(1))
        .join(freqItemSets, assocRules("consequent") === freqItemSets(itemsColumn),"left").drop(itemsColumn)
        .withColumnRenamed("freq","consequentfrequency")
        .withColumn("totalfrequency",lit(ordersCount))
        .withColumn("antecedentprobability",col("antecedentfrequency")/col("totalfrequency"))
        .withColumn("consequentprobability",col("consequentfrequency")/col("totalfrequency"))
        .withColumn("associationfrequency",col("confidence")*col("antecedentfrequency"))
        .withColumn("associationprobability",col("associationfrequency")/col("totalfrequency"))
        .withColumn("mutualinformation",pmiMetric(col("associationprobability"),col("antecedentprobability"),col("consequentprobability")))
        .withColumn("pmi", round(col("mutualinformation._1"),5))
        .withColumn("npmi",round(col("mutualinformation._2"),3))
        .select(col("antecedent"),col("consequent"),col("confidence"),col("pmi"),col("npmi"))
        .dropDuplicates()

      println(fpmRules.count(),"check")

      // Each rule writes its own folder, named from the antecedent with ":" replaced by "_", then
      // "__" and the consequent, overwriting earlier output for that rule.
      DFToParquet.putDF(s"$outputPath/rules/"+antecedent.replace(":","_")+"__"+consequent,assocRules,SaveMode.Overwrite)

      val endTimeMillis = System.currentTimeMillis()
      val durationSeconds = (endTimeMillis - startTimeMillis)/1000

      val endTimeMillis2 = System.currentTimeMillis()
      val durationSeconds2 = (endTimeMillis2 - startTimeMillis2)/1000

    })

  }

  override def save(): Unit = {
    // Reads every per-rule folder back through a wildcard path, merging them into one table.
    clusterToProductRules = ParquetToDF.getDF(s"$outputPath/rules/*")
    // Rewrites the cluster itemsets with the items column renamed "products" and split on
    // DELIMITER into an array.
    DFToParquet.putDF(s"$outputPath/clusterFreqItemSets",clusterFreqItemSets.withColumnRenamed("items","products").withColumn("products",split(col("products"),HyperParams.CartPageRecommendationParams.DELIMITER)))
    DFToParquet.putDF(s"$outputPath/clusterToProductRules",clusterToProductRules)
  }
}
