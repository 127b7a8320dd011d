/*
 * Compares regional product ranks built from internal sales against ranks built from IQVIA market
 * data, with every row tagged as the east zone. setArguments reads the sales date window and the
 * IQVIA revenue column. load reads the IQVIA, store, sales and item data and sums sales per zone,
 * state and city. doTransformations joins the two revenue sources and ranks products at each
 * configured regional level, and save writes the result and clears the temp directory. The steps
 * share state through the private vars, so they must run in that order.
 */
package ai.couture.obelisk.pharma.visualisation.external

import ai.couture.obelisk.Utils.{applyFunction, createEmptyColumns, setTempDir}
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.sql.UnionFunctions.union
import ai.couture.obelisk.commons.utils.DataFrameUtil.persistToHDFS
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.pharma.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.pharma.HyperParams.MARKET_SHARE_ANALYSIS_REGIONAL_LEVELS
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{broadcast, col, desc, dense_rank, first, lit, sum, when}
import org.apache.spark.sql.expressions.Window

object IQVIARegionalRankComparison extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Root for the intermediate frames persisted by load and doTransformations; save deletes it
   * after the final write.
   */
  private val tempDir: String = setTempDir(getClass)

  /**
   * Constants used in this class.
   */
  private val REVENUE = "revenue"
  private val IQVIA_REVENUE = "iqvia_revenue"
  private val IQVIA_LEVEL_RANK = "iqvia_level_rank"
  /**
   * Grouping keys for sales aggregation, from coarsest to finest; the last key of each also
   * becomes the LEVEL value of its rows.
   */
  private val salesLevels = Array(Array(ZONE), Array(ZONE, STATE), Array(ZONE, STATE, CITY))


  /**
   * Variables used in this class.
   */
  private var salesStartDate: String = _
  private var salesEndDate: String = _
  /**
   * Name of the IQVIA column that is summed into IQVIA_REVENUE.
   */
  private var revenueColumnIQVIA: String = _

  private var salesMaster: DataFrame = _
  private var itemMaster : DataFrame = _
  private var storeMaster: DataFrame = _

  private var processedIQVIA: DataFrame = _
  private var IQVIAGroupDF: DataFrame = _
  private var rankComparisonDF: DataFrame = _

  override def setArguments(): Unit = {
    /*
    -------------------------------------------------------------------------------
               Function to set all the arguments passed by the user
    -------------------------------------------------------------------------------
    */
    salesStartDate = setArgument("sales_start_date", "2023-01-01")
    // Both dates are compared with between on TRAN_DATE, so the window includes each end.
    salesEndDate = setArgument("sales_end_date", "2023-06-30")
    revenueColumnIQVIA = setArgument("revenue_column_iqvia", IQVIA_REVENUE)
  }

  /**
   * Stores are cut by inner join to the states that appear non-null in IQVIA, so sales from other
   * states drop out when sales are joined on BR_CODE. Sales keep only Sales-type transactions
   * inside the date window before getSalesAtLevel sums them.
   */
  def load(): Unit = {
    /*
    -------------------------------------------------------------------------------
                       Function to load all the datasets required
    -------------------------------------------------------------------------------
    */

    // IQVIA DATA
    processedIQVIA = ParquetToDF.getDF(setInputPath("processed_iqvia")).withColumn(ZONE, lit("east"))

    // STORE MASTER
    storeMaster = ParquetToDF.getDF(setInputPath("processed_store_master"))
      .join(broadcast(processedIQVIA.select(STATE).distinct.na.drop), Seq(STATE))
      .select(ZONE, STATE, CITY, BR_CODE)
      .distinct

    // SALES DATA
    salesMaster = ParquetToDF.getDF(setInputPath("processed_sales"))
      .filter(col(TRAN_DATE).between(salesStartDate, salesEndDate) && col(TRAN_TYPE) === "Sales")
      .join(storeMaster, Seq(BR_CODE))
      .withColumn(ZONE, lit("east"))
      .transform(getSalesAtLevel(salesLevels))
      .transform(persistToHDFS(tempDir + "salesMaster"))
    salesMaster = salesMaster.withColumn(ZONE, lit("east"))

    // ITEM MASTER
    itemMaster = ParquetToDF.getDF(setInputPath("product_details"))
      .select(SAP_ID, L0, L1, L2, L3)
      .distinct
  }

  /**
   * Item names are taken from the first non-null pack description for each SAP_ID in IQVIA.
   */
  def doTransformations(): Unit = {
    /*
    -------------------------------------------------------------------------------
                      Function where the transformations take place
    -------------------------------------------------------------------------------
    */

    val itemNameMap = processedIQVIA.groupBy(SAP_ID).agg(first(col(PACK_DESCRIPTION), ignoreNulls = true).as(ITEM_NAME))

    // Null keys are filled with #na on both sides because null never matches null in a join key,
    // and are then turned back into null. The left join keeps every IQVIA row, and rows with no
    // matching sales get revenue 0.0.
    IQVIAGroupDF = processedIQVIA
      .groupBy(LEVEL, ZONE, STATE, CITY, SAP_ID)
      .agg(sum(revenueColumnIQVIA).as(IQVIA_REVENUE))
      .na.fill("#na", Array(ZONE, STATE, CITY, SAP_ID))
      .join(salesMaster.na.fill("#na", Array(ZONE, STATE, CITY, SAP_ID)), Seq(LEVEL, ZONE, STATE, CITY, SAP_ID), "left")
      .transform(applyFunction(c => when(c === "#na", lit(null)).otherwise(c), Array(ZONE, STATE, CITY, SAP_ID)))
      .join(itemMaster, Seq(SAP_ID), "left")
      .na.fill(0.0, Seq(REVENUE))
      .transform(persistToHDFS(tempDir + "IQVIAGroupDF"))

    // Column names and types of IQVIAGroupDF are passed to createEmptyColumns, so each per-level
    // frame can be brought to the same columns before the union.
    val mergeSchema = IQVIAGroupDF.schema.map(field => field.name -> field.dataType).toMap
    val mergeColumns: Seq[String] = IQVIAGroupDF.columns

    val selectColumns = Seq(RANKING_LEVEL, ZONE, STATE, CITY, L0, L1, L2, L3, SAP_ID, ITEM_NAME, IQVIA_REVENUE, REVENUE, LEVEL_RANK, IQVIA_LEVEL_RANK).map(colName => col(colName))

    // The per-level frames are unioned, named and given FRACTION_REVENUE = revenue /
    // iqvia_revenue, e.g. 30 / 120 = 0.25. A zero or null IQVIA revenue gives null under Spark's
    // default division, and the fill turns that null into 0.0.
    rankComparisonDF = MARKET_SHARE_ANALYSIS_REGIONAL_LEVELS.map{ level =>
        val currentLevel = level.head
        // Partitions by every level column except the last, so the last column is ranked within
        // each group of the earlier ones; for a level (a, b, c), the ranks of c run within each
        // (a, b) pair.
        val rankLevelWindow = Window.partitionBy(level.head, level.tail.dropRight(1) : _*)

        // Fall back to state-level IQVIA data when no zone-level rows exist
        val interDF =
          // The emptiness check runs its own Spark job, and only a level headed by ZONE can take
          // the state fallback.
          if (currentLevel == ZONE && IQVIAGroupDF.filter(col(LEVEL) === ZONE).rdd.isEmpty())
            IQVIAGroupDF.filter(col(LEVEL) === STATE)
          else
            IQVIAGroupDF.filter(col(LEVEL) === currentLevel)

        // dense_rank gives tied rows the same rank with no gaps, so revenues 100, 100 and 50 rank
        // 1, 1 and 2. RANKING_LEVEL joins the first and last level columns with a dash.
        interDF.groupBy(level.head, level.tail: _*)
          .agg(sum(IQVIA_REVENUE).as(IQVIA_REVENUE), sum(REVENUE).as(REVENUE))
          .transform(createEmptyColumns(_, mergeColumns, mergeSchema))
          .withColumn(RANKING_LEVEL, lit(level.head + "-" + level.last))
          .withColumn(LEVEL_RANK, dense_rank().over(rankLevelWindow.orderBy(desc(REVENUE))))
          .withColumn(IQVIA_LEVEL_RANK, dense_rank().over(rankLevelWindow.orderBy(desc(IQVIA_REVENUE))))
          .transform(persistToHDFS(tempDir + s"IQVIAAllLevelsTemp/${level.head}-${level.last}"))
      }.reduce(union(_, _))
      .join(itemNameMap, Seq(SAP_ID), "left")
      .select(selectColumns : _ *)
      .withColumn(FRACTION_REVENUE, col(REVENUE) / col(IQVIA_REVENUE))
      .na.fill(0.0, Seq(FRACTION_REVENUE))
  }

  def save(): Unit = {
    /*
    -------------------------------------------------------------------------------
                    Function where we write the computed dataframes
    -------------------------------------------------------------------------------
    */

    DFToParquet.putDF(setOutputPath("iqvia_rank_comparison_df", "IQVIAEastRankComparisonDF"), rankComparisonDF)
    // Removes every frame persisted under tempDir, so it has to come after the write.
    HdfsUtils.delete(tempDir)

  }

  /**
   * Sums NET_AMOUNT into REVENUE per SAP_ID at each level, tags the rows with the level's last
   * column name in LEVEL, and unions the per-level frames. With salesLevels, one product can give
   * a zone row, a state row and a city row.
   */
  private def getSalesAtLevel(levels: Array[Array[String]])(data: DataFrame): DataFrame = {

    // The distinct level columns (zone, state and city for salesLevels) are handed to
    // createEmptyColumns together with their types.
    val mergeColumns = levels.flatten.distinct
    val mergeSchema = data.schema.map(field => field.name -> field.dataType).toMap

    levels.map{ level =>
      data.groupBy(level.head, level.tail :+ SAP_ID: _*)
        .agg(sum(NET_AMOUNT).as(REVENUE))
        .withColumn(LEVEL, lit(level.last))
        .transform(createEmptyColumns(_, mergeColumns, mergeSchema))
        .transform(persistToHDFS(tempDir + s"salesAtLevel/${level.last}"))
    }.reduce(union(_, _))
  }

}
