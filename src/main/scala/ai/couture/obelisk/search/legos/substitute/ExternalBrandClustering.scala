package ai.couture.obelisk.search.legos.substitute

import ai.couture.obelisk.commons.functions.SimilarityScores
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.ml.algorithms.clustering.highlevel.KMeansCouture
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.search.Constants._
import ai.couture.obelisk.search.Schemas.categorySchemaFloat
import org.apache.spark.ml.feature.{PCA, StandardScaler}
import org.apache.spark.ml.linalg.{DenseVector, Vectors}
import org.apache.spark.mllib.clustering.KMeans
import org.apache.spark.sql.functions._
import org.apache.spark.sql.{DataFrame, Row}

/**
  *  Description : Pipeline to cluster external brands using attributes intersection of l1,l2,l3 categories and attributes.
  * */

object ExternalBrandClustering extends ArgumentsSetterUtils with BaseBlocks {

  // DataFrame init
  var catalogueAttributes: DataFrame = _
  var brands : DataFrame = _
  var similarBrands : DataFrame = _
  var catalogueBrands : DataFrame = _
  var externalCatalogueBrands : DataFrame = _
  var model : org.apache.spark.ml.clustering.KMeansModel = _

  // Other inits
  var run_argument: String = _
  var PRICE_RANGE_COLUMN = "price_ranges"
  var SEARCH_ARCHIVE_PATH_local = "/data1/searchengine/archive/analyst/ClusteringCategoriesTest/"
  var PRODUCT_ID = "product_id"
  var cluster_count = 300
  // The path is built once at initialization, so later changes to cluster_count do not move it.
  SEARCH_ARCHIVE_PATH_local = SEARCH_ARCHIVE_PATH_local + cluster_count.toString + "/"  // Path where cluster models are saved.

  // Using udf to convert pivoted attributes column into a vector
  private val buildFeatureVectorUDF = udf {arr : Seq[Option[Long]] => Vectors.dense(arr.map(x => x.map(_.toDouble).getOrElse(0.0)).toArray)}

  // creating a function to combine the vector columns
  private val addFeatureVectorUDF = udf {(arr1 : DenseVector,arr2 : DenseVector) => Vectors.dense(arr1.toArray ++ arr2.toArray )}

  // Scores every brand of the cluster against the given brand (mean of feature and price cosine similarity)
  // and keeps the top 10 other than the brand itself whose score is at least 0.4.
  private def getSimilarityScore = udf({ (similarBrandList: Seq[Row], featureVector: DenseVector, priceVector: DenseVector, brand: String) =>
    var res = Seq[(Float, String)]()
    similarBrandList.foreach { b =>
      // Indexes 1 and 2 follow the struct order brand, features, priceVector built for
      // groupedBrands. Reordering that struct would silently compare the wrong vectors.
      val score = (SimilarityScores.scoreCosine(featureVector.toArray, b.getAs[DenseVector](1).toArray).toFloat +
        SimilarityScores.scoreCosine(priceVector.toArray, b.getAs[DenseVector](2).toArray).toFloat) / 2
      res = res :+(score, b.getString(0))
    }
    // The sort runs on (score, brand) descending. The brand's own entry is in its cluster list, so
    // it is removed by name before the sort and slice(0, 10) keeps the rest. The filter runs after the
    // slice, so fewer than ten may remain. For example, a cluster of 15 gives 14 candidates, at
    // most 10 are kept, and any below 0.4 are removed.
    res.filter(_._2 != brand).sorted.reverse.slice(0, 10).filter(_._1 >= 0.4)
  }, categorySchemaFloat)

  override def setArguments(): Unit = {
    run_argument =  setArgument("run_argument","cluster")
  }

  override def load(): Unit = {
    
    // Loading internal catalogue brands with it's a) l1,l2,l3 categories attributes, b) price_range
    catalogueBrands = ParquetToDF.getDF(setInputPath("ajio_brands"))
      .withColumn("brand",lower(col(BRAND_COLUMN)))
    // Loading external catalogue brands with it's a) l1,l2,l3 categories attributes, b) price_range
    externalCatalogueBrands = ParquetToDF.getDF(setInputPath("non_ajio_brands")).withColumn("brand",lower(col(BRAND_COLUMN)))
    // union matches columns by position, so both inputs need the same column order.
    catalogueAttributes = catalogueBrands.union(externalCatalogueBrands)
    // Categories with fewer than three comma parts give null levels, which transposeData filters
    // out.
    catalogueAttributes = catalogueAttributes
      .withColumn("l1",split(col("category"),",").getItem(0))
      .withColumn("l2",split(col("category"),",").getItem(1))
      .withColumn("l3",split(col("category"),",").getItem(2))
  }

