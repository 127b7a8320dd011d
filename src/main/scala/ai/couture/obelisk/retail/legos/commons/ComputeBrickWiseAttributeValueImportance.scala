/*
 * Scores, per brick, how strongly users favour each attribute value compared with how often that
 * value appears among interacted items, and ranks the values that pass. setArguments must run
 * first, then load fills the shared DataFrame fields, doTransformations builds
 * attrValueImportanceResult from them through three thresholds, and save writes it. Price-bucket
 * values are finally swapped for a text price range.
 */
package ai.couture.obelisk.retail.legos.commons

import ai.couture.obelisk.commons.Constants.BRICK_DETAILS_LEGOS_PATH
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToCSV, ParquetToDF}
import ai.couture.obelisk.commons.utils.{BaseBlocks, DateTimeUtil}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.DoubleType

object ComputeBrickWiseAttributeValueImportance extends ArgumentsSetterUtils with BaseBlocks {

  var userProductInteractions: DataFrame = _
  var pivotedProdAttributes: DataFrame = _
  var productAttributes: DataFrame = _
  var brickDetails: DataFrame = _
  var attrValueImportanceResult: DataFrame = _

  //arguments
  var NUM_PAST_MONTHS: Int = _
  var minCatalogAttributeFactor: Double = _
  var minUserAttributeFactor: Double = _
  var attributeScoreThreshold: Double = _

  override def setArguments(): Unit = {
    // Defaults apply when an argument is absent: 2 months, factors of 0.05 and a score threshold
    // of 1.0.
    NUM_PAST_MONTHS = setArgument("num_past_months", 2)
    minCatalogAttributeFactor = setArgument("catalogue_attribute_factor", 0.05)
    minUserAttributeFactor = setArgument("user_attribute_factor", 0.05)
    attributeScoreThreshold = setArgument("attribute_score_threshold", 1.0)
  }

  def load(): Unit = {
    // The cutoff is NUM_PAST_MONTHS back, so it is two months only with the default.
    val dateTwoMonthsAgo = DateTimeUtil.getOldMonthDate(NUM_PAST_MONTHS)

    userProductInteractions = ParquetToDF.getDF(setInputPath("mergedUPIRelatedSessions") + "_*")
      .filter(col(DATE) >= dateTwoMonthsAgo)

    pivotedProdAttributes = ParquetToDF.getDF(setInputPath("pivoted_prod_attributes_legos"))

    productAttributes = ParquetToDF.getDF(setInputPath("item_attributes_path"))
      .withColumnRenamed(ITEM_ID, PRODUCTID)
      .withColumnRenamed(SIMILAR_GROUP_LEVEL, BRICKID)

    brickDetails = ParquetToDF.getDF(BRICK_DETAILS_LEGOS_PATH)
      .select(L1NAME, L2NAME, SIMILAR_GROUP_LEVEL, BRICKNAME)
  }

