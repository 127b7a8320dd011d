/*
 * Builds two query-to-product tables from a raw table of queries with product arrays: one for the
 * Men/Shirts brick and one for the Women/Kurtas brick. load reads the inputs, finds each brick's
 * SIMILAR_GROUP_LEVEL id and collects that brick's products. doTransformations keeps raw rows
 * carrying a brick's id, expands their product arrays and keeps only products in that brick's set.
 * save writes both tables, so the three steps must run in that order because they share the
 * object's vars.
 */
package ai.couture.obelisk.retail.usecases.demandforecast.transform

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES.{BRICKNAME, L1NAME, PRODUCTID, SIMILAR_GROUP_LEVEL}
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, explode}

/**
  * This Job generates the mapping of query to productids using the raw query product map.
  * It also builds the set of products belonging to each brick, which restricts the mapping.
  * Separate mapping is generated for Men Shirts and Women Kurtas.
  */
object GenerateQueryProductMap extends ArgumentsSetterUtils with BaseBlocks {

  var rawQueryProductMap: DataFrame = _
  var menQueriesProductMap: DataFrame = _
  var womenQueriesProductMap: DataFrame = _
  var productAttributes: DataFrame = _
  var productMenShirts: DataFrame = _
  var productWomenShirts: DataFrame = _
  var brickidMenShirts: String = _
  var brickidWomenKurtas: String = _

  override def setArguments(): Unit = {

  }

  def load(): Unit = {

    rawQueryProductMap = ParquetToDF.getDF(setInputPath("raw_query_product_map_path", taskConfigs))

    // Takes the id from the first matching brick row; head() throws if no Men/Shirts row exists.
    brickidMenShirts = ParquetToDF.getDF(Constants.BRICK_DETAILS_LEGOS_PATH).filter(col(L1NAME) === "Men" && col(BRICKNAME) === "Shirts").select(SIMILAR_GROUP_LEVEL).head().getString(0)
    brickidWomenKurtas = ParquetToDF.getDF(Constants.BRICK_DETAILS_LEGOS_PATH).filter(col(L1NAME) === "Women" && col(BRICKNAME) === "Kurtas").select(SIMILAR_GROUP_LEVEL).head().getString(0)

    // Distinct item/group pairs keep the brick product sets free of repeats.
    productAttributes = ParquetToDF.getDF(Constants.PRODUCTS_LEGOS_PATH).select(Constants.STANDARD_COL_NAMES.ITEM_ID, SIMILAR_GROUP_LEVEL).distinct()

    productMenShirts = productAttributes.filter(col(SIMILAR_GROUP_LEVEL) === brickidMenShirts).withColumnRenamed(Constants.STANDARD_COL_NAMES.ITEM_ID, PRODUCTID).select(PRODUCTID).distinct()
    // Holds products whose group equals brickidWomenKurtas, renamed to PRODUCTID so it joins with
    // the exploded column.
    productWomenShirts = productAttributes.filter(col(SIMILAR_GROUP_LEVEL) === brickidWomenKurtas).withColumnRenamed(Constants.STANDARD_COL_NAMES.ITEM_ID, PRODUCTID).select(PRODUCTID).distinct()
  }

  def doTransformations(): Unit = {

    // explode gives one row per array element, so a query with products [a,b,c], where only a and
    // c are men's shirts, yields two rows after the inner join.
    menQueriesProductMap = rawQueryProductMap.filter(col(SIMILAR_GROUP_LEVEL) === brickidMenShirts).select(col("query"), explode(col("products")).as(PRODUCTID)).join(productMenShirts, Seq(PRODUCTID), "inner")
    womenQueriesProductMap = rawQueryProductMap.filter(col(SIMILAR_GROUP_LEVEL) === brickidWomenKurtas).select(col("query"), explode(col("products")).as(PRODUCTID)).join(productWomenShirts, Seq(PRODUCTID), "inner")

  }

  def save(): Unit = {
    DFToParquet.putDF(setOutputPath("men_queries_product_map_path","men_queries_product_map_path", taskConfigs), menQueriesProductMap)
    DFToParquet.putDF(setOutputPath("women_queries_product_map_path","women_queries_product_map_path", taskConfigs), womenQueriesProductMap)

  }
}
