/*
 * Builds per-group numeric feature tables for live products that share a similarity group with at
 * least one other product. load fills the four shared frames. doTransformations turns ordinal
 * attribute values into normalized numbers, gives each item a 0-based id within its group, then
 * writes standardized ordinal features and rank-encoded categorical features under one parquet
 * path per group. save writes the item-to-id mapping, so it must run after doTransformations has
 * added the "id" column.
 */
package ai.couture.obelisk.retail.legos.similaritems.deprecated

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.Constants._
import ai.couture.obelisk.commons.sql.ColumnFunctions._
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.{Column, DataFrame}
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.DoubleType
import scala.collection.mutable.ArrayBuffer

object GetProductsBrickRelevantAttributes extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Reassigned in every phase: filtered in load, narrowed, encoded and given "id" in
   * doTransformations, then read by save.
   */
  var prodAttributes:DataFrame = _
  var attrNumeral:DataFrame = _
  var brickSimilarityFeatures:DataFrame = _
  var attrWeightage:DataFrame = _

  override def load() : Unit = {
    // Drops rows missing item or group, keeps livestatus 1, then counts items per group so
    // single-product groups are removed, e.g. a group holding only one live item disappears.
    prodAttributes = ParquetToDF.getDF(setInputPath("item_attributes_path",taskConfigs))
      .na.drop(Seq(STANDARD_COL_NAMES.ITEM_ID,STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL))
      .filter(col("livestatus") === 1)
      .withColumn("brickproducts",count(col(STANDARD_COL_NAMES.ITEM_ID)).over(Window.partitionBy(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL)))
      .filter(col("brickproducts") > 1)
      .drop("brickproducts")

    // Writing and re-reading stores the filtered frame, so later reads start from the file instead
    // of recomputing the window.
    DFToParquet.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix(" / ")}/temp/prodAttr",prodAttributes)
    prodAttributes = ParquetToDF.getDF(s"${taskConfigs.outputBaseDirPath.stripSuffix(" / ")}/temp/prodAttr")

    attrNumeral = CSVToDF.getDF(ORDINAL_ATTRIBUTES_PATH)
      .toDF(STANDARD_COL_NAMES.ATTRIBUTE_NAME,STANDARD_COL_NAMES.ATTRIBUTE_VALUE,STANDARD_COL_NAMES.ATTRIBUTE_VALUE_NUMBER)
      .withColumn(STANDARD_COL_NAMES.ATTRIBUTE_VALUE_NUMBER, col(STANDARD_COL_NAMES.ATTRIBUTE_VALUE_NUMBER).cast(DoubleType))
      .withColumn(STANDARD_COL_NAMES.ATTRIBUTE_VALUE_NUMBER, round(col(STANDARD_COL_NAMES.ATTRIBUTE_VALUE_NUMBER)/max(STANDARD_COL_NAMES.ATTRIBUTE_VALUE_NUMBER).over(Window.partitionBy(STANDARD_COL_NAMES.ATTRIBUTE_NAME)),2))

    brickSimilarityFeatures = CSVToDF.getDF(BRICK_VALID_ATTRIBUTES_PATH)
      .filter(col("ordinal").isNotNull || col("categorical").isNotNull)
      .withColumn(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, col(STANDARD_COL_NAMES.BRICKID))
      .select(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL,"ordinal", "categorical").persist()

    attrWeightage = ParquetToDF.getDF(setInputPath("attributeImportance",taskConfigs))
  }

  override def doTransformations() : Unit = {

    val majorBricks = prodAttributes.select(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL).distinct()

    // One row per group with one column per attribute name holding its first importance; every
    // column after the group key gets the "_w" suffix.
    var transAttrWeightage = attrWeightage.groupBy(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL).pivot(STANDARD_COL_NAMES.ATTRIBUTE_NAME).agg(first("importance"))

    val colsMapper = transAttrWeightage.columns.drop(1).map(colName => (colName,colName+"_w")).toMap[String,String]

    transAttrWeightage = transAttrWeightage.transform(renameMultipleColumns(colsMapper)).persist()

    // Positional read of the select above: group -> (ordinal list, categorical list), both
    // ';'-separated strings.
    val BrickAttributesMap = brickSimilarityFeatures.collect().map( x => (x.getString(0),(x.getString(1),x.getString(2)))).toMap

    val fallbackAttributes = ("pricebucket","primarycolor;styletype;brandname")
    // True when any product group lacks a configured entry, which adds the fallback attributes to
    // the selected columns.
    val fallbackUsed = majorBricks.collect().exists(x => !BrickAttributesMap.contains(x.getString(0)))

    val attrNumeralMap = attrNumeral
      .withColumn(STANDARD_COL_NAMES.ATTRIBUTE_VALUE, concat(col(STANDARD_COL_NAMES.ATTRIBUTE_NAME), lit("_"), lower(trim(col(STANDARD_COL_NAMES.ATTRIBUTE_VALUE)))))
      .select(STANDARD_COL_NAMES.ATTRIBUTE_VALUE, STANDARD_COL_NAMES.ATTRIBUTE_VALUE_NUMBER)
      .collect().map( x => (x.getString(0), x.getDouble(1))).toMap

    val FetchValueUDF = udf( (str: String) => {
      // Null or unknown keys map to 0.0, so a missing attribute value counts as the lowest
      // ordinal.
      if(str != null && attrNumeralMap.keys.toArray.contains(str)) attrNumeralMap(str) else 0.0
    })

    // Union of ordinal names across all groups, plus fallback names when needed, deduplicated so
    // each column is selected once.
    val ordinalColsArray = (brickSimilarityFeatures.select(explode(split(col(STANDARD_COL_NAMES.ORDINAL), "[;]"))).dropDuplicates().collect().map( x => x.getString(0) ) ++
      (if (fallbackUsed) getAttributesArray(fallbackAttributes._1) else Array[String]())).distinct
    val categoricalColsArray = (brickSimilarityFeatures.select(explode(split(col(STANDARD_COL_NAMES.CATEGORICAL), "[;]"))).dropDuplicates().collect().map(x => x.getString(0)) ++
      (if (fallbackUsed) getAttributesArray(fallbackAttributes._2) else Array[String]())).distinct
    val reqCols = Array(STANDARD_COL_NAMES.ITEM_ID,STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL) ++ (ordinalColsArray ++ categoricalColsArray).distinct

    prodAttributes = prodAttributes.select(reqCols.head, reqCols.tail:_*)

    // Builds the same name_value key as attrNumeralMap and replaces each raw ordinal value with
    // its normalized number.
    prodAttributes = ordinalColsArray.foldLeft(prodAttributes)( (prodAttributes, c) => { prodAttributes
      .withColumn(s"$c", concat(lit(c), lit("_"), lower(trim(col(c)))))
      .withColumn(s"$c", FetchValueUDF(col(c)))
    })
      .withColumn("id",row_number().over(Window.orderBy(STANDARD_COL_NAMES.ITEM_ID).partitionBy(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL)) - lit(1))
      .persist()

    val bricksList = majorBricks.collect().map(x => x.getString(0))

    println("BRICK LIST SIZE: ",bricksList.length)

    bricksList.foreach { brick => {

      // Groups without a configured entry use the fallback lists.
      val ordCatAttributes = BrickAttributesMap.getOrElse(brick, fallbackAttributes)

      val ordinalAttrs = getAttributesArray(ordCatAttributes._1)
      val categoricalAttrs = getAttributesArray(ordCatAttributes._2)
      val ordinalAttrWeightages = ordinalAttrs.map(_+"_w")
      val categoricalAttrWeightages = categoricalAttrs.map(_+"_w")

      // Ordinal Attributes Pipeline
      val prodBrickAttributesOrdinal = prodAttributes.filter(col(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL) === brick).select(STANDARD_COL_NAMES.ITEM_ID,ordinalAttrs ++ Array("id", STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL):_*)
      val prodBrickAttributesCategorical = prodAttributes.filter(col(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL) === brick).select(STANDARD_COL_NAMES.ITEM_ID, categoricalAttrs ++ Array("id", STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL):_*)

      val prodBrickAttributesOrdinalStand = prodBrickAttributesOrdinal.transform(standardizeColumn(ordinalAttrs,col(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL)))
      val prodBrickAttributesCategoryEncoded = prodBrickAttributesCategorical.transform(labelEncode(categoricalAttrs,col(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL)))

      // Group and item columns are dropped, so rows are identified only by "id", which save maps
      // back to item ids.
      DFToParquet.putDF(s"${setOutputPath("ProdBrickRelAttrOrdinal", "ProdBrickRelAttrOrdinal", taskConfigs)}/${STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL}=$brick", prodBrickAttributesOrdinalStand.drop(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, STANDARD_COL_NAMES.ITEM_ID))
      DFToParquet.putDF(s"${setOutputPath("ProdBrickRelAttrCategorical", "ProdBrickRelAttrCategorical", taskConfigs)}/${STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL}=$brick", prodBrickAttributesCategoryEncoded.drop(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, STANDARD_COL_NAMES.ITEM_ID))

    }
    }
  }

  /**
   * Splits on ';', removes duplicates and sorts so column order is stable; null or empty input
   * gives an empty array.
   */
  private def getAttributesArray(attrString : String) : Array[String] = {
    if(attrString != null && attrString!="") attrString.split(";").distinct.sorted else ArrayBuffer[String]().toArray
  }

  /**
   * Per column: nulls become 0, non-positive means become 0, and null or zero stddev becomes 1,
   * e.g. values 2 and 4 give mean 3, stddev about 1.414 and results -0.707 and 0.707; a single-row
   * group keeps its raw value.
   */
  private def standardizeColumn(colNames: Array[String], byCol: Column*)(df: DataFrame): DataFrame = {
    colNames.foldLeft(df) { (memoDF, colName) =>
      memoDF
        .na.fill(0.0, Seq(colName))
        .withColumn("mean", mean(col(colName)).over(Window.partitionBy(byCol: _*)))
        .withColumn("mean", when(col("mean") > 0, col("mean")).otherwise(lit(0.0)))
        .withColumn("stddev", stddev(colName).over(Window.partitionBy(byCol: _*)))
        .withColumn("stddev", when(col("stddev") > 0, col("stddev")).otherwise(lit(1.0)))
        .withColumn(colName, (col(colName) - col("mean")) / col("stddev"))
        .drop("mean", "stddev")
    }
  }

  /**
   * Dense rank sorts ascending with nulls first, and nulls are then set to 0, e.g. values x, y,
   * null become 2, 3, 0.
   */
  private def labelEncode(colNames: Array[String], byCol: Column*)(df: DataFrame): DataFrame = {
    colNames.foldLeft(df) { (memoDF, colName) =>
      memoDF
        .withColumn("rn",dense_rank().over(Window.orderBy(colName).partitionBy(byCol: _*)))
        .withColumn(colName, when(col(colName).isNotNull, col("rn")).otherwise(lit(0)))
        .drop("rn")
    }
  }

  override def save() : Unit = {
    // Writes item id, group and the per-group "id" assigned in doTransformations.
    DFToParquet.putDF(setOutputPath("live_products2numericalid_map","liveProducts2NumericalIdMapAttr",taskConfigs),prodAttributes.select(STANDARD_COL_NAMES.ITEM_ID,"id",STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL))
  }

}
