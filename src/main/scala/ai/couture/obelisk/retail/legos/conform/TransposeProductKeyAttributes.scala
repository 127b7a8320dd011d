/*
 * Reshapes product rows, one shard per L1 code, from one column per attribute into item,
 * attribute-name and attribute-value rows, keeping only attributes listed as key for the item's
 * similar-group level. The product table is read once and persisted for all shards. Per shard,
 * load fills the shared key-attribute field that doTransformations reads, so it must run first.
 * save then writes the shard's result.
 */
package ai.couture.obelisk.retail.legos.conform

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.retail.legos.{BaseBlocksSharded, HyperParams}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

/**
 * Transposes product attributes, processing only key attribute values
 */

object TransposeProductKeyAttributes extends ArgumentsSetterUtils with BaseBlocksSharded {

  val productAttributes: DataFrame = ParquetToDF.getDF(Constants.PRODUCTS_LEGOS_PATH).persist()

  val transposedProductKeyAttributes = Array.ofDim[DataFrame](shardsCount)
  var keyBrickAttributes: DataFrame = _

  override def load(i: Int): Unit = {
    keyBrickAttributes = ParquetToDF.getDF(setInputPath("keyBrickAttributes", taskConfigs)).persist()

  }

  override def doTransformations(i: Int): Unit = {

    // Distinct key attribute names, sorted, also serve as product column names; an empty key table
    // makes head fail below.
    val keyAttributes = keyBrickAttributes.select(STANDARD_COL_NAMES.ATTRIBUTE_NAME).dropDuplicates()
      .collect().map(row => row(0).toString).sorted

    // posexplode emits each value's array position, so pos 1 with keys [color, fabric] maps back
    // to "fabric".
    val udfArrayIndexElement = udf((index: Int) => keyAttributes(index))

    transposedProductKeyAttributes(i) = productAttributes
      .filter(col(STANDARD_COL_NAMES.L1CODE) === sKeys(i))
      .select(col(STANDARD_COL_NAMES.ITEM_ID), col(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL),
        posexplode(array(keyAttributes.head, keyAttributes.tail: _*))
      )
      .withColumn(STANDARD_COL_NAMES.ATTRIBUTE_NAME, udfArrayIndexElement(col("pos")))
      .withColumnRenamed("col", STANDARD_COL_NAMES.ATTRIBUTE_VALUE)
      .select(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, STANDARD_COL_NAMES.ATTRIBUTE_NAME,
        STANDARD_COL_NAMES.ATTRIBUTE_VALUE)
      .join(keyBrickAttributes, Seq(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL,
        STANDARD_COL_NAMES.ATTRIBUTE_NAME), "inner")

    // Optionally drops brandname rows carrying one fixed brand value.
    if (HyperParams.ProductKeyAttributes.DROP_TOP_ATTRIBUTES) {
      transposedProductKeyAttributes(i) = transposedProductKeyAttributes(i).filter(!((col(STANDARD_COL_NAMES.ATTRIBUTE_NAME) === "brandname") && (col(STANDARD_COL_NAMES.ATTRIBUTE_VALUE) === "ajio")))
    }
  }

  override def save(i: Int): Unit = {
    // Each shard's file path ends in _ plus its L1 key.
    DFToParquet.putDF(setOutputPath("transposedProductKeyAttributes", "TransposedProductKeyAttributes",
      taskConfigs) + s"_${sKeys(i)}", transposedProductKeyAttributes(i))
  }
}
