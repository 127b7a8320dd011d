package ai.couture.obelisk.fmcg.etl.derive.base_article

import ai.couture.obelisk.Utils
import ai.couture.obelisk.Utils.removeExtraSpaces
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.{BaseBlocks, DataFrameUtil}
import ai.couture.obelisk.fmcg.Constants
import ai.couture.obelisk.fmcg.utils.Commons
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

/**
  * GenerateCandidateVariants generates variants for articles from the same category
  *
  * This processor is an etl program which takes the raw item attributes and the items data as input and provides
  * CandidateVariants artefact as output.
  *
  * - Load operation reads the raw item attributes and the items data.
  * - do Transformations performs a data transform which takes the standard item data and transform it produce
  * variant pairs.
  * - Save operation writes the candidate variants data back to HDFS.
  *
  */
object GenerateCandidateVariants extends ArgumentsSetterUtils with BaseBlocks {

  private val tempDir = Commons.setTempDir(this.getClass) // temporary folder for this task.

  private var items: DataFrame = _
  private var itemAttributesRaw: DataFrame = _
  private var itemNameCleanedDF: DataFrame = _
  private var candidateVariants: DataFrame = _

  private var doRemoveBrandVariants: Boolean = _
  private var joinLevel: Array[String] = _

  /**
    * Acquire configuration and set the class level variables to be consumed by load, doTransformations and Save.
    */
  override def setArguments(): Unit = {
    // By default, brand variants are stripped from names before pairing.
    doRemoveBrandVariants = setArgument("do_remove_brand_variants", default = true)
    // Every join_level column must exist in the cleaned data. The output always carries the
    // category and brand columns of the left side, whatever the join level.
    joinLevel = setArgument(
      "join_level",
      Constants.STANDARD_COL_NAMES.INT_CATEGORY_COLUMNS :+ Constants.STANDARD_COL_NAMES.BRAND_NAME
    )

  }

  /** Reads items to be processed from HDFS.
    * @return Unit
    */
  def load(): Unit = {
    itemAttributesRaw = ParquetToDF.getDF(setInputPath("item_attributes_raw", taskConfigs))
    // An article listed with more than one category or brand keeps one row per combination. The
    // join with the attributes then repeats its attributes for each.
    items = ParquetToDF
      .getDF(setInputPath("items_data", taskConfigs))
      .select(
        Constants.STANDARD_COL_NAMES.ARTICLE_ID,
        Constants.STANDARD_COL_NAMES.INT_CATEGORY_COLUMNS :+ Constants.STANDARD_COL_NAMES.BRAND_NAME: _*
      )
      .distinct()
      .transform(DataFrameUtil.persistToHDFS(s"${tempDir}items1", _))
  }

