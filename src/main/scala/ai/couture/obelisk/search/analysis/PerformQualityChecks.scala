/*
 * Compares old and new builds of several corpus datasets (brands, special brands, rightwords,
 * initial phrases, spell variants and one-to-one wrongword mappings) and writes the differences as
 * CSV. setArguments fixes the two corpus names and base paths. load reads each old/new Parquet
 * pair and aligns their column names. doTransformations runs DataFrameUtil.compareDFs on each pair
 * and gathers added, missed and changed sets into outputSets, which save then writes under each
 * key. These steps share state only through the object's vars, so they must run in that order, and
 * every DataFrame var is null until load runs.
 */
package ai.couture.obelisk.search.analysis

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToCSV, ParquetToDF, SparkConfig}
import ai.couture.obelisk.commons.utils.{BaseBlocks, DataFrameUtil}
import ai.couture.obelisk.search.Constants
import org.apache.spark.sql.functions.{broadcast, col, desc}
import org.apache.spark.sql.{DataFrame, Dataset, SparkSession}

import scala.reflect.runtime.{universe => ru}

object PerformQualityChecks extends ArgumentsSetterUtils with BaseBlocks {

  val spark: SparkSession = SparkConfig.getSparkSession()

  import spark.implicits._

  /**
   * Old/new input pairs, null until load; adjustSchemaIfHeterogeneous later reassigns them with
   * renamed columns.
   */
  var brandsOld, brandsNew: DataFrame = _
  var specialBrandsOld, specialBrandsNew: DataFrame = _
  var rightwordsOld, rightwordsNew: DataFrame = _
  var phrasesInitialOld, phrasesInitialNew: DataFrame = _
  var w2rSpellVariantsOld, w2rSpellVariantsNew: DataFrame = _
  var w2r1To1Old, w2r1To1New: DataFrame = _

  /**
   * (added, missed) pairs built by doTransformations.
   */
  var brandsComparison: (DataFrame, DataFrame) = _
  var specialBrandsComparison: (DataFrame, DataFrame) = _
  var phrasesInitialComparison: (DataFrame, DataFrame) = _

  /**
   * (added, missed, full comparison) triples; the changed-value filters read the third element.
   */
  var rightwordsComparison: (DataFrame, DataFrame, DataFrame) = _
  var w2rSpellVariantsComparison: (DataFrame, DataFrame, DataFrame) = _
  var w2r1To1Comparison: (DataFrame, DataFrame, DataFrame) = _
  var w2r1To1ScoreComparison: (DataFrame, DataFrame, DataFrame) = _

  /**
   * A 2-tuple value is written by save as Added and Missed; for a 3-tuple only the first element
   * is written, as Changed.
   */
  var outputSets: Seq[(String, Product)] = _
  var oldCorpus: String = _
  var newCorpus: String = _
  private var basePathOld: String = _
  private var basePathNew: String = _

  /**
   * Rows whose sortColumn_old is null count as added, and rows whose sortColumn is null count as
   * missed. With distinct_products, for example, added is filtered on distinct_products_old being
   * null and sorted by distinct_products descending, and missed is the reverse. The comparison is
   * persisted because both filters read it.
   */
  def getAddedAndMissedDifferences[T: ru.TypeTag, T1: ru.TypeTag](sortColumn: String)
                                                                 (df1: DataFrame, df2: DataFrame,
                                                                  primaryCols: T, otherCol: T1): (DataFrame, DataFrame) = {
    val comparedDF = DataFrameUtil.compareDFs(df1, df2)(primaryCols, otherCol).persist()
    val addedDF = comparedDF.filter(col(s"${sortColumn}_old").isNull).sort(desc(sortColumn))
    val missedDF = comparedDF.filter(col(sortColumn).isNull).sort(desc(s"${sortColumn}_old"))
    addedDF -> missedDF
  }

