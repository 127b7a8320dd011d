/*
 * Compares each non-default variant's metrics with those of its "default" counterpart over
 * configured date ranges. load reads per-variant, per-date metrics from parquet and tags every row
 * with its corresponding variant's description; doTransformations aggregates each date range with
 * Utils.groupByDateRanges, splits default from non-default rows, joins them side by side and
 * computes a probability per metric with Utils.calcProbability. save adds a duration column and
 * writes parquet, CSV and a MySQL table. All state lives in the object's vars, so setArguments,
 * load, doTransformations and save must run in that order.
 */
package ai.couture.obelisk.retail.usecases.similaritems

import ai.couture.obelisk.commons.io.{ ArgumentsSetterUtils, DFToCSV, DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.{ BaseBlocks}
import ai.couture.obelisk.retail.usecases.HyperParams
import org.apache.spark.sql.functions.{col, datediff, lit, udf}
import org.apache.spark.sql.{ DataFrame}

object VariantProbabilityCalculator
  extends ArgumentsSetterUtils
    with BaseBlocks {
  var mySQLTableName:                   String = _
  var ctrDF:                    DataFrame      = _
  var ctrNonDefaultDF:          DataFrame      = _
  var aggCTRDFAcrossDateRanges: DataFrame      = _
  var aggCTRdefaultDF:          DataFrame      = _
  var aggCTRvariantDF:          DataFrame      = _
  var aggCorrespondingVariantDF:DataFrame      = _
  var aggProbabilityVariantDF:  DataFrame      = _
  var numSamples:               Long           = _
  var fromDateList:             Array[String] = Array()
  var toDateList:               Array[String] = Array()
  var CTRRelatedColumns:        Array[String] = Array()
  var FunnelRelatedColumns:     Array[String] = Array()
  var groupByColumns:           Array[String] = Array()

  /** JDBC uri of the MySQL database that the dashboard tables are pushed to */
  var mySQLURI: String = _

  /**
   * Reads the task arguments, falling back to the defaults below
   **/
  override def setArguments(): Unit = {
    mySQLURI = setArgument("mysql_connection_uri", HyperParams.SimilarItems.mySQLConnectionURI)(implicitly, taskConfigs)

    fromDateList = setArgument(
      "from_date_list",
      Array("2023-09-01", "2023-10-04")
    )(implicitly, taskConfigs)

    toDateList = setArgument(
      "to_date_list",
      Array("2023-10-03", "2023-10-10")
    )(implicitly, taskConfigs)

    // fromDateList(i) and toDateList(i) form one range, so both lists must pair up one to one.
    require(fromDateList.length == toDateList.length, "list of time periods should be equal")

    CTRRelatedColumns  = setArgument(
      "calculate_probability_columns",
      Array("pdp_session", "pdp_sv", "impressions", "clicks",
        "CTR", "SW_Clicks_Per_PDP_ScreenView", "SW_Imp_Per_PDP_ScreenView")
    )(implicitly, taskConfigs)

    FunnelRelatedColumns = setArgument(
      "funnel_related_columns",
      Array(
        "pdp_similar_click",
        "atc",
        "ty",
        "Total_Users_pdp_similar_click",
        "Total_Users_atc",
        "Total_Users_ty",
        "pdp_sessions_actual",
        "Total_Users_pdp_session",
        "PDP_SIMILAR_CLICK_PER_PDP_SESSION_ACTUAL",
        "ATC_PER_SIMILAR_CLICK",
        "TY_PER_ATC",
        "TY_PER_PDP_SESSION_ACTUAL",
        "TY_PER_PDP_SIMILAR_CLICK",
        "ATC_PER_PDP_SESSION_ACTUAL",
        "USER_Click_to_ATC",
        "User_ATC_to_TY"
      )
    )(implicitly, taskConfigs)
    //needs to be set carefully
    groupByColumns = setArgument(
      "group_by_columns_df",
      Array(
        "correspondingVariant",
        "variantId",
        "variantDescription",
        "variantDate"
      )
    )(implicitly, taskConfigs)

    numSamples = setArgument("num_samples", 10000)(implicitly, taskConfigs)

    mySQLTableName = setArgument("mysql_table_name", "AJIOB2C.aggCTRProbabilityAcrossDateRanges")(implicitly, taskConfigs)

  }

  def load(): Unit = {
    //getDF
    ctrDF = ParquetToDF.getDF(setInputPath("ctr_path", taskConfigs))
      .select((groupByColumns++CTRRelatedColumns).map(colName =>col(colName)):_*)

    // Each distinct (variantDate, correspondingVariant) of non-default rows carries that variant's
    // description under a new name, so joining it back gives every row, default rows included, the
    // description of the variant it corresponds to.
    ctrNonDefaultDF = ctrDF.filter(col("variantId")=!="default")
      .select(
        col("variantDate"),
        col("correspondingVariant"),
        col("variantDescription")
          .as("correspondingDescription")
      )
      .distinct()

    // A left join keeps rows with no non-default match; their correspondingDescription is null.
    ctrDF = ctrDF.join(
      ctrNonDefaultDF,
      Seq("correspondingVariant","variantDate"),
      joinType = "left"
    )

    // Grouping switches from a row's own description to the shared correspondingDescription, which
    // exists only after the join above, so default and variant rows can share a group.
    groupByColumns = groupByColumns.filter(x => x != "variantDescription")
    groupByColumns = groupByColumns ++ Seq("correspondingDescription")
  }

  def doTransformations(): Unit = {

    // variantDate is left out so that all dates inside a range fold into one aggregate row.
    aggCTRDFAcrossDateRanges = Utils
      .groupByDateRanges(
        ctrDF,
        fromDateList,
        toDateList,
        groupByColumns.filter(x => x != "variantDate"),
        CTRRelatedColumns
      )

   aggCTRdefaultDF = aggCTRDFAcrossDateRanges
      .filter(col("variantId") === "default")
    aggCTRvariantDF = aggCTRDFAcrossDateRanges
      .filter(col("variantId") =!= "default")

    val excludegroupByCols= Seq(
      "variantId",
      "variantDescription",
      "variantDate"
    )
    // With the default arguments, groupByColumns is now correspondingVariant, variantId,
    // variantDate, correspondingDescription, so the join keys are correspondingVariant,
    // correspondingDescription, fromDate, toDate, maxDate and minDate.
    val joinCols= groupByColumns.diff(excludegroupByCols)++Seq(
      "fromDate",
      "toDate",
      "maxDate",
      "minDate"
    )
    //join with corresponding variant
    for (colName <- aggCTRDFAcrossDateRanges.columns) {
      // Every non-key column gets a side suffix, e.g. mean_CTR becomes mean_CTR_default and
      // mean_CTR_variant, so the joined frame has no clashing names.
      if (!joinCols.contains(colName)) {
        aggCTRdefaultDF = aggCTRdefaultDF.withColumnRenamed(colName, s"${colName}_default")
        aggCTRvariantDF = aggCTRvariantDF.withColumnRenamed(colName, s"${colName}_variant")
      }
    }

    // Inner join: each default row pairs with every non-default row sharing its keys; rows without
    // a partner on the other side are dropped.
    aggCorrespondingVariantDF = aggCTRdefaultDF
      .drop("variantId_default")
      .join(
        aggCTRvariantDF
          .drop("variantId_variant"),
        joinCols
      )

    val calcProbabilityUDF = udf(
      (meanVariant: Double, stdVariant: Double,
       meanDefault: Double, stdDefault: Double, numSamples: Int) => {
        Utils.calcProbability(meanVariant, stdVariant, meanDefault, stdDefault, numSamples)
      }
    )

    // Adds one probability column per metric, e.g. probability_CTR, from the mean and stddev of
    // both sides.
    for (colName <- CTRRelatedColumns) {
      aggCorrespondingVariantDF = aggCorrespondingVariantDF
        .withColumn(
          s"probability_$colName",
          calcProbabilityUDF(
            col(s"mean_${colName}_variant"),
            col(s"stddev_${colName}_variant"),
            col(s"mean_${colName}_default"),
            col(s"stddev_${colName}_default"),
            lit(numSamples)
          )
        )
    }

  }
  //TODO change overwrite and truncate to false for mysql
  def save(): Unit = {
    // Inclusive day count: minDate 2023-09-01 and maxDate 2023-09-03 give datediff 2, plus 1, so
    // 3.
    aggCorrespondingVariantDF = aggCorrespondingVariantDF
      .withColumn(
        "durationVariant",
        datediff(col("maxDate"), col("minDate")) + 1
      )
    DFToParquet.putDF(
      setOutputPath(
        "probability_with_means_and_std",
        "probabilityCTRWithMeanAndStdAtVariantLevel",
        taskConfigs
      ),
      aggCorrespondingVariantDF
    )

    // Later steps read the stored parquet back instead of recomputing the whole lineage.
    aggCorrespondingVariantDF = ParquetToDF.getDF(
      setOutputPath(
        "probability_with_means_and_std",
        "probabilityCTRWithMeanAndStdAtVariantLevel",
        taskConfigs
      )
    )

    //    TODO: Ctr matrix should be divided based on groupby strings
    //save probability dataframe
    val columnsToRemove = Seq(
      "correspondingVariant",
      "variantDate",
      "variantId",
      "variantDescription",
      "correspondingDescription"
    )
    // With the default arguments, groupByColumns minus columnsToRemove is empty, so this is the
    // six range and variant columns plus durationVariant; any extra configured group-by columns
    // are inserted in sorted order.
    val baseColumns
    = Seq(
      "fromDate",
      "toDate",
      "correspondingVariant",
      "minDate",
      "correspondingDescription",
      "maxDate"
    ) ++ groupByColumns.diff(columnsToRemove).sorted ++ Seq(
      "durationVariant"
    )
    val probabilityColumns =
      CTRRelatedColumns.map(colName => s"probability_$colName")
    aggProbabilityVariantDF = aggCorrespondingVariantDF
      .sort(baseColumns.map(colName => col(colName)): _*)
      .select((baseColumns ++ probabilityColumns).map(colName => col(colName)): _*)

    DFToCSV.putDF(
      setOutputPath(
        "probability_csv",
        "probabilityCTRAtVariantLevelCSV",
        taskConfigs
      ),
      aggProbabilityVariantDF
    )

    try {
      // Overwrite mode with truncate set empties the existing table in place instead of dropping
      // it and keeps its schema.
      aggProbabilityVariantDF
        .write.option("truncate", "true")
        .format("jdbc")
        .option("url", mySQLURI)
        .option("dbtable", mySQLTableName)
        .option("driver", "com.mysql.jdbc.Driver")
        .option("numPartitions", 10)
        .option("rewriteBatchedStatements", true)
        .mode("overwrite")
        .save()
    } catch {
      // A failed MySQL push is only printed, so the job still finishes after the parquet and CSV
      // outputs are written.
      case e: Exception =>
        println("Exception during larger delta dataframe push to MySQL Table")
        println(e)
    }

  }

}