  /**
    * Entry point for all transformations, keep the functions name meaningful.
    * @return Unit
    */
  def doTransformations(): Unit = {
    //Cleaning for item-attributes starts here
    itemAttributesRaw = itemAttributesRaw
      .join(items, Seq(Constants.STANDARD_COL_NAMES.ARTICLE_ID))
      .transform(DataFrameUtil.persistToHDFS(s"${tempDir}itemAttributesRaw", _))

    // Anchored with $, so only a token at the very end of the name is removed, with no word
    // boundary: "tomato puree tin" becomes "tomato puree ".
    val packTypeRegexp: String = "(pp|pch|pouch|bag|cbd|jar|box|btl|pet|tube|tin|can|tpk|pcs?|\\ss)$"
    // Removes offers written as "buy 2 get 1", "b2g1" or "b 2 g 1".
    val buyXGetXRegexp: String = "b(uy)?\\s?\\d+\\s?g(et)?\\s?\\d+"

    // Only article ids shorter than 12 characters go on to variant matching. Rows with a null id
    // are dropped too.
    itemNameCleanedDF = itemAttributesRaw
      .filter(length(col(Constants.STANDARD_COL_NAMES.ARTICLE_ID)) < 12)
      .withColumn(
        Constants.STANDARD_COL_NAMES.ARTICLE_NAME,
        regexp_replace(col(Constants.STANDARD_COL_NAMES.ARTICLE_NAME), buyXGetXRegexp, "")
      )
      .withColumn(
        s"${Constants.STANDARD_COL_NAMES.WEIGHT}_quoted",
        concat(lit("\\Q"), col(Constants.STANDARD_COL_NAMES.WEIGHT), lit("\\E"))
      )
      .withColumn(
        s"${Constants.STANDARD_COL_NAMES.SIZE}_quoted",
        concat(lit("\\Q"), col(Constants.STANDARD_COL_NAMES.SIZE), lit("\\E"))
      )

    // Concat returns null when its input is null, so the \Q...\E wrapping keeps missing weight and
    // size null for these checks and the later filter. With the wrapping, a weight such as 1.5
    // matches only the literal text, not "1" plus any character plus "5".
    itemNameCleanedDF = itemNameCleanedDF
      .withColumn(
        Constants.STANDARD_COL_NAMES.ARTICLE_NAME,
        Utils.ifNull(
          Constants.STANDARD_COL_NAMES.WEIGHT,
          col(Constants.STANDARD_COL_NAMES.ARTICLE_NAME),
          regexp_replace(col(Constants.STANDARD_COL_NAMES.ARTICLE_NAME), col(s"${Constants.STANDARD_COL_NAMES.WEIGHT}_quoted"), lit(""))
        )
      )
      .withColumn(
        Constants.STANDARD_COL_NAMES.ARTICLE_NAME,
        Utils.ifNull(
          Constants.STANDARD_COL_NAMES.SIZE,
          col(Constants.STANDARD_COL_NAMES.ARTICLE_NAME),
          regexp_replace(col(Constants.STANDARD_COL_NAMES.ARTICLE_NAME), col(s"${Constants.STANDARD_COL_NAMES.SIZE}_quoted"), lit(""))
        )
      )
      .withColumn(
        Constants.STANDARD_COL_NAMES.ARTICLE_NAME,
        Utils.ifNull(
          Constants.STANDARD_COL_NAMES.PACK_QUANTITY,
          col(Constants.STANDARD_COL_NAMES.ARTICLE_NAME),
          regexp_replace(col(Constants.STANDARD_COL_NAMES.ARTICLE_NAME), col(Constants.STANDARD_COL_NAMES.PACK_QUANTITY), lit(""))
        )
      )
      .withColumn(
        Constants.STANDARD_COL_NAMES.ARTICLE_NAME,
        regexp_replace(
          col(Constants.STANDARD_COL_NAMES.ARTICLE_NAME),
          packTypeRegexp,
          ""
        )
      )
      .withColumn(
        Constants.STANDARD_COL_NAMES.ARTICLE_NAME,
        regexp_replace(col(Constants.STANDARD_COL_NAMES.ARTICLE_NAME), s"${160.toChar}", " ")
      )
      .transform(data => Commons.mapNonEnglishChars(Constants.STANDARD_COL_NAMES.ARTICLE_NAME)(data))
      .withColumn(
        Constants.STANDARD_COL_NAMES.ARTICLE_NAME,
        regexp_replace(col(Constants.STANDARD_COL_NAMES.ARTICLE_NAME), "[\\-.+()'`\":/\\[\\]*_#!,]", " ")
      )
      .withColumn(
        Constants.STANDARD_COL_NAMES.ARTICLE_NAME,
        regexp_replace(col(Constants.STANDARD_COL_NAMES.ARTICLE_NAME), "&", " & ")
      )
      .withColumn(
        Constants.STANDARD_COL_NAMES.ARTICLE_NAME,
        trim(removeExtraSpaces(col(Constants.STANDARD_COL_NAMES.ARTICLE_NAME)))
      )

    //Cleaning for Brand
    itemNameCleanedDF = itemNameCleanedDF
      .withColumn(Constants.STANDARD_COL_NAMES.BRAND_NAME, regexp_replace(col(Constants.STANDARD_COL_NAMES.BRAND_NAME), s"${160.toChar}", " "))
      .transform(data => Commons.mapNonEnglishChars(Constants.STANDARD_COL_NAMES.BRAND_NAME)(data))
      .withColumn(
        Constants.STANDARD_COL_NAMES.BRAND_NAME,
        regexp_replace(col(Constants.STANDARD_COL_NAMES.BRAND_NAME), "&", " & ")
      )
      .withColumn(
        Constants.STANDARD_COL_NAMES.BRAND_NAME,
        trim(removeExtraSpaces(col(Constants.STANDARD_COL_NAMES.BRAND_NAME)))
      )
      .transform(DataFrameUtil.persistToHDFS(s"${tempDir}itemNameCleanedDF_1", _))

    //Remove brand variants
    itemNameCleanedDF = itemNameCleanedDF
      .filter(
        col(Constants.STANDARD_COL_NAMES.WEIGHT).isNotNull ||
          col(Constants.STANDARD_COL_NAMES.SIZE).isNotNull ||
          col(Constants.STANDARD_COL_NAMES.PACK_QUANTITY).isNotNull
      )
      .transform(
        if (doRemoveBrandVariants) Commons.removeBrandVariantsFromName(articleNameCol = Constants.STANDARD_COL_NAMES.ARTICLE_NAME)
        else df => df
      )
      .withColumn(
        Constants.STANDARD_COL_NAMES.ARTICLE_NAME,
        trim(removeExtraSpaces(regexp_replace(col(Constants.STANDARD_COL_NAMES.ARTICLE_NAME), "\\d+", " ")))
      )
      .transform(DataFrameUtil.persistToHDFS(s"${tempDir}itemNameCleanedDF_2", _))

    // Only rows with a weight, size or pack quantity reach here. Their names have lost those
    // values and every digit, so variants differing only in quantity share a name.
    candidateVariants = itemNameCleanedDF
      .transform(crossJoinWithAtLevel(joinLevel))
  }

