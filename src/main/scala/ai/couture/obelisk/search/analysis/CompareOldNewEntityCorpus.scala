/*
 * Compares two snapshots of an entity corpus keyed by (rightword, category) and finds pairs whose
 * first listed entity attribute differs between them. load reads both corpora and a brand-to-store
 * table, doTransformations outer-joins the snapshots, flags each changed pair against three
 * exemption rules and gathers counts, and save writes the flagged rows, two grouped CSV reports
 * and the counts. The stages share state only through the object's mutable fields, so they must
 * run as setArguments, load, doTransformations, save, each reading fields the earlier one
 * assigned.
 */
package ai.couture.obelisk.search.analysis

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToCSV, DFToParquet, ParquetToDF, SparkConfig}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.search.util.Persist
import org.apache.spark.sql.{DataFrame, functions}
import org.apache.spark.sql.functions.{col, collect_list, desc, size, when}
import org.apache.spark.sql.types.StringType

object CompareOldNewEntityCorpus extends ArgumentsSetterUtils with BaseBlocks {

  val spark = SparkConfig.getSparkSession()

  /**
   * These frames stay null until load or doTransformations assigns them; metricsDF is assigned
   * only in save.
   */
  var oldEntityCorpusDF: DataFrame = _
  var newEntityCorpusDF: DataFrame = _
  var joinedDF: DataFrame = _
  var entitychangeDF: DataFrame = _
  var oldBrandsStoreDF: DataFrame = _
  var metricsDF: DataFrame = _

  var oldDate: String = _
  var newDate: String = _

  var metricsList: Seq[(String, Long)] = Nil
  var joinMetricsList: Seq[(String, Long)] = Nil

  var topNQueriesNumber: Int = _
  var uniqueHardFilterDiffColumnNames: Seq[String] = Nil

  /**
   * sets the dates of the old and new entity corpora
   */
  override def setArguments(): Unit = {
    // Both dates become literal columns in load, so they must be set before load runs; the second
    // argument is the fallback when the argument is not supplied.
    oldDate = setArgument("old_date", "12102023")
    newDate = setArgument("new_date", "16112023")
  }

  /**
   * loads all the input dataframes
   */
  override def load(): Unit = {
    // topEntity is the attribute_name of element 0 of the entities array; a null array gives a
    // null topEntity, so the pair is later counted as removed or added rather than changed.
    oldEntityCorpusDF = ParquetToDF.getDF(setInputPath("old_entity_df_path",taskConfigs))
      .withColumn("topEntity", col("entities").getItem(0).getField("attribute_name"))
      .withColumn("oldDate",functions.lit(oldDate))

    newEntityCorpusDF = ParquetToDF.getDF(setInputPath("new_entity_df_path",taskConfigs))
      .withColumn("topEntity", col("entities").getItem(0).getField("attribute_name"))
      .withColumn("newDate",functions.lit(newDate))

    oldBrandsStoreDF = ParquetToDF.getDF(setInputPath("old_brands_store_path",taskConfigs))

    // Left join keeps every old row; a rightword with no matching brandword gets a null
    // oldCorpusStore, and a brandword listed under several stores repeats the old row once per
    // store.
    oldEntityCorpusDF = oldEntityCorpusDF.join(
      oldBrandsStoreDF.select(col("brandword").as("rightword"), col("store").as("oldCorpusStore")),
      Seq("rightword"), "left"
    )

  }