  override def doTransformations(): Unit = {

    // Only "cluster" runs this step, and only "table_update" writes in save. Any other value does
    // nothing.
    if (run_argument == "cluster"){

      // Transformation 1 -- Clustering

      // Defining the Scaler transformation
      val scaler = new StandardScaler()
        .setInputCol("features")
        .setOutputCol("scaledFeatures")
        .setWithStd(true)
        .setWithMean(true)
      // PCA to perform dimentionality reduction
      val pca = new PCA()
        .setInputCol("features")
        .setOutputCol("pcaFeatures")

      // transposeData counts distinct product ids, so every row needs its own id before any pivot.
      // The ids are unique but not consecutive.
      catalogueAttributes = catalogueAttributes.withColumn(PRODUCT_ID, monotonically_increasing_id)

      // Calculating feature : attributes pivoted on l1 category
      var l1 = catalogueAttributes
        .withColumn("feature",col("l1"))
        .transform(transposeData)
      // Creating a column "features" and using buildFeatureVectorUDF to create vector out of pivoted attributes.
      l1 = l1.select(col("brand"), buildFeatureVectorUDF(array(
        l1.columns.filterNot(_ == "brand").map(col): _*)
      ).as("features"))
      // Scaling the vector in the column "features"
      var scalerModel = scaler.fit(l1)
      var standardizedData = scalerModel.transform(l1)
      // Removing the column "features" (unscaled features) and renaming the "scaledfeatures column"
      l1 = standardizedData.drop("features").withColumnRenamed("scaledFeatures","features")

      // Calculating feature : attributes pivoted on l2 category
      var l2 = catalogueAttributes.select(col(PRODUCT_ID),col("brand"),col("l2").as("feature"))
      // l2 is persisted because the scaler both fits and transforms it.
      l2 = l2.transform(transposeData)
      // Creating a column "features" and using buildFeatureVectorUDF to create vector out of pivoted attributes.
      l2 = l2.select(col("brand"), buildFeatureVectorUDF(array(
        l2.columns.filterNot(_ == "brand").map(col): _*)
      ).as("features")).persist()
      // Scaling the vector in the column "features"
      scalerModel = scaler.fit(l2)
      standardizedData = scalerModel.transform(l2)
      // Removing the column "features" (unscaled features) and renaming the "scaledfeatures column"
      l2 = standardizedData.drop("features").withColumnRenamed("scaledFeatures","features")
      // Performing PCA transformation to reduce the dimention of feature vector.
      var pcaModel = pca.setK(93).fit(l2)
      // PCA fits on the scaled vector renamed to features. k=93 cannot exceed the number of
      // pivoted l2 columns.
      var reducedFeatures = pcaModel.transform(l2)
      // Remove the column "features" and rename "pcafeatures" to "features".
      l2 = reducedFeatures.drop("features").withColumnRenamed("pcaFeatures","features")

      // Calculating feature : attributes pivoted on l3 category
      var l3 = catalogueAttributes.select(col(PRODUCT_ID),col("brand"),col("l3").as("feature"))
        .transform(transposeData)
      // Creating a column "features" and using buildFeatureVectorUDF to create vector out of pivoted attributes.
      l3 = l3.select(col("brand"), buildFeatureVectorUDF(array(
        l3.columns.filterNot(_ == "brand").map(col): _*)
      ).as("features"))
      // Scaling the vector in the column "features"
      scalerModel = scaler.fit(l3)
      standardizedData = scalerModel.transform(l3)
      // Removing the column "features" (unscaled features) and renaming the "scaledfeatures column"
      l3 = standardizedData.drop("features").withColumnRenamed("scaledFeatures","features")
      // Performing PCA transformation to reduce the dimention of feature vector.
      pcaModel = pca.setK(349).fit(l3)
      // k=349 cannot exceed the number of pivoted l3 columns.
      reducedFeatures = pcaModel.transform(l3)
      // Remove the column "features" and rename "pcafeatures" to "features".
      l3 = reducedFeatures.drop("features").withColumnRenamed("pcaFeatures","features")

      // Calculating feature : attributes pivoted on price_range
      var priceRange = catalogueAttributes.select(col(PRODUCT_ID),col("brand"),col(PRICE_RANGE_COLUMN).as("feature"))
        .transform(transposeData)
      // Creating a column "features" and using buildFeatureVectorUDF to create vector out of pivoted attributes.
      priceRange = priceRange.select(col("brand"), buildFeatureVectorUDF(array(
        priceRange.columns.filterNot(_ == "brand").map(col): _*)
      ).as("features"))
      // Scaling the vector in the column "features"
      scalerModel = scaler.fit(priceRange)
      standardizedData = scalerModel.transform(priceRange)
      // Removing the column "features" (unscaled features) and renaming the "scaledfeatures column"
      priceRange = standardizedData.drop("features").withColumnRenamed("scaledFeatures","features")

      // Combining all the feature vector column to create a single feature vector column
      brands = l1.join(l2.withColumnRenamed("features","features1"), Seq("brand")).withColumn("features",addFeatureVectorUDF(col("features"),col("features1"))).drop("features1")
        .join(l3.withColumnRenamed("features","features1"),Seq("brand")).withColumn("features",addFeatureVectorUDF(col("features"),col("features1"))).drop("features1")

      // Clustering the brands based on combined feature vector
      val (_, model) = new KMeansCouture()
        .setFeatureColumnName("features")
        .setClusterInit(KMeans.K_MEANS_PARALLEL)
        .setMinClusterCount(100).setMaxClusterCount(5000)
        .setIDFeaturesDF(brands)
        .setMaxIterations(1200)
        .setClusterPredictColumnName("prediction")
        .setInitSteps(2)
        .setClusterSizes(Array(cluster_count,100))
        .setModelSavePath(SEARCH_ARCHIVE_PATH_local + "brands" + "/model")
        .setCheckPointPath(SEARCH_ARCHIVE_PATH_local + "brands" + "/prediction")
        .setSummaryPath(SEARCH_ARCHIVE_PATH_local + "brands" + "/summary")
        .setEvaluationMetric("wsse")
        .setSeed(32)
        .setConvergenceTolarence(1e-4).getOptimalCluster()

      // The folder name must match cluster_count. Price vectors are left out of the clustering
      // features and are joined only for scoring. The inner join drops brands with no price range.
      val brandsWithPriceVector = ParquetToDF.getDF(SEARCH_ARCHIVE_PATH_local + "brands" + "/prediction/" + cluster_count.toString)
          .join(priceRange.withColumnRenamed("features", "priceVector"), Seq("brand"))
          .persist()

      // Every brand is scored against its whole cluster, so the work grows with the square of
      // cluster size.
      val groupedBrands = brandsWithPriceVector.groupBy("prediction").agg(collect_list(struct("brand", "features", "priceVector")).as("brands"))

      similarBrands = brandsWithPriceVector.join(groupedBrands, Seq("prediction"))
        .withColumn("topSimilar", getSimilarityScore(col("brands"), col("features"), col("priceVector"), col("brand"))).select("brand", "topSimilar")

      DFToParquet.putDF(setOutputPath("brand_substitutes","BrandSubstitute"),similarBrands)
    }
  }

