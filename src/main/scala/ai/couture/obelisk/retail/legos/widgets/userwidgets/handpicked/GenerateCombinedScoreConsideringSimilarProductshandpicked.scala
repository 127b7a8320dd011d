/*
 * Scores products similar to each user's seed products, keeping only similar products that are
 * live in inventory on currdate and that the user has not touched recently, then keeps each user's
 * top topproductscutoff. setArguments picks the date, cutoff and level, and load fills the
 * object's shared DataFrame fields from them, so it must run first. doTransformations chains joins
 * and checkpoints each stage under intermediate paths, and save then deletes those paths. Level 1
 * seeds from interaction scores. Other levels seed from the usersimilarproductscore input, and
 * only for users who have fewer than the cutoff.
 */
package ai.couture.obelisk.retail.legos.widgets.userwidgets.handpicked

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.retail.legos.{BaseBlocks, HyperParams}
import ai.couture.obelisk.retail.legos.HyperParams.B2CHandPicked.HandPickedINIT
import org.apache.spark.ml.feature.QuantileDiscretizer
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._

object GenerateCombinedScoreConsideringSimilarProductshandpicked extends ArgumentsSetterUtils with BaseBlocks {

  var currdate: String = _
  var userproductinteractionscore: DataFrame = _
  var similarItemsEnsemble: DataFrame = _
  var usersimilarproductscoredf: DataFrame = _
  var userrecentproducts: DataFrame = _
  var inventoryHistory: DataFrame = _
  var usersimilarproductscorequantiledistributiondf: DataFrame = _
  /**
   * Caps the ranked products kept per user; above level 1 it also picks which users are
   * reprocessed.
   */
  var topproductscutoff: Int = _
  /**
   * Chooses the seed input in load and is written as a literal "level" column on every output row.
   */
  var level: Int = _

  /**
    * Use this to set Argument Variables in your Block
    * Example fetching from arguments or config or default values
    */
  override def setArguments(): Unit = {
    // When no currdate argument is given, the value stored under HandPickedINIT is used. It must
    // match the inventory date format. A "None" currdate falls back to currDate.
    currdate = setArgument("currdate", HdfsUtils.getObject(HandPickedINIT).toString)
    if (currdate == "None") currdate = currDate
    topproductscutoff = setArgument("topproductscutoff", HyperParams.B2CHandPicked.Topproductscutoff)
    level = setArgument("level", 1)
  }

  /**
    * Use this to Load Input from various sources
    * and assign it to variables
    */
  override def load(): Unit = {
    if (level == 1) {
      userproductinteractionscore = ParquetToDF.getDF(
        setInputPath("userproductinteractionscore", taskConfigs))
    }
    else {
      // Reshapes similar-product rows into the level-1 layout, so (u1, p2, 0.5) becomes product p2
      // with interaction score 0.5 for the join below.
      userproductinteractionscore = ParquetToDF.getDF(setInputPath("usersimilarproductscore", taskConfigs))
        .select(Constants.STANDARD_COL_NAMES.USERID, HyperParams.B2CHandPicked.SIMILAR_PRODUCT_ID, "usersimilarproductscore")
        .toDF(Constants.STANDARD_COL_NAMES.USERID, Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.INTERACTION_SCORE)

      // Users with fewer distinct seed products than the cutoff; with a cutoff of 10, a user with
      // 7 is kept and one with 10 is dropped.
      val usersdonthavetopsmiliarproducts = userproductinteractionscore.groupBy(Constants.STANDARD_COL_NAMES.USERID)
        .agg(countDistinct(Constants.STANDARD_COL_NAMES.PRODUCTID).as("productscount"))
        .filter(col("productscount") < topproductscutoff)
        .select(Constants.STANDARD_COL_NAMES.USERID)

      //only users who don't have enough similar products yet
      userproductinteractionscore = userproductinteractionscore.join(usersdonthavetopsmiliarproducts,
        Seq(Constants.STANDARD_COL_NAMES.USERID))
    }

    // Renames to product/similar-product pairs with netscore as the similarity weight; productid
    // is the join key against the seed rows.
    similarItemsEnsemble = ParquetToDF.getDF(setInputPath("similarItemsEnsemble", taskConfigs))
      .select(Constants.STANDARD_COL_NAMES.ITEM_ID, Constants.STANDARD_COL_NAMES.SIMILAR_ITEM_ID, "netscore")
      .toDF(Constants.STANDARD_COL_NAMES.PRODUCTID, HyperParams.B2CHandPicked.SIMILAR_PRODUCT_ID, "netscore");

    // Named as the similar-product column so the leftanti join in doTransformations can match
    // recent products against candidates.
    userrecentproducts = ParquetToDF.getDF(setInputPath("userrecentproducts", taskConfigs))
      .select(Constants.STANDARD_COL_NAMES.USERID, Constants.STANDARD_COL_NAMES.PRODUCTID)
      .toDF(Constants.STANDARD_COL_NAMES.USERID, HyperParams.B2CHandPicked.SIMILAR_PRODUCT_ID)
      .distinct()

    //inventory
    inventoryHistory = ParquetToDF.getDF(Constants.LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH)
      .where(col(Constants.STANDARD_COL_NAMES.DATE) === lit(currdate))

  }

