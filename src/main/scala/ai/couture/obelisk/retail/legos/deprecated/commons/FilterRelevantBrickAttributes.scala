/*
 * Picks, for each item-hierarchy group, the product attributes whose values look like informative
 * text, and records statistics for every attribute. load reads the product table and adds a string
 * hierarchy key and an item key. doTransformations then unpivots every remaining column into
 * attribute name/value rows and computes distinct-value, fill, mode and skewness figures per
 * group. It filters those figures on the configured thresholds. save writes the kept attribute set
 * per hierarchy and the statistics table. setArguments and load must both run before
 * doTransformations, which reads the thresholds and productAttributes.
 */
package ai.couture.obelisk.retail.legos.deprecated.commons

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES.{ITEM_HIERARCHY, ITEM_ID}
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.retail.legos.HyperParams.RelevantAttributes
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.{DataFrame, functions}

object FilterRelevantBrickAttributes extends ArgumentsSetterUtils with BaseBlocks {
  /**
   * Row-number rank kept from the value frequency ranking, so 1 keeps only the most frequent value
   * of each attribute in a group.
   */
  val filterRank = 1
  /**
   * Labels a value "NonString" when it parses as a Double and "String" otherwise. For example,
   * "42.5" gives NonString and "cotton" gives String.
   */
  private val checkDataType = functions.udf((str: String) => {
    try {
      str.toDouble
      "NonString"
    }
    catch {
      case _: Exception => "String"
    }
  })

  // Inputs
  var productAttributes: DataFrame = _

  // Outputs
  var relevantAttributes: DataFrame = _
  var garbageAttributes: DataFrame = _
  var attributesMetadata: DataFrame = _

  // Parameters
  var attributeSkewnessThreshold: Double = _
  var attributeCardinalityThreshold: Double = _
  var categoricalAttributeCardinalityThreshold: Double = _
  var attributeNonNullPercentageThreshold: Double = _
  var attributeModeProbabilityThreshold: Double = _

  /**
   * Each threshold falls back to its RelevantAttributes default when taskConfigs gives no value
   * for that key.
   */
  override def setArguments(): Unit = {
    attributeSkewnessThreshold = setArgument("attributeSkewnessThreshold", RelevantAttributes.ATTRIBUTE_SKEWNESS_THRESHOLD,
      args = taskConfigs)
    attributeCardinalityThreshold = setArgument("attributeCardinalityThreshold", RelevantAttributes.ATTRIBUTE_CARDINALITY_THRESHOLD,
      args = taskConfigs)
    categoricalAttributeCardinalityThreshold = setArgument("categoricalAttributeCardinalityThreshold",
      RelevantAttributes.CATEGORICAL_ATTRIBUTE_CARDINALITY_THRESHOLD, args = taskConfigs)
    attributeNonNullPercentageThreshold = setArgument("attributeNonNullPercentageThreshold", RelevantAttributes.ATTRIBUTE_NON_NULL_PERCENTAGE_THRESHOLD,
      args = taskConfigs)
    attributeModeProbabilityThreshold = setArgument("attributeModeProbabilityThreshold", RelevantAttributes.ATTRIBUTE_MODE_PROBABILITY_THRESHOLD,
      args = taskConfigs)
  }

  override def load(): Unit = {

    // The hierarchy key joins all fields of the hierarchy struct with underscores. The item key
    // stays null when the item id is null, so the filter in doTransformations can drop those rows.
    productAttributes = ParquetToDF.getDF(setInputPath("productAttributes", taskConfigs)).
      withColumn("hierarchy", functions.concat_ws("_", functions.array(functions.col(s"${ITEM_HIERARCHY}.*")))).
      withColumn("item", functions.when(functions.col(ITEM_ID).isNotNull,
        functions.concat_ws("_", functions.array((functions.col(ITEM_ID))))))
  }

