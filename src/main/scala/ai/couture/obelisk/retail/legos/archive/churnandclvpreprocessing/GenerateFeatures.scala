/*
 * Builds churn features and labels from user-product interactions for a training window and for a
 * validation window. In each window it counts interactions per user by type and month bucket,
 * labels users with no activity after the holdout date as churned, adds RFM columns and trims
 * monetary outliers. load fills the input fields and doTransformations fills the output fields, so
 * save only works after both have run. The validation result is written inside doTransformations,
 * while save writes the complete, train and test sets.
 */
package ai.couture.obelisk.retail.legos.archive.churnandclvpreprocessing

import ai.couture.obelisk.commons.functions.StratifiedTrainTestSplitter
import ai.couture.obelisk.commons.io.{CSVToDF, DFToParquet, ParquetToDF, ArgumentsSetterUtils}
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.IntegerType
import org.apache.spark.sql.expressions.Window

object GenerateFeatures extends ArgumentsSetterUtils with BaseBlocks{

    var userProductInteraction: DataFrame = _
    var rfmData: DataFrame = _

    var dataWithLabels: DataFrame = _

    var trainOutputData: DataFrame = _
    var testOutputData: DataFrame = _

    var rfmValidationData: DataFrame = _

    override def load(): Unit = {
        userProductInteraction = ParquetToDF.getDF("/Archive/jdoe/UserProductInteractionsCopy/")
        rfmData = CSVToDF.getDF("/Archive/jdoe/UserRFMData/AcmeRFM2017-06-15_2018-02-15_2018-10-15")
            .select(HyperParams.USEFUL_RFM_FEATURES.head, HyperParams.USEFUL_RFM_FEATURES.tail: _*)

        rfmValidationData = CSVToDF.getDF("/Archive/jdoe/UserRFMData/AcmeRFM2018-02-15_2018-10-15_2019-06-15")
            .select(HyperParams.USEFUL_RFM_FEATURES.head, HyperParams.USEFUL_RFM_FEATURES.tail: _*)

    }

