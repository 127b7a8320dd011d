/*
 * Builds a shortlist of similar products for each item by blending several precomputed similarity
 * sources and then scoring and ranking the pairs. setArguments sets the source weights and the
 * result count, load reads the inputs into shared object fields, doTransformations combines them
 * step by step, and save writes the result. They must run in that order because each step reads
 * fields set by the one before it. In doTransformations, each source's scores are
 * rank-standardized per item and group, averaged by weight, and limited to pairs in the same
 * catalog with compatible size types. The pairs are then blended with color and price scores into
 * a netscore and cut to the top ranks per item within the store catalog.
 */
package ai.couture.obelisk.retail.legos.similaritems.deprecated

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.functions.SimilarityScores
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.maths.statistics.inferential.probability.NormalDistributionTails.confidenceThreshold
import ai.couture.obelisk.commons.sql.ColumnFunctions.renameMultipleColumns
import ai.couture.obelisk.commons.sql.UnionFunctions.union
import ai.couture.obelisk.retail.legos.HyperParams.PLPRecommendationConstants.ADJUSTMENT_FACTOR_FOR_NULLS
import ai.couture.obelisk.retail.legos.similaritems.HyperParams
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.{Column, DataFrame}
import org.apache.spark.sql.functions.{coalesce, _}
import org.apache.spark.sql.types.{DoubleType, IntegerType}

import scala.collection.mutable.WrappedArray

/**
 * Note!!! deprecated... Not maintaining anymore
 * Creates a data ensemble from all the similar items.
 * Has similar item dataframes and product attributes as input.
 * Outputs the ensemble after combining these similar items and adjusting their scores on the basis of various
 * attributes.
 */
