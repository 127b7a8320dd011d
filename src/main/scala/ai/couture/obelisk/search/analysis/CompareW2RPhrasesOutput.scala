/*
 * Compares an old and a new W2R phrase corpus, both loaded from parquet, by joining them on the
 * two key columns through DataFrameUtil.compareDFs. The category and synonym struct columns are
 * first reduced to their attribute_name values. Each pair of old and new arrays is then scored
 * with calculateIoU and given added and dropped element lists. The methods share state through
 * mutable fields: setArguments fills the column names that load and doTransformations rely on, and
 * save writes comparedDF only after doTransformations has set it.
 */
package ai.couture.obelisk.search.analysis

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToCSV, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.arrayutil.Array1D.{calculateIoU, diffArrayCols}
import ai.couture.obelisk.commons.utils.{BaseBlocks, DataFrameUtil}
import ai.couture.obelisk.search.Constants.{L1L2_CATEGORY, L1L3_CATEGORY}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{array, coalesce, col}

/**
 * computes the differences between an old and a new W2R phrases corpus
 */
object CompareW2RPhrasesOutput extends ArgumentsSetterUtils with BaseBlocks {

  var oldCorpus: DataFrame = _
  var newCorpus: DataFrame = _
  var comparedDF: DataFrame = _
  var keyColumn1: String = _
  var keyColumn2: String = _
  /**
   * The _old names are derived in setArguments, so they are null until it runs.
   */
  var synonymsIdColumn, synonymsIdColumnOld: String = _
  var typeColumn, typeColumnOld: String = _
  /**
   * Uses the same _old suffix as the other old-side names, which the select in doTransformations
   * expects.
   */
  val l1l2Old = s"${L1L2_CATEGORY}_old"
  val l1l3Old = s"${L1L3_CATEGORY}_old"
  var TopN: Int = _
  /**
   * A single String-typed UDF instance is reused by all six diff columns.
   */
  private val diffArrayColsUDF = diffArrayCols[String]

  /**
   * gets the dropped and added elements of the category and synonym arrays.
   */
  def getDifferences(df: DataFrame): DataFrame = df
    .withColumn("l1l3_dropped", diffArrayColsUDF(col(l1l3Old), col(L1L3_CATEGORY)))
    .withColumn("l1l3_added", diffArrayColsUDF(col(L1L3_CATEGORY), col(l1l3Old)))
    .withColumn("l1l2_dropped", diffArrayColsUDF(col(l1l2Old), col(L1L2_CATEGORY)))
    .withColumn("l1l2_added", diffArrayColsUDF(col(L1L2_CATEGORY), col(l1l2Old)))
    .withColumn("syn_dropped", diffArrayColsUDF(col(synonymsIdColumnOld), col(synonymsIdColumn)))
    .withColumn("syn_added", diffArrayColsUDF(col(synonymsIdColumn), col(synonymsIdColumnOld)))
    .sort(col("l1l3_similarity").asc, col("l1l2_similarity").asc, col("synonyms_similarity").asc)

  /**
   * Set session specific arguments
   *
   */
  override def setArguments(): Unit = {
    synonymsIdColumn = setArgument("synonyms_column", "synonyms", taskConfigs)
    // With the default "synonyms", this gives "synonyms_old".
    synonymsIdColumnOld = s"${synonymsIdColumn}_old"
    keyColumn1 = setArgument("key_column_1", "wrongword", taskConfigs)
    keyColumn2 = setArgument("key_column_2", "rightword", taskConfigs)
    typeColumn = setArgument("type_column", "type", taskConfigs)
    typeColumnOld = s"${typeColumn}_old"
    // Caps the CSV output only; the parquet output keeps every row.
    TopN = setArgument("top_n", 1000, taskConfigs)
  }