    override def doTransformations(): Unit = {
        // The timestamp is in milliseconds, so it is divided by 1000 to get seconds. The date
        // becomes a fixed-width yyyy-MM-dd string, which lets the later string comparisons against
        // the window bounds follow date order.
        userProductInteraction = userProductInteraction.withColumn("date",from_unixtime((col("timestamp") / 1000),"yyyy-MM-dd"))

        val trainData = userProductInteraction
            .where(!col("userid").startsWith("CT"))
            .where(col("date") >= HyperParams.MIN_OBSERVATION_DATE && col("date") <= HyperParams.HOLDOUT_DATE)
            .withColumn("diffMonths",round(months_between(lit(HyperParams.HOLDOUT_DATE),col("date")),0))
            .withColumn("modeMonths",(col("diffMonths") % 6).cast(IntegerType))
            .withColumn("interactionType", concat_ws("",col("modeMonths"),col("interactiontype")))

        // Pivoting gives one row per user with one count column per bucket-and-type value seen in
        // the data.
        val preprocessData = trainData
            .groupBy("userid")
            .pivot("interactionType")
            .agg(count("interactionType"))

        val testData = userProductInteraction
            .where(!col("userid").startsWith("CT"))
            .where(col("date") > HyperParams.HOLDOUT_DATE && col("date") <= HyperParams.MAX_OBSERVATION_DATE)
            .select("userid")
            .dropDuplicates()
            .withColumn("churn",lit(0.0))

        // Users found after the holdout keep churn 0.0. The left join leaves the rest null, and
        // these become 1.0, meaning churned. The second fill sets missing pivot counts and RFM
        // values to 0.
        dataWithLabels = preprocessData
            .join(testData,Seq("userid"),"left").na.fill(1.0, Seq("churn"))
            .join(rfmData,Seq("userid"),"left").na.fill(0)
         

        val totalUsers = dataWithLabels.count() 
        val outliersPercentage = HyperParams.OUTLIER_PERCENTAGE
        // With a percentage of 1 and 10000 users, outliers is 100, so only rows 101 to 9899 by
        // descending monetary_dnn are kept. The rows are cut at both ends.
        val outliers = outliersPercentage.toFloat*totalUsers/100

        // A window with no partition key sorts every row in a single partition.
        val w = Window.partitionBy().orderBy(desc("monetary_dnn"))
        dataWithLabels = dataWithLabels.withColumn("rownumber", row_number.over(w))
            .where(col("rownumber") > outliers && col("rownumber") < (totalUsers.toDouble -outliers ).toFloat)
            .drop("rownumber")

        // The split is stratified on churn, so train and test keep similar churn ratios. The
        // output is flagged by isTrainSet.
        val splitData = new StratifiedTrainTestSplitter().split(dataWithLabels, "churn")
        // The complete set keeps all rows, but the split's helper columns are dropped.
        dataWithLabels = splitData
          .drop("isTrainSet","row_number","target_monetary")

        
        trainOutputData = splitData.where(col("isTrainSet") === true).drop("isTrainSet","row_number","target_monetary")
        testOutputData = splitData.where(col("isTrainSet") === false).drop("isTrainSet","row_number","target_monetary")

        
        //Validation Part
        val validationData = userProductInteraction
            .where(!col("userid").startsWith("CT"))
            .where(col("date") >= HyperParams.V_MIN_OBSERVATION_DATE && col("date") <= HyperParams.V_HOLDOUT_DATE)
            .withColumn("diffMonths",round(months_between(lit(HyperParams.V_HOLDOUT_DATE),col("date")),0))
            .withColumn("modeMonths",(col("diffMonths") % 6).cast(IntegerType))
            .withColumn("interactionType", concat_ws("",col("modeMonths"),col("interactiontype")))

        val preprocessDataV = validationData
            .groupBy("userid")
            .pivot("interactionType")
            .agg(count("interactionType"))

        val testDataV = userProductInteraction
            .where(!col("userid").startsWith("CT"))
            .where(col("date") > HyperParams.V_HOLDOUT_DATE && col("date") <= HyperParams.V_MAX_OBSERVATION_DATE)
            .select("userid")
            .dropDuplicates()
            .withColumn("churn",lit(0.0))

        // The validation data repeats the training steps on the V_ window bounds and uses the
        // validation RFM data.
        var dataWithLabelsV = preprocessDataV
            .join(testDataV,Seq("userid"),"left").na.fill(1.0, Seq("churn"))
            .join(rfmValidationData,Seq("userid"),"left").na.fill(0)

        //Dropping Outlier logic
        val totalUsersV = dataWithLabelsV.count()
        val outliersPercentageV = HyperParams.OUTLIER_PERCENTAGE
        val outliersV = outliersPercentageV.toFloat*totalUsersV/100

        val w2 = Window.partitionBy().orderBy(desc("monetary_dnn"))
        dataWithLabelsV = dataWithLabelsV.withColumn("rownumber", row_number.over(w2))
            .where(col("rownumber") > outliersV && col("rownumber") < (totalUsersV.toDouble -outliersV ).toFloat)
            .drop("rownumber")

        // The path is built from the three validation dates, and repartition(1) writes a single
        // file.
        DFToParquet.putDF("/Archive/jdoe/AcmePL"+HyperParams.V_MIN_OBSERVATION_DATE+"_"+HyperParams.V_HOLDOUT_DATE+"_"+HyperParams.V_MAX_OBSERVATION_DATE+"_"+"Validation",dataWithLabelsV.repartition(1))


    }

    /**
     * The output paths are built from the training window dates, with suffixes for the complete,
     * train and test sets.
     */
    override def save(): Unit = {
        DFToParquet.putDF("/Archive/jdoe/AcmePL"+HyperParams.MIN_OBSERVATION_DATE+"_"+HyperParams.HOLDOUT_DATE+"_"+HyperParams.MAX_OBSERVATION_DATE+"_"+"CompleteData",dataWithLabels.repartition(1))
        DFToParquet.putDF("/Archive/jdoe/AcmePL"+HyperParams.MIN_OBSERVATION_DATE+"_"+HyperParams.HOLDOUT_DATE+"_"+HyperParams.MAX_OBSERVATION_DATE+"_"+"Train",trainOutputData.repartition(1))
        DFToParquet.putDF("/Archive/jdoe/AcmePL"+HyperParams.MIN_OBSERVATION_DATE+"_"+HyperParams.HOLDOUT_DATE+"_"+HyperParams.MAX_OBSERVATION_DATE+"_"+"Test",testOutputData.repartition(1))
    }

}