  /*
  * Use this to do Transformations and Actions
  * and assign outputs to Global variables
  */
  override def doTransformations(): Unit = {

    // Live item ids from the currdate inventory, renamed so the inner join drops every pair whose
    // similar product is not live.
    val liveProductIds = inventoryHistory.select(Constants.STANDARD_COL_NAMES.ITEM_ID)
      .toDF(HyperParams.B2CHandPicked.SIMILAR_PRODUCT_ID)
      .distinct()

    similarItemsEnsemble = similarItemsEnsemble.join(liveProductIds, Seq(HyperParams.B2CHandPicked.SIMILAR_PRODUCT_ID))

    // Writing and rereading parquet materialises the stage and cuts the Spark lineage before the
    // next join; every intermediate path is removed in save.
    DFToParquet.putDF(setOutputPath("usersimilarproductscore", "usersimilarproductscore", taskConfigs) + "intermediate/1", similarItemsEnsemble)
    similarItemsEnsemble = ParquetToDF.getDF(setOutputPath("usersimilarproductscore", "usersimilarproductscore", taskConfigs) + "intermediate/1")

    // Inner join on the seed product, so users whose seeds have no live similar items produce no
    // rows.
    usersimilarproductscoredf = userproductinteractionscore
      .join(similarItemsEnsemble, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID)) //u1,p1 join p1,p2,0.98

    DFToParquet.putDF(setOutputPath("usersimilarproductscore", "usersimilarproductscore", taskConfigs) + "intermediate/2", usersimilarproductscoredf)
    usersimilarproductscoredf = ParquetToDF.getDF(setOutputPath("usersimilarproductscore", "usersimilarproductscore", taskConfigs) + "intermediate/2")

    // removing the products that user has already interacted with recently
    usersimilarproductscoredf = usersimilarproductscoredf.join(userrecentproducts,
      Seq(Constants.STANDARD_COL_NAMES.USERID, HyperParams.B2CHandPicked.SIMILAR_PRODUCT_ID), "leftanti")

    DFToParquet.putDF(setOutputPath("usersimilarproductscore", "usersimilarproductscore", taskConfigs) + "intermediate/4", usersimilarproductscoredf)
    usersimilarproductscoredf = ParquetToDF.getDF(setOutputPath("usersimilarproductscore", "usersimilarproductscore", taskConfigs) + "intermediate/4")

    // Weights each seed's interaction score by netscore and sums over seeds. For example, p1
    // (score 2, netscore 0.5 to p2) and p3 (score 1, netscore 0.4 to p2) give p2 a score of
    // 2*0.5+1*0.4 = 1.4.
    usersimilarproductscoredf = usersimilarproductscoredf
      .withColumn(HyperParams.B2CHandPicked.usersimilarproductscore, col(Constants.STANDARD_COL_NAMES.INTERACTION_SCORE) * col("netscore"))
      .groupBy(Constants.STANDARD_COL_NAMES.USERID, HyperParams.B2CHandPicked.SIMILAR_PRODUCT_ID)
      .agg(sum(HyperParams.B2CHandPicked.usersimilarproductscore).as(HyperParams.B2CHandPicked.usersimilarproductscore))