  /**
   * does all the necessary transformations
   */
  override def doTransformations(): Unit = {
    // The outer join on rightword and category keeps pairs from either side, leaving the missing
    // side's columns null; those nulls are what the later filters use to tell unchanged, removed,
    // added and changed pairs apart.
    joinedDF = oldEntityCorpusDF
      .select(col("rightword"), col("topEntity").as("oldTopEntity"),col("category"),col("oldDate"),col("total").as("oldTotal"),col("isfullbrand").as("oldIsFullBrand"),col("oldCorpusStore"))
      .distinct()
      .join(newEntityCorpusDF.select(col("rightword"),col("newDate"),col("topEntity").as("newTopEntity"),col("category"),col("total").as("newTotal"),col("isfullbrand").as("newIsFullBrand")).distinct(), Seq("rightword","category"), "outer")
      .transform(Persist.persistToHDFS)

    //The conditions 'col("oldTopEntity").isNotNull && col("newTopEntity").isNotNull && col("oldTopEntity") =!= col("newTopEntity")' in the joinedDF is to get only those rightword-category pairs whose top entities have changed
    entitychangeDF = joinedDF
      .filter(col("oldTopEntity").isNotNull && col("newTopEntity").isNotNull && col("oldTopEntity") =!= col("newTopEntity"))

    // Each flag is built with when/otherwise, so it is never null: a null total or store makes its
    // comparison null, which falls to false. Example: old brand_string_mv, new something else,
    // oldTotal 7, store ajioGram sets rule 2; oldTotal 10 does not. Rule 3 fires when either total
    // is below 10, e.g. oldTotal 50 and newTotal 3.
    entitychangeDF = entitychangeDF
      .withColumn("isColorEntityChange", when((col("oldTopEntity") === "brickprimarycolor_en_string_mv" && col("newTopEntity") === "verticalcolorfamily_en_string_mv") || (col("newTopEntity") === "brickprimarycolor_en_string_mv" && col("oldTopEntity") === "verticalcolorfamily_en_string_mv"),true).otherwise(false))
      .withColumn("brandEntityChangeajioGramStoreAndCountThreshold", when(col("oldTopEntity") === "brand_string_mv" && col("newTopEntity") =!= "brand_string_mv" && col("oldTotal") < 10 && col("oldCorpusStore")==="ajioGram",true).otherwise(false))
      .withColumn("rightwordCategoryPairThreshold", when(col("oldTotal") < 10 || col("newTotal") < 10,true).otherwise(false))
      .transform(Persist.persistToHDFS)

    // Each entry runs its own Spark count over the persisted frames. Because the flags are never
    // null, the not_a_big_change pair count and the refined pair count together equal the distinct
    // changed pairs, while the two unique-rightword counts can overlap, since one rightword may
    // have pairs in both groups.
    joinMetricsList =  Seq(
      ("Number of rows in oldEntityCorpusDF is ", oldEntityCorpusDF.count()),
      ("Number of rows in newEntityCorpusDF is ", newEntityCorpusDF.count()),

      ("Number of rightword, category pairs that don't have a change in the corresponding entities ", joinedDF.filter(col("oldTopEntity").isNotNull && col("newTopEntity").isNotNull && col("oldTopEntity") === col("newTopEntity")).count()),

      ("Number of (rightword, category) pairs  that got removed from the oldEntityDF ", joinedDF.filter(col("oldTopEntity").isNotNull && col("newTopEntity").isNull).count()),
      ("Number of (rightword, category) pairs that got added newly into  newEntityDF ", joinedDF.filter(col("oldTopEntity").isNull && col("newTopEntity").isNotNull).count()),
      ("Number of (rightword, category) pairs that have a change in the corresponding entities is ", joinedDF.filter(col("oldTopEntity").isNotNull && col("newTopEntity").isNotNull && col("oldTopEntity") =!= col("newTopEntity")).count()),
      ("Number of unique rightwords where oldTopEntity =!= newTopEntity is ", entitychangeDF.select(col("rightword")).distinct().count()),

      ("Number of (rightword, category) pairs that are part of rule-1 i.e., brickprimarycolor_en_string_mv <--> verticalcolorfamily_en_string_mv ", entitychangeDF.filter(col("isColorEntityChange")).count()),
      ("Number of (rightword, category) pairs that are part of rule-2 i.e., oldTopEntity == brand_string_mv && newTopEntity != brand_string_mv and if (brandcount < 10 && store != ajioGram)", entitychangeDF.filter(col("brandEntityChangeajioGramStoreAndCountThreshold")).count()),
      ("Number of (rightword, category) pairs that are part of rule-3 i.e.,(old_total < 10 || new_total < 10)", entitychangeDF.filter(col("rightwordCategoryPairThreshold")).count()),

      ("Number of (rightword, category) where oldTopEntity =!= newTopEntity that are treated as not_a_big_change is", entitychangeDF.filter(col("isColorEntityChange") || col("brandEntityChangeajioGramStoreAndCountThreshold") || col("rightwordCategoryPairThreshold")).select(col("rightword"), col("category")).distinct().count()),

      ("Number of unique rightwords where oldTopEntity =!= newTopEntity that are treated as not_a_big_change is", entitychangeDF.filter(col("isColorEntityChange") || col("brandEntityChangeajioGramStoreAndCountThreshold") || col("rightwordCategoryPairThreshold")).select(col("rightword")).distinct().count()),

      ("Number of (rightword, category) where oldTopEntity =!= newTopEntity after removing not_a_big_change rows is", entitychangeDF.filter(!col("isColorEntityChange") && !col("brandEntityChangeajioGramStoreAndCountThreshold") && !col("rightwordCategoryPairThreshold") ).select(col("rightword"), col("category")).distinct().count()),

      ("Number of unique rightwords where oldTopEntity =!= newTopEntity after removing not_a_big_change rows is", entitychangeDF.filter(!col("isColorEntityChange") && !col("brandEntityChangeajioGramStoreAndCountThreshold") && !col("rightwordCategoryPairThreshold")).select(col("rightword")).distinct().count())
    )
  }