object IdentifyTopNSimilarProducts extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * One similar-item frame per source. load gives each a constant weight column when that source's
   * weight is positive, and sets it to emptyDF's value otherwise.
   */
  var dfCategorical : DataFrame = _
  var dfOrdinal : DataFrame = _
  var dfCollab : DataFrame = _
  var dfLexicon : DataFrame = _

  /**
   * Working frame reassigned through every step of doTransformations. dfEnsembleCombined holds the
   * final result that save writes.
   */
  var dfEnsemble : DataFrame = _
  var dfEnsembleCombined : DataFrame = _
  var dfEnsembleCombinedLiveOnly : DataFrame = _

  var prodAttributes : DataFrame = _
  var plusSizeDetails : DataFrame = _
  var brickDetails : DataFrame = _
  var colorsCIELAB : DataFrame = _
  var dfTitle : DataFrame = _
  var liveProducts : DataFrame = _
  var brickPLPRelevanceScore : DataFrame = _
  var prodPriceRows : DataFrame = _
  var productOptionMapper : DataFrame = _

  var storeCatalogData: DataFrame = _

  var emptyDF : DataFrame = _

  /**
   * A source frame is read and averaged in only when its weight is above 0. The color and price
   * weights are not sources: getNetScore uses them to blend the component scores.
   */
  var includeCategoricalWeight : Double = _
  var includeOrdinalWeight     : Double = _
  var includeCollabWeight      : Double = _
  var includeLexiconWeight     : Double = _
  var includeTitleWeight       : Double = _
  var includePriceWeight       : Double = _
  var includeColorWeight       : Double = _
  /**
   * Top-ranked similar items kept per item in the final cut.
   */
  var numberOfSimilarItems     : Integer = _

  // True when either size list is missing or both share at least one size type
  private val doesHaveCommon = udf((valuesA: WrappedArray[String], valuesB: WrappedArray[String]) =>
    if (valuesA != null && valuesB != null) valuesA.intersect(valuesB).nonEmpty else true
  )

  override def setArguments() {
    // Every weight defaults to 0.0, so a source that is not configured stays out of the ensemble.
    includeCategoricalWeight = setArgument("includeCategoricalWeight", 0.0)
    includeOrdinalWeight = setArgument("includeOrdinalWeight", 0.0)
    includeCollabWeight = setArgument("includeCollabWeight", 0.0)
    includeLexiconWeight = setArgument("includeLexiconWeight", 0.0)
    includeTitleWeight = setArgument("includeTitleWeight", 0.0)
    includePriceWeight = setArgument("includePriceWeight", 0.0)
    includeColorWeight = setArgument("includeColorWeight", 0.0)
    numberOfSimilarItems = setArgument("numberOfSimilarItems", HyperParams.SimilarItems.CUTOFF_RANK_SIMILAR_ITEMS)
  }

  /**
   * Must run after setArguments, because the weight tests below decide which source frames are
   * read.
   */
  def load() {
    plusSizeDetails = CSVToDF.getDF(Constants.PLUS_SIZE_DETAILS_PATH)
    productOptionMapper = ParquetToDF.getDF(setInputPath("product_option_mapper_legos"))
      .select(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.SIZE)
      .dropDuplicates()
    // Averages the L, a and b values per color name so each color has one row, then packs them as
    // doubles in L, a, b order. For example, two rows for one color with L 50 and 60 give L 55.
    colorsCIELAB = CSVToDF.getDF(Constants.COLOR_STANDARDIZE_MAPPER_PATH)
      .groupBy("color")
      .agg(
        mean("lvalue").as("lvalue"),
        mean("bvalue").as("bvalue"),
        mean("avalue").as("avalue")
      )
      .withColumn(STANDARD_COL_NAMES.PRIMARY_COLOR_CIELAB, array(col("lvalue").cast(DoubleType), col("avalue").cast(DoubleType), col("bvalue").cast(DoubleType)))
      .select(col("color").as(STANDARD_COL_NAMES.PRIMARY_COLOR), col(STANDARD_COL_NAMES.PRIMARY_COLOR_CIELAB))
    prodAttributes = ParquetToDF.getDF(setInputPath("item_attributes_path"))

    // Taken before prodAttributes is narrowed below, since the narrowed frame drops livestatus.
    liveProducts = prodAttributes.select(STANDARD_COL_NAMES.ITEM_ID,"livestatus")

    // Exposes the item id as item, the name the attribute joins in doTransformations rename per
    // side of a pair.
    prodAttributes = prodAttributes
      .select(
        col(STANDARD_COL_NAMES.ITEM_ID).as("item"),
        col(STANDARD_COL_NAMES.CATALOGID),
        col(STANDARD_COL_NAMES.PRIMARY_COLOR),
        col(STANDARD_COL_NAMES.PRICEBUCKET).cast(IntegerType)
      )
    brickDetails = ParquetToDF.getDF(Constants.BRICK_DETAILS_LEGOS_PATH).select(
      STANDARD_COL_NAMES.L1CODE, STANDARD_COL_NAMES.L1NAME, STANDARD_COL_NAMES.L2CODE, STANDARD_COL_NAMES.L2NAME,
      STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, STANDARD_COL_NAMES.BRICKNAME
    )

    // Each source is read only when its weight is positive. The constant weight column feeds the
    // weighted average in doTransformations.
    dfCategorical = if (includeCategoricalWeight > 0) ParquetToDF.getDF(setInputPath("categoricalAttributeSimilarItems")).withColumn("weight", lit(includeCategoricalWeight)) else emptyDF
    dfOrdinal = if (includeOrdinalWeight > 0) ParquetToDF.getDF(setInputPath("ordinalAttributeSimilarItems")).withColumn("weight", lit(includeOrdinalWeight)) else emptyDF
    dfCollab = if (includeCollabWeight > 0) ParquetToDF.getDF(setInputPath("latentSimilarItems")).withColumn("weight", lit(includeCollabWeight)) else emptyDF
    dfLexicon = if (includeLexiconWeight > 0) ParquetToDF.getDF(setInputPath("lexiconSimilarItems")).withColumn("weight", lit(includeLexiconWeight)) else emptyDF
    dfTitle = if (includeTitleWeight > 0) ParquetToDF.getDF(setInputPath("titleSimilarItems")).withColumn("weight", lit(includeTitleWeight)) else emptyDF
    // The window over one constant partition gives every row the latest date in the whole table,
    // so only that snapshot survives. dropDuplicates then keeps one row per similar item.
    brickPLPRelevanceScore = ParquetToDF.getDF(Constants.PRODUCT_SIZE_ADJUSTMENT_PATH_WITH_STOCKS)
      .withColumn("maxDate", max(col(STANDARD_COL_NAMES.DATE)).over(Window.partitionBy(lit(1))))
      .filter(col(STANDARD_COL_NAMES.DATE) === col("maxDate"))
      .select(col(STANDARD_COL_NAMES.ITEM_ID).as(STANDARD_COL_NAMES.SIMILAR_ITEM_ID),col("netadjustment"))
      .dropDuplicates(STANDARD_COL_NAMES.SIMILAR_ITEM_ID)

    // Trade discount is the share of MRP taken off, rounded to two places: MRP 1000 and price 750
    // give 0.25. Zero, negative and null discounts fail the filter, and na.drop removes rows with
    // any remaining null. The discount is then rank-standardized per item and group, so an item
    // with one row there gets 1.0.
    prodPriceRows = ParquetToDF.getDF(setInputPath("item_attributes_path")).
      withColumn("tradediscount",round((col(STANDARD_COL_NAMES.MRP) - col(STANDARD_COL_NAMES.PRICE)) / col(STANDARD_COL_NAMES.MRP),2)).
      filter(col("tradediscount") > 0).
      select(col(STANDARD_COL_NAMES.ITEM_ID),col(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL),col("tradediscount")).
      transform(standardizeSimilarityScore("tradediscount")).withColumnRenamed(STANDARD_COL_NAMES.ITEM_ID,STANDARD_COL_NAMES.SIMILAR_ITEM_ID).dropDuplicates(STANDARD_COL_NAMES.SIMILAR_ITEM_ID,
      STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL).na.drop

    // Keeps only rows of the rilfnl store. The later inner join uses this frame to limit pairs to
    // catalogs that store carries.
    storeCatalogData = ParquetToDF.getDF("/data/ecomm/examplestore/processed/storeCatalog").filter(col("store") === "rilfnl")
  }

  /**
   * Reassigns several fields that load filled, and leaves the final frame in dfEnsembleCombined
   * for save.
   */
  def doTransformations() {
    // Plus sizes are listed by L1 name and brick name. Joining brick details maps them onto
    // similar-group level so they can be matched with each item's sizes.
    plusSizeDetails = plusSizeDetails.join(brickDetails, Seq(STANDARD_COL_NAMES.L1NAME, STANDARD_COL_NAMES.BRICKNAME), "inner")
      .withColumn("sizetype", lit("PLUS"))
      .select(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, STANDARD_COL_NAMES.SIZE, "sizetype")

    // Any size not found in the plus list counts as REGULAR. collect_set then leaves each item
    // with its distinct size types, such as [REGULAR], [PLUS] or both.
    productOptionMapper = productOptionMapper
      .join(broadcast(plusSizeDetails), Seq(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, STANDARD_COL_NAMES.SIZE), "left")
      .withColumn("sizetype", coalesce(col("sizetype"), lit("REGULAR")))
      .groupBy(STANDARD_COL_NAMES.ITEM_ID)
      .agg(collect_set(col("sizetype")).as("sizes"))

    // Persisted because it is joined twice below, once for each side of a pair.
    prodAttributes = prodAttributes
      .join(broadcast(colorsCIELAB), Seq(STANDARD_COL_NAMES.PRIMARY_COLOR), "left")
      .select("item", STANDARD_COL_NAMES.CATALOGID, STANDARD_COL_NAMES.PRIMARY_COLOR_CIELAB, STANDARD_COL_NAMES.PRICEBUCKET)
      .persist()

    // Keeps only sources with a positive weight. The union does not depend on their order. With no
    // positive weight the array is empty and head below throws.
    val inclusionDFs = Map(dfCategorical->includeCategoricalWeight,
                           dfLexicon->includeLexiconWeight,
                           dfCollab->includeCollabWeight,
                           dfOrdinal->includeOrdinalWeight,
                           dfTitle->includeTitleWeight)
                        .filter(_._2 > 0).keySet.toArray

    // Each source is rank-standardized before the union, so raw scores on different scales all
    // become values between 0 and 1 per item and group.
    dfEnsemble = inclusionDFs.head.transform(standardizeSimilarityScore(STANDARD_COL_NAMES.SIMILARITY_SCORE))
    for (df <- inclusionDFs.tail)
      dfEnsemble = union(dfEnsemble, df.transform(standardizeSimilarityScore(STANDARD_COL_NAMES.SIMILARITY_SCORE)))

    // Writing and rereading a temp Parquet directory materializes the frame. The next step then
    // starts from stored data instead of the whole preceding plan; later write and reread pairs do
    // the same.
    DFToParquet.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/temp/dfEnsemble1",dfEnsemble)
    dfEnsemble = ParquetToDF.getDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/temp/dfEnsemble1")

    // Weighted average over the sources that found the pair. A categorical score of 1.0 with
    // weight 2 and a collab score of 0.5 with weight 1 give (2.0 + 0.5) / 3 ≈ 0.83. A pair found
    // by only one source keeps that source's score.
    dfEnsemble = dfEnsemble.groupBy(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.SIMILAR_ITEM_ID)
      .agg((sum(col(STANDARD_COL_NAMES.SIMILARITY_SCORE) * col("weight")) / sum("weight")).as(STANDARD_COL_NAMES.SIMILARITY_SCORE))
      .select(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.SIMILAR_ITEM_ID, STANDARD_COL_NAMES.SIMILARITY_SCORE)

    DFToParquet.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/temp/dfEnsemble2",dfEnsemble)
    dfEnsemble = ParquetToDF.getDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/temp/dfEnsemble2")

    dfEnsemble = dfEnsemble.transform(optionFilter)

    DFToParquet.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/temp/dfEnsemble3",dfEnsemble)
    dfEnsemble = ParquetToDF.getDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/temp/dfEnsemble3")

    // Attributes are joined once per side with suffixed names. Left joins keep pairs whose items
    // lack attributes, with nulls in those columns.
    dfEnsemble = dfEnsemble
      .join(
        broadcast(prodAttributes.transform(renameMultipleColumns(Map(
          "item" -> "item1", STANDARD_COL_NAMES.CATALOGID -> "productcatalogid", STANDARD_COL_NAMES.PRIMARY_COLOR_CIELAB -> "ordcolor1",
          STANDARD_COL_NAMES.PRICEBUCKET -> "ordpricebucket1"
        )))),
        col(STANDARD_COL_NAMES.ITEM_ID) === col("item1")
        , "left"
      ).drop("item1")
      .join(
        broadcast(prodAttributes.transform(renameMultipleColumns(Map(
          "item" -> "item2", STANDARD_COL_NAMES.CATALOGID -> "similarproductcatalogid", STANDARD_COL_NAMES.PRIMARY_COLOR_CIELAB -> "ordcolor2",
          STANDARD_COL_NAMES.PRICEBUCKET -> "ordpricebucket2"
        )))),
        col(STANDARD_COL_NAMES.SIMILAR_ITEM_ID) === col("item2")
        , "left"
      ).drop("item2")

    DFToParquet.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/temp/dfEnsemble4",dfEnsemble)

    // Keeps only pairs in the same catalog. A null catalog on either side makes the comparison
    // null, so those pairs are dropped too.
    dfEnsemble = ParquetToDF.getDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/temp/dfEnsemble4").filter(col("productcatalogid") === col("similarproductcatalogid"))
      .withColumnRenamed("productcatalogid",STANDARD_COL_NAMES.CATALOGID).drop("similarproductcatalogid")

    // Scores color closeness from the CIELAB arrays and price closeness from the price buckets,
    // with the price score bounded by PRICEBUCKET_MAXDIFF. The raw inputs are dropped once scored.
    dfEnsemble = dfEnsemble.transform(SimilarityScores.getScoreOrdinalColor(col("ordcolor1"), col("ordcolor2"), STANDARD_COL_NAMES.SCORE_ORD_COLOR))
      .drop("ordcolor1", "ordcolor2")
      .transform(SimilarityScores.getScoreOrdinalPrice(col("ordpricebucket1"), col("ordpricebucket2"), maxDifference = HyperParams.SimilarItems.PRICEBUCKET_MAXDIFF, STANDARD_COL_NAMES.SCORE_ORD_PRICE))
      .drop("ordpricebucket1", "ordpricebucket2")

    DFToParquet.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/temp/dfEnsemble5",dfEnsemble)
    dfEnsemble = ParquetToDF.getDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/temp/dfEnsemble5")

    val scoreArray = Seq(STANDARD_COL_NAMES.SIMILARITY_SCORE, STANDARD_COL_NAMES.SCORE_ORD_COLOR, STANDARD_COL_NAMES.SCORE_ORD_PRICE)

    // Nulls become 0.0 so pairs missing color or price still get a netscore. Each of the three
    // scores is then rank-standardized per item and group before getNetScore blends them.
    dfEnsemble =
      dfEnsemble.transform(replaceNull(0.0, scoreArray))
        .transform(standardizeSimilarityScore(STANDARD_COL_NAMES.SIMILARITY_SCORE))
        .transform(standardizeSimilarityScore(STANDARD_COL_NAMES.SCORE_ORD_COLOR))
        .transform(standardizeSimilarityScore(STANDARD_COL_NAMES.SCORE_ORD_PRICE))
        .transform(getNetScore(col(STANDARD_COL_NAMES.SIMILARITY_SCORE),col(STANDARD_COL_NAMES.SCORE_ORD_COLOR),col(STANDARD_COL_NAMES.SCORE_ORD_PRICE)))

    DFToParquet.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/temp/dfEnsemble6",dfEnsemble)
    dfEnsemble = ParquetToDF.getDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/temp/dfEnsemble6")

    // Pairs survive when either side has no size list or both share a size type. [REGULAR] against
    // [PLUS] is dropped, while [REGULAR, PLUS] against [PLUS] is kept.
    dfEnsemble = dfEnsemble.join(broadcast(productOptionMapper), Seq(STANDARD_COL_NAMES.ITEM_ID), "left")
      .join(broadcast(productOptionMapper.transform(renameMultipleColumns(Map(
        STANDARD_COL_NAMES.ITEM_ID -> STANDARD_COL_NAMES.SIMILAR_ITEM_ID, "sizes" -> s"simsizes"
      )))), Seq(STANDARD_COL_NAMES.SIMILAR_ITEM_ID), "left")
      .filter(doesHaveCommon(col("sizes"), col(s"simsizes")))
      .drop("sizetype", "simsizetype")

    DFToParquet.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/temp/dfEnsemble7" , dfEnsemble)
    dfEnsemble = ParquetToDF.getDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/temp/dfEnsemble7")

    // Ranks pairs per item across all groups and stores, highest netscore first. row_number gives
    // tied scores distinct ranks in no fixed order.
    val scoreWindow = Window.partitionBy(STANDARD_COL_NAMES.ITEM_ID).orderBy(desc("netscore"))

    // The inner join keeps pairs whose catalog is in the store catalog and adds its store column.
    // A catalog listed in several store rows yields one copy of the pair per row. The first cut at
    // MAX_RANK_SHORTLIST shrinks the frame before the final cut.
    var dfEnsembleStore = dfEnsemble.drop(scoreArray:_*)
      .join(broadcast(storeCatalogData),Seq(STANDARD_COL_NAMES.CATALOGID)).drop(STANDARD_COL_NAMES.CATALOGID)
      .withColumn("rank", row_number().over(scoreWindow))
      .filter(col("rank") <= HyperParams.SimilarItems.MAX_RANK_SHORTLIST)

    DFToParquet.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/temp/dfEnsembleStore1" , dfEnsembleStore)

    // Ranks are recomputed on the reread frame and cut at numberOfSimilarItems. When that count
    // exceeds MAX_RANK_SHORTLIST, the earlier cut is the one that limits the result.
    dfEnsembleStore = ParquetToDF.getDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/temp/dfEnsembleStore1")
      .withColumn("rank", row_number().over(scoreWindow))
      .filter(col("rank") <= numberOfSimilarItems)
      .select(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, STANDARD_COL_NAMES.STORE, STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.SIMILAR_ITEM_ID, "netscore", "rank")

    DFToParquet.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/temp/dfEnsembleStore2" , dfEnsembleStore)

    // The left join adds the L1, L2 and brick columns by group, leaving them null for groups
    // missing from brick details.
    dfEnsembleCombined = ParquetToDF.getDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/temp/dfEnsembleStore2")
      .join(broadcast(brickDetails), Seq(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL), "left")
      .select(STANDARD_COL_NAMES.L1CODE, STANDARD_COL_NAMES.L1NAME, STANDARD_COL_NAMES.L2NAME, STANDARD_COL_NAMES.L2CODE,
        STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL, STANDARD_COL_NAMES.BRICKNAME, STANDARD_COL_NAMES.STORE, STANDARD_COL_NAMES.ITEM_ID,
        STANDARD_COL_NAMES.SIMILAR_ITEM_ID, "netscore", "rank")
  }

  /**
   * Curried so it can be passed to transform. Nulls are filled only in the named columns.
   */
  private def replaceNull(value: Double, cols: Seq[String])(df: DataFrame) = {
    df.na.fill(value, cols)
  }

  /**
   * Blends the three scores into netscore. With color weight 0.2 and price weight 0.1, the
   * similarity weight is 0.7, so the scores 1.0, 0.5 and 0.0 give 0.7 + 0.1 + 0 = 0.8.
   */
  private def getNetScore(scoreSimilarity: Column, scoreOrdColor: Column, scoreOrdPrice: Column)(df: DataFrame): DataFrame = {
    // The similarity weight is whatever the color and price weights leave of 1, so the three
    // weights always sum to 1 and the division leaves the blend unchanged.
    val (wSimilar, wColor, wPrice) = (1 - includeColorWeight - includePriceWeight, includeColorWeight, includePriceWeight)

    df.withColumn("netscore",
      (
        scoreSimilarity * wSimilar +
          scoreOrdColor * wColor +
          scoreOrdPrice * wPrice
        ) / (wSimilar + wColor + wPrice)
    )
  }

  /**
   * Builds a per-group netscore threshold from the mean, count and standard deviation, with the
   * z-score cutoff passed to confidenceThreshold. A null threshold becomes 0.0. A row stays if its
   * rank is within MIN_RANK_SHORTLIST or its netscore reaches the threshold, so the input needs a
   * rank column.
   */
  private def applySimilarityThreshold(df: DataFrame): DataFrame = {
    val aggregated = df.groupBy(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL).agg(
      avg("netscore").as("avgnetscore"),
      count(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL).as("productscount"),
      stddev("netscore").as("stdnetscore")
    )

    val avgNetScoreCol = col("avgnetscore")
    val stdNetScoreCol = col("stdnetscore")
    val productsCountCol = col("productscount")

    val netScoreThreshold = aggregated
      .transform(
        confidenceThreshold("thresholdnetscore",avgNetScoreCol, stdNetScoreCol, productsCountCol,
          HyperParams.SimilarItems.cutoff_ZScore
        )
      )
      .select(col(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL), coalesce(col("thresholdnetscore"),lit(0.0)).as("thresholdnetscore"))

    df.join(netScoreThreshold, Seq(STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL), "left")
      .filter(col("rank") <= HyperParams.SimilarItems.MIN_RANK_SHORTLIST || col("netscore") >= col("thresholdnetscore") )
  }

  /**
   * Replaces a score with its rank position scaled to 0–1 within each item and group. For three
   * rows scored 0.9, 0.7 and 0.5, the dense ranks 1, 2, 3 with a count of 3 give 1.0, 0.5 and 0.0.
   * A single row gets 1.0.
   */
  private def standardizeSimilarityScore(colName: String)(df: DataFrame): DataFrame = {
    // maxRN counts rows rather than distinct ranks, so ties lift the bottom. The scores 0.9, 0.9
    // and 0.5 rank 1, 1, 2 and give 1.0, 1.0 and 0.5.
    df.withColumn("rn", dense_rank().over(Window.partitionBy(STANDARD_COL_NAMES.ITEM_ID,STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL).orderBy(desc(colName))))
      .withColumn("maxRN", count(col("rn")).over(Window.partitionBy(STANDARD_COL_NAMES.ITEM_ID,STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL)))
      .withColumn(colName, when(col("maxRN") === 1, lit(1.0)).otherwise((col("maxRN") - col("rn")) / ((col("maxRN") - lit(1)))))
      .drop("rn", "maxRN")
  }

  /**
   * Blends the similar item's standardized trade discount into netscore, with a missing discount
   * treated as 0.0. With PROM_TRADED_DISCOUNT_WT 0.1, a netscore of 0.8 and a discount of 1.0 give
   * 0.72 + 0.1 = 0.82.
   */
  private def applyTradeDiscount(df : DataFrame) : DataFrame = {
    df.join(broadcast(prodPriceRows),Seq(STANDARD_COL_NAMES.SIMILAR_ITEM_ID,STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL),"left")
      .withColumn("tradediscount",coalesce(col("tradediscount"),lit(0.0)))
      .withColumn("netscore",col("netscore")*lit(1 - HyperParams.SimilarItems.PROM_TRADED_DISCOUNT_WT) + col("tradediscount")*lit(HyperParams.SimilarItems.PROM_TRADED_DISCOUNT_WT))
      .drop("tradediscount")
  }

  /**
   * Multiplies netscore by the similar item's latest netadjustment, using
   * ADJUSTMENT_FACTOR_FOR_NULLS for items without one.
   */
  private def applyProductSizeShareFactor(df : DataFrame) : DataFrame = {
    df.join(broadcast(brickPLPRelevanceScore), Seq(STANDARD_COL_NAMES.SIMILAR_ITEM_ID), "left")
      .withColumn("netadjustment", coalesce(col("netadjustment"), lit(ADJUSTMENT_FACTOR_FOR_NULLS)))
      .withColumn("netscore", col("netscore") * col("netadjustment"))
      .drop("netadjustment")
  }

  /**
   * Writes dfEnsembleCombined, so doTransformations must have run first.
   */
  def save() {
    val outputPath = setOutputPath("similarItemsEnsemble", "SimilarItemsEnsemble")
    DFToParquet.putDF(outputPath, dfEnsembleCombined)
  }

}