    DFToParquet.putDF(setOutputPath("usersimilarproductscore", "usersimilarproductscore", taskConfigs) + "intermediate/5", usersimilarproductscoredf)
    usersimilarproductscoredf = ParquetToDF.getDF(setOutputPath("usersimilarproductscore", "usersimilarproductscore", taskConfigs) + "intermediate/5")

    // row_number gives distinct ranks even for tied scores, so each user keeps at most
    // topproductscutoff rows and ties fall in no fixed order.
    val userwindow = Window.partitionBy(Constants.STANDARD_COL_NAMES.USERID).orderBy(col(HyperParams.B2CHandPicked.usersimilarproductscore).desc)

    // keep the top topproductscutoff products for each user
    usersimilarproductscoredf = usersimilarproductscoredf
      .withColumn("rank", row_number().over(userwindow))
      .filter(col("rank") <= topproductscutoff)
      .select(Constants.STANDARD_COL_NAMES.USERID, HyperParams.B2CHandPicked.SIMILAR_PRODUCT_ID, HyperParams.B2CHandPicked.usersimilarproductscore, "rank")
      .withColumn("level", lit(level))

    // Final output, reread so that the count and the distribution below work from the stored data.
    DFToParquet.putDF(setOutputPath("usersimilarproductscore", "usersimilarproductscore", taskConfigs), usersimilarproductscoredf)
    usersimilarproductscoredf = ParquetToDF.getDF(setOutputPath("usersimilarproductscore", "usersimilarproductscore", taskConfigs))

    // The distribution is built only when there are rows. Otherwise the quantile field keeps its
    // earlier value, which is null on a first run.
    if (usersimilarproductscoredf.count() > 0) {
      val usersimilarproductscoredistributiondf = usersimilarproductscoredf
        .groupBy(Constants.STANDARD_COL_NAMES.USERID)
        .agg(countDistinct(HyperParams.B2CHandPicked.SIMILAR_PRODUCT_ID).as("numberofsimilarproducts"))
        .orderBy("numberofsimilarproducts")

      // Buckets users by how many similar products they got, using approximate quantiles. When
      // counts repeat, duplicate split points merge and fewer than 10 buckets can result.
      val discretizer = new QuantileDiscretizer()
        .setInputCol("numberofsimilarproducts")
        .setOutputCol("quantile")
        .setNumBuckets(10)

      usersimilarproductscorequantiledistributiondf = discretizer.fit(usersimilarproductscoredistributiondf).transform(usersimilarproductscoredistributiondf)

      DFToParquet.putDF(setOutputPath("usersimilarproductscore", "usersimilarproductscore", taskConfigs) + "intermediate/6", usersimilarproductscorequantiledistributiondf)
      usersimilarproductscorequantiledistributiondf = ParquetToDF.getDF(setOutputPath("usersimilarproductscore", "usersimilarproductscore", taskConfigs) + "intermediate/6")

      // One row per bucket with the smallest and largest product count and the number of users,
      // stored in a column that keeps the user-id name.
      usersimilarproductscorequantiledistributiondf = usersimilarproductscorequantiledistributiondf
        .groupBy("quantile")
        .agg(min("numberofsimilarproducts").as("lowerrange_numberofsimilarproducts"),
          max("numberofsimilarproducts").as("higherrange_numberofsimilarproducts"),
          countDistinct(Constants.STANDARD_COL_NAMES.USERID).as(Constants.STANDARD_COL_NAMES.USERID))
        .orderBy(asc("quantile"))

      DFToParquet.putDF(setOutputPath("usersimilarproductscore", "usersimilarproductscore", taskConfigs) + "quantiledistribution", usersimilarproductscorequantiledistributiondf)
    }
  }

  /**
    * Use this to Save Output to various sources
    * from the variables
    */
  override def save(): Unit = {
    // Deletes the checkpoints written with the intermediate suffix; the final output and the
    // quantile distribution are written to other paths.
    HdfsUtils.delete(setOutputPath("usersimilarproductscore", "usersimilarproductscore", taskConfigs) + "intermediate")
  }
}
