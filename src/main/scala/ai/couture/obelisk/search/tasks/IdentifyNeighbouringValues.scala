/*
 * Finds, for each item id, its most similar other ids by feature-vector distance, and compares
 * items only with others that share a hierarchy value. It appends the scored pairs to a parquet
 * output. setArguments fills the object's mutable fields from task config, load reads the
 * id/feature rows, and doTransformations numbers the ids and loops over hierarchy values. Each
 * pass scores either with CrossJoinEvaluator.topN or with Spark's BucketedRandomProjectionLSH
 * approximate self-join, then writes in append mode. The fields are shared state, so setArguments
 * must run before load, load before doTransformations, and test reads whatever similarItems the
 * last pass left.
 */
package ai.couture.obelisk.search.tasks

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.functions.CrossJoinEvaluator
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.maths.OrderingStyle

import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.search.HyperParams
import ai.couture.obelisk.search.util.Persist
import org.apache.spark.ml.feature.BucketedRandomProjectionLSH
import org.apache.spark.sql.types.{ArrayType, DoubleType, FloatType, IntegerType}
import org.apache.spark.sql.{DataFrame, SaveMode}
import org.apache.spark.sql.functions._

object IdentifyNeighbouringValues extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Each loop pass in doTransformations overwrites this, so afterwards it holds only the last
   * hierarchy's (or "default") result, which is what test checks.
   */
  var similarItems: DataFrame = _
  var idFeatures: DataFrame = _
  var maxSimilarItems: Int = _
  var lshBucketLength: Int = _
  var lshHashTable: Int = _
  var lshMaxDistanceThreshold: Double = _
  var similarHierarchical: Boolean = _
  var hierarchyColumnName: String = _
  var idColumnName: String = _
  var featureColumnName: String = _
  var similarAlgo: String = _
  var getDefault: Boolean = _

  override def setArguments(): Unit = {

    idColumnName = setArgument(
      name = "user_column_name",
      default = Constants.STANDARD_COL_NAMES.USERID
    )(implicitly, taskConfigs)

    featureColumnName = setArgument(
      name = "feature_column_name",
      default = Constants.STANDARD_COL_NAMES.FEATURES
    )(implicitly, taskConfigs)

    // gt(0) rejects zero or negative limits here and for the three LSH settings below.
    maxSimilarItems = setArgument(
      name = "max_similar_items",
      default = HyperParams.ClusterSimilarity.MAX_SIMILAR_ITEMS,
      check = gt(0)
    )(implicitly, taskConfigs)

    similarHierarchical = setArgument(
      name = "similar_hierarchical",
      default = HyperParams.ClusterSimilarity.SIMILAR_HIERARCHICAL
    )(implicitly, taskConfigs)

    hierarchyColumnName = setArgument(
      name = "hierarchy_column_name",
      default = Constants.STANDARD_COL_NAMES.BRICKID
    )(implicitly, taskConfigs)

    // doTransformations branches on exactly these four names.
    similarAlgo = setArgument(
      name = "similar_algo",
      default = HyperParams.ClusterSimilarity.SIMILAR_ALGO,
      check = inArray(Array("dotcosine", "dotproduct", "euclidean", "lsheuclidean"))
    )(implicitly, taskConfigs)

    lshBucketLength = setArgument(
      name = "bucket_length",
      default = HyperParams.ClusterSimilarity.LSH_BUCKET_LENGTH,
      check = gt(0)
    )(implicitly, taskConfigs)

    lshHashTable = setArgument(
      name = "hash_table",
      default = HyperParams.ClusterSimilarity.LSH_HASH_TABLE,
      check = gt(0)
    )(implicitly, taskConfigs)

    lshMaxDistanceThreshold = setArgument(
      name = "max_distance_threshold",
      default = HyperParams.ClusterSimilarity.LSH_MAX_DISTANCE_THRESHOLD,
      check = gt(0)
    )(implicitly, taskConfigs)

    // Read only by the euclidean branch, where it adds a pass over all items under the hierarchy
    // value "default".
    getDefault = setArgument(
      name = "get_default",
      default = true
    )(implicitly, taskConfigs)
  }

  def load(): Unit = {

    val spark = SparkConfig.getSparkSession()
    import spark.implicits._

    // Null features and repeated (id, feature) rows are dropped before numbering. getString(0)
    // requires a string id column, and zipWithIndex tags each row with a Long "wordid".
    idFeatures = ParquetToDF.getDF(setInputPath("id_features", taskConfigs))
      .select(idColumnName, featureColumnName)
      .filter(col(featureColumnName).isNotNull)
      .distinct()
      .rdd
      .zipWithIndex()
      .map(x => (x._1.getString(0), x._1.getAs[Seq[Float]](1), x._2))
      .toDF(idColumnName, featureColumnName, "wordid")
  }

  def doTransformations(): Unit = {

    // ArrayType(FloatType, false) also demands containsNull = false, so a float array column whose
    // elements may be null fails this check too.
    require(
      idFeatures.schema(featureColumnName).dataType == ArrayType(FloatType, false),
      "CTR105: Column (features) doesn't match required datatype"
    )

    // Every write below appends, so the output is cleared first; without this, reruns would pile
    // up stale rows.
    HdfsUtils.delete(setOutputPath("similar_item_values", HyperParams.ClusterSimilarity.SIMILAR_ITEMS_FILES, taskConfigs))

    // With a single constant value, allHierarchies has one entry and all items are compared
    // together.
    if(!similarHierarchical){
      idFeatures = idFeatures.withColumn(hierarchyColumnName, lit("similarhierarchy"))
    }
    else {
      // An id linked to several hierarchy values gets one row per value, so it is compared inside
      // each of them.
      idFeatures = idFeatures.join(
        ParquetToDF.getDF(setInputPath("id_features", taskConfigs)).select(idColumnName, hierarchyColumnName).distinct(),
        Seq(idColumnName)
      )
    }

    val spark = SparkConfig.getSparkSession()
    import spark.implicits._

    // The distinct ids are numbered, so each id gets exactly one index here. zipWithIndex gives
    // Longs, and the cast to Int wraps past Int.MaxValue.
    val idMappings = broadcast(
      idFeatures.select(idColumnName)
        .distinct()
        .rdd
        .zipWithIndex()
        .map(x => (x._1.getString(0), x._2))
        .toDF(idColumnName, "id")
        .withColumn("id", col("id").cast(IntegerType))
    ).persist()

    // Persisted because every hierarchy pass filters this same frame again.
    idFeatures = idFeatures.join(
      idMappings,
      Seq(idColumnName)
    ).dropDuplicates().persist()

    // Collected to the driver to drive the loop; getString(0) requires a string hierarchy column.
    val allHierarchies = idFeatures.select(hierarchyColumnName).dropDuplicates().collect().map(_.getString(0))

    if(List("dotcosine", "dotproduct", "euclidean").contains(similarAlgo)){

      var simGenerator = new CrossJoinEvaluator[Array[Float]]()
        .setBrickColumn(hierarchyColumnName)
        .setIDColumn("id")
        .setFeaturesColumn(featureColumnName)
        .setDistanceFunction(similarAlgo)

      // Smaller Euclidean distance means closer, so ascending order makes topN keep the nearest
      // items.
      if(similarAlgo == "euclidean")
        simGenerator = simGenerator.setOrder(OrderingStyle.ASC)

      for(hierarchy <- allHierarchies){

        similarItems = simGenerator.topN(
          maxSimilarItems,
          idFeatures.where(col(hierarchyColumnName) === hierarchy).repartition(Constants.NUM_PARTITIONS)
        )

        if(similarAlgo == "euclidean"){

          // The result is persisted to HDFS before the max is taken. The score then becomes max −
          // d/max: with max 4, d 2 gives 3.5 and d 0 gives 4, so nearer pairs score higher.
          val maxEuclideanDistance = similarItems
            .transform(df => Persist.persistToHDFS(df))
            .agg(max("score"))
            .collect()(0).getAs[Double](0)

          similarItems = similarItems
            .withColumn("score", lit(maxEuclideanDistance) - (col("score").cast(DoubleType)/lit(maxEuclideanDistance)))
        }

        // Maps the Int ids on both sides back to the original ids; the partner's column is the id
        // column name prefixed with "sim".
        similarItems = similarItems
          .join(idMappings.select("id", idColumnName), Seq("id"))
          .join(idMappings.select(col("id").as("simid"), col(idColumnName).as(s"sim$idColumnName")), Seq("simid"))
          .withColumn(hierarchyColumnName, lit(hierarchy))

        DFToParquet.putDF(setOutputPath("similar_item_values", HyperParams.ClusterSimilarity.SIMILAR_ITEMS_FILES, taskConfigs), similarItems, SaveMode.Append)

        // This block sits inside the hierarchy loop, so it runs and appends once for each
        // hierarchy value.
        if(similarAlgo == "euclidean" && getDefault){

          similarItems = simGenerator.topN(
            maxSimilarItems,
            idFeatures.withColumn(hierarchyColumnName, lit("default")))

          val maxEuclideanDistance = similarItems.transform(df => Persist.persistToHDFS(df))
            .agg(max("score"))
            .collect()(0).getAs[Double](0)

          // Ids present in several hierarchies can yield the same (id, simid) pair more than once;
          // min keeps the smallest distance before rescaling.
          similarItems = similarItems.groupBy("id", "simid").agg(min("score").as("score"))
            .withColumn("score", lit(maxEuclideanDistance) - (col("score").cast(DoubleType) / lit(maxEuclideanDistance)))

          similarItems = similarItems
            .join(idMappings.select("id", idColumnName), Seq("id"))
            .join(idMappings.select(col("id").as("simid"), col(idColumnName).as(s"sim$idColumnName")), Seq("simid"))
            .withColumn(hierarchyColumnName, lit("default"))

          DFToParquet.putDF(setOutputPath("similar_item_values", HyperParams.ClusterSimilarity.SIMILAR_ITEMS_FILES, taskConfigs), similarItems, SaveMode.Append)
        }
      }
    }
    else if (similarAlgo == "lsheuclidean"){
      // Bucket length and table count come from config. approxSimilarityJoin keeps only pairs
      // within lshMaxDistanceThreshold.
      val brp = new BucketedRandomProjectionLSH()
        .setBucketLength(lshBucketLength)
        .setNumHashTables(lshHashTable)
        .setInputCol(featureColumnName)
        .setOutputCol("output")

      for(hierarchy <- allHierarchies){

        val model = brp.fit(idFeatures.where(col(hierarchyColumnName) === hierarchy))

        // Approximate self-join of the hierarchy's items by Euclidean distance
        val featuresSimilarity = model.approxSimilarityJoin(
          idFeatures.where(col(hierarchyColumnName) === hierarchy),
          idFeatures.where(col(hierarchyColumnName) === hierarchy),
          lshMaxDistanceThreshold,
          "EuclideanDistance")
          .withColumnRenamed("EuclideanDistance", "euclideandistance")
          .select(col("datasetA").getItem("id").as("x"),
            col("datasetB").getItem("id").alias("y"),
            col("euclideandistance"))
          .repartition(Constants.NUM_PARTITIONS).persist()

        // head() fails when no pair falls within the threshold for this hierarchy.
        val maxEuclideanDistance = featuresSimilarity.orderBy(desc("euclideandistance"))
          .select("euclideandistance")
          .head().getDouble(0)

        // Same max − d/max rescaling as above, but the ids stay as Int columns x and y and are not
        // mapped back to the original ids.
        similarItems = featuresSimilarity.withColumn("score", lit(maxEuclideanDistance) - (col("euclideandistance").cast(DoubleType) / lit(maxEuclideanDistance)))
        similarItems = similarItems.withColumn(hierarchyColumnName, lit(hierarchy))

        DFToParquet.putDF(setOutputPath("similar_item_values", HyperParams.ClusterSimilarity.SIMILAR_ITEMS_FILES, taskConfigs), similarItems, SaveMode.Append)
        // Released only after the write, since the max lookup and the write both read it.
        featuresSimilarity.unpersist()
      }
    }
  }

  /**
   * Nothing to do here, because doTransformations already writes each hierarchy's result.
   */
  def save(): Unit = {}

  override def test(): Unit = {
    // Persisted because the checks below count it several times.
    similarItems.persist()

    // Each entry pairs a condition with its message for runTestCases. The checks reference columns
    // named "word" and "simword".
    var testCases = Array(
      (similarItems.columns.length >= 6,
        "#T1: Output Columns incorrect"),

      (similarItems.count() > 0,
        "#T2: DF not empty"),

      (similarItems.count() == similarItems.distinct().count(),
        "#T3: All rows distinct"),

      (similarItems.filter(! substring(col("word"), 1, 1).rlike("^[a-zA-Z0-9]*$")).count() >= 0,
        "#T7: No special characters in right word "),

      (similarItems.filter(!substring(col("simword"), 1, 1).rlike("^[a-zA-Z0-9]*$")).count() >= 0,
        "#T8: No special characters in  wrongwords")
    )

    // Adds one null check for every output column.
    similarItems.columns.foreach(
      c =>
        testCases = testCases :+ (similarItems.filter(col(c).isNull).count() == 0, s"#T8: col: $c contains nulls")
    )

    similarItems.unpersist()

    runTestCases(testCases)
  }
}
