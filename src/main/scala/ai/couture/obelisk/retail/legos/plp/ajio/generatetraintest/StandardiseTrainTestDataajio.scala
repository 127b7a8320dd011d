/*
 * Prepares train and test feature tables for one target: it scales the target per group, runs a
 * feature scaler from Utils, and writes per-group target statistics next to the data. The object
 * runs in the order setArguments, load, doTransformations, save. load builds a product-to-brick
 * lookup that every later join uses, doTransformations fills the shared DataFrame fields, and save
 * writes them. A flag file under the input directory switches to inference-only mode, where only
 * test data is processed and neutral statistics are emitted. With standardization off the data
 * passes through unchanged, again with neutral statistics.
 */
package ai.couture.obelisk.retail.legos.plp.ajio.generatetraintest

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.{Constants => C}
import ai.couture.obelisk.retail.legos.BaseBlocksRevised
import ai.couture.obelisk.retail.legos.plp.ajio.Utils
import org.apache.spark.sql.{DataFrame, functions => F}

object StandardiseTrainTestDataajio
  extends ArgumentsSetterUtils
    with BaseBlocksRevised {

  var trainData: DataFrame = _
  var testdata: DataFrame = _
  var targetStatistic: DataFrame = _
  var standardizedTrain: DataFrame = _
  var standardizedTest: DataFrame = _
  var productattrLegosFNL: DataFrame = _
  /**
   * Compared with the exact string "true", so any other value, including "True", turns scaling
   * off.
   */
  var DO_STANDARDIZATION: String = _
  var istest: String = _
  var target: String = _
  private var featureNormalisationColumns: Array[String] = Array()
  /**
   * Grouping keys for the target statistics; they must exist after the lookup join. Because head
   * and tail are taken, an empty array throws.
   */
  private var targetNormalisationColumns: Array[String] = Array()

  override def setArguments(): Unit = {
    DO_STANDARDIZATION = setArgument("DO_STANDARDIZATION", "true")
    target = setArgument("target", "yDataSalesPerView")
    istest = setArgument("istest", "false")
    featureNormalisationColumns =
      setArgument("featureNormalisationColumns", Array(C.STANDARD_COL_NAMES.CLUSTERID))
    targetNormalisationColumns =
      setArgument("targetNormalisationColumns", Array(C.STANDARD_COL_NAMES.CLUSTERID))
  }

  override def load(): Unit = {
    // Renames item id to product id and similar-group level to brick id, and keeps one row per
    // product so joins cannot multiply rows. Products with a null field are dropped. Every join
    // below is inner, so data rows whose product is missing here vanish.
    productattrLegosFNL = ParquetToDF.getDF(C.PRODUCTS_LEGOS_PATH)
      .select(
        F.col(C.STANDARD_COL_NAMES.ITEM_ID).as(C.STANDARD_COL_NAMES.PRODUCTID),
        F.col(C.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL).as(C.STANDARD_COL_NAMES.BRICKID)
      ).dropDuplicates(Seq(C.STANDARD_COL_NAMES.PRODUCTID))
      .na.drop()
      .persist(org.apache.spark.storage.StorageLevel.MEMORY_AND_DISK)

  }

  override def doTransformations(): Unit = {
    // inference only: standardise the test data and emit neutral target statistics
    if (HdfsUtils.getObject(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/skipTrainingAndDoOnlyInference") == "true") {
      testdata = ParquetToDF.getDF(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/test/${target}")
      // Every test column except product id and cluster id is handed to the scaler, in both
      // branches.
      val xCols = testdata.drop(C.STANDARD_COL_NAMES.PRODUCTID, C.STANDARD_COL_NAMES.CLUSTERID).columns
      val requiredColumnsFromTestData = testdata.columns
      standardizedTest = (if (DO_STANDARDIZATION == "true") {
        testdata.join(productattrLegosFNL, Seq(C.STANDARD_COL_NAMES.PRODUCTID))
          .transform(Utils.maxScaler(xCols, featureNormalisationColumns))
      } else testdata)
      // Selecting the original test columns removes brick id and anything added by the join;
      // remaining nulls become 0.
      standardizedTest =
        standardizedTest.select(requiredColumnsFromTestData.head, requiredColumnsFromTestData.tail: _*).na.fill(0)

      // Neutral statistics: with min 0 and max 1 the min-max formula below maps each value to
      // itself.
      targetStatistic = testdata
        .join(productattrLegosFNL, Seq(C.STANDARD_COL_NAMES.PRODUCTID))
        .select(targetNormalisationColumns.head, targetNormalisationColumns.tail: _*)
        .distinct()
        .withColumn("target", F.lit(target))
        .withColumn(s"${target}mean", F.lit(0))
        .withColumn(s"${target}stdDev", F.lit(1))
        .withColumn(s"${target}min", F.lit(0))
        .withColumn(s"${target}max", F.lit(1))
    } else {
      trainData = ParquetToDF.getDF(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/train/${target}")
      testdata = ParquetToDF.getDF(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/test/${target}")
      if (DO_STANDARDIZATION == "true") {
        // computing mean
        val targetMean = trainData
          .join(productattrLegosFNL, Seq(C.STANDARD_COL_NAMES.PRODUCTID))
          .groupBy(targetNormalisationColumns.map(F.col): _*)
          .agg(
            F.mean(target).as(s"${target}mean"),
            F.min(target).as(s"${target}min"),
            F.max(target).as(s"${target}max")
          )
        // computing standard deviation
        val targetStdDev =
          // A null or NaN standard deviation, as from a one-row group, or a zero one, as when all
          // values are equal, is replaced by 1.0.
          trainData
            .join(productattrLegosFNL, Seq(C.STANDARD_COL_NAMES.PRODUCTID))
            .groupBy(targetNormalisationColumns.map(F.col): _*)
            .agg(F.stddev(target).as(s"${target}stdDev"))
            .withColumn(s"${target}stdDev",
              F.when(F.col(s"${target}stdDev") > 0 && !F.col(s"${target}stdDev").isNaN && !F.col(s"${target}stdDev").isNull, F.col(s"${target}stdDev")).otherwise(F.lit(1.0)))
        // Mean, min, max and stdDev per group end up in one row; only min and max are used to
        // rescale the target.
        targetStatistic = targetMean.join(targetStdDev, targetNormalisationColumns)
        // Min-max scales the target within its group. For min 2, max 10 and value 6 the result is
        // (6-2)/8 = 0.5; if max equals min, every row gets 1.0. Brick id is dropped so the column
        // list read next excludes it.
        trainData = trainData.join(productattrLegosFNL, Seq(C.STANDARD_COL_NAMES.PRODUCTID))
          .join(F.broadcast(targetStatistic), targetNormalisationColumns)
          .withColumn(
            target,
            F.when(F.col(s"${target}max") - F.col(s"${target}min") > 0,
              (F.col(target) - F.col(s"${target}min")) / (F.col(s"${target}max") - F.col(s"${target}min")))
              .otherwise(1.0))
          .drop(s"${target}mean", s"${target}stdDev", s"${target}min", s"${target}max", C.STANDARD_COL_NAMES.BRICKID)

        val xCols = testdata.drop(
          C.STANDARD_COL_NAMES.PRODUCTID,
          C.STANDARD_COL_NAMES.CLUSTERID
        ).columns
        val requiredColumnsFromTrainData = trainData.columns
        val requiredColumnsFromTestData = testdata.columns
        // Joins the lookup again because brick id was dropped above, then restores the train
        // columns and fills nulls with 0.
        standardizedTrain = trainData.join(productattrLegosFNL, Seq(C.STANDARD_COL_NAMES.PRODUCTID))
          .transform(Utils.maxScaler(xCols, featureNormalisationColumns))
          .select(requiredColumnsFromTrainData.head, requiredColumnsFromTrainData.tail: _*).na.fill(0)
        standardizedTest = testdata.join(productattrLegosFNL, Seq(C.STANDARD_COL_NAMES.PRODUCTID))
          .transform(Utils.maxScaler(xCols, featureNormalisationColumns))
          .select(requiredColumnsFromTestData.head, requiredColumnsFromTestData.tail: _*).na.fill(0)
      } else {
        // Data is unchanged, and the neutral statistics are built from the groups present in the
        // training data.
        standardizedTrain = trainData
        standardizedTest = testdata
        targetStatistic = trainData
          .join(productattrLegosFNL, Seq(C.STANDARD_COL_NAMES.PRODUCTID))
          .select(targetNormalisationColumns.head, targetNormalisationColumns.tail: _*)
          .distinct()
          .withColumn("target", F.lit(target))
          .withColumn(s"${target}mean", F.lit(0))
          .withColumn(s"${target}stdDev", F.lit(1))
          .withColumn(s"${target}min", F.lit(0))
          .withColumn(s"${target}max", F.lit(1))
      }
    }
  }

  override def save(): Unit = {
    // standardizedTrain is written only outside inference mode, since that branch never assigns
    // it.
    if (HdfsUtils.getObject(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/skipTrainingAndDoOnlyInference") != "true")
      DFToParquet.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/standardizedTrain/${target}", standardizedTrain, partitionColumn = C.STANDARD_COL_NAMES.CLUSTERID)
    DFToParquet.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/targetStats/${target}", targetStatistic)
    DFToParquet.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/standardizedTest/${target}", standardizedTest, partitionColumn = C.STANDARD_COL_NAMES.CLUSTERID)
  }

}
