/*
 * Groups users into segments by the set of l1name categories of the products they interacted with
 * in the year before a chosen date. The result is a user-to-cluster mapping and a table that
 * describes each cluster. load fills the shared DataFrame vars from parquet, doTransformations
 * narrows, joins and overwrites them, and save writes two of them, so the three must run in that
 * order. Segments are ranked by distinct user count, and users are mapped only to the first ten
 * ranked segments.
 */
package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.retail.legos.BaseBlocksRevised
import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.utils.DateTimeUtil
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._


object GenerateUserSegments extends ArgumentsSetterUtils with BaseBlocksRevised {

  var interactionsDB : DataFrame = _
  var productAttributes : DataFrame = _
  var brickDetails : DataFrame = _
  var mrpdiscount: DataFrame = _

  var userSegmentMapping : DataFrame = _
  var userSegments : DataFrame = _

  var uuidMap : DataFrame =_

  /**
   * Only whether this path exists is checked; its contents are never read.
   */
  val filepath = s"/data/ecomm/acmeshop/processed/PLPOutputDate/$currDate"

  var useddate = ""

  override def load(): Unit = {
    interactionsDB = ParquetToDF.getDF("/data/ecomm/acmeshop/processed/interactionsDB")
    productAttributes = ParquetToDF.getDF("/data/ecomm/acmeshop/processed/productAttributesLegosFNL").withColumnRenamed("itemid","productid").withColumnRenamed("similargrouplevel","brickid")
    brickDetails = ParquetToDF.getDF("/data/ecomm/acmeshop/metadata/BrickDetailsLegos")
    uuidMap = ParquetToDF.getDF("/data/ecomm/acmeshop/processed/usertouuid").select(Constants.STANDARD_COL_NAMES.USERID, "uuid")

  }

  override def setArguments(): Unit = {

  }

  override def doTransformations(): Unit = {

 // Fall back to the previous day when no PLP output exists for the current date
 if(HdfsUtils.existPath(filepath))
   useddate = currDate
 else
   useddate = DateTimeUtil.getOldDateFromHere(1, currDate, "yyyy-MM-dd", "yyyy-MM-dd")

    // The window covers the 365 days before useddate, and useddate itself is excluded by the
    // strict bound below.
    val oneyearolddate = DateTimeUtil.getOldDateFromHere(365, useddate, "yyyy-MM-dd")

    brickDetails = brickDetails.select("l1name","similargrouplevel").distinct()
    brickDetails = brickDetails.withColumnRenamed("similargrouplevel" , "brickid")

    productAttributes = productAttributes.select("productid","brickid").distinct()
    productAttributes = productAttributes.join(brickDetails , Seq("brickid") , "left")

    interactionsDB = interactionsDB.select("productid", "userid", "date").filter(col("date") >= oneyearolddate && col("date") < useddate)
    // Keeps one brick row per product, so the left join yields a single l1name per interaction;
    // which row survives is not fixed.
    productAttributes = productAttributes.dropDuplicates(Seq("productid"))

    val allusersdata = interactionsDB.join(productAttributes , Seq("productid") , "left")
    // A user with interactions in categories A, B and A gets the set [A, B], and users with equal
    // sets share a segment.
    val segmentDistribution = allusersdata.groupBy("userid").agg(collect_set("l1name").as("clusterFeatures"))
    userSegments = segmentDistribution.groupBy("clusterFeatures").agg(countDistinct("userid").as("userCount")).sort(desc("userCount"))
    val myWindow = Window.orderBy(desc("userCount"))
    // Tied userCount values still get distinct rn in no set order, so counts 50, 30 and 30 become
    // cluster1, cluster2 and cluster3.
    userSegments = userSegments.withColumn("rn" , row_number().over(myWindow))
    userSegments = userSegments.withColumn("clusterid", concat(lit("cluster"), col("rn")))


    userSegmentMapping = segmentDistribution.select("userid","clusterFeatures").join(userSegments.select("clusterFeatures","clusterid").limit(10), Seq("clusterFeatures"))
    // This inner join drops users that have no entry in uuidMap.
    userSegmentMapping = userSegmentMapping.join(uuidMap,Seq(Constants.STANDARD_COL_NAMES.USERID))

  }

  override def save(): Unit = {
    DFToParquet.putDF(s"/data/ecomm/acmeshop/processed/segmentationFiles/${Constants.UserClusterMapping}" , userSegmentMapping)
    // All segments are written here with their rn, including those beyond the ten mapped above.
    DFToParquet.putDF("/data/ecomm/acmeshop/processed/segmentationFiles/userClustersDescription" , userSegments)
  }

}
