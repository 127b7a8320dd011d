package ai.couture.obelisk.search.legos.history

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.commons.utils.arrayutil.Array2D.flattenArray
import ai.couture.obelisk.search.Constants
import ai.couture.obelisk.search.util.Persist.persistToHDFS
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions._

object GenerateHistoryTrainingData extends ArgumentsSetterUtils with BaseBlocks {

    private var processedHistoryDF: DataFrame = _
    private var historyTrainingDF: DataFrame = _
    private var oldTrainingDF: DataFrame = _
    private var optionCodeDF: DataFrame = _
    private var clickThreshold: Int = _
    private var flattenArrayStringUDF: UserDefinedFunction = flattenArray[String]

    override def setArguments(): Unit = {
        clickThreshold = setArgument("product_click_threshold", 2)
    }

    override def load(): Unit = {
        processedHistoryDF = ParquetToDF.getDF(setInputPath("processed_history_data"))
        optionCodeDF = ParquetToDF.getDF(setInputPath("option_code_index"))
        // Only query and the product column are kept, in the same order as the new data, so the
        // union below lines up.
        oldTrainingDF = ParquetToDF.getDF(setInputPath("old_history_training_data")).select(col("query"),col(Constants.PRODUCT_CODE))
    }

    override def doTransformations(): Unit = {
        /**
         * perform following transformations on processed_history_data :
         *
         *  - explodes rows by product_clicks_mapping to get individual row for each product_click
         *  - filters rows with product_click_frequency greater than or equal to threshold which can be further configured
         *  - join with option_code_df to get product_id corresponding to which each product_code is mapped to
         *  - groupby query and aggregate the resulted rows by collect_list to get product_ids grouped by query
         *
         *  After this the newly generated query-product_id map is merged with query-product_id map from previous
         *  generation to get new and old records combined together
         *
         */
        val histArrDF = processedHistoryDF.withColumn("exploded_product_clicks", explode(col(Constants.PRODUCT_CLICKS_MAPPING_COLUMN)))
        // Item 1 of each click entry is compared with the threshold (default 2). explode drops
        // queries with an empty or null click list.
        val filterClicksDF = histArrDF.filter(col("exploded_product_clicks").getItem(1) >= this.clickThreshold)
        // The join is left, so unmatched codes leave a null product id, which collect_list then
        // skips.
        val clicksDF = filterClicksDF.join(optionCodeDF, filterClicksDF("exploded_product_clicks")
          .getItem(0) === optionCodeDF("code_index"), "left")
          .select(filterClicksDF("query"), col(Constants.PRODUCT_ID_HISTORY)) // get product_id for a respective product_code
        val newTrainDF = clicksDF.groupBy("query").agg(collect_list(Constants.PRODUCT_ID_HISTORY) as Constants.PRODUCT_CODE)
          .transform(persistToHDFS) //previous stages merge all the product_ids mapped to a query into one row, resulting in new query-product record
        // union matches columns by position, not name, so both sides must list query first and
        // then the product column, with the same types.
        val mergedDF = newTrainDF union oldTrainingDF //merge with old query-product_id records
        // Queries found in both old and new data are merged into one row.
        historyTrainingDF = mergedDF.groupBy("query")
          .agg(flattenArrayStringUDF(collect_list(Constants.PRODUCT_CODE)) as Constants.PRODUCT_CODE)
    }

    override def save(): Unit = {
        DFToParquet.putDF(setOutputPath("history_data_training", "HistoryTrainingData")
            , historyTrainingDF)
    }
}
