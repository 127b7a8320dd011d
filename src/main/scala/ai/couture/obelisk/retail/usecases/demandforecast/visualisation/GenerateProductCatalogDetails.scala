/*
 * Builds a product catalog table from product attribute parquet data: it tags two
 * similargrouplevel codes with a category, rounds price and mrp to integers and keeps one row per
 * productid. When level is the product SKU column name, it also filters the product option mapper
 * to the given brick ids and reduces it to a productid-to-SKU map. Results go to parquet and, when
 * pushToPostgresDB is true, overwrite the Postgres tables. The mutable fields carry state across
 * setArguments, load, doTransformations and save, so those must run in that order.
 */
package ai.couture.obelisk.retail.usecases.demandforecast.visualisation

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, DFToPostgres, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, lit, round, when}
import org.apache.spark.sql.types.IntegerType

object GenerateProductCatalogDetails extends ArgumentsSetterUtils with BaseBlocks{

  var productAttributes: DataFrame = _
  var productOptionMapper: DataFrame = _
  var pushToPostgresDB: Boolean = _
  var brickIdList: Array[String] = _
  private var productDetailsTable: String = _
  private var level: String = _
  private var productSkuMapTable: String = _
  private var connectionURL: String = _

  private var attributeColumns: Array[String] = _

  override def setArguments(): Unit = {
    // Category is appended after the configured columns so the select in doTransformations keeps
    // the derived column.
    attributeColumns = setArgument("attributeColumns",
      default = Array("productid", "similargrouplevel", "colorfamily", "brandname", "styletype", "pattern", "sleeve", "price", "title", "imgcode", "mrp", "fabrictype")) ++ Array("category")
    pushToPostgresDB = setArgument("pushToPostgresDB", default = true)
    // The fallback is the field's own current value, which starts as null.
    productDetailsTable = setArgument("productDetailsTable", default = productDetailsTable)
    level = setArgument("level",default=Constants.STANDARD_COL_NAMES.PRODUCTID)
    level match {
      case Constants.STANDARD_COL_NAMES.PRODUCTSKU =>
        // The brick id list and SKU map table are read only at SKU level and stay null otherwise.
        brickIdList = setArgument("brick_id_list",default = Array(""))
        productSkuMapTable = setArgument("productSkuMapTable", default = "")
      case _ =>
    }
    // the string "null" stands for an unset connection URL
    connectionURL = setArgument("postgres_connection_url",default="null")
    connectionURL = if (connectionURL equals "null") null else connectionURL

  }

  override def load(): Unit = {
    productAttributes = ParquetToDF.getDF(setInputPath("productAttributes"))
    productOptionMapper = ParquetToDF.getDF(setInputPath("product_option_mapper"))
  }

  override def doTransformations(): Unit = {
    // A similargrouplevel matching neither code gets a null category, since there is no otherwise
    // branch; a price of 499.5 rounds to 500.
    productAttributes = productAttributes.withColumn("category",when(col("similargrouplevel")==="830216013",lit("men-shirts"))
      .when(col("similargrouplevel")==="830303011",lit("women-kurtas"))).withColumn("price",round(col("price")).cast(IntegerType))
      .withColumn("mrp",round(col("mrp")).cast(IntegerType)).select(attributeColumns.map(col): _*)

    // Which of several rows sharing a productid survives is not fixed.
    productAttributes = productAttributes.dropDuplicates(Seq("productid"))

    level match {
      case Constants.STANDARD_COL_NAMES.PRODUCTSKU =>
        productOptionMapper = productOptionMapper.filter(col(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL).isin(brickIdList: _*))
          .select(col(Constants.STANDARD_COL_NAMES.ITEM_ID).as(Constants.STANDARD_COL_NAMES.PRODUCTID),
            col(Constants.STANDARD_COL_NAMES.ITEM_SKU_ID).as(Constants.STANDARD_COL_NAMES.PRODUCTSKU))
      case _ =>
    }

  }

  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("productDetails","productDetails"), productAttributes)
    level match {
      case Constants.STANDARD_COL_NAMES.PRODUCTSKU =>
        DFToParquet.putDF(setOutputPath("product_sku_map","product_sku_map"), productOptionMapper)
      case _ =>
    }
    if (pushToPostgresDB) {
      // connectionURL is null here when the argument was left as "null".
      DFToPostgres.putDF(productDetailsTable, productAttributes, "overwrite", connectionURL)
      level match {
        case Constants.STANDARD_COL_NAMES.PRODUCTSKU =>
          DFToPostgres.putDF(productSkuMapTable, productOptionMapper, "overwrite", connectionURL)
        case _ =>
      }
    }

  }


}