  /** Writes processed data to Parquet file
    *
    * @return Unit
    */
  def save(): Unit = {
    // The output comes only from candidateVariants, which doTransformations must have set first.
    DFToParquet
      .putDF(setOutputPath("candidate_variants", "CandidateVariants", taskConfigs))(candidateVariants)
    // This comes after the write because the intermediate frames were persisted under tempDir.
    HdfsUtils.delete(tempDir)
  }

  /**
    * Self-joins the data on the given columns and selects the article fields of both sides, prefixed with a_ and b_,
    * along with the join-level columns of the left side.
    *
    * @param columnsToJoin Seq of column names to join on the dataframe
    * @param data dataframe on which join is to be performed.
    * @return the pairs of articles sharing the same values in the join columns
    */
  private def crossJoinWithAtLevel(columnsToJoin: Seq[String])(data: DataFrame): DataFrame =
    // Each pair comes out in both orders, and every article also pairs with itself, so n articles
    // sharing a key give n*n rows (3 give 9). A null in any join column never equals anything, so
    // such rows pair with nobody. An empty columnsToJoin makes reduce throw.
    data
      .as("a")
      .join(
        data.as("b"),
        columnsToJoin
          .map(c => col(s"a.${c}") === col(s"b.${c}"))
          .reduce(_ && _)
      )
      .select(
        Seq(
          col(s"a.${Constants.STANDARD_COL_NAMES.ARTICLE_ID}").as(s"a_${Constants.STANDARD_COL_NAMES.ARTICLE_ID}"),
          col(s"a.${Constants.STANDARD_COL_NAMES.ARTICLE_NAME}").as(s"a_${Constants.STANDARD_COL_NAMES.ARTICLE_NAME}"),
          col(s"a.${Constants.STANDARD_COL_NAMES.WEIGHT}").as(s"a_${Constants.STANDARD_COL_NAMES.WEIGHT}"),
          col(s"a.${Constants.STANDARD_COL_NAMES.SIZE}").as(s"a_${Constants.STANDARD_COL_NAMES.SIZE}"),
          col(s"a.${Constants.STANDARD_COL_NAMES.PACK_QUANTITY}").as(s"a_${Constants.STANDARD_COL_NAMES.PACK_QUANTITY}"),
          col(s"b.${Constants.STANDARD_COL_NAMES.ARTICLE_ID}").as(s"b_${Constants.STANDARD_COL_NAMES.ARTICLE_ID}"),
          col(s"b.${Constants.STANDARD_COL_NAMES.ARTICLE_NAME}").as(s"b_${Constants.STANDARD_COL_NAMES.ARTICLE_NAME}"),
          col(s"b.${Constants.STANDARD_COL_NAMES.WEIGHT}").as(s"b_${Constants.STANDARD_COL_NAMES.WEIGHT}"),
          col(s"b.${Constants.STANDARD_COL_NAMES.SIZE}").as(s"b_${Constants.STANDARD_COL_NAMES.SIZE}"),
          col(s"b.${Constants.STANDARD_COL_NAMES.PACK_QUANTITY}").as(s"b_${Constants.STANDARD_COL_NAMES.PACK_QUANTITY}")
        ) ++
          (Constants.STANDARD_COL_NAMES.INT_CATEGORY_COLUMNS :+ Constants.STANDARD_COL_NAMES.BRAND_NAME)
            .map(c => col(s"a.${c}")): _*
      )
}
