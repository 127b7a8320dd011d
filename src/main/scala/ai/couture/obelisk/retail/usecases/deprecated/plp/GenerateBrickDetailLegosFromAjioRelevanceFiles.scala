/*
 * Builds one row per product id, giving its l1name, l2name and brickname for a single PLP ranking
 * date, and writes it as Parquet. The load step reads semicolon-separated CSVs from up to four
 * subfolders (T0 to T3) under a date-based directory. The transform step unions them and fills in
 * catalogue products that are absent from them, using each product's brick details. Calls must run
 * in the order setArguments, load, doTransformations, save, because each step reads the
 * object-level vars the one before it set.
 */
package ai.couture.obelisk.retail.usecases.deprecated.plp

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF, SparkConfig}
import ai.couture.obelisk.commons.sql.UnionFunctions
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.retail.usecases.HyperParams.PLPRecommendationConstants
import org.apache.spark.sql.functions._
import org.apache.spark.sql.{DataFrame, SparkSession}

object GenerateBrickDetailLegosFromAjioRelevanceFiles extends ArgumentsSetterUtils with BaseBlocks {

  val spark: SparkSession = SparkConfig.getSparkSession

  /**
   * testDate keeps the raw argument, while dateWhenPLPRankingIsShown is the resolved date used in
   * both the input directory and the output partition.
   */
  var testDate, dateWhenPLPRankingIsShown : String = _
  var pathToRelevanceFile, ajioRelevanceFileBaseDir: String = _

  var ajioBrickDetailsMappingDF: DataFrame = _

  /**
   * A var stays null when its T folder does not exist, and it is passed to UnionFunctions.union as
   * is.
   */
  var relevanceDF_T0, relevanceDF_T1, relevanceDF_T2, relevanceDF_T3 : DataFrame = _

  var productAttributes, brickDetails: DataFrame = _

  override def setArguments(): Unit = {
    // "None" is the default when no date argument is given, and it switches to the date held in
    // the HDFS object at the ranking-init constant.
    testDate = setArgument("dateWhenPLPRankingIsShown", "None")
    dateWhenPLPRankingIsShown = if(testDate == "None") {
      HdfsUtils.getObject(PLPRecommendationConstants.UC_PRODUCT_RELEVANCE_RANKING_INIT_).toString
    } else testDate
    // The default base directory embeds the resolved date, so this must follow the date resolution
    // above.
    ajioRelevanceFileBaseDir = setArgument("ajioRelevanceFileBaseDir", s"/data/Archive/plp/AjioRelevancyFiles/$dateWhenPLPRankingIsShown")
  }

  override def load(): Unit = {
    // Yields distinct (productid, brickid) pairs, so a product listed under two bricks appears
    // twice and produces two candidate rows in the later joins.
    productAttributes = ParquetToDF.getDF(Constants.PRODUCTS_LEGOS_PATH)
      .withColumnRenamed("itemid", "productid")
      .withColumnRenamed("similargrouplevel", "brickid")
      .select(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.BRICKID)
      .distinct()

    // Brick-level names keyed by brickid, used only to fill products that none of the relevance
    // files cover.
    brickDetails = ParquetToDF.getDF(Constants.BRICK_DETAILS_LEGOS_PATH)
      .select(
        col("l1name"),
        col("l2name"),
        col("brickname"),
        col("similargrouplevel").as(Constants.STANDARD_COL_NAMES.BRICKID)
      )

    // Drops rows with a null in any of the four kept columns, then keeps one row per productid,
    // with no rule for which duplicate wins. The T1, T2 and T3 blocks repeat this exactly.
    if (HdfsUtils.existPath(s"$ajioRelevanceFileBaseDir/T0")) {
      relevanceDF_T0 = spark.read.format("csv")
        .option("header", "true")
        .option("delimiter", ";")
        .load(s"$ajioRelevanceFileBaseDir/T0")
        .withColumnRenamed("id", Constants.STANDARD_COL_NAMES.PRODUCTID)
        .withColumnRenamed("segment", Constants.STANDARD_COL_NAMES.L1NAME)
        .withColumnRenamed("vertical", Constants.STANDARD_COL_NAMES.L2NAME)
        .withColumnRenamed("brick", Constants.STANDARD_COL_NAMES.BRICKNAME)
        .select(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME)
        .na.drop()
        .dropDuplicates(Constants.STANDARD_COL_NAMES.PRODUCTID)
    }

    if (HdfsUtils.existPath(s"$ajioRelevanceFileBaseDir/T1")) {
      relevanceDF_T1 = spark.read.format("csv")
        .option("header", "true")
        .option("delimiter", ";")
        .load(s"$ajioRelevanceFileBaseDir/T1")
        .withColumnRenamed("id", Constants.STANDARD_COL_NAMES.PRODUCTID)
        .withColumnRenamed("segment", Constants.STANDARD_COL_NAMES.L1NAME)
        .withColumnRenamed("vertical", Constants.STANDARD_COL_NAMES.L2NAME)
        .withColumnRenamed("brick", Constants.STANDARD_COL_NAMES.BRICKNAME)
        .select(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME)
        .na.drop()
        .dropDuplicates(Constants.STANDARD_COL_NAMES.PRODUCTID)
    }

    if (HdfsUtils.existPath(s"$ajioRelevanceFileBaseDir/T2")) {
      relevanceDF_T2 = spark.read.format("csv")
        .option("header", "true")
        .option("delimiter", ";")
        .load(s"$ajioRelevanceFileBaseDir/T2")
        .withColumnRenamed("id", Constants.STANDARD_COL_NAMES.PRODUCTID)
        .withColumnRenamed("segment", Constants.STANDARD_COL_NAMES.L1NAME)
        .withColumnRenamed("vertical", Constants.STANDARD_COL_NAMES.L2NAME)
        .withColumnRenamed("brick", Constants.STANDARD_COL_NAMES.BRICKNAME)
        .select(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME)
        .na.drop()
        .dropDuplicates(Constants.STANDARD_COL_NAMES.PRODUCTID)
    }

    if (HdfsUtils.existPath(s"$ajioRelevanceFileBaseDir/T3")) {
      relevanceDF_T3 = spark.read.format("csv")
        .option("header", "true")
        .option("delimiter", ";")
        .load(s"$ajioRelevanceFileBaseDir/T3")
        .withColumnRenamed("id", Constants.STANDARD_COL_NAMES.PRODUCTID)
        .withColumnRenamed("segment", Constants.STANDARD_COL_NAMES.L1NAME)
        .withColumnRenamed("vertical", Constants.STANDARD_COL_NAMES.L2NAME)
        .withColumnRenamed("brick", Constants.STANDARD_COL_NAMES.BRICKNAME)
        .select(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME)
        .na.drop()
        .dropDuplicates(Constants.STANDARD_COL_NAMES.PRODUCTID)
    }

  }

