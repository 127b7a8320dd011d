package ai.couture.obelisk.search.legos.history

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.search.Constants._
import ai.couture.obelisk.search.util.Persist
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

import scala.reflect.runtime.universe.TypeTag

object ProcessHistoryDataForRelevanceScore extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * These stay null until doTransformations assigns them, so save must run after it.
   */
  private var historyDF, finalDFWithScores, finalDFWithScoresFiltered: DataFrame = _
  private var revrWeightage, ordrWeightage, ctrWeightage: Float = _

  override def load(): Unit = {
    historyDF = ParquetToDF.getDFNested(setInputPath("history_data_path", taskConfigs))
  }

  override def setArguments(): Unit = {
    // Because final_score divides by the term's max weighted score, scaling all three weightages
    // by the same factor leaves the scores unchanged. Only their ratios matter.
    revrWeightage = setArgument("revr_weightage", REVR_WEIGHTAGE)(implicitly[TypeTag[Float]], taskConfigs)
    ordrWeightage = setArgument("ordr_weightage", ORDR_WEIGHTAGE)(implicitly[TypeTag[Float]], taskConfigs)
    ctrWeightage = setArgument("ctr_weightage", CTR_WEIGHTAGE)(implicitly[TypeTag[Float]], taskConfigs)
  }

  /**
    * Steps :-
    * 1. Data Preprocessing & Cleaning.
    * 2. Metrics Calculation - Computing metrics essential for assessing relevance.
    * Relevance metrics crucial for guiding users effectively.
    * 3. Normalization - ensuring that varying scales of metrics are standardized.
    * 4. Weighting - Ranking factors, prioritizing and adjusting their impact on the final relevance.
    * 5. Computing Relevance Scores - calculating final relevance scores using normalized metrics and assigned weights.
    * */

  override def doTransformations(): Unit = {

    //STEP-1
    historyDF = historyDF
      .withColumn(SEARCH_TERM_COLUMN, regexp_replace(col(SEARCH_TERM_COLUMN),
        "\\n|\\r", " ")) // Remove newline characters
      .withColumn(SEARCH_TERM_COLUMN, regexp_replace(col(SEARCH_TERM_COLUMN),
        "(?<=\\w)[^a-zA-Z0-9 ](?=\\w)", " ")) // Replace special characters w \\s
      .withColumn(SEARCH_TERM_COLUMN, regexp_replace(col(SEARCH_TERM_COLUMN),
        "[^a-zA-Z0-9 ]", "")) // Remove all other special characters and emojis
      .withColumn(SEARCH_TERM_COLUMN, regexp_replace(col(SEARCH_TERM_COLUMN),
        "\\s+", " ")) // Replace consecutive whitespaces with a single whitespace
      .withColumn(SEARCH_TERM_COLUMN, trim(lower(col(SEARCH_TERM_COLUMN)))) // Trim leading and trailing
    // whitespaces

    historyDF = historyDF
      .filter((length(col(SEARCH_TERM_COLUMN)) > 0) && col(SEARCH_TERM_COLUMN).rlike("[a-z]")) // Ignore '' and
      // queries without [a-z]
      .transform(Persist.persistToHDFS)

    //STEP-2
    var df1 = historyDF.groupBy(SEARCH_TERM_COLUMN, PRODUCT_ID_HISTORY)
      .agg(
        sum(UNIQUE_SESSION_COLUMN).as(UNIQUE_SESSION_COLUMN), // Sum of unique sessions
        sum("impressions").as("impressions"), // Sum of impressions
        sum(CLICKS_HISTORY).as(CLICKS_HISTORY), // Sum of clicks
        sum("total_revenue").as("total_revenue"), // Sum of total revenue
        sum("total_quantity").as("total_quantity") // Sum of total quantity
      )

    // Calculate additional metrics
    df1 = df1.withColumn("ctr",
        when(col("impressions").isNotNull && col("impressions") =!= 0 && col(CLICKS_HISTORY).isNotNull,
          col(CLICKS_HISTORY) / col("impressions")).otherwise(0f))
      .withColumn("ordr",
        when(col("impressions").isNotNull && col("impressions") =!= 0 && col("total_quantity").isNotNull,
          col("total_quantity") / col("impressions")).otherwise(0f))
      .withColumn("revr",
        when(col("impressions").isNotNull && col("impressions") =!= 0 && col("total_revenue").isNotNull,
          col("total_revenue") / col("impressions")).otherwise(0f))
      .withColumn("ordr_with_clicks",
        when(col(CLICKS_HISTORY).isNotNull && col(CLICKS_HISTORY) =!= 0 && col("total_quantity").isNotNull,
          col("total_quantity") / col(CLICKS_HISTORY)).otherwise(0f))
      .withColumn("revr_with_clicks",
        when(col(CLICKS_HISTORY).isNotNull && col(CLICKS_HISTORY) =!= 0 && col("total_revenue").isNotNull,
          col("total_revenue") / col(CLICKS_HISTORY)).otherwise(0f))

    // Per-term maxima serve as normalisation denominators. The ratio columns are never null
    // because of the otherwise(0f) fallbacks above.
    val df2 = df1.groupBy(SEARCH_TERM_COLUMN)
      .agg(
        max(col("ctr")).as("max_ctr"), // Max value of ctr
        max(col("revr")).as("max_revr"), // Max value of revr
        max(col("ordr")).as("max_ordr"), // Max value of ordr
        max(col("ordr_with_clicks")).as("max_ordr_clicks"), // Max value of ordr_with_clicks
        max(col("revr_with_clicks")).as("max_revr_clicks") // Max value of revr_with_clicks
      )

    //STEP-3
    var mergedDF = df1.join(df2, Seq(SEARCH_TERM_COLUMN), "inner")
    // CTR is only capped at 1, for cases where clicks exceed impressions, and is not divided by
    // the per-term max. The other metrics are scaled against their term's best product, so with
    // non-negative sums they fall in [0, 1].
    mergedDF = mergedDF.withColumn("norm_ctr",
      when(col("ctr") > 1.0, 1.0).otherwise(col("ctr")))
      .withColumn("norm_revr",
        when(col("max_revr") =!= 0.0f, col("revr") / col("max_revr")).otherwise(0f))
      .withColumn("norm_ordr",
        when(col("max_ordr") =!= 0.0f, col("ordr") / col("max_ordr")).otherwise(0f))
      .withColumn("norm_revr_clicks",
        when(col("max_revr_clicks") =!= 0.0f, col("revr_with_clicks") /
          col("max_revr_clicks")).otherwise(0f))
      .withColumn("norm_ordr_clicks",
        when(col("max_ordr_clicks") =!= 0.0f, col("ordr_with_clicks") /
          col("max_ordr_clicks")).otherwise(0f))
      .withColumn("weighted_score",
        col("norm_ctr") * ctrWeightage + col("norm_ordr") * ordrWeightage + col("norm_revr") * revrWeightage)
      .withColumn("weighted_score_clicks",
        col("norm_ctr") * ctrWeightage + col("norm_ordr_clicks") * ordrWeightage + col("norm_revr_clicks") *
          revrWeightage)

    // These maxima let each term's best product reach a ratio of 1, and so the top band of 4.
    val df3 = mergedDF.groupBy(SEARCH_TERM_COLUMN)
      .agg(
        max(col("norm_ctr")).as("max_ctr_norm"), // Max value of norm_ctr
        max(col("norm_revr")).as("max_revr_norm"), // Max value of norm_revr
        max(col("norm_ordr")).as("max_ordr_norm"), // Max value of norm_ordr
        max(col("norm_revr_clicks")).as("max_revr_clicks_norm"), // Max value of norm_revr_clicks
        max(col("norm_ordr_clicks")).as("max_ordr_clicks_norm"), // Max value of norm_ordr_clicks
        max(col("weighted_score")).as("max_weighted_score"), // Max value of weighted_score
        max(col("weighted_score_clicks")).as("max_weighted_score_clicks") // Max value of weighted_score_clicks
      )

    //STEP-4
    finalDFWithScores = mergedDF.join(df3, Seq(SEARCH_TERM_COLUMN), "inner")
    // ceil(ratio * 4) places each product in bands 0 to 4 relative to the best product for its
    // term. For example, norm_revr 0.3 against max_revr_norm 0.8 gives ceil(1.5) = 2, and a zero
    // metric gives 0. When the per-term max is 0, Spark's default division gives null rather than
    // failing, and those nulls are set to 0 below.
    finalDFWithScores = finalDFWithScores
      .withColumn("final_score",
        col("weighted_score") / col("max_weighted_score"))
      .withColumn("final_score_clicks",
        col("weighted_score_clicks") / col("max_weighted_score_clicks"))
      .withColumn("R_ctr",
        ceil((col("norm_ctr") / col("max_ctr_norm")) * 4))
      .withColumn("R_revr",
        ceil((col("norm_revr") / col("max_revr_norm")) * 4))
      .withColumn("R_ordr",
        ceil((col("norm_ordr") / col("max_ordr_norm")) * 4))
      .withColumn("R_ordr_clicks",
        ceil((col("norm_ordr_clicks") / col("max_ordr_clicks_norm")) * 4))
      .withColumn("R_revr_clicks",
        ceil((col("norm_revr_clicks") / col("max_revr_clicks_norm")) * 4))

    //STEP-5
    finalDFWithScores = finalDFWithScores
      .withColumn("relevance_score",
        ceil(col("final_score") * 4))
      .withColumn("relevance_score_with_clicks",
        ceil(col("final_score_clicks") * 4))

    val nonNullableColumns = Seq(CLICKS_HISTORY, "impressions", "R_ctr", "R_revr", "R_ordr",
      "R_ordr_clicks", "R_revr_clicks", "relevance_score", "relevance_score_with_clicks")

    // Only the listed columns are filled. final_score and final_score_clicks can still be null
    // when every product of a term has a weighted score of 0.
    finalDFWithScores = finalDFWithScores.na.fill(0, nonNullableColumns)

    val groupDF = finalDFWithScores
      .groupBy(SEARCH_TERM_COLUMN)
      .agg(
        max(col("relevance_score")).as("max_relevance_score")
      )

    // Every term in groupDF comes from finalDFWithScores, so this inner join drops no rows.
    finalDFWithScoresFiltered = finalDFWithScores
      .join(groupDF, Seq(SEARCH_TERM_COLUMN), "inner")

    // Drops every search term whose products all scored 0. Zero-score rows are kept for terms that
    // have at least one positive score.
    finalDFWithScoresFiltered = finalDFWithScoresFiltered
      .filter(col("max_relevance_score") > 0)
  }

  override def save(): Unit = {
    // The first output keeps all rows. The second keeps only terms with a positive max
    // relevance_score.
    DFToParquet.putDF(setOutputPath("final_df_with_scores", "ProcessedHistoryDataWithScores", taskConfigs), finalDFWithScores)
    DFToParquet.putDF(setOutputPath("final_df_with_filtered_scores", "ProcessedHistoryDataWithFilteredScores", taskConfigs), finalDFWithScoresFiltered)
  }
}
