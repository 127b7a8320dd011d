/*
 * Builds a summary report for the brand-substitution step. It reads search history, per-brand
 * lists of history queries, the word and phrase mapping tables, and two precomputed metric tables.
 * From these it counts mappings, summarizes how many substitutes each mapped brand has, and
 * measures how many history queries fall under mapped brands. The load, doTransformations and save
 * overrides share data only through the object's mutable fields, so they must run in that order.
 * load fills the inputs, doTransformations computes the metrics and turns array columns into JSON
 * strings, and save writes each table as one CSV file.
 */
package ai.couture.obelisk.search.deprecated.brandsubstitution

import org.apache.spark.sql.functions.{col, collect_set, lit, struct, to_json, sum}
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToCSV, ParquetToDF, SparkConfig}
import ai.couture.obelisk.commons.utils._
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.types.{ArrayType, FloatType}

object CreateCombinedAjioMyntraMetrics extends ArgumentsSetterUtils with BaseBlocks {
  var historyQueriesAjioMappedBrands :DataFrame = _
  var historyQueriesMyntraMappedBrands :DataFrame = _
  var ajio_metrics_df : DataFrame  = _
  var myntra_metrics_df : DataFrame  = _
  var historyQueriesAjioMissedBrands : DataFrame = _
  var historyQueriesMyntraMissedBrands : DataFrame = _
  var w2rDF : DataFrame = _
  var phraseDF : DataFrame= _
  var final_metrics_df : DataFrame = _
  var historyDF : DataFrame = _
  var ajioMyntraMappedW2RMappings : DataFrame = _
  var ajioMyntraMappedPhraseMappings : DataFrame = _
  var ajioMyntraMappedMappings : DataFrame = _
  var historyQueriesMappedBrands : DataFrame =_
  var ajioMyntraHistoryQueriesCoverage : DataFrame =_
  var ajioMyntraMissedBrands : DataFrame = _
  var droppedMappings : DataFrame = _
  var entityConflicts : DataFrame = _
  var ajiosub_count : DataFrame = _
  var myntrasub_count : DataFrame = _
  /**
   * Ordered (label, count) pairs; their order becomes the row order of the final metrics table,
   * and section headings are rows with a count of 0.
   */
  var metrics_list :Seq[(String,Long)] = _

  /**
   * Reads every input and pre-groups the history CSVs, so doTransformations can assume every field
   * is non-null.
   */
  override def load(): Unit = {
    historyDF = ParquetToDF.getDF(setInputPath("history_path",taskConfigs))
    // Groups the tilde-separated rows by brand and gathers its distinct queries, so a brand with
    // rows (b, q1), (b, q1), (b, q2) becomes one row with query_list [q1, q2].
    historyQueriesAjioMappedBrands = CSVToDF.getDF(setInputPath("ajio_mapped_brands_history",taskConfigs),sep='~').groupBy(col("old_catalogue_brand")).agg(collect_set("query").as("query_list"))
    historyQueriesAjioMissedBrands = CSVToDF.getDF(setInputPath("ajio_missed_brands_history",taskConfigs),sep='~').groupBy(col("old_brand_name")).agg(collect_set("query").as("query_list"))
    historyQueriesMyntraMappedBrands = CSVToDF.getDF(setInputPath("myntra_mapped_brands_history",taskConfigs),sep='~').groupBy(col("myntra_brand")).agg(collect_set("query").as("query_list"))
    historyQueriesMyntraMissedBrands = CSVToDF.getDF(setInputPath("myntra_missed_brands_history",taskConfigs),sep='~').groupBy(col("brand")).agg(collect_set("query").as("query_list"))
    // respective_count is cast to Long here because doTransformations reads it with getLong at
    // index 1, which also requires it to be the second column.
    ajio_metrics_df = CSVToDF.getDF(setInputPath("ajio_metrics_path",taskConfigs)).withColumn("respective_count",col("respective_count").cast("Long"))
    myntra_metrics_df = CSVToDF.getDF(setInputPath("myntra_metrics_path",taskConfigs)).withColumn("respective_count",col("respective_count").cast("Long"))
    w2rDF = ParquetToDF.getDF(setInputPath("w2r_path", taskConfigs))
    phraseDF = ParquetToDF.getDF(setInputPath("phrases_path", taskConfigs))
    // union matches columns by position, so both sides select name, query_list and a literal
    // brand_type in the same order; the tag records which source each missed brand came from.
    ajioMyntraMissedBrands = historyQueriesAjioMissedBrands.select(col("old_brand_name").as("missed_brandname"),col("query_list"),lit("ajio_old_catalogue").as("brand_type")).union(historyQueriesMyntraMissedBrands.select(col("brand").as("missed_brandname"),col("query_list"),lit("myntra").as("brand_type")))
    droppedMappings = ParquetToDF.getDF(setInputPath("dropped_mappings_path",taskConfigs))
    entityConflicts = ParquetToDF.getDF(setInputPath("entity_conflicts_path",taskConfigs))
  }