  override def doTransformations(): Unit = {
    // Filtering the record whose item code is null or NaN
    val garbageAttributesList = List("modelchestsize", "modelheight", "sizewornbymodel", "sizeformat",
      "store", "capsule", "season", "row", "launchdate", "livestatus", "promotionflag", "l1code", "l2code", "color")
    // Rows without a usable item key are removed before anything is counted, so they never add to
    // groupsize.
    var productAttributesTranspose = productAttributes.filter(functions.col("item").isNotNull && !functions.col("item").isNaN)

    productAttributesTranspose = productAttributesTranspose.drop(garbageAttributesList: _*)

    // Getting all the attributes that needs to be stacked
    productAttributesTranspose = productAttributesTranspose.drop(ITEM_HIERARCHY, ITEM_ID)

    // Every column is cast to string so the stack below can put all values in one column.
    // groupsize is the number of items sharing a hierarchy key and is the denominator of every
    // ratio below.
    productAttributesTranspose = productAttributesTranspose.select(productAttributesTranspose.columns.map(c => functions.col(c).cast(org.apache.spark.sql.types.StringType)): _*)
      .withColumn("groupsize", functions.count("item").over(Window.partitionBy("hierarchy")))

    var cols = productAttributesTranspose.columns
    cols = cols.filter(_ != "hierarchy").filter(_ != "groupsize").filter(_ != "item")

    // Builds stack(n,'name',name,...) so each item row becomes one row per attribute. For columns
    // a and b this gives "stack(2,'a',a,'b',b" before the trailing comma is cut.
    var arg = "stack(" + cols.length + ","
    for (i <- cols.indices) {
      arg = arg + "'" + cols(i) + "'," + cols(i) + ","
    }
    arg = arg.slice(0, arg.length - 1)
    arg = arg + ") as (attributename, attributevalue)"
    productAttributesTranspose = productAttributesTranspose.select(functions.col("item"), functions.col("hierarchy"),
      functions.col("groupsize"), functions.expr(arg)).persist()

    DFToParquet.putDF(setOutputPath("product_attributes_transpose", "productAttributesTranspose",
      taskConfigs), productAttributesTranspose.select("item", "hierarchy", "attributename", "attributevalue"))

    // A row with any null is dropped, and the type of each attribute is then judged from one
    // remaining value through checkDataType.
    val colDataType = productAttributesTranspose.na.drop().groupBy("attributename")
      .agg(checkDataType(functions.first("attributevalue")).as("datatype")).select("attributename", "datatype")

    DFToParquet.putDF(setOutputPath("5", "productAttributesTranspose", taskConfigs),
      productAttributesTranspose.select("hierarchy", "attributename", "attributevalue").distinct())

    // Counts how often each value occurs within a group, then measures how lopsided those counts
    // are per attribute.
    val skewnessData = productAttributesTranspose.groupBy("hierarchy", "groupsize", "attributename", "attributevalue").
      count().groupBy("hierarchy", "attributename")
      .agg(functions.skewness("count").as("skewness")).select("hierarchy", "attributename", "skewness")

    // countDistinct and count both skip nulls, so filledattributevalues is the non-null count.
    // Persisted because it feeds both the metadata and the threshold filter.
    val data = productAttributesTranspose.groupBy("hierarchy", "groupsize", "attributename")
      .agg(functions.countDistinct("attributevalue").as("distinctattributevalues"),
        functions.count("attributevalue").as("filledattributevalues")).persist()

    attributesMetadata = data
      .join(functions.broadcast(colDataType), Seq("attributename"), "left")
      .join(functions.broadcast(skewnessData), Seq("hierarchy", "attributename"), "left")

    // Keeps attributes whose distinct ratio and fill ratio meet the thresholds. For example, 20
    // distinct and 90 filled in a group of 100 give 0.2 and 0.9.
    var cleanedCount = data.filter(functions.col("distinctattributevalues")/ functions.col("groupsize") >=  attributeCardinalityThreshold &&
      functions.col("filledattributevalues")/ functions.col("groupsize") >= attributeNonNullPercentageThreshold)
    // An attribute whose distinct ratio is at or below the categorical threshold is Categorical,
    // else NonCategorical.
    cleanedCount = cleanedCount.withColumn("attributetype", functions
      .when(functions.col("distinctattributevalues")/ functions.col("groupsize") <= categoricalAttributeCardinalityThreshold, "Categorical")
      .otherwise("NonCategorical")).select("hierarchy", "attributename", "attributetype")

    // Null values are dropped before ranking, so the mode is the most frequent non-null value.
    // Ties receive row numbers in no set order.
    val modeData = productAttributesTranspose.groupBy("hierarchy", "groupsize", "attributename",
      "attributevalue").count().na.drop().withColumn("frequencyrank", functions.row_number().
      over(Window.partitionBy("hierarchy", "groupsize", "attributename")
        .orderBy(functions.desc("count")))).filter(functions.col("frequencyrank") === filterRank)
    attributesMetadata = attributesMetadata.join(
      functions.broadcast(modeData.drop("groupsize")).withColumnRenamed("attributevalue",
        "modeattributevalue").withColumnRenamed("count", "mode"), Seq("hierarchy", "attributename"), "left")
      .drop("frequencyrank")

    // Drops attributes dominated by one value. For example, a mode seen 70 times in a group of 100
    // has a ratio of 0.7, which must not exceed the mode threshold.
    val cleanedMode = modeData.withColumn("frequencyratio", functions.col("count")/ functions.col("groupsize"))
      .filter(functions.col("frequencyratio") <= attributeModeProbabilityThreshold)
      .select("hierarchy", "attributename")

    // The inner join keeps only attributes that pass both the count and the mode tests. Of those,
    // only ones typed String stay.
    relevantAttributes = cleanedCount.join(functions.broadcast(cleanedMode), Seq("hierarchy", "attributename"), "inner")
      .join(colDataType, Seq("attributename"), "left")
      .filter(functions.col("datatype") === "String")

    relevantAttributes = relevantAttributes.join(functions.broadcast(skewnessData), Seq("hierarchy", "attributename"), "inner")
      .filter(functions.col("attributetype") === "NonCategorical" || functions.col("attributetype") === "Categorical")

    // Rows with null skewness fail this comparison and are dropped too.
    relevantAttributes = relevantAttributes.filter(functions.col("skewness") <= attributeSkewnessThreshold)

    // Collects the kept attribute names per hierarchy key, then swaps the key back for the
    // original hierarchy struct.
    relevantAttributes = relevantAttributes.groupBy("hierarchy").agg(
      functions.collect_set(functions.col("attributename")).as("relevantattributes"))
      .join(functions.broadcast(productAttributes.select("hierarchy", ITEM_HIERARCHY).dropDuplicates())
        , Seq("hierarchy"), "left").drop("hierarchy")
  }

  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("brickWiseRelevantAttributes", "asdf", taskConfigs), relevantAttributes)
    DFToParquet.putDF(setOutputPath("brickWiseAttributesMetadata", "fdsa", taskConfigs), attributesMetadata)
  }
}