  override def save(): Unit = {

    if(run_argument == "table_update"){
      val pgTable = CSVToDF.getDF("/data1/searchengine/archive/analyst/ClusteringCategories/ExternalBrandSyonymsCSV").withColumn("id",monotonically_increasing_id())
        .select(col("external_synonym").as("ex_brand"),col("brand").as("ajio_brand"),col("score").cast("Double"))
      // Rows are appended, so a rerun inserts them again.
      DFToPostgres.putDF("project_brand",pgTable,"append")
    }

  }

  // Pivots the "feature" column per brand, counting distinct products for every feature value
  private def transposeData(df: DataFrame): DataFrame = {
    // Stripping non-word characters merges values that differ only in case or punctuation, and
    // keeps pivot column names plain. The first aggregation leaves one count per brand and
    // feature, so the pivot's distinct count is always 1. A brand with 5 products in a category
    // gets 1 there, and null where it has none.
    df.withColumn("feature",regexp_replace(lower(col("feature")),"\\W+",""))
      .filter(col("feature").isNotNull)
      .groupBy("brand", "feature")
      .agg(countDistinct(PRODUCT_ID).as(PRODUCT_ID))
      .groupBy("brand")
      .pivot("feature")
      .agg(countDistinct(PRODUCT_ID))
  }

}
