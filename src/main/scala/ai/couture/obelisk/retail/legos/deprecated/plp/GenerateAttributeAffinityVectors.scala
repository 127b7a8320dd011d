package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.legos.BaseBlocksRevised
import org.apache.spark.ml.feature.{Bucketizer, QuantileDiscretizer}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.{DoubleType, IntegerType, StringType}

object GenerateAttributeAffinityVectors extends ArgumentsSetterUtils with BaseBlocksRevised {

  var interactionsDB, userClusters, productAttributes, resPLP, mrpdiscount, allClusterVectors,
    seginteractionsDBmd, catalogueinteractionsDBmd, inventoryHistory: DataFrame = _
  var useddate = ""
  var clusteringAlgoName = ""

  val filepath: String = s"/data/ecomm/storefront/processed/PLPOutputDate/${currDate}"

  /**
    * can be used to Load dataframes from parquet or other sources as required for a given job.
    * Use this to define all input df var's.
    */
  override def load(): Unit = {
    interactionsDB = ParquetToDF.getDF(Constants.DB_PRODUCT_INTERACTIONS_PATH)
    userClusters =
      // The path includes clusteringAlgoName, so setArguments must run before load or the
      // segmentation folder is empty.
      ParquetToDF.getDF(s"/data/ecomm/storefront/processed/segmentationFiles/${clusteringAlgoName}/${Constants.UserClusterMapping}")
        .select(Constants.STANDARD_COL_NAMES.USERID , Constants.STANDARD_COL_NAMES.CLUSTERID)
    productAttributes = ParquetToDF.getDF(Constants.PRODUCTS_LEGOS_PATH)
      .withColumnRenamed("itemid", "productid")
      .withColumnRenamed("similargrouplevel", "brickid")
    resPLP = ParquetToDF.getDF("/data/ecomm/storefront/processed/plpvarians_before_shuffle/GLRGlobalPLP")
      .select(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.BRICKID, "Algo", "prediction")
    mrpdiscount = ParquetToDF.getDF("/data/ecomm/storefront/processed/DiscountMRPPerDay")
    inventoryHistory = ParquetToDF.getDF(Constants.INVENTORY_HISTORY_LEGOS_PATH)
      .withColumnRenamed(Constants.STANDARD_COL_NAMES.ITEM_ID, Constants.STANDARD_COL_NAMES.PRODUCTID)
      .where(col(Constants.STANDARD_COL_NAMES.DATE) === lit(currDate))
  }

  override def setArguments(): Unit = {
    clusteringAlgoName = setArgument("clusteringAlgoName", "oneDigitPincodeClustering", args=taskConfigs)
  }

  /**
    * This can be used to define all the major data transformations required in a given job.
    * Use this to define all transformation instructions.
    */
  override def doTransformations(): Unit = {
    val liveProductIds = inventoryHistory.where(col("article_live_flag") === lit("Y")).select("productid").distinct()
    // A left join from the live products keeps every live product, even one with no PLP
    // prediction; its Algo and prediction are null.
    resPLP = liveProductIds.join(resPLP, Seq("productid"), "left")
    // If today's PLP output folder is missing, the previous day is used as the reference date, and
    // all later date filters follow useddate instead of currDate.
    if(HdfsUtils.existPath(filepath)) useddate = currDate else useddate = DateTimeUtil.getOldDateFromHere(1, currDate, "yyyy-MM-dd", "yyyy-MM-dd")
    val oneyearolddate = DateTimeUtil.getOldDateFromHere(365, useddate, "yyyy-MM-dd")
    // The window includes useddate itself: rows dated useddate price today's PLP ranking, and
    // earlier rows are joined to interactions.
    mrpdiscount = mrpdiscount.filter(col(Constants.STANDARD_COL_NAMES.DATE) >= oneyearolddate && col(Constants.STANDARD_COL_NAMES.DATE) <= useddate)
      .select(col(Constants.STANDARD_COL_NAMES.PRODUCTID), col("mrp").cast(DoubleType),
        col("weightedDiscountPercent").cast(DoubleType).as("discount"), col(Constants.STANDARD_COL_NAMES.DATE))
      .withColumn("discount", when(col("discount") < 0,0).otherwise(round(col("discount")))).distinct()
    // Interactions stop strictly before useddate, so the affinity vectors only use the past year
    // of history.
    interactionsDB = interactionsDB.select(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.USERID, Constants.STANDARD_COL_NAMES.DATE).filter(col(Constants.STANDARD_COL_NAMES.DATE) >= oneyearolddate && col(Constants.STANDARD_COL_NAMES.DATE) < useddate)
    // One arbitrary row is kept per product. Missing color or brand becomes "-" so it still counts
    // as its own value instead of being dropped at the end.
    productAttributes = productAttributes.select(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.BRICKID,
      "color","brandname","mrpbucket","pricebucket").dropDuplicates(Constants.STANDARD_COL_NAMES.PRODUCTID)
      .withColumnRenamed("mrpbucket","mrpbucket_pa").withColumnRenamed("pricebucket","discbucket_pa")
      .na.fill("-", Seq("color","brandname"))
    // Negative discounts were clamped to 0 above, because Bucketizer rejects values outside the
    // splits. A discount above 100 still falls outside them. Example: a 15% discount lies in
    // [11,21), so it gets bucket 2. A 100% discount gets bucket 10, because the last split is
    // inclusive.
    val bucketizer = new Bucketizer().setInputCol("discount").setOutputCol("discbucket")
      .setSplits(Array(0,10,11,21,31,41,51,61,71,81,91,100))
    mrpdiscount = bucketizer.transform(mrpdiscount)
    val discretizer = new QuantileDiscretizer()
      .setInputCol("mrp")
      .setOutputCol("mrpbucket")
      .setNumBuckets(10)
    // The decile edges are fitted on every product-day in the window, so buckets compare prices
    // across the whole year. The output is a bucket index stored as a double.
    mrpdiscount = discretizer.fit(mrpdiscount).transform(mrpdiscount)

    // Products each user cluster interacted with, enriched with price buckets and product attributes
    var clusterlevelproducts = userClusters.join(interactionsDB, Seq(Constants.STANDARD_COL_NAMES.USERID))
      .select(Constants.STANDARD_COL_NAMES.CLUSTERID, Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.DATE)
      .join(mrpdiscount.filter(col(Constants.STANDARD_COL_NAMES.DATE) < useddate), Seq(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.DATE),"left").drop("mrp","discount")
    // Casting to Integer before String turns 3.0 into "3". When the day-level bucket is missing,
    // the product's stored bucket is used instead, and discbucket defaults to "0".
    clusterlevelproducts = clusterlevelproducts.join(productAttributes, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID),"left")
      .withColumn("discbucket",col("discbucket").cast(IntegerType).cast(StringType)).withColumn("mrpbucket",col("mrpbucket").cast(IntegerType).cast(StringType))
      .withColumn("mrpbucket",when(col("mrpbucket").isNull && col("mrpbucket_pa").isNotNull,col("mrpbucket_pa"))
        .otherwise(col("mrpbucket"))).drop("mrpbucket_pa").withColumn("discbucket",when(col("discbucket").isNull && col("discbucket_pa").isNotNull,col("discbucket_pa"))
      .otherwise(col("discbucket"))).drop("discbucket_pa")
      .na.fill("0", Seq("discbucket")).drop(Constants.STANDARD_COL_NAMES.DATE)