  override def doTransformations(): Unit = {
    // Deduplicating across tiers keeps an arbitrary row for a product present in several T
    // folders; T0 is not given priority.
    ajioBrickDetailsMappingDF = UnionFunctions.union(
      relevanceDF_T0,
      relevanceDF_T1,
      relevanceDF_T2,
      relevanceDF_T3
    )
      .select(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME)
      .na.drop()
      .dropDuplicates(Constants.STANDARD_COL_NAMES.PRODUCTID)

    //Generate mappings for products not present in product-to-brick-ajio-mapping
    val allProductIdsInCatalogue = productAttributes.select(Constants.STANDARD_COL_NAMES.PRODUCTID).na.drop().distinct()

    // Left anti join keeps catalogue ids with no relevance row; for example, catalogue {A, B, C}
    // against mapped {A} gives {B, C}.
    val allProductIdsInCatalogueNotPresentInAjioMapping = allProductIdsInCatalogue.join(ajioBrickDetailsMappingDF.select(Constants.STANDARD_COL_NAMES.PRODUCTID).distinct(), Seq(Constants.STANDARD_COL_NAMES.PRODUCTID), "left_anti")

    // The inner join recovers each missing product's brickid. The left join then keeps the product
    // even when its brick has no details, leaving its names null, since no na.drop follows.
    // Duplicate brick rows are cut back to one per product.
    val defaultMappingsForMissingProductIds = allProductIdsInCatalogueNotPresentInAjioMapping
      .join(productAttributes, Seq(Constants.STANDARD_COL_NAMES.PRODUCTID), "inner")
      .join(brickDetails, Seq(Constants.STANDARD_COL_NAMES.BRICKID), "left")
      .select(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME)
      .dropDuplicates(Constants.STANDARD_COL_NAMES.PRODUCTID)

    // Both inputs are already unique per productid and the defaults contain only ids absent from
    // the relevance mapping. This dropDuplicates therefore removes nothing, and the result has one
    // row per catalogue or relevance product.
    ajioBrickDetailsMappingDF = UnionFunctions.union(
      ajioBrickDetailsMappingDF,
      defaultMappingsForMissingProductIds
    )
      .select(Constants.STANDARD_COL_NAMES.PRODUCTID, Constants.STANDARD_COL_NAMES.L1NAME, Constants.STANDARD_COL_NAMES.L2NAME, Constants.STANDARD_COL_NAMES.BRICKNAME)
      .dropDuplicates(Constants.STANDARD_COL_NAMES.PRODUCTID)
  }

  /**
   * The date= suffix gives each ranking date its own partition directory under the shared output
   * path.
   */
  override def save(): Unit = {
    DFToParquet.putDF(
      PLPRecommendationConstants.AJIO_BRICK_DETAILS_LEGOS_PATH + s"/date=$dateWhenPLPRankingIsShown",
      ajioBrickDetailsMappingDF
    )
  }

}