  /**
   * Same split as getAddedAndMissedDifferences, but also returns the persisted comparison so
   * callers can filter for rows whose values changed.
   */
  def getAddedAndMissedAndComparisons(sortColumn: String)
                                     (df1: DataFrame, df2: DataFrame,
                                      primaryCols: Any,
                                      otherCols: Any): (DataFrame, DataFrame, DataFrame) = {
    val comparedDF = DataFrameUtil.compareDFs(df1, df2)(primaryCols, otherCols).persist()
    val addedDF = comparedDF.filter(col(s"${sortColumn}_old").isNull).sort(desc(sortColumn))
    val missedDF = comparedDF.filter(col(sortColumn).isNull).sort(desc(s"${sortColumn}_old"))
    (addedDF, missedDF, comparedDF)
  }

  /**
   * Same result as getAddedAndMissedAndComparisons with the parameter lists swapped, so the frames
   * are bound first and the sort column is supplied later.
   */
  def getAllComparisons(df1: DataFrame, df2: DataFrame,
                        primaryCols: Any,
                        otherCols: Any)
                       (sortColumn: String): (DataFrame, DataFrame, DataFrame) = {
    val comparedDF = DataFrameUtil.compareDFs(df1, df2)(primaryCols, otherCols).persist()
    val addedDF = comparedDF.filter(col(s"${sortColumn}_old").isNull).sort(desc(sortColumn))
    val missedDF = comparedDF.filter(col(sortColumn).isNull).sort(desc(s"${sortColumn}_old"))
    (addedDF, missedDF, comparedDF)
  }

  /**
   * For example, "w2r_1to1_score" splits into w2r, 1to1 and score and becomes "W2r1to1Score"; a
   * segment that starts with a digit keeps it unchanged.
   */
  def snakeCaseToCapitalCamelCase(str: String): String = {
    // Split the string into words based on the "_" separator
    val words = str.split("_")
    // Capitalize the first letter of each word
    val capitalizedWords = words.map(_.capitalize)
    // Join the words together without any separator
    capitalizedWords.mkString("")
  }

  def outputWriter(key: String, df: DataFrame, suffix: String): Unit = {
    // coalesce(1) writes the frame as one partition, so each suffix directory under the path that
    // setOutputPath builds from the key and its camel-case form gets a single CSV part.
    DFToCSV.putDF(s"${setOutputPath(key, snakeCaseToCapitalCamelCase(key), taskConfigs)}/${suffix}", df.coalesce(1))
  }

  def getOldAndNewDFs(key: String): (DataFrame, DataFrame) = {
    // Only the last path segment of the configured file name is kept and re-rooted under each
    // corpus base path, so the same file is read from both corpora.
    val dfOld = ParquetToDF.getDF(s"$basePathOld${taskConfigs.inputFileNamesDict(key).split('/').last}")
    val dfNew = ParquetToDF.getDF(s"$basePathNew${taskConfigs.inputFileNamesDict(key).split('/').last}")
    dfOld -> dfNew
  }

  override def setArguments(): Unit = {
    // Corpus names come from the task arguments and fall back to the literal defaults given here.
    oldCorpus = setArgument("old_corpus", "20032023/V1")(ru.typeTag[String], taskConfigs)
    newCorpus = setArgument("new_corpus", "26042023/V1")(ru.typeTag[String], taskConfigs)
    // The trailing slash is needed because getOldAndNewDFs appends a bare file name.
    basePathOld = s"${taskConfigs.inputBaseDirPath}$oldCorpus/"
    basePathNew = s"${taskConfigs.inputBaseDirPath}$newCorpus/"
  }