  /**
   * saves all the output dataframes to respective output file locations
   */
  override def save(): Unit = {
    // Parquet output keeps every changed row with its three flag columns.
    DFToParquet.putDF(setOutputPath("change_top_entity_parquet", "entityChangeDF",taskConfigs),entitychangeDF)

    // Groups changes per rightword and old/new entity, listing the categories where that change
    // occurred, sorted by how many categories there are; the list is cast to string because CSV
    // cannot hold arrays, and coalesce(1) writes a single file.
    DFToCSV.putDF(setOutputPath("change_top_entity_path", "changeInTopEntity",taskConfigs),entitychangeDF.groupBy("oldDate","newDate","rightword","oldTopEntity","newTopEntity").agg(collect_list(col("category")).as("categories_list_for_which_it_changed"))
      .withColumn("categories_count",size(col("categories_list_for_which_it_changed"))).sort(desc("categories_count")).withColumn("categories_list_for_which_it_changed",col("categories_list_for_which_it_changed").cast(StringType)).coalesce(1))

    import spark.implicits._
    // Rows keep the order of joinMetricsList, one label and count each.
    metricsDF = joinMetricsList.toDF("metric", "respective_count")
    DFToCSV.putDF(setOutputPath("metrics_path", "oldNewTopEntityMetrics",taskConfigs),metricsDF.coalesce(1))

    // Same report as above, restricted to changed pairs where none of the three rule flags is set.
    DFToCSV.putDF(setOutputPath("change_top_entity_refined", "changeInTopEntityRefined",taskConfigs), entitychangeDF.filter(!col("isColorEntityChange") && !col("brandEntityChangeajioGramStoreAndCountThreshold") && !col("rightwordCategoryPairThreshold"))
      .groupBy("oldDate","newDate","rightword", "oldTopEntity", "newTopEntity").agg(collect_list(col("category")).as("categories_list_for_which_it_changed"))
      .withColumn("categories_count", size(col("categories_list_for_which_it_changed"))).sort(desc("categories_count")).withColumn("categories_list_for_which_it_changed", col("categories_list_for_which_it_changed").cast(StringType)).coalesce(1))

  }
}