  def doTransformations(): Unit = {

    // Builds one row per brick and price bucket, e.g. prices 499 and 999 in bucket B2 become
    // "B2_499.0-999.0". The type column holds the PRICEBUCKET name, so only rows whose attribute
    // name equals it can match later.
    val priceRange =
      productAttributes
        .withColumn(PRICE, col(PRICE).cast(DoubleType))
        .groupBy(BRICKID, PRICEBUCKET)
        .agg(
          concat_ws("-", min(PRICE), max(PRICE)).as("pricerange")
        )
        .withColumn("pricerange", concat_ws("_", col(PRICEBUCKET), col("pricerange")))
        .toDF("brick", PRICEBUCKET, "pricerange")
        .withColumn(ATTRIBUTE_VALUE + "type", lit(PRICEBUCKET))

    //todo: assumes users have minimum 5 interactions with product attributes to consider
    userProductInteractions = userProductInteractions
      .filter(col(INTERACTIONTYPE).isin("Checkout", "AddToBag", "AddToCloset", "PDPView"))

    // The left join keeps interactions with no attribute rows. Their null values still count
    // toward brick item totals but are dropped before scoring.
    userProductInteractions = userProductInteractions.join(
      pivotedProdAttributes.drop(SIMILAR_GROUP_LEVEL), Seq(ITEM_ID), "left"
    )

    /* attribute score = attribute share of user (atleast 5 interactions)/ attribute factor of catalogue */
    // removing attributes that have presence in < 5% of total brick items
    val catalogueBrickItems = userProductInteractions
      .groupBy(SIMILAR_GROUP_LEVEL)
      .agg(countDistinct(ITEM_ID).as("catalogueitems"))

    val catalogueAttributeItems = userProductInteractions
      .groupBy(SIMILAR_GROUP_LEVEL, ATTRIBUTE_NAME, ATTRIBUTE_VALUE)
      .agg(countDistinct(ITEM_ID).as("catalogueattributeitems"))

    // E.g. 12 of 200 items gives 0.06, which is kept with the default 0.05.
    val catalogueAttributeFactor = catalogueAttributeItems
      .join(broadcast(catalogueBrickItems), Seq(SIMILAR_GROUP_LEVEL))
      .withColumn("catalogueattributefactor", round(col("catalogueattributeitems") / col("catalogueitems"), 3))
      .filter(col("catalogueattributefactor") >= minCatalogAttributeFactor) //threshold 1

    // Only sessions with at least 5 distinct items in a brick feed the user scores.
    val sessionBrickItems = userProductInteractions
      .groupBy(USERID, MERGEDSESSIONID, SIMILAR_GROUP_LEVEL)
      .agg(countDistinct(ITEM_ID).as("totalitems"))
      .filter(col("totalitems") >= 5)

    // Share is the fraction of a session's brick items carrying the value, e.g. 3 of 6 gives 0.5.
    val userAttributeAffinityScore = userProductInteractions
      .join(sessionBrickItems, Seq(USERID, MERGEDSESSIONID, SIMILAR_GROUP_LEVEL))
      .groupBy(USERID, MERGEDSESSIONID, SIMILAR_GROUP_LEVEL, ATTRIBUTE_NAME, ATTRIBUTE_VALUE, "totalitems")
      .agg(countDistinct(ITEM_ID).as("numitems"))
      .withColumn(ATTRIBUTE_VALUE + "share", round(col("numitems") / col("totalitems"), 3))

    val brickUsersCount = userAttributeAffinityScore
      .groupBy(SIMILAR_GROUP_LEVEL)
      .agg(countDistinct(USERID).as("brickusers"))

    // The mean covers only sessions containing the value; sessions without it add no zeros.
    val attributeScore = userAttributeAffinityScore
      .groupBy(SIMILAR_GROUP_LEVEL, ATTRIBUTE_NAME, ATTRIBUTE_VALUE)
      .agg(
        countDistinct(USERID).as("attrvalueusers"),
        round(avg(col(ATTRIBUTE_VALUE + "share")), 3).as("meanscore")
      )
      .join(broadcast(brickUsersCount), Seq(SIMILAR_GROUP_LEVEL))
      .filter((col("attrvalueusers") / col("brickusers")) >= minUserAttributeFactor) // threshold 2
      .filter(col(ATTRIBUTE_VALUE).isNotNull)

    // E.g. meanscore 0.5 over factor 0.25 gives 2.0. A score of at least 1 means users favour the
    // value beyond its share among interacted items.
    attrValueImportanceResult = attributeScore
      .join(catalogueAttributeFactor, Seq(SIMILAR_GROUP_LEVEL, ATTRIBUTE_NAME, ATTRIBUTE_VALUE))
      .withColumn("attributescore", round(col("meanscore") / col("catalogueattributefactor"), 3))
      .filter(col("attributescore") >= attributeScoreThreshold) // threshold 3

    // row_number gives distinct ranks even for tied scores, with tie order unspecified.
    val rankWindow = Window.partitionBy(SIMILAR_GROUP_LEVEL)
      .orderBy(desc("attributescore"))

    attrValueImportanceResult = attrValueImportanceResult
      .withColumn(RANK, row_number().over(rankWindow))

    // The inner join drops bricks absent from brickDetails. Ranks are assigned before this join.
    attrValueImportanceResult = attrValueImportanceResult
      .join(broadcast(brickDetails), Seq(SIMILAR_GROUP_LEVEL))
      .withColumnRenamed(SIMILAR_GROUP_LEVEL, BRICKID)
      .select(L1NAME, L2NAME, BRICKID, BRICKNAME, ATTRIBUTE_NAME, ATTRIBUTE_VALUE, "attributescore", RANK)

    // Only price-bucket rows find a match. coalesce keeps the original value for all others.
    attrValueImportanceResult = attrValueImportanceResult.join(
      priceRange,
      col(BRICKID) === col("brick") &&
        col(ATTRIBUTE_VALUE) === col(PRICEBUCKET) &&
        col(ATTRIBUTE_NAME) === col(ATTRIBUTE_VALUE + "type"),
      "left"
    )
      .withColumn(ATTRIBUTE_VALUE, coalesce(col("pricerange"), col(ATTRIBUTE_VALUE)))
      .select(L1NAME, L2NAME, BRICKID, BRICKNAME, ATTRIBUTE_NAME, ATTRIBUTE_VALUE, "attributescore", RANK)
      .orderBy(BRICKID, RANK)
  }

  def save(): Unit = {
    // coalesce(1) writes a single CSV part file.
    DFToCSV.putDF(setOutputPath("attribute_value_importance", "AttributeValueImportance"), attrValueImportanceResult.coalesce(1))
  }
}