  def load(): Unit = {
    brandsOld = ParquetToDF.getDF(setInputPath("brands_old", taskConfigs))
    brandsNew = ParquetToDF.getDF(setInputPath("brands_new", taskConfigs))
    specialBrandsOld = ParquetToDF.getDF(setInputPath("special_brands_old", taskConfigs))
    specialBrandsNew = ParquetToDF.getDF(setInputPath("special_brands_new", taskConfigs))
    rightwordsOld = ParquetToDF.getDF(setInputPath("rightwords_old", taskConfigs))
    rightwordsNew = ParquetToDF.getDF(setInputPath("rightwords_new", taskConfigs))
    phrasesInitialOld = ParquetToDF.getDF(setInputPath("phrases_initial_old", taskConfigs))
    phrasesInitialNew = ParquetToDF.getDF(setInputPath("phrases_initial_new", taskConfigs))
    w2rSpellVariantsOld = ParquetToDF.getDF(setInputPath("w2r_spell_variants_old", taskConfigs))
    w2rSpellVariantsNew = ParquetToDF.getDF(setInputPath("w2r_spell_variants_new", taskConfigs))
    w2r1To1Old = ParquetToDF.getDF(setInputPath("w2r_1to1_old", taskConfigs))
    // The left join keeps every new wrongword mapping and leaves category, entities and count null
    // where no rightword matches. It reads distinct_products before adjustSchemaIfHeterogeneous
    // runs, so the new rightwords input must already use that name.
    w2r1To1New = ParquetToDF.getDF(setInputPath("w2r_1to1_new", taskConfigs))
      .join(rightwordsNew.select("rightword", Constants.L1L3_CATEGORY, "distinct_products", "entities")
        .withColumnRenamed("distinct_products", "count"), Seq("rightword"), "left")
    // Runs after all reads because it rewrites the vars loaded above.
    adjustSchemaIfHeterogeneous()
  }

  def doTransformations(): Unit = {
    brandsComparison = getAddedAndMissedDifferences("distinct_products")(brandsOld, brandsNew, "brandname", "distinct_products")
    specialBrandsComparison = getAddedAndMissedDifferences("distinct_products")(specialBrandsOld, specialBrandsNew, "brandname", "distinct_products")

    rightwordsComparison = getAddedAndMissedAndComparisons("distinct_products")(rightwordsOld, rightwordsNew, "rightword",
      Seq("distinct_products", "is_pure_brand", "is_brand"))
    val sortColumn = "distinct_products"
    // =!= yields null when either side is null, so rightwords present in only one corpus drop out
    // here and only actual flag changes remain.
    val rightwordsIsPureBrandChanged = rightwordsComparison._3
      .select("rightword", s"${sortColumn}_old", "is_pure_brand_old", sortColumn, "is_pure_brand")
      .filter(col("is_pure_brand") =!= col("is_pure_brand_old")).sort(desc(sortColumn))
    val rightwordsIsBrandChanged = rightwordsComparison._3
      .select("rightword", s"${sortColumn}_old", "is_brand_old", sortColumn, "is_brand")
      .filter(col("is_brand") =!= col("is_brand_old")).sort(desc(sortColumn))

    phrasesInitialComparison = getAddedAndMissedDifferences("count")(phrasesInitialOld, phrasesInitialNew, "phrase", "count")

    w2rSpellVariantsComparison = getAddedAndMissedAndComparisons("count")(w2rSpellVariantsOld, w2rSpellVariantsNew,
      Seq("wrongword", "rightword"), Seq("count", "variant_type"))
    val w2rSpellVariantsTypeChanged = w2rSpellVariantsComparison._3
      .filter(col("variant_type") =!= col("variant_type_old")).sort(desc("count"))

    w2r1To1Comparison = getAddedAndMissedAndComparisons("score")(w2r1To1Old, w2r1To1New, "wrongword",
      Seq("score", "rightword", "variant_type", Constants.L1L3_CATEGORY, "entities"))
    val w2rRightwordChanged = w2r1To1Comparison._3
      .filter(col("rightword") =!= col("rightword_old")).sort(desc("score"))

    // Unlike the comparison above, this one is keyed on the wrongword and rightword pair, with
    // score as the only compared column.
    w2r1To1ScoreComparison = getAddedAndMissedAndComparisons("score")(w2r1To1Old, w2r1To1New, Seq("wrongword", "rightword"), Seq("score"))
    val w2rScoreChanged = w2r1To1ScoreComparison._3
      .filter(col("score") =!= col("score_old")).sort(desc("score"))

    // Filler that turns the changed-only results into 3-tuples, which save writes as Changed; the
    // filler itself is never written.
    val dummyDF = Seq("dummy").toDF()

    // is_brand uses the full comparison as filler, and only its first element is written.
    outputSets = Seq(
      "brands" -> brandsComparison,
      "special_brands" -> specialBrandsComparison,
      "rightwords" -> (rightwordsComparison._1, rightwordsComparison._2),
      "is_pure_brand" -> (rightwordsIsPureBrandChanged, dummyDF, dummyDF),
      "is_brand" -> (rightwordsIsBrandChanged, rightwordsComparison._3, rightwordsComparison._3),
      "phrases_initial" -> phrasesInitialComparison,
      "w2r_spell_variants" -> (w2rSpellVariantsComparison._1, w2rSpellVariantsComparison._2),
      "w2r_spell_variants_type" -> (w2rSpellVariantsTypeChanged, dummyDF, dummyDF),
      "w2r_1to1_rightword" -> (w2rRightwordChanged, dummyDF, dummyDF),
      "w2r_1to1_score" -> (w2rScoreChanged, dummyDF, dummyDF)
    )
  }

