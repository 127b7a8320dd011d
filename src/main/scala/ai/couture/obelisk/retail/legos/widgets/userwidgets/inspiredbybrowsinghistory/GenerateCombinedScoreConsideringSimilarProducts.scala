/*
 * Builds, for each user, a ranked list of live products similar to ones the user interacted with,
 * and writes it under the usersimilarproductscore output path. The fields below are shared state:
 * setArguments fills the settings, load fills the input DataFrames, doTransformations reads both
 * to produce the ranked output and a quantile summary, and save removes the scratch folders. The
 * calls therefore need that order. A level of 1 seeds the expansion from raw interaction scores. A
 * later level reuses an earlier run's output as its seed, but only for users and groups that fell
 * short of the cutoffs.
 */
package ai.couture.obelisk.retail.legos.widgets.userwidgets.inspiredbybrowsinghistory

import ai.couture.obelisk.commons.Constants.LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH
import ai.couture.obelisk.commons.Constants.PRODUCTS_LEGOS_PATH
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.commons.io.ArgumentsSetterUtils
import ai.couture.obelisk.commons.io.DFToParquet
import ai.couture.obelisk.commons.io.HdfsUtils
import ai.couture.obelisk.commons.io.ParquetToDF
import ai.couture.obelisk.retail.legos.BaseBlocks
import ai.couture.obelisk.retail.legos.HyperParams
import org.apache.spark.ml.feature.QuantileDiscretizer
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions

/**
 * All state sits in mutable fields, so load and doTransformations see nothing until the earlier
 * steps have assigned them.
 */