  override def doTransformations(): Unit = {
    val spark = SparkConfig.getSparkSession()
    import spark.implicits._

    // Per-type counts of word mapping rows, computed before the filtered copies are reassigned
    // further down.
    val ajioW2RCount = w2rDF.filter(col("tokentype") === "ajio_brandsubstitution").count()
    val myntraW2RCount = w2rDF.filter(col("tokentype") === "myntra_brandsubstitution").count()
    // Counts distinct phrase keys, so several rows sharing one phrase count once.
    val unqiueajioPhraseCount = phraseDF.filter(col("tokentype") === "ajio_brandsubstitution").select(col("phrase")).distinct().count()
    val unqiuemyntraPhraseCount = phraseDF.filter(col("tokentype") === "myntra_brandsubstitution").select(col("phrase")).distinct().count()
    val totalHistoryCount = historyDF.count()

    ajioMyntraMappedW2RMappings= w2rDF.filter(col("tokentype").isin("ajio_brandsubstitution","myntra_brandsubstitution"))
    ajioMyntraMappedPhraseMappings = phraseDF.filter(col("tokentype").isin("ajio_brandsubstitution","myntra_brandsubstitution"))
    // Distinct is applied to each side before the union, not after it. The substitutes array of
    // structs is split into parallel name and score arrays, so three substitutes give brands_list
    // and scores_list of length 3 and substitutes_count 3.
    ajioMyntraMappedMappings = ajioMyntraMappedW2RMappings.select(col("wrongword").as("mapped_brand_name"),col("tokentype"),col("substitutes")).distinct().union(ajioMyntraMappedPhraseMappings.select(col("phrase").as("mapped_brand_name"),col("tokentype"),col("substitutes")).distinct()).withColumn("brands_list",col("substitutes").getField("attribute_name")).withColumn("scores_list",col("substitutes").getField("attribute_value")).withColumn("substitutes_count",org.apache.spark.sql.functions.size(col("brands_list")))

    ajiosub_count = ajioMyntraMappedMappings.filter(col("tokentype")==="ajio_brandsubstitution")
    myntrasub_count = ajioMyntraMappedMappings.filter(col("tokentype")==="myntra_brandsubstitution")
    // Each aggregate yields one row, and collect()(0) takes its single value as a Long.
    val ajiosub_min = ajiosub_count.select(org.apache.spark.sql.functions.min(col("substitutes_count")).as("value").cast("Long")).map(row => row.getLong(0)).collect()(0)
    val ajiosub_max = ajiosub_count.select(org.apache.spark.sql.functions.max(col("substitutes_count")).as("value").cast("Long")).map(row => row.getLong(0)).collect()(0)
    // The average is cast to Long, which truncates, so an average of 2.7 substitutes is reported
    // as 2.
    val ajiosub_mean = ajiosub_count.agg(org.apache.spark.sql.functions.avg(col("substitutes_count")).cast("Long")).map(row => row.getLong(0)).collect()(0)
    // approxQuantile at 0.5 with relative error 0.0001 gives the median of substitutes_count;
    // counts 1, 2 and 5 give 2.0, stored as 2.
    val ajiosub_median = ajiosub_count.withColumn("units", col("substitutes_count").cast(FloatType)).select("units").stat.approxQuantile("units", Array(0.5), 0.0001)(0).toLong
    val myntrasub_min = myntrasub_count.select(org.apache.spark.sql.functions.min(col("substitutes_count")).as("value").cast("Long")).map(row => row.getLong(0)).collect()(0)
    val myntrasub_max = myntrasub_count.select(org.apache.spark.sql.functions.max(col("substitutes_count")).as("value").cast("Long")).map(row => row.getLong(0)).collect()(0)
    val myntrasub_mean = myntrasub_count.agg(org.apache.spark.sql.functions.avg(col("substitutes_count")).cast("Long")).map(row => row.getLong(0)).collect()(0)
    val myntrasub_median = myntrasub_count.withColumn("units", col("substitutes_count").cast(FloatType)).select("units").stat.approxQuantile("units", Array(0.5), 0.0001)(0).toLong

    // Stacks both mapped-brand query lists under one mapped_brand_name column so they can join
    // against the mapping names.
    historyQueriesMappedBrands = historyQueriesAjioMappedBrands.select(col("old_catalogue_brand").as("mapped_brand_name"),col("query_list")).union(historyQueriesMyntraMappedBrands.select(col("myntra_brand").as("mapped_brand_name"),col("query_list")))
    // A left join followed by the non-null filter keeps only mappings whose name has history
    // queries, and query_list_size records how many queries each contributes.
    ajioMyntraHistoryQueriesCoverage = ajioMyntraMappedMappings.join(historyQueriesMappedBrands,Seq("mapped_brand_name"),"left").filter(col("query_list").isNotNull).withColumn("query_list_size",org.apache.spark.sql.functions.size(col("query_list")))
    // Sums the query-list sizes over all matching mapping rows to give the covered query count.
    val ajioMyntraHistoryQueriesCoverageCount = ajioMyntraHistoryQueriesCoverage.select(sum("query_list_size").cast("Long")).map(row => row.getLong(0)).collect()(0)
    // The covered count is divided by total history rows; 250 covered out of 1000 gives 25.0,
    // later truncated to 25 by toLong.
    val percent = (ajioMyntraHistoryQueriesCoverageCount.toDouble / totalHistoryCount) * 100

    // Label texts are written verbatim as the metric column. The w2r and phrase totals are
    // recounted here over the unfiltered tables.
    metrics_list = Seq(("Total Number of w2r-mappings",w2rDF.count()),("Total Number of w2r-mappings where tokentype==ajio_brandsubstitution",ajioW2RCount),("Total Number of w2r-mappings where tokentype==myntra_brandsubstitution",myntraW2RCount) ,("Total Number of phrase-mappings",phraseDF.count()),("Number of phrase-mappings where tokentype==ajio_brandsubstitution(count will be higher because of w2r corrected phrase keys presence)",phraseDF.filter(col("tokentype") === "ajio_brandsubstitution").count()),("Number of unique phrases(brand-names) where tokentype==ajio_brandsubstitution",unqiueajioPhraseCount),("Number of phrase-mappings where tokentype==myntra_brandsubstitution(count will be higher because of w2r corrected phrase keys presence)",phraseDF.filter(col("tokentype") === "myntra_brandsubstitution").count()),("Number of unique phrases(brand-names) where tokentype==myntra_brandsubstitution",unqiuemyntraPhraseCount),("Total Number of History Queries ",totalHistoryCount),("Final Number of History Queries that are covered by both ajio and myntra brandsubstitution",ajioMyntraHistoryQueriesCoverageCount),("Percentage of History Queries that are covered by both ajio & myntra brandsubstitution ",percent.toLong),("Min number of substitutes a ajio old_brand is mapped to new catalogue brands is",ajiosub_min),("Max number of substitutes a ajio old_brand is mapped to new catalogue brands ",ajiosub_max),("Mean of the substitutes count (ajio_old->new)",ajiosub_mean),("Median of the substitutes count (ajio_old->new)",ajiosub_median),("Min number of substitutes a myntra_brand is mapped to new catalogue brands is",myntrasub_min),("Max number of substitutes a myntra_brand is mapped to new catalogue brands ",myntrasub_max),("Mean of the substitutes count (myntra_brand Substitution)",myntrasub_mean),("Median of the substitutes count (myntra_brand Substitution)",myntrasub_median),("Individual Ajio-Brand-Substitution Module History Coverage Metrics",0L))

    // Each precomputed metric row is read as (string at index 0, long at index 1) and appended
    // after the computed metrics.
    val ajio_metrics_list: Seq[(String, Long)] = ajio_metrics_df.map(row => (row.getString(0), row.getLong(1))).collect()
    val myntra_metrics_list: Seq[(String, Long)] = myntra_metrics_df.map(row => (row.getString(0), row.getLong(1))).collect()
    metrics_list = metrics_list ++ ajio_metrics_list
    // Heading row separating the two appended precomputed metric blocks.
    metrics_list = metrics_list :+ ("Individual Myntra-Brand-Substitution Module History Coverage Metrics",0L)
    metrics_list = metrics_list ++ myntra_metrics_list
    // Turns the accumulated pairs into a two-column DataFrame whose names match the precomputed
    // metric tables.
    final_metrics_df = metrics_list.toDF("metric","respective_count")

    // Array columns are turned into JSON strings before the CSV export
    ajioMyntraMappedW2RMappings.columns.foreach {column =>
      // Each loop reassigns the field inside foreach, so the columns found when the loop starts
      // are each wrapped in turn.
      val dataType = ajioMyntraMappedW2RMappings.schema(column).dataType
      dataType match {
        case arrayType: ArrayType =>
          // Wrapping the array in a struct lets to_json turn ["a","b"] into {"data":["a","b"]}, a
          // single string a CSV writer can store.
          ajioMyntraMappedW2RMappings = ajioMyntraMappedW2RMappings.withColumn(column, to_json(struct(col(column).as("data"))))
        case _ =>
      }
    }

    ajioMyntraMappedPhraseMappings.columns.foreach {column =>
      val dataType = ajioMyntraMappedPhraseMappings.schema(column).dataType
      dataType match {
        case arrayType: ArrayType =>
          ajioMyntraMappedPhraseMappings = ajioMyntraMappedPhraseMappings.withColumn(column, to_json(struct(col(column).as("data"))))
        case _ =>
      }
    }

    entityConflicts.columns.foreach {column =>
      val dataType = entityConflicts.schema(column).dataType
      dataType match {
        case arrayType: ArrayType =>
          entityConflicts = entityConflicts.withColumn(column, to_json(struct(col(column).as("data"))))
        case _ =>
      }
    }

    droppedMappings.columns.foreach {column =>
      val dataType = droppedMappings.schema(column).dataType
      dataType match {
        case arrayType: ArrayType =>
          droppedMappings = droppedMappings.withColumn(column, to_json(struct(col(column).as("data"))))
        case _ =>
      }
    }

    // Same array-to-JSON conversion, applied to the combined mappings and the missed brands.
    ajioMyntraMappedMappings = Seq("substitutes", "brands_list", "scores_list").foldLeft(ajioMyntraMappedMappings)((df, column) => df.withColumn(column, to_json(struct(col(column).as("data")))))
    // query_list is the only array column here, so it alone is converted.
    ajioMyntraMissedBrands = ajioMyntraMissedBrands.withColumn("query_list", to_json(struct(col("query_list").as("data"))))

  }