  /**
   * Loads the old and new corpora from parquet
   *
   */
  override def load(): Unit = {
    oldCorpus = ParquetToDF.getDF(setInputPath("old_corpus_n_path", taskConfigs))
    newCorpus = ParquetToDF.getDF(setInputPath("new_corpus_n_path", taskConfigs))
  }

  /**
   * Perform transformations
   *
   */
  override def doTransformations(): Unit = {
    // Join keys; they are also removed from the list of columns to compare.
    val historyColumns = Seq(keyColumn1, keyColumn2)

    // getField on an array of structs yields the array of each element's attribute_name. Both
    // corpora are reduced the same way, so the diffs compare plain values on both sides.
    newCorpus = newCorpus
      .withColumn(L1L3_CATEGORY, col(L1L3_CATEGORY).getField("attribute_name"))
      .withColumn(L1L2_CATEGORY, col(L1L2_CATEGORY).getField("attribute_name"))
      .withColumn(synonymsIdColumn, col(synonymsIdColumn).getField("attribute_name"))
    oldCorpus = oldCorpus
      .withColumn(L1L3_CATEGORY, col(L1L3_CATEGORY).getField("attribute_name"))
      .withColumn(L1L2_CATEGORY, col(L1L2_CATEGORY).getField("attribute_name"))
      .withColumn(synonymsIdColumn, col(synonymsIdColumn).getField("attribute_name"))

    // Only columns present in both corpora are compared. The select then fixes the output schema
    // and fails if any listed column is absent.
    comparedDF =
      DataFrameUtil.compareDFs(oldCorpus, newCorpus, historyColumns,
        (oldCorpus.columns.toSet intersect newCorpus.columns.toSet).toSeq.filterNot(elem => historyColumns.contains(elem)))
        .select(keyColumn1, keyColumn2, "count_old", "count", typeColumnOld, typeColumn, l1l2Old, L1L2_CATEGORY, l1l3Old, L1L3_CATEGORY, "iscategory_old", "iscategory", synonymsIdColumnOld, synonymsIdColumn)

    // Null arrays become empty arrays, so calculateIoU and the diff UDF always receive arrays
    // rather than null.
    comparedDF = comparedDF
      .withColumn(l1l3Old, coalesce(col(l1l3Old), array()))
      .withColumn(l1l2Old, coalesce(col(l1l2Old), array()))
      .withColumn(L1L3_CATEGORY, coalesce(col(L1L3_CATEGORY), array()))
      .withColumn(L1L2_CATEGORY, coalesce(col(L1L2_CATEGORY), array()))
      .withColumn(synonymsIdColumn, coalesce(col(synonymsIdColumn), array()))
      .withColumn(synonymsIdColumnOld, coalesce(col(synonymsIdColumnOld), array()))

    comparedDF = comparedDF
      .withColumn("l1l3_similarity", calculateIoU(col(L1L3_CATEGORY), col(l1l3Old)))
      .withColumn("l1l2_similarity", calculateIoU(col(L1L2_CATEGORY), col(l1l2Old)))
      .withColumn("is_same_is_category", col("iscategory") === col("iscategory_old"))
      .withColumn("synonyms_similarity", calculateIoU(col(synonymsIdColumn), col(synonymsIdColumnOld)))

    // getDifferences sorts by the three similarities in ascending order, so the least similar rows
    // come first.
    comparedDF = comparedDF
      .withColumn("is_same_type", col(typeColumn) === col(typeColumnOld))
      .transform(getDifferences)
  }

  /**
   * Saves the compared data frame as parquet and its top rows as CSV
   *
   */
  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("corpus_output_path", "W2RDifferencesAnalysis", taskConfigs), comparedDF)
    // limit keeps the sorted order, so the CSV holds the TopN least similar rows, default 1000.
    // coalesce(1) writes them as one file.
    DFToCSV.putDF(setOutputPath("corpus_output_path_csv", "W2RDifferencesAnalysisCSV", taskConfigs),
      comparedDF.limit(TopN).coalesce(1))
  }
}
