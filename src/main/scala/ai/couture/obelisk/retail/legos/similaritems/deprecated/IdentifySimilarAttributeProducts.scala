/*
 * Finds attribute-similar item pairs within each brick that has live items in L1 codes 8302 or
 * 8303, and writes categorical and ordinal similar-item lists. load fills the shared DataFrame
 * vars with live item attributes, a per-attribute normalised ordinal value table, per-brick
 * feature lists and attribute importances. doTransformations must run after load: it turns ordinal
 * values into numbers, joins the pivoted weights, and self-cross-joins each brick's items to score
 * them. It writes one parquet folder per brick, then reads them all back and splits them by score
 * type. save writes the two splits.
 */
package ai.couture.obelisk.retail.legos.similaritems.deprecated

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.functions.SimilarityScores
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.retail.legos.BaseBlocks
import ai.couture.obelisk.retail.legos.similaritems.HyperParams
import org.apache.spark.sql.expressions._
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types._
import org.apache.spark.sql.{Column, DataFrame}

import scala.collection.mutable.ArrayBuffer


/**
  * The type Identify similar attribute products based on attribute values
  */
object IdentifySimilarAttributeProducts extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Shared state between load, doTransformations and save; every var is null until load runs.
   */
  var prodAttributes, liveProducts, attrNumeral, brickSimilarityFeatures: DataFrame = _
  var similarItems, similarItemsCategorical, similarItemsOrdinal, attrWeightage: DataFrame = _

  /**
    * Load the datasets from different sources to generate features and resolving pre-requisites of the run.
    */
  override def load(): Unit = {

    // Only rows with livestatus 1 are kept, so every later feature, pair and liveProducts covers
    // live items only.
    prodAttributes = ParquetToDF.getDF(setInputPath("item_attributes_path", taskConfigs))
      .filter(col("livestatus") === 1)

    liveProducts = prodAttributes.select(Constants.STANDARD_COL_NAMES.ITEM_ID, "livestatus")

    // Each ordinal number is divided by the largest number of its attribute and rounded to 2
    // places, e.g. values 1, 2 and 4 of one attribute become 0.25, 0.5 and 1.0.
    attrNumeral = CSVToDF.getDF(Constants.ORDINAL_ATTRIBUTES_PATH)
      .toDF(Constants.STANDARD_COL_NAMES.ATTRIBUTE_NAME, Constants.STANDARD_COL_NAMES.ATTRIBUTE_VALUE, Constants.STANDARD_COL_NAMES.ATTRIBUTE_VALUE_NUMBER)
      .withColumn(Constants.STANDARD_COL_NAMES.ATTRIBUTE_VALUE_NUMBER, col(Constants.STANDARD_COL_NAMES.ATTRIBUTE_VALUE_NUMBER)
        .cast(DoubleType))
      .withColumn(Constants.STANDARD_COL_NAMES.ATTRIBUTE_VALUE_NUMBER, round(col(Constants.STANDARD_COL_NAMES.ATTRIBUTE_VALUE_NUMBER) / max(Constants.STANDARD_COL_NAMES.ATTRIBUTE_VALUE_NUMBER)
        .over(Window.partitionBy(Constants.STANDARD_COL_NAMES.ATTRIBUTE_NAME)), 2))

    // features to be used for similarity
    brickSimilarityFeatures = CSVToDF.getDF(Constants.BRICK_VALID_ATTRIBUTES_PATH)
      .filter(col("ordinal").isNotNull || col("categorical").isNotNull)
      .withColumn(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, col(Constants.STANDARD_COL_NAMES.BRICKID))
      .select(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, "ordinal", "categorical")
      .persist()

    // One row per group and attribute holding an importance; doTransformations pivots it into
    // weight columns.
    attrWeightage = ParquetToDF.getDF(setInputPath("attributeImportance", taskConfigs))
  }

  /**
    * Method with all pre-processing and transformations carried out on loaded data
    */
  override def doTransformations(): Unit = {

    // Only groups that have live items with these L1 codes are scored; other bricks in the
    // features file are never processed.
    val majorBricks = prodAttributes
      .filter(col(Constants.STANDARD_COL_NAMES.L1CODE).isin("8302", "8303"))
      .select(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL).distinct().persist()

    val attributeSimilarityPerBrickPath = setOutputPath("attributeSimilarityPerBrick", "AttributeSimilarityPerBrick", taskConfigs)

    // The folder is cleared first because each brick writes its own subfolder and all of them are
    // read back with a wildcard, so bricks left from an earlier run would otherwise be merged in.
    HdfsUtils.delete(attributeSimilarityPerBrickPath)

    // Pivot gives one row per group and one column per attribute holding its first importance;
    // attributes with no importance for a group are null.
    var transAttrWeightage = attrWeightage
      .groupBy(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL)
      .pivot(Constants.STANDARD_COL_NAMES.ATTRIBUTE_NAME).agg(first("importance"))

    // Adds a "_w" suffix to every attribute column so the weights cannot clash with the same-named
    // value columns after the join; this relies on the group column being the first column of the
    // pivot output.
    val colNames = Array(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL) ++ transAttrWeightage.columns.drop(1).map(_ + "_w")
    transAttrWeightage = transAttrWeightage.toDF(colNames: _*)

    // Maps brick to its (ordinal, categorical) semicolon lists; if a brick appears twice, toMap
    // keeps the later row.
    val brickAttributesMap = brickSimilarityFeatures.collect().map(x => (x.getString(0), (x.getString(1), x.getString(2)))).toMap

    val brickDF = brickSimilarityFeatures.select(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL).dropDuplicates()

    // Keys are attribute name, "_" and the lowercased, trimmed value, e.g. attribute "a" with
    // value " X " gives "a_x"; the fold below builds the same form of key to look values up.
    val attrNumeralMap = attrNumeral
      .withColumn(Constants.STANDARD_COL_NAMES.ATTRIBUTE_VALUE, concat(col(Constants.STANDARD_COL_NAMES.ATTRIBUTE_NAME), lit("_"), lower(trim(col(Constants.STANDARD_COL_NAMES.ATTRIBUTE_VALUE)))))
      .select(Constants.STANDARD_COL_NAMES.ATTRIBUTE_VALUE, Constants.STANDARD_COL_NAMES.ATTRIBUTE_VALUE_NUMBER)
      .collect().map(x => (x.getString(0), x.getDouble(1))).toMap

    // Returns the normalised number for a known key; a null key (concat yields null when the value
    // is null) or an unknown key gives 0.0.
    val FetchValueUDF = udf((str: String) => {
      if (str != null && attrNumeralMap.keys.toArray.contains(str)) {
        attrNumeralMap(str)
      }
      else
        0.0
    })

    // Union of every ordinal attribute named by any brick, split on ";" and deduplicated; the
    // categorical list below is built the same way.
    val ordinalColsArray = brickSimilarityFeatures.select(explode(split(col(Constants.STANDARD_COL_NAMES.ORDINAL), "[;]")))
      .dropDuplicates().collect().map(_.getString(0))
    val categoricalColsArray = brickSimilarityFeatures.select(explode(split(col(Constants.STANDARD_COL_NAMES.CATEGORICAL), "[;]")))
      .dropDuplicates().collect().map(_.getString(0))

    // Item id, group and each attribute once, even if it is both ordinal and categorical
    // somewhere.
    val reqCols = Array(Constants.STANDARD_COL_NAMES.ITEM_ID, Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL) ++ (ordinalColsArray ++ categoricalColsArray).distinct

    prodAttributes = prodAttributes.select(reqCols.head, reqCols.tail: _*)

    // Replaces each ordinal column in place with its normalised number, so the ordinal arrays hold
    // doubles.
    prodAttributes = ordinalColsArray.foldLeft(prodAttributes) {
      case (accDF, c) =>
        accDF
          .withColumn(c, concat(lit(c), lit("_"), lower(col(c))))
          .withColumn(c, FetchValueUDF(col(c)))
    }.persist()

    // Left join keeps groups without importances; their weight columns are null.
    prodAttributes = prodAttributes.join(broadcast(transAttrWeightage), Seq(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL), "left").persist()

    // The brick list is collected to the driver, and each brick is scored and written as its own
    // sequence of jobs.
    val bricksList = majorBricks.collect().map(_.getString(0))
    println(("BRICK LIST SIZE: ", bricksList.length))

    for (brick <- bricksList) {

      // Bricks missing from the features file fall back to no ordinal attributes and a fixed
      // categorical list.
      val ordCatAttributes = brickAttributesMap.getOrElse(brick, ("", "colorfamily;pricebucket;styletype;brandname"))

      // Names are deduplicated and sorted, so value arrays and weight arrays built from them line
      // up position by position.
      val ordinalAttrs = getAttributesArray(ordCatAttributes._1)
      val categoricalAttrs = getAttributesArray(ordCatAttributes._2)

      val distanceCols = (ordinalAttrs ++ categoricalAttrs).distinct
      val weightageCols = distanceCols.map(_ + "_w")
      val brickReqCols = distanceCols ++ weightageCols

      var brickAttributes = prodAttributes
        .filter(col(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL) === brick)
        .select(Constants.STANDARD_COL_NAMES.ITEM_ID, brickReqCols: _*)

      val ordinalAttrWeightages = ordinalAttrs.map(_ + "_w")
      val categoricalAttrWeightages = categoricalAttrs.map(_ + "_w")

      // An empty ordinal or categorical list gives a null array, and getOrdinalScore scores null
      // ordinal arrays as 0.
      brickAttributes = brickAttributes
        .withColumn("featuresordinal", if (ordinalAttrs.isEmpty) lit(null) else array(ordinalAttrs.head, ordinalAttrs.tail: _*))
        .withColumn("featurescategorical", if (categoricalAttrs.isEmpty) lit(null) else array(categoricalAttrs.head, categoricalAttrs.tail: _*))
        .withColumn("ordinalweightages", if (ordinalAttrs.isEmpty) lit(null) else array(ordinalAttrWeightages.head, ordinalAttrWeightages.tail: _*))
        .withColumn("categoricalweightages", if (categoricalAttrs.isEmpty) lit(null) else array(categoricalAttrWeightages.head, categoricalAttrWeightages.tail: _*))
        .select(Constants.STANDARD_COL_NAMES.ITEM_ID, "featuresordinal", "featurescategorical", "ordinalweightages", "categoricalweightages")

      // Self cross join inside the brick: n items give n*(n-1) ordered pairs before the score
      // thresholds.
      val simResult = determineSimilarityScore(brickAttributes, brickAttributes)
        .withColumn(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, lit(brick))

      // One subfolder per brick, named by the brick id.
      DFToParquet.putDF(attributeSimilarityPerBrickPath + "/" + brick, simResult)
    }

    // Reads every brick written above, plus any other subfolder present.
    similarItems = ParquetToDF.getDF(attributeSimilarityPerBrickPath + "/*")

    // Optional filters driven by hyperparameter flags; each applies only when its flag equals 1.
    if (HyperParams.SimilarAttributes.FILTER_LIVE_RECOS_FLAG == 1)
      similarItems = similarItems.transform(dropOutOfStockRecos(liveProducts))

    if (HyperParams.SimilarAttributes.OPTION_FILTER_FLAG == 1)
      similarItems = similarItems.transform(optionFilter)

    // Persisted because both splits below read it.
    similarItems.persist()

    // A pair can land in both outputs; each keeps its score under a common column and a type
    // column that records which score it was.
    similarItemsCategorical = similarItems
      .select(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, Constants.STANDARD_COL_NAMES.ITEM_ID, Constants.STANDARD_COL_NAMES.SIMILAR_ITEM_ID, Constants.STANDARD_COL_NAMES.SCORE_CATEGORICAL)
      .filter(col(Constants.STANDARD_COL_NAMES.SCORE_CATEGORICAL) > 0)
      .withColumnRenamed(Constants.STANDARD_COL_NAMES.SCORE_CATEGORICAL, Constants.STANDARD_COL_NAMES.SIMILARITY_SCORE)
      .withColumn(Constants.STANDARD_COL_NAMES.SCORE_TYPE, lit(Constants.STANDARD_COL_NAMES.SCORE_CATEGORICAL))

    // Pairs with an ordinal score of 0, i.e. bricks without ordinal features, are left out of this
    // split.
    similarItemsOrdinal = similarItems
      .select(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, Constants.STANDARD_COL_NAMES.ITEM_ID, Constants.STANDARD_COL_NAMES.SIMILAR_ITEM_ID, Constants.STANDARD_COL_NAMES.SCORE_ORDINAL)
      .filter(col(Constants.STANDARD_COL_NAMES.SCORE_ORDINAL) > 0)
      .withColumnRenamed(Constants.STANDARD_COL_NAMES.SCORE_ORDINAL, Constants.STANDARD_COL_NAMES.SIMILARITY_SCORE)
      .withColumn(Constants.STANDARD_COL_NAMES.SCORE_TYPE, lit(Constants.STANDARD_COL_NAMES.SCORE_ORDINAL))

  }

  // Keeps pairs whose rounded categorical score is at least 0.85
  private def getCategoricalScore(f1: Column, f2: Column, weightages: Column)(df: DataFrame): DataFrame = {
    // The score is rounded before the threshold, so a raw 0.846 becomes 0.85 and passes.
    df
      .withColumn(Constants.STANDARD_COL_NAMES.SCORE_CATEGORICAL, round(SimilarityScores.scoreCategoricalUDF(f1, f2, weightages), 2))
      .filter(col(Constants.STANDARD_COL_NAMES.SCORE_CATEGORICAL) >= 0.85)
  }

  /**
   * Scores every ordered pair of distinct items; toDF renames by position, so p1 must have exactly
   * five columns in this order and p2 three once its weights are dropped, and weights come from
   * the item side only. Categorical filtering runs first, so ordinal scores are computed only for
   * pairs that passed it.
   */
  private def determineSimilarityScore(p1: DataFrame, p2: DataFrame): DataFrame = {
    var productCrossProduct = p1
      .toDF(Constants.STANDARD_COL_NAMES.ITEM_ID, "features1ordinal", "features1categorical", "ordinalweightages", "categoricalweightages")
      .crossJoin(p2.drop("ordinalweightages", "categoricalweightages")
        .toDF(Constants.STANDARD_COL_NAMES.SIMILAR_ITEM_ID, "features2ordinal", "features2categorical"))
      .filter(col(Constants.STANDARD_COL_NAMES.ITEM_ID) =!= col(Constants.STANDARD_COL_NAMES.SIMILAR_ITEM_ID))

    productCrossProduct = productCrossProduct
      .transform(getCategoricalScore(col("features1categorical"), col("features2categorical"),
        col("categoricalweightages")))
      .drop("features1categorical", "features2categorical")

    productCrossProduct = productCrossProduct
      .transform(getOrdinalScore(col("features1ordinal"), col("features2ordinal"),
        col("ordinalweightages")))
      .drop("features1ordinal", "features2ordinal")

    productCrossProduct
      .select(Constants.STANDARD_COL_NAMES.ITEM_ID, Constants.STANDARD_COL_NAMES.SIMILAR_ITEM_ID, Constants.STANDARD_COL_NAMES.SCORE_CATEGORICAL, Constants.STANDARD_COL_NAMES.SCORE_ORDINAL)
  }

  // Rows without ordinal features get score 0 and are kept; others need a score of at least 0.85
  private def getOrdinalScore(f1: Column, f2: Column, weightages: Column)(df: DataFrame): DataFrame = {
    // The ordinal UDF is only evaluated where the item's ordinal array is present; both sides come
    // from the same brick, so their arrays share one layout.
    df
      .withColumn(Constants.STANDARD_COL_NAMES.SCORE_ORDINAL, when(f1.isNotNull, round(SimilarityScores.scoreOrdinalUDF(f1, f2, weightages), 2))
        .otherwise(0))
      .filter((f1.isNotNull && col(Constants.STANDARD_COL_NAMES.SCORE_ORDINAL) >= 0.85) || f1.isNull)
  }

  /**
   * Null or empty input gives an empty array; otherwise the list is split on ";", deduplicated and
   * sorted, e.g. "b;a;b" gives [a, b].
   */
  private def getAttributesArray(attrString: String): Array[String] = {
    if (attrString != null && attrString != "")
      attrString.split(";").distinct.sorted
    else
      new ArrayBuffer[String]().toArray
  }

  /**
    * Save data frames with categorical and ordinal attribute similar items to disk
    */
  override def save(): Unit = {

    // Both outputs come from the same persisted similarItems; each goes to its own configured
    // path.
    DFToParquet.putDF(setOutputPath("categoricalAttributeSimilarItems", "CategoricalAttributeSimilarItems", taskConfigs), similarItemsCategorical)
    DFToParquet.putDF(setOutputPath("ordinalAttributeSimilarItems", "OrdinalAttributeSimilarItems", taskConfigs), similarItemsOrdinal)

  }
}