  /**
   * coalesce(1) makes each table come out as a single CSV file; all but the metrics table use the
   * tilde separator, matching how the history CSVs are read in load.
   */
  override def save(): Unit = {
    DFToCSV.putDF(setOutputPath("metrics_path","metrics",taskConfigs),final_metrics_df.coalesce(1))
    DFToCSV.putDF(setOutputPath("ajio_myntra_mapped_mappings","ajioMyntraMappedMappings",taskConfigs),ajioMyntraMappedMappings.coalesce(1),sep="~")
    DFToCSV.putDF(setOutputPath("ajio_myntra_mapped_w2r_mappings","ajioMyntraMappedW2RMappings",taskConfigs),ajioMyntraMappedW2RMappings.coalesce(1),sep="~")
    DFToCSV.putDF(setOutputPath("ajio_myntra_mapped_phrase_mappings","ajioMyntraMappedPhraseMappings",taskConfigs),ajioMyntraMappedPhraseMappings.coalesce(1),sep="~")
    DFToCSV.putDF(setOutputPath("ajio_myntra_missed_mappings","ajioMyntraMissedMappings",taskConfigs),ajioMyntraMissedBrands.coalesce(1),sep="~")
    DFToCSV.putDF(setOutputPath("droppedMappings","droppedMappingsDueToAjioMyntraBS",taskConfigs),droppedMappings.coalesce(1),sep="~")
    DFToCSV.putDF(setOutputPath("entityConflicts","entityConflictsDueToAjioMyntraBS",taskConfigs),entityConflicts.coalesce(1),sep="~")
  }
}
