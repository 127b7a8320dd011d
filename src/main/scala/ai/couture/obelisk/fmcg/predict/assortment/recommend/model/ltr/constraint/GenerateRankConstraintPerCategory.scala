/*
 * Reads assortment sizes and the category hierarchy distribution from parquet, derives a maximum
 * threshold per distribution point and category through Commons, and writes that table as parquet.
 * The column lists set in setArguments are shared state used later, so it must run before
 * doTransformations; load must also come before doTransformations, and save after it.
 */
package ai.couture.obelisk.fmcg.predict.assortment.recommend.model.ltr.constraint

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.fmcg.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.fmcg.utils.Commons
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.col

/**
 * Generates Rank constraint for a given product and category combination for each distribution point (store).
 * It represents maximum number of products that can be assorted for each store from given category.
 */
object GenerateRankConstraintPerCategory extends ArgumentsSetterUtils with BaseBlocks {

  private var assortmentSize: DataFrame = _
  private var categoryHierarchyDistDF: DataFrame = _
  private var rankConstraint: DataFrame = _

  private var productLevel: String = _
  private var categoryLevel, distributionLevel: Array[String] = _

  override def setArguments(): Unit = {
    // With no arguments given, rows are grouped per store, with the standard internal category
    // columns as the category level.
    distributionLevel = setArgument("distribution_level", Array(STORE_ID))
    productLevel = setArgument("product_level", ARTICLE_ID)
    categoryLevel = setArgument("category_level", INT_CATEGORY_COLUMNS)
    // Any product level other than article or base article fails here with an
    // IllegalArgumentException.
    require(Array(ARTICLE_ID, BASE_ARTICLE_ID) contains productLevel)
  }

  def load(): Unit = {
    assortmentSize = ParquetToDF.getDF(setInputPath("assortment_size"))
    categoryHierarchyDistDF = ParquetToDF.getDF(setInputPath("category_hierarchy_distribution"))
  }

  def doTransformations(): Unit = {
    rankConstraint =
      // The output keeps only the distribution columns, then the category columns, then
      // MAX_THRESHOLD, in that order.
      Commons
        .calculateAssortmentMaxThreshold(assortmentSize, categoryHierarchyDistDF, distributionLevel, categoryLevel)
        .select(distributionLevel ++ categoryLevel :+ MAX_THRESHOLD map col: _*)
  }

  def save(): Unit = DFToParquet.putDF(setOutputPath("rank_constraint", "RankConstraint"))(rankConstraint)

}
