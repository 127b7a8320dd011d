/*
 * Builds a random assortment table in three steps. load reads article mappings, the item master,
 * operational stores and the stores seen in sales. doTransformations pairs every article with
 * every valid store and ranks each pair randomly within its store and category. save writes the
 * result. The steps share state through the private vars, so they must run in that order.
 */
package ai.couture.obelisk.fmcg.predict.assortment.recommend.model.heuristic

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.fmcg.Constants
import ai.couture.obelisk.fmcg.utils.Commons
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, lit, lower, rand, row_number}
import org.apache.spark.sql.expressions.Window

/**
  * This Module builds a random assortment: every article for every valid store, ranked randomly within each category.
  */
object GenerateRandomAssortment extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Removed at the end of save, after the output has been written.
   */
  private val tempDir: String = Commons.setTempDir(this.getClass)

  // declare all variables
  private var items: DataFrame = _
  private var baseItems: DataFrame = _
  private var validStores: DataFrame = _
  private var stores: DataFrame = _
  private var assortedProducts: DataFrame = _

  private var productLevel: String = _
  private var targetMonth: String = _
  private var orderCriterion: String = _
  private var categoryLevel: Array[String] = _
  private var distributionLevel: Array[String] = _

  /**
    * Reads the application arguments.
    */
  override def setArguments(): Unit = {
    targetMonth = setArgument("target_month", "")
    productLevel = setArgument("product_level", default = Constants.STANDARD_COL_NAMES.ARTICLE_ID)
    distributionLevel = setArgument("distribution_level", Array(Constants.STANDARD_COL_NAMES.STORE_ID))
    categoryLevel = setArgument("category_level", Constants.STANDARD_COL_NAMES.INT_CATEGORY_COLUMNS)
    orderCriterion = setArgument("order_criterion", Constants.STANDARD_COL_NAMES.NET_AMOUNT)

    // Either require throws IllegalArgumentException, so an empty level list or an unsupported
    // product column stops the job before any data is read.
    require(distributionLevel.nonEmpty && categoryLevel.nonEmpty)
    require(Array(Constants.STANDARD_COL_NAMES.ARTICLE_ID, Constants.STANDARD_COL_NAMES.BASE_ARTICLE_ID) contains productLevel)
  }

  /**
    * All data reads done here.
    */
  def load(): Unit = {
    // Only the two id columns are kept, so the inner join on article id adds just the base article
    // id to items and drops articles missing from either master.
    baseItems = ParquetToDF.getDF(Constants.STANDARD_PATHS.BASE_ITEM_MASTER)
      .select(Constants.STANDARD_COL_NAMES.ARTICLE_ID, Constants.STANDARD_COL_NAMES.BASE_ARTICLE_ID)

    items = ParquetToDF.getDF(Constants.STANDARD_PATHS.ITEM_MASTER)
    // The status match ignores case, so "Operational" and "OPERATIONAL" both pass.
    stores = ParquetToDF.getDF(Constants.STANDARD_PATHS.STORE_MASTER).filter(lower(col(Constants.STANDARD_COL_NAMES.STORE_STATUS)) === "operational")
    // A store is valid only if it is operational and also appears in sales.
    validStores = ParquetToDF.getDF(Constants.STANDARD_PATHS.SALES_MASTER).select(Constants.STANDARD_COL_NAMES.STORE_ID).distinct().intersect(stores.select(Constants.STANDARD_COL_NAMES.STORE_ID))
  }

  /**
    * Including all transformations
    */
  def doTransformations(): Unit = {
    // The cross join yields articles times stores rows, e.g. 500 × 40 = 20,000. The unseeded rand
    // gives a category holding 3 articles in a store the ranks 1 to 3 in a fresh order on each
    // run.
    assortedProducts = baseItems
      .join(items, Seq(Constants.STANDARD_COL_NAMES.ARTICLE_ID))
      .crossJoin(validStores.select(Constants.STANDARD_COL_NAMES.STORE_ID))
      .select(Constants.STANDARD_COL_NAMES.STORE_ID, categoryLevel :+ productLevel: _*)
      .withColumn(Constants.STANDARD_COL_NAMES.PREDICTION, lit(-1.0))
      .withColumn(Constants.STANDARD_COL_NAMES.MAX_THRESHOLD, lit(-1))
      .withColumn(Constants.STANDARD_COL_NAMES.PREDICTED_RANK, row_number().over(Window.partitionBy(Constants.STANDARD_COL_NAMES.STORE_ID, categoryLevel: _*).orderBy(rand())))
      .withColumn(Constants.STANDARD_COL_NAMES.IN_ASSORTMENT, lit(true))
      .select(Constants.STANDARD_COL_NAMES.STORE_ID, categoryLevel ++ Array(productLevel, Constants.STANDARD_COL_NAMES.PREDICTION, Constants.STANDARD_COL_NAMES.MAX_THRESHOLD, Constants.STANDARD_COL_NAMES.PREDICTED_RANK, Constants.STANDARD_COL_NAMES.IN_ASSORTMENT): _*)
  }

  /**
    * Save files to hdfs
    */
  def save(): Unit = {
    // Writes the output before the temp directory is deleted.
    DFToParquet.putDF(setOutputPath("assorted_products", "AssortedProducts"), assortedProducts)
    HdfsUtils.delete(tempDir)
  }
}