    //Assigning cluster0 to all products so that the global affinity vectors are generated by the same steps as the segment-level ones
    var globalProds = interactionsDB.select(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.DATE)
      .join(mrpdiscount.filter(col(Constants.STANDARD_COL_NAMES.DATE) < useddate), Seq(Constants.STANDARD_COL_NAMES.PRODUCTID,Constants.STANDARD_COL_NAMES.DATE),"left").drop("mrp","discount")
      .join(productAttributes, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID),"left")
    globalProds = globalProds.withColumn("discbucket",col("discbucket").cast(IntegerType).cast(StringType)).withColumn("mrpbucket",col("mrpbucket").cast(IntegerType).cast(StringType))
      .withColumn("mrpbucket",when(col("mrpbucket").isNull && col("mrpbucket_pa").isNotNull,col("mrpbucket_pa"))
        .otherwise(col("mrpbucket"))).drop("mrpbucket_pa").withColumn("discbucket",when(col("discbucket").isNull && col("discbucket_pa").isNotNull,col("discbucket_pa"))
      .otherwise(col("discbucket"))).drop("discbucket_pa")
      .na.fill("0", Seq("discbucket")).withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID, lit("cluster0")).drop(Constants.STANDARD_COL_NAMES.DATE)

    /*******************
      * Segment-level Product Ranks
      *******************/
    //Aim: Considering only segment-level attributes that are relevant to each customer segment - brand, color, mrpbucket, discbucket, brickid
    //Step 1: Get all attributes for each product and explode to make pairs of (productid, attributeName, attributeValue)
    val keyAttribsSegment = Array("color","brandname","mrpbucket","discbucket",Constants.STANDARD_COL_NAMES.BRICKID)
    // posexplode yields the array position, which indexes keyAttribsSegment. The exploded array
    // must be built from this same array so that names and values stay aligned.
    val udfArrayIndexElementSegment = udf((index: Int) => keyAttribsSegment(index))
    val segmentVectors = clusterlevelproducts.select(col(Constants.STANDARD_COL_NAMES.PRODUCTID), col(Constants.STANDARD_COL_NAMES.CLUSTERID),
      posexplode(array(keyAttribsSegment.head, keyAttribsSegment.tail: _*)))
      .withColumn("attributeName", udfArrayIndexElementSegment(col("pos"))).withColumnRenamed("col","attributeValue")

    //Step 2: Calculate how many times an attributeValue was seen by a user segment
    seginteractionsDBmd = segmentVectors.groupBy("attributeValue",Constants.STANDARD_COL_NAMES.CLUSTERID,"attributeName")
      .agg(count(Constants.STANDARD_COL_NAMES.PRODUCTID).as("attributeFreq"))

    //Step 3: Calculate what fraction of times an attributeValue was seen by a user segment for each attributeName.
    val resSegmentVectors = seginteractionsDBmd.groupBy(Constants.STANDARD_COL_NAMES.CLUSTERID,"attributeName")
      .agg(sum("attributeFreq").as("total"))
      .join(seginteractionsDBmd, Seq(Constants.STANDARD_COL_NAMES.CLUSTERID,"attributeName"), "inner")
      .withColumn("attribProb", col("attributeFreq")/col("total"))

    //GLobal PLP Ranking Data Prep
    resPLP = resPLP
      .join(mrpdiscount.filter(col(Constants.STANDARD_COL_NAMES.DATE) === useddate).drop(Constants.STANDARD_COL_NAMES.DATE),Seq(Constants.STANDARD_COL_NAMES.PRODUCTID),"left")
    // The join is on both productid and brickid, so a product whose brickid differs between the
    // two sources gets null attributes.
    resPLP = resPLP.join(productAttributes, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.BRICKID),"left")
    resPLP = resPLP.withColumn("discbucket",col("discbucket").cast(IntegerType).cast(StringType)).withColumn("mrpbucket",col("mrpbucket").cast(IntegerType).cast(StringType))
      .withColumn("mrpbucket",when(col("mrpbucket").isNull && col("mrpbucket_pa").isNotNull,col("mrpbucket_pa"))
        .otherwise(col("mrpbucket"))).drop("mrpbucket_pa").withColumn("discbucket",when(col("discbucket").isNull && col("discbucket_pa").isNotNull,col("discbucket_pa"))
      .otherwise(col("discbucket"))).drop("discbucket_pa")
      .na.fill("0", Seq("discbucket")).withColumn("revenue", round(col("prediction") * ((lit(100) - col("discount"))/100) * col("mrp")))
    // row_number gives unique ranks within each Algo, and ties in prediction are ordered
    // arbitrarily.
    val windowgloballevel = Window.partitionBy("Algo").orderBy(desc("prediction"))
    resPLP = resPLP.withColumn("globalpredictedrank", row_number() over windowgloballevel)
      .withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID,lit("cluster0"))
      .select("Algo",Constants.STANDARD_COL_NAMES.PRODUCTID,Constants.STANDARD_COL_NAMES.BRICKID,"globalpredictedrank","color","brandname","mrpbucket","discbucket","revenue",Constants.STANDARD_COL_NAMES.CLUSTERID,"prediction")

    /*******************
      * Global Product Ranks
      *******************/
    //Step 1: Get all attributes for each product and explode to make pairs of (productid, attributeName, attributeValue)
    val catalogueVectors = globalProds.select(col(Constants.STANDARD_COL_NAMES.PRODUCTID), col(Constants.STANDARD_COL_NAMES.CLUSTERID),
      posexplode(array(keyAttribsSegment.head, keyAttribsSegment.tail: _*)))
      .withColumn("attributeName", udfArrayIndexElementSegment(col("pos"))).withColumnRenamed("col","attributeValue")

    //Step 2: Calculate how many times an attributeValue was seen in this cluster
    catalogueinteractionsDBmd = catalogueVectors.groupBy("attributeValue",Constants.STANDARD_COL_NAMES.CLUSTERID,"attributeName")
      .agg(count(Constants.STANDARD_COL_NAMES.PRODUCTID).as("attributeFreq"))

    //Step 3: Calculate what fraction of times an attributeValue was seen in the cluster for each attributeName.
    val resCatalogueVectors = catalogueinteractionsDBmd.groupBy(Constants.STANDARD_COL_NAMES.CLUSTERID,"attributeName")
      .agg(sum("attributeFreq").as("total"))
      .join(catalogueinteractionsDBmd, Seq(Constants.STANDARD_COL_NAMES.CLUSTERID,"attributeName"), "inner")
      .withColumn("attribProb", col("attributeFreq")/col("total"))

    // union matches columns by position, which holds because both sides come from identical steps.
    // Here na.drop removes null attributeValues. Their counts were already added to total, so the
    // remaining probabilities for a cluster and attribute can sum to less than 1. Example: red 30,
    // blue 60 and null 10 give red 0.3.
    allClusterVectors = resSegmentVectors.union(resCatalogueVectors).select(Constants.STANDARD_COL_NAMES.CLUSTERID,"attributeName", "attributeValue", "attribProb").na.drop
  }

  /**
    * This can be used to Save/persist dataframes to parquet or other sink as required for a given job.
    * Use this to define all final write or save operations on output dfs from the transformations step.
    */
  override def save(): Unit = {
    // repartition(1) writes each output as a single parquet file.
    DFToParquet.putDF(s"/data/ecomm/storefront/processed/PLPShuffling/${clusteringAlgoName}/AllclusterAffinityVectors", allClusterVectors.repartition(1))
    DFToParquet.putDF(s"/data/ecomm/storefront/processed/PLPShuffling/${clusteringAlgoName}/GlobalRanking", resPLP.repartition(1))
  }
}