  def save(): Unit = {
    outputSets.foreach {
      case (key, dfs) =>
        dfs match {
          // Tuple arity decides the file suffixes; the Dataset[_] checks are erased to Dataset at
          // runtime, so any DataFrame element matches.
          case (added: Dataset[_], missed: Dataset[_]) =>
            outputWriter(key, added.toDF(), "Added")
            outputWriter(key, missed.toDF(), "Missed")
          case (changed: Dataset[_], _: Dataset[_], _: Dataset[_]) =>
            outputWriter(key, changed.toDF(), "Changed")
          // Reached only if outputSets holds something other than a 2- or 3-tuple of Datasets.
          case _ => throw new IllegalStateException(s"Unsupported DataFrames' Arity for the key $key")
        }
    }
  }

  private def adjustSchemaIfHeterogeneous(): Unit = {
    // Renames legacy column names so that old and new outputs share one schema.
    brandsOld = brandsOld.withColumnRenamed("distinctproducts", "distinct_products")
    brandsNew = brandsNew.withColumnRenamed("distinctproducts", "distinct_products")
    specialBrandsOld = specialBrandsOld.withColumnRenamed("distinctproducts", "distinct_products")
    specialBrandsNew = specialBrandsNew.withColumnRenamed("distinctproducts", "distinct_products")
    rightwordsOld = rightwordsOld.withColumnRenamed("distinctproducts", "distinct_products")
      .withColumnRenamed("isbrand", "is_brand").withColumnRenamed("ispurebrand", "is_pure_brand")
    rightwordsNew = rightwordsNew.withColumnRenamed("distinctproducts", "distinct_products")
      .withColumnRenamed("isbrand", "is_brand").withColumnRenamed("ispurebrand", "is_pure_brand")
    // A spell-variant input without count gets it from the rightword's distinct_products, which is
    // why the rightwords renames above must come first. The broadcast hint sends the rightword
    // lookup to each executor instead of shuffling both sides.
    if (!w2rSpellVariantsOld.columns.contains("count"))
      w2rSpellVariantsOld = w2rSpellVariantsOld.join(broadcast(rightwordsOld.select(col("rightword"), col("distinct_products").as("count"))),
        Seq("rightword"), "left")
    if (!w2rSpellVariantsNew.columns.contains("count"))
      w2rSpellVariantsNew = w2rSpellVariantsNew.join(broadcast(rightwordsNew.select(col("rightword"), col("distinct_products").as("count"))),
        Seq("rightword"), "left").withColumnRenamed("type", "variant_type")
    // Applied unconditionally, so inputs that already had count are renamed too.
    w2rSpellVariantsOld = w2rSpellVariantsOld.withColumnRenamed("type", "variant_type")
    w2rSpellVariantsNew = w2rSpellVariantsNew.withColumnRenamed("type", "variant_type")
    w2r1To1Old = w2r1To1Old.withColumnRenamed("type", "variant_type")
    w2r1To1New = w2r1To1New.withColumnRenamed("type", "variant_type")
  }
}