object GenerateCombinedScoreConsideringSimilarProducts extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Matched against the DATE column of the inventory history to choose the day whose products
   * count as live.
   */
  var currdate: String = _
  var userproductinteractionscore,similarItemsEnsemble,usersimilarproductscoredf,inventoryHistory,usersimilarproductscorequantiledistributiondf,userrecentproducts : DataFrame = _
  /**
   * topproductscutoff caps products per user, categoryrestrictedpoducts caps them per user and
   * group level, and level picks the seed source.
   */
  var topproductscutoff,level,categoryrestrictedpoducts :Int = _
  /**
    * Sets all the arguments required for the runner to run
    */

  override def setArguments(): Unit = {

    currdate= setArgument("currdate",HdfsUtils.getObject(HyperParams.B2CInspiredFromBrowsingHistory.InspiredBrowsingHistoryINIT).toString,args=taskConfigs)
    topproductscutoff = setArgument("topproductscutoff",HyperParams.B2CInspiredFromBrowsingHistory.Topproductscutoff,args=taskConfigs)
    categoryrestrictedpoducts = setArgument("categoryrestrictedpoducts",HyperParams.B2CInspiredFromBrowsingHistory.Categoryrestrictedpoducts,args=taskConfigs)
    // Any level other than 1 takes the else branch in load, but only level 2 adds the extra
    // exclusion in doTransformations.
    level = setArgument("level",1,args=taskConfigs)

  }

  /**
    * This method will load all the dataframes required by the runner and assign them to respective class level variables.
    */
  def load(): Unit = {

    if(level == 1) {
      userproductinteractionscore = ParquetToDF.getDF(setInputPath("userproductinteractionscore", taskConfigs))
      // Distinct (PRODUCTID, SIMILAR_GROUP_LEVEL) pairs; a product with several levels yields one
      // seed row per level after the join.
      val prodattr = ParquetToDF.getDF(PRODUCTS_LEGOS_PATH).withColumnRenamed(ITEM_ID, PRODUCTID)
        .select(PRODUCTID, SIMILAR_GROUP_LEVEL).distinct()
      // keep only the products for which level attributes are present in the product df
      userproductinteractionscore = userproductinteractionscore.join(prodattr, Seq(PRODUCTID))
    }else{

      // Renames an earlier run's output into the level-1 shape, so its recommended products and
      // their scores become the seed products and interaction scores.
      userproductinteractionscore = ParquetToDF.getDF(setInputPath("usersimilarproductscore",taskConfigs)).select(USERID, HyperParams.B2CInspiredFromBrowsingHistory.SIMILAR_PRODUCT_ID, "usersimilarproductscore",SIMILAR_GROUP_LEVEL).toDF(USERID, PRODUCTID, INTERACTION_SCORE,SIMILAR_GROUP_LEVEL)

      //users who don't have atleast topproductscutoff similar products
      val usersdonthavetopsmiliarproducts = userproductinteractionscore.groupBy(USERID).agg(functions.countDistinct(PRODUCTID).as("productscount")
      ).filter(functions.col("productscount") < topproductscutoff).select(USERID)

      // The inner join keeps only users below the cutoff: with a cutoff of 20, a user with 19
      // distinct products stays and one with 20 is dropped.
      userproductinteractionscore = userproductinteractionscore.join(usersdonthavetopsmiliarproducts,Seq(USERID))

      //in each level users who don't have categoryrestrictedpoducts similar products
      val usercategoriesdonthavecategoryrestrictedpoducts =  userproductinteractionscore.groupBy(USERID,SIMILAR_GROUP_LEVEL).agg(functions.countDistinct(PRODUCTID).as("categorywiseproductscount")
      ).filter(functions.col("categorywiseproductscount") < categoryrestrictedpoducts).select(USERID,SIMILAR_GROUP_LEVEL)

      // Narrows further to (user, group level) pairs that hold fewer than
      // categoryrestrictedpoducts distinct products.
      userproductinteractionscore = userproductinteractionscore.join(usercategoriesdonthavecategoryrestrictedpoducts,Seq(USERID,SIMILAR_GROUP_LEVEL))
    }

    // na.drop removes any pair with a null in the four selected columns, so similarity rows with
    // no group level never join.
    similarItemsEnsemble = ParquetToDF.getDF(setInputPath("similarItemsEnsemble", taskConfigs)).select(ITEM_ID, SIMILAR_ITEM_ID,"netscore", SIMILAR_GROUP_LEVEL).toDF(PRODUCTID, HyperParams.B2CInspiredFromBrowsingHistory.SIMILAR_PRODUCT_ID,"netscore",SIMILAR_GROUP_LEVEL).na.drop
    // A product counts as live only if it has an inventory row dated exactly currdate.
    inventoryHistory = ParquetToDF.getDF(LIVE_PRODUCTS_INVENTORY_HISTORY_LEGOS_PATH).where(functions.col(DATE)===functions.lit(currdate))
    // Renamed so that the left-anti join in doTransformations matches against recommended products
    // rather than seed products.
    userrecentproducts = ParquetToDF.getDF(setInputPath("userrecentproducts", taskConfigs)).select(USERID, PRODUCTID).toDF(USERID, HyperParams.B2CInspiredFromBrowsingHistory.SIMILAR_PRODUCT_ID)

  }

  /**
    * This method will contain all the transformations/operations to be performed on the loaded dataframes .
    */

  def doTransformations(): Unit = {

    //keep only similar products which are live
    var liveProductIds=inventoryHistory.select(ITEM_ID).toDF(HyperParams.B2CInspiredFromBrowsingHistory.SIMILAR_PRODUCT_ID).distinct()

    // The inner join drops every similarity pair whose target product is not live today.
    similarItemsEnsemble = similarItemsEnsemble.join(liveProductIds,Seq(HyperParams.B2CInspiredFromBrowsingHistory.SIMILAR_PRODUCT_ID))

    // Each write-then-read under intermediate/ turns the plan into a materialized file, so later
    // steps start from short lineage; save deletes these folders.
    DFToParquet.putDF(setOutputPath("usersimilarproductscore","usersimilarproductscore",taskConfigs) + "intermediate/" + 1 , similarItemsEnsemble)
    similarItemsEnsemble = ParquetToDF.getDF(setOutputPath("usersimilarproductscore","usersimilarproductscore",taskConfigs) + "intermediate/" + 1 )

    // Seeds join to similarities on product and group level, so a seed only expands into similar
    // products within the same group level.
    usersimilarproductscoredf = userproductinteractionscore.join(similarItemsEnsemble,Seq(PRODUCTID,SIMILAR_GROUP_LEVEL))

    DFToParquet.putDF(setOutputPath("usersimilarproductscore","usersimilarproductscore",taskConfigs) + "intermediate/" + 2 , usersimilarproductscoredf)
    usersimilarproductscoredf = ParquetToDF.getDF(setOutputPath("usersimilarproductscore","usersimilarproductscore",taskConfigs) + "intermediate/" + 2 )

    //calculating usersimilarproductscoredf

    usersimilarproductscoredf = usersimilarproductscoredf.withColumn(HyperParams.B2CInspiredFromBrowsingHistory.usersimilarproductscore,functions.col(INTERACTION_SCORE) * functions.col("netscore"))
      .groupBy(USERID,HyperParams.B2CInspiredFromBrowsingHistory.SIMILAR_PRODUCT_ID,SIMILAR_GROUP_LEVEL).agg(functions.sum(HyperParams.B2CInspiredFromBrowsingHistory.usersimilarproductscore).as(HyperParams.B2CInspiredFromBrowsingHistory.usersimilarproductscore))

    // The score being saved is the interaction score times netscore, summed over every seed
    // product. Example: seeds scored 2 and 3, each similar to product X with netscores 0.5 and
    // 0.4, give X 2*0.5 + 3*0.4 = 2.2.
    DFToParquet.putDF(setOutputPath("usersimilarproductscore","usersimilarproductscore",taskConfigs) + "intermediate/" + 4 , usersimilarproductscoredf)
    usersimilarproductscoredf = ParquetToDF.getDF(setOutputPath("usersimilarproductscore","usersimilarproductscore",taskConfigs) + "intermediate/" + 4 )

    //remove products which are among the user's recent products

    usersimilarproductscoredf = usersimilarproductscoredf.join(userrecentproducts,Seq(USERID, HyperParams.B2CInspiredFromBrowsingHistory.SIMILAR_PRODUCT_ID),"leftanti")

    // This checkpoint holds scores with the user's recent products already removed by the
    // left-anti join.
    DFToParquet.putDF(setOutputPath("usersimilarproductscore","usersimilarproductscore",taskConfigs) + "intermediate/" + 5 , usersimilarproductscoredf)
    usersimilarproductscoredf = ParquetToDF.getDF(setOutputPath("usersimilarproductscore","usersimilarproductscore",taskConfigs) + "intermediate/" + 5 )

    if(level == 2) {
      val userproductinteractionscoretemp =  ParquetToDF.getDF(setInputPath("usersimilarproductscore",taskConfigs)).
        select(USERID, HyperParams.B2CInspiredFromBrowsingHistory.SIMILAR_PRODUCT_ID,SIMILAR_GROUP_LEVEL).
        distinct()
      // At level 2, products already present in the seed input for the same user and group are
      // excluded, so only new products are added.
      usersimilarproductscoredf = usersimilarproductscoredf.join(userproductinteractionscoretemp,Seq(USERID, HyperParams.B2CInspiredFromBrowsingHistory.SIMILAR_PRODUCT_ID,SIMILAR_GROUP_LEVEL), "leftanti")
    }

    // Ranks within each user and group level by descending score.
    val usercategorywindow = Window.partitionBy(USERID,SIMILAR_GROUP_LEVEL).orderBy(functions.col(HyperParams.B2CInspiredFromBrowsingHistory.usersimilarproductscore).desc)

    // row_number gives distinct ranks even on ties, so each user and group keeps at most
    // categoryrestrictedpoducts rows. The order among tied scores is not fixed.
    usersimilarproductscoredf = usersimilarproductscoredf.withColumn("categoryrestrictedpoductsrank", functions.row_number().over(usercategorywindow)).
      filter(functions.col("categoryrestrictedpoductsrank") <= categoryrestrictedpoducts).drop("categoryrestrictedpoductsrank")

    //cutoff

    val userwindow = Window.partitionBy(USERID).orderBy(functions.col(HyperParams.B2CInspiredFromBrowsingHistory.usersimilarproductscore).desc)

    // A second ranking across all of the user's groups keeps the top topproductscutoff rows. The
    // rank is kept, and the run's level is stamped on each row.
    usersimilarproductscoredf = usersimilarproductscoredf.withColumn("rank", functions.row_number().over(userwindow)).
      filter(functions.col("rank") <= topproductscutoff).select(USERID, HyperParams.B2CInspiredFromBrowsingHistory.SIMILAR_PRODUCT_ID, HyperParams.B2CInspiredFromBrowsingHistory.usersimilarproductscore,"rank", SIMILAR_GROUP_LEVEL).withColumn("level",functions.lit(level))

    // This final output is the folder whose intermediate/ subfolder save later deletes. Reading it
    // back feeds the count and summary below.
    DFToParquet.putDF(setOutputPath("usersimilarproductscore","usersimilarproductscore",taskConfigs),usersimilarproductscoredf)
    usersimilarproductscoredf = ParquetToDF.getDF(setOutputPath("usersimilarproductscore","usersimilarproductscore",taskConfigs) )

    // The summary is computed only when the output has rows; the count runs a full Spark job over
    // the written data.
    if(usersimilarproductscoredf.count() > 0) {
      val usersimilarproductscoredistributiondf = usersimilarproductscoredf.groupBy(USERID)
        .agg(functions.countDistinct(HyperParams.B2CInspiredFromBrowsingHistory.SIMILAR_PRODUCT_ID).as("numberofsimilarproducts"))
        .orderBy("numberofsimilarproducts")

      // This asks for 10 buckets over users' product counts; Spark can return fewer when the
      // counts have too few distinct values.
      val discretizer = new QuantileDiscretizer()
        .setInputCol("numberofsimilarproducts")
        .setOutputCol("quantile")
        .setNumBuckets(10)

      usersimilarproductscorequantiledistributiondf = discretizer.fit(usersimilarproductscoredistributiondf).transform(usersimilarproductscoredistributiondf)

      DFToParquet.putDF(setOutputPath("usersimilarproductscore", "usersimilarproductscore", taskConfigs) + "intermediate/" + 6, usersimilarproductscorequantiledistributiondf)

      usersimilarproductscorequantiledistributiondf = ParquetToDF.getDF(setOutputPath("usersimilarproductscore", "usersimilarproductscore", taskConfigs) + "intermediate/" + 6)

      // Each quantile gets the minimum and maximum product count and the number of distinct users.
      // That user count is stored in a column named USERID.
      usersimilarproductscorequantiledistributiondf = usersimilarproductscorequantiledistributiondf.groupBy("quantile")
        .agg(functions.min("numberofsimilarproducts").as("lowerrange_numberofsimilarproducts"),
          functions.max("numberofsimilarproducts").as("higherrange_numberofsimilarproducts"),
          functions.countDistinct(USERID).as(USERID)).orderBy(functions.asc("quantile"))
      // The summary path does not start with the intermediate/ prefix, so save's delete does not
      // touch it.
      DFToParquet.putDF(setOutputPath("usersimilarproductscore", "usersimilarproductscore", taskConfigs) + "quantiledistribution", usersimilarproductscorequantiledistributiondf)

    }

  }

  /**
    * This method will contain all the logic to save all the dataframes which needs to be persisted at particular output path depending on the partition keys.
    */

  def save(): Unit = {
    // Removes every checkpoint folder. This must run after doTransformations, whose DataFrames
    // were read back from these folders.
    HdfsUtils.delete(setOutputPath("usersimilarproductscore","usersimilarproductscore",taskConfigs) + "intermediate")

  }

}
