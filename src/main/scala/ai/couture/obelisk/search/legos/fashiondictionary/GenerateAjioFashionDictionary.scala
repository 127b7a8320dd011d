/*
 * Builds one fashion-dictionary row per right word by merging several catalogue snapshots with
 * mapping, variant and history tables. load reads the right words, right word versions and
 * word-to-right-word mappings for every date in ct_dates, unioning each later date onto the first,
 * and then reads one history table. doTransformations aggregates each source per word and joins
 * them onto the right words, and save writes the result as Parquet. The mutable fields carry state
 * between these steps, so setArguments, load, doTransformations and save must run in that order.
 */
package ai.couture.obelisk.search.legos.fashiondictionary

import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.sql.UnionFunctions.unionOnCommonColumns
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.commons.utils.arrayutil.Array2D
import ai.couture.obelisk.search.Schemas._
import ai.couture.obelisk.search.util.String.calculateStreak
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.catalyst.ScalaReflection
import org.apache.spark.sql.functions._

object GenerateAjioFashionDictionary extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * All four frames stay null until load assigns them, and doTransformations then replaces each
   * one with its aggregated form.
   */
  var historyCategory, rightWords, rightwordVersions, W2R: DataFrame = _
  var ct_dates: Array[String] = _
  var rw_filename, w2r_filename, rw_ver_filename, version: String = _

  override def setArguments(): Unit = {
    ct_dates = setArgument("ct_dates", Array[String]("04012023"))
    // The version is pasted between the date and the file name with no separator, so it must carry
    // its own slashes, giving paths like base_path + "04012023" + "/V1/" + "Rightwords".
    version = setArgument("version", "/V1/")
    rw_filename = setArgument("rw_filename", "Rightwords")
    w2r_filename = setArgument("w2r_filename", "w2rMappingsAfterInternalBrandSynonyms")
    rw_ver_filename = setArgument("rw_ver_filename", "RightwordVersions")
  }

  override def load(): Unit = {
    // The first catalogue date initialises the frames; later dates are unioned into them
    for (catalogue_date <- ct_dates) {
      // The check compares string values, so the first entry of ct_dates starts the frames and
      // every other date is unioned onto them.
      if (catalogue_date == ct_dates.head) {
        rightWords = ParquetToDF.getDF(setInputPath("base_path") + catalogue_date + version + rw_filename)
          .withColumn("catalogue_date", lit(catalogue_date))
        // Both synonym columns are cast to synonymsSchemaInt in both branches so the per-date
        // frames line up before the union; only the first date drops total.
        rightwordVersions = ParquetToDF.getDF(setInputPath("base_path") + catalogue_date + version + rw_ver_filename)
          .withColumn("synonyms", col("synonyms").cast(synonymsSchemaInt))
          .withColumn("word_synonyms", col("word_synonyms").cast(synonymsSchemaInt))
          .drop("total")
        W2R = ParquetToDF.getDF(setInputPath("base_path") + catalogue_date + version + w2r_filename)
      }
      else {
        val rwTemporary = ParquetToDF.getDF(setInputPath("base_path") + catalogue_date + version + rw_filename)
          .withColumn("catalogue_date", lit(catalogue_date))
        rightWords = unionOnCommonColumns(rightWords, rwTemporary)
        val verTemporary = ParquetToDF.getDF(setInputPath("base_path") + catalogue_date + version + rw_ver_filename)
          .withColumn("word_synonyms", col("word_synonyms").cast(synonymsSchemaInt))
          .withColumn("synonyms", col("synonyms").cast(synonymsSchemaInt))
        rightwordVersions = unionOnCommonColumns(rightwordVersions, verTemporary)
        val w2rTemporary = ParquetToDF.getDF(setInputPath("base_path") + catalogue_date + version + w2r_filename)
        W2R = unionOnCommonColumns(W2R, w2rTemporary)
      }
    }
    historyCategory = ParquetToDF.getDF(setInputPath("history_filename"))
  }

  override def doTransformations(): Unit = {
    // Collapses the date-tagged rows into one row per rightword, which the joins below rely on.
    rightWords = fetchAllAttributes(rightWords, ct_dates)
    rightwordVersions = rightwordVersions
      .withColumn("rightword_variants", col("word_synonyms").getField("attribute_name"))
      .groupBy("canonicalword")
      .agg(collect_set(col("rightword_variants")).as("rightword_variants"))
    // Groups the mappings per rightword; for example, three rows with iscategory true, false, true
    // give is_category_count 2. The per-row synonym arrays are merged by aggregateValuesByName.
    W2R = W2R
      .withColumn("is_category_count", when(col("iscategory"), 1).otherwise(0))
      .groupBy("rightword")
      .agg(
        collect_list(col("iscategory")).as("iscategory"),
        collect_list(col("synonyms")).as("synonyms"),
        sum(col("is_category_count")).as("is_category_count"))
      .withColumn("synonyms", Array2D.aggregateValuesByName[Float]().apply(col("synonyms")))

    historyCategory = historyCategory
      .withColumn("history_interacted_categories", col("history_interacted_categories").getField("name"))
      .groupBy("word")
      .agg(Array2D.flattenArray(ScalaReflection.universe.typeTag[String])(collect_set(col("history_interacted_categories")))
        .as("history_interacted_categories"))

    // The catalogue_streak UDF receives the dates a word appeared in and every requested date,
    // parsed as ddMMyyyy.
    val calculateStreakUDF = udf((arr: Seq[String], all_catalogues : Seq[String]) =>
      calculateStreak(arr, all_catalogues, "ddMMyyyy"))

    // The inner join drops right words that have no W2R mapping, while the two left joins keep
    // words that lack variants or history.
    rightWords = rightWords
      .join(W2R.select("rightword", "synonyms").distinct(), Seq("rightword"))
      .join(rightwordVersions, col("rightword") === col("canonicalword"), "left")
      .join(historyCategory.drop("count"), col("rightword") === col("word"), "left")
      .withColumnRenamed("history_interacted_categories", "L1L3_history")
      .drop("canonicalword", "word")
      .withColumn("catalogue_streak", calculateStreakUDF(col("past_catalogues"), typedLit(ct_dates)))
  }

  override def save(): Unit = {
    // Writes only the joined rightWords frame; the other frames are not saved.
    DFToParquet.putDF(setOutputPath("fashion_dict_path", "FashionDictionary"), rightWords)
  }

  /**
   * Each input row is one rightword at one catalogue date, and lists collected per word keep one
   * entry per such row.
   */
  private def fetchAllAttributes(df: DataFrame, ct_dates: Array[String]): DataFrame = {

    var df_with_attributes = df
      .withColumn("is_pure_brand_count", when(col("ispurebrand"), 1).otherwise(0))
      .groupBy("rightword")
      .agg(
        collect_list(col("distinctproducts")).as("product_counts"),
        collect_list(col("catalogue_date")).as("past_catalogues"),
        collect_list(col("ispurebrand")).as("ispurebrand"),
        collect_list(col("l1l2category_en_string_mv")).as("l1l2_catalogue"),
        collect_list(col("l1l3category_en_string_mv")).as("l1l3_catalogue"),
        sum(col("product_count")).as("sum_product_count"),
        sum(col("is_pure_brand_count")).as("is_pure_brand_count")
      )

    // catalogue_counter counts the collected rows and total_catalogue_counter is the length of
    // ct_dates, so a word seen in 3 of 4 dates with product counts summing to 30 gets 3, 4 and an
    // average of 10.
    df_with_attributes = df_with_attributes
      .withColumn("l1l2_catalogue", Array2D.aggregateValuesByName[Int]().apply(col("l1l2_catalogue")))
      .withColumn("l1l3_catalogue", Array2D.aggregateValuesByName[Int]().apply(col("l1l3_catalogue")))
      .withColumn("catalogue_counter", size(col("past_catalogues")))
      .withColumn("total_catalogue_counter", size(lit(ct_dates)))
      .withColumn("product_count_avg", col("sum_product_count") / size(col("past_catalogues")))
      .drop("sum_product_count")

    df_with_attributes
  }

}
