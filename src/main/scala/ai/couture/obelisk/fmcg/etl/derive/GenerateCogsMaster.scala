package ai.couture.obelisk.fmcg.etl.derive

import ai.couture.obelisk.commons.io.{DFToParquet, ParquetToDF, _}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.fmcg.Constants
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{broadcast, callUDF, col, lit, when}

/**
  * ETL to generate the median COGS(Cost of goods sold) for each SKU by store.
  * Global median used as a fallback for omitted values
  *
  */
object GenerateCogsMaster extends ArgumentsSetterUtils with BaseBlocks{

  /**
    * Args
    */
  private var salesLoadStartDate : String = _
  private var salesLoadEndDate : String = _

  /**
    * Data
    */
  private var sales : DataFrame = _

  private var cogs : DataFrame = _

  override def setArguments(): Unit = {
    salesLoadStartDate = setArgument("sales_load_start_date", "")(implicitly, taskConfigs)
    salesLoadEndDate = setArgument("sales_load_end_date", "")(implicitly, taskConfigs)

    // Both dates default to empty, so a missing argument stops the task here rather than loading
    // an unfiltered or empty range.
    require(salesLoadStartDate.nonEmpty && salesLoadEndDate.nonEmpty,
      "Date range arguments must not be empty")
  }

  override def load(): Unit = {
    // Quantity above zero keeps the division defined. Net amount above margin keeps derived cogs
    // positive. Month bounds are inclusive.
    sales = ParquetToDF.getDF(setInputPath("processed_sales_master",taskConfigs))
      .filter(col(Constants.STANDARD_COL_NAMES.MONTH)
        .between(salesLoadStartDate,salesLoadEndDate)
      )
      .filter(col(Constants.STANDARD_COL_NAMES.TOTAL_QUANTITY) > 0
        && col(Constants.STANDARD_COL_NAMES.NET_AMOUNT) >= 0
        && col(Constants.STANDARD_COL_NAMES.NET_AMOUNT) > col(Constants.STANDARD_COL_NAMES.MARGIN))
  }

  override def doTransformations(): Unit = {

    /**
      * Assuming that the relation between
      * the cogs and sales price is linear
      * and similar across stores for
      * each of the individual article
      *
      * derived_cogs = (sales - margin)/quantity
      *
      * Aggregate by median for
      * central tendency and to
      * negate the effect of outliers
      *
      * ---- Taking care of the nulls -----
      * If a store has no data for an article
      * use the article's global median as fallback
      *
      */
    cogs = sales
      .withColumn("derived_cogs",
        (col(Constants.STANDARD_COL_NAMES.NET_AMOUNT) -
          col(Constants.STANDARD_COL_NAMES.MARGIN))/
          col(Constants.STANDARD_COL_NAMES.TOTAL_QUANTITY)
      )
      .groupBy(Constants.STANDARD_COL_NAMES.ARTICLE_ID,Constants.STANDARD_COL_NAMES.STORE_ID)
      .agg(callUDF("percentile", col("derived_cogs"), lit(0.5)).as("cogs_sales"))
      .withColumn(Constants.STANDARD_COL_NAMES.DET_COGS_AMOUNT,col("cogs_sales"))

    // Global median is taken over the per-store medians, not raw rows. The cross join gives every
    // article a row for each store that kept any sale, and gaps get the global value. Example:
    // medians 2 in store A and 4 in B give 3 for store C.
    cogs = cogs
      .groupBy(Constants.STANDARD_COL_NAMES.ARTICLE_ID)
      .agg(callUDF("percentile", col(Constants.STANDARD_COL_NAMES.DET_COGS_AMOUNT), lit(0.5)).as("cogs_global"))
      .crossJoin(broadcast(cogs.select(Constants.STANDARD_COL_NAMES.STORE_ID).distinct()))
      .join(cogs,Seq(Constants.STANDARD_COL_NAMES.ARTICLE_ID,Constants.STANDARD_COL_NAMES.STORE_ID),"left")
      .withColumn(Constants.STANDARD_COL_NAMES.DET_COGS_AMOUNT,
        when(col(Constants.STANDARD_COL_NAMES.DET_COGS_AMOUNT).isNotNull,col(Constants.STANDARD_COL_NAMES.DET_COGS_AMOUNT))
          .otherwise(col("cogs_global"))
      )
      .select(Constants.STANDARD_COL_NAMES.STORE_ID
        ,Constants.STANDARD_COL_NAMES.ARTICLE_ID
        ,Constants.STANDARD_COL_NAMES.DET_COGS_AMOUNT)
  }

  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("cogs_master", "CogsMaster",taskConfigs),cogs)
  }

}
