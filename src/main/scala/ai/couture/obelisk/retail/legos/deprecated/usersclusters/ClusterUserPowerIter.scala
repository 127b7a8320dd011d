package ai.couture.obelisk.retail.legos.deprecated.usersclusters

import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.io.DFToParquet.putDF
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.ml.feature.Bucketizer
import org.apache.spark.mllib.clustering.PowerIterationClustering
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.{DoubleType, LongType}

import scala.util.Random

/**
 * The Block Power Iteration Clustering assigns cluster labels to users based on their pairwise similarity
 * Input  - User Id pairs with similarity score
 * Output - User Id with assigned cluster label
 */


object ClusterUserPowerIter extends ArgumentsSetterUtils with BaseBlocks
{
    var similarityDF: DataFrame = _
    var similarityBucketThreshold = 3
    //Number of clusters to generate
    var numClusters: Int = _
    // Number of iterations to run the algorithm
    var numberOfIterations: Int = _
    // Temporary directory for intermediate files
    var tempDir = s"/tmp/usercohorts/${Random.alphanumeric.take(10).mkString}"

    override def setArguments(): Unit =
    {
        numClusters = setArgument("num_clusters",60)

        numberOfIterations = setArgument("num_iterations",20)
    }

    def load(): Unit =
    {
        similarityDF =  CSVToDF.getDF(setOutputPath("userjaccardsimilarity", "userjaccardsimilarity", taskConfigs))
    }

    def doTransformations(): Unit =
    {
        // Rows with a null id after the cast fail the comparison and are dropped. Keeping U1 < U2
        // leaves one row per unordered pair.
        similarityDF = similarityDF
          .withColumn("U1", col("U1").cast(LongType))
          .withColumn("U2", col("U2").cast(LongType))
          .withColumn("similarity", col("similarity").cast(DoubleType))
        // We only need similarities for user ids which are less than
        // other user ids.

          .where(col("U1") < col("U2"))
          .where(col("U1") =!= col("U2"))

        // Calculate average similarity for each user
        var similarityAnalysisDF =  similarityDF.groupBy("U1").agg(avg("similarity").as("avgSimilarity"))

        // Writing and rereading Parquet materializes the result, so later steps read files instead
        // of recomputing the plan.
        putDF(tempDir + "/inter1", similarityAnalysisDF)
        similarityAnalysisDF = ParquetToDF.getDF(tempDir + "/inter1")

        // Bucket i covers [i/10, (i+1)/10) and the last bucket includes 1.0, so threshold 3 keeps
        // users with avgSimilarity of at least 0.3. An average outside [0, 1] or NaN makes the
        // transform fail.
        val splits = Array(0.0, 0.1, 0.2, 0.3, 0.4, 0.5, 0.6, 0.7, 0.8, 0.9, 1.0)
        val bucketizer = new Bucketizer()
          .setInputCol("avgSimilarity")
          .setOutputCol("avgSimilarityBucket")
          .setSplits(splits)

        // Keep only the Users who fall in the bucket>=threshold
        var filteredUsers =  bucketizer.transform(similarityAnalysisDF)
          .where(col("avgSimilarityBucket") >= lit(similarityBucketThreshold))
          .select("U1")
          .distinct()

        putDF(tempDir + "/inter2", filteredUsers)
        filteredUsers = ParquetToDF.getDF(tempDir + "/inter2")

        // Only U1 values are averaged, so a user who only appears as U2, such as the largest id,
        // never passes the filter. Both joins keep only pairs where both users passed, dropping
        // every edge that touches a removed user.
        similarityDF = filteredUsers.join(similarityDF, Seq("U1"), joinType = "inner")
          .join(filteredUsers.withColumnRenamed("U1", "U2"), Seq("U2"), joinType = "inner")

        putDF(tempDir + "/inter3", similarityDF)
        similarityDF = ParquetToDF.getDF(tempDir + "/inter3")

        val similarityRDD =  similarityDF.rdd.map(
            row => (row.getAs[Long]("U1"), row.getAs[Long]("U2"), row.getAs[Double]("similarity"))
        ).cache()

        // Cluster the users into numClusters groups using PowerIterationClustering
        val model = new PowerIterationClustering()
          .setK(numClusters)
          .setMaxIterations(numberOfIterations)
          .setInitializationMode("degree")

        val prediction = model.run(similarityRDD)

        import ai.couture.obelisk.commons.io.SparkConfig.getSparkSession
        prediction.save(getSparkSession.sparkContext, setOutputPath("clustersoutput", "clustersoutputpoweritermodel", taskConfigs))
    }

    def save(): Unit =
    {
        // Only the temporary files are removed here; the model is already written in
        // doTransformations.
        HdfsUtils.delete(s"$tempDir")
    }
}
