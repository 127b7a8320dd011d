/*
 * Finds substitute brands by clustering brands on catalogue category and style attribute counts,
 * then ranking the brands that share a cluster. load unions the base brand data with per-date
 * catalogue snapshots into catalogueAttributes. doTransformations turns each attribute family into
 * a pivoted, standardized per-brand vector, concatenates them and runs k-means over a range of
 * cluster counts. It then scores brand pairs inside each cluster by feature and price similarity.
 * The methods talk through mutable fields, so setArguments, load, doTransformations and save must
 * run in that order.
 */
package ai.couture.obelisk.search.legos.substitute

import ai.couture.obelisk.commons.functions.SimilarityScores.{scoreCosine}
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToCSV, ParquetToDF}
import ai.couture.obelisk.commons.ml.algorithms.clustering.highlevel._
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.search.Constants._
import ai.couture.obelisk.search.Schemas._
import ai.couture.obelisk.search.util.Persist.persistToHDFS
import org.apache.spark.ml.clustering.KMeansModel
import org.apache.spark.ml.feature.{PCA, PCAModel, StandardScaler, StandardScalerModel}
import org.apache.spark.ml.linalg.{DenseVector, Vectors}
import org.apache.spark.mllib.clustering.KMeans
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.{DataFrame, Row}
import org.apache.spark.sql.functions.{col, _}
import org.apache.spark.sql.types.StringType

object BrandClustering extends  ArgumentsSetterUtils with BaseBlocks {
  var catalogueAttributes:DataFrame = _
  var brands:DataFrame = _
  var similarBrands:DataFrame = _
  var cataloguesDates: Array[String] = _
  var dirBase: String = _
  var dirCatalogue: String = _
  var model: KMeansModel = _

  override def setArguments(): Unit = {
    // Each date becomes a directory segment between dirBase and dirCatalogue in load; these
    // defaults apply only when list_catelogues is not configured.
    cataloguesDates = setArgument("list_catelogues", Array("16122024", "06122024"), taskConfigs)
    dirBase = setArgument("dir_base_path", "/data1/searchengine/processed/retailer/", taskConfigs)
    dirCatalogue = setArgument("dir_catalogue_path", "/etl/BrandsSubstitutionData", taskConfigs)
  }

  /**
   * Pivoted columns hold null where a brand lacks that feature; those become 0.0, so every brand
   * gets one slot per column, in column order.
   */
  private val buildFeatureVectorUDF: UserDefinedFunction = udf((arr: Seq[Option[Long]]) => {
    Vectors.dense(arr.map(_.getOrElse(0L).toDouble).toArray)
  })

  /**
   * Slots keep argument order, so the join order in doTransformations fixes where each family sits
   * in the combined vector.
   */
  private val addFeatureVectorUDF: UserDefinedFunction = udf((arr1: DenseVector, arr2: DenseVector) => {
    Vectors.dense(arr1.toArray ++ arr2.toArray)
  })

  /**
   * The list holds every brand in the same cluster, including this one. Each score is the mean of
   * two cosines, so 0.8 and 0.2 give 0.5 and are kept, while 0.7 and 0.0 give 0.35 and are
   * dropped. Tuples sort by score and then name, so after reversing, ties fall in descending name
   * order.
   */
  private def getSimilarityScore:UserDefinedFunction = udf((similarBrandList:Seq[Row], featureVector: DenseVector, priceVector: DenseVector, brand: String) =>{
    var res: Seq[(Float,String)] = Seq()
    similarBrandList
      .foreach(b =>{
        val score = (scoreCosine(featureVector.toArray, b.getAs[DenseVector](1).toArray).toFloat
          + scoreCosine(priceVector.toArray,b.getAs[DenseVector](2).toArray).toFloat) /2
        res = res :+(score, b.getString(0))
      })
    // skip the brand itself and keep the ten best scoring at least 0.4
    res.filter(_._2 != brand).sorted.reverse.slice(0,10).filter(_._1 >= 0.4)

  },categorySchemaFloat)

  def load() = {
    // union matches columns by position, so every snapshot must have the base data's column order;
    // date 16122024 reads dirBase + "16122024" + dirCatalogue.
    var brandsDF = ParquetToDF.getDF(setInputPath("full_brands_data", taskConfigs))
    cataloguesDates.foreach(i => {
      brandsDF = brandsDF.union(ParquetToDF.getDF(dirBase+i+dirCatalogue))
    })

    // The lowercased brand is the grouping and join key for every later step, so spellings that
    // differ only in case merge.
    catalogueAttributes = brandsDF.withColumn("brand",lower(col("brand_string_mv_original")))

  }

  def doTransformations() = {

    // One scaler is refit per family, so each family gets its own mean and deviation; withMean
    // needs dense input, which buildFeatureVectorUDF supplies.
    val scaler = new StandardScaler()
      .setInputCol("features")
      .setOutputCol("scaledFeatures")
      .setWithStd(true)
      .setWithMean(true)

    val pca = new PCA()
      .setInputCol("features")
      .setOutputCol("pcaFeatures")

    //l1 -l2
    var l1l2 = catalogueAttributes.select(col("brand"),explode(col(L1L2_CATEGORY))
      .as(L1L2_CATEGORY))
      .withColumn("feature", col(L1L2_CATEGORY).getField("attribute_name"))
      .withColumn("feature_count", col(L1L2_CATEGORY).getField("attribute_value")).drop(L1L2_CATEGORY)
      .transform(processCategories)

    //l1
    var l1 = l1l2.withColumn("feature", col("l1"))
      .transform(transposeData)

    // l1 pivots the same cleaned rows on their top-level category, so one slot per distinct l1
    // value; this family skips PCA.
    l1 = l1.select(col("brand"), buildFeatureVectorUDF(array(l1.columns
      .filterNot(_ == "brand")
      .map(colName => col(colName)): _*)).as("features"))

    var scalerModel: StandardScalerModel = scaler.fit(l1)
    var standardizedData: DataFrame = scalerModel.transform(l1)
    l1 = standardizedData.drop("features").withColumnRenamed("scaledFeatures", "features")

    // The pivot aggregates only feature_count per brand, so the leftover l1 column plays no part
    // in the subcategory pivot.
    l1l2 = l1l2.transform(transposeData)

    l1l2 = l1l2.select(col("brand"), buildFeatureVectorUDF(array(l1l2.columns
      .filterNot(_ == "brand")
      .map(colName => col(colName)): _*)).as("features"))

    scalerModel = scaler.fit(l1l2)
    standardizedData = scalerModel.transform(l1l2)
    l1l2 = standardizedData.drop("features").withColumnRenamed("scaledFeatures", "features")

    // Subcategory vectors shrink to 35 components; l1l3 keeps 250, style 140, and l1 and price
    // stay unreduced.
    var pcaModel: PCAModel = pca.setK(35).fit(l1l2)
    var reducedFeatures = pcaModel.transform(l1l2)
    l1l2 = reducedFeatures.drop("features").withColumnRenamed("pcaFeatures", "features")

    var l1l3 = catalogueAttributes.select(col("brand"),explode(col(L1L3_CATEGORY))
      .as(L1L3_CATEGORY))
      .withColumn("feature", col(L1L3_CATEGORY).getField("attribute_name"))
      .withColumn("feature_count", col(L1L3_CATEGORY).getField("attribute_value")).drop(L1L3_CATEGORY)
      .transform(processCategories)
      .transform(transposeData)

    l1l3 = l1l3.select(col("brand"), buildFeatureVectorUDF(array(l1l3.columns
      .filterNot(_ == "brand")
      .map(colName => col(colName)): _*)).as("features"))

    scalerModel = scaler.fit(l1l3)
    standardizedData = scalerModel.transform(l1l3)
    l1l3 = standardizedData.drop("features").withColumnRenamed("scaledFeatures", "features")

    pcaModel = pca.setK(250).fit(l1l3)
    reducedFeatures = pcaModel.transform(l1l3)
    l1l3 = reducedFeatures.drop("features").withColumnRenamed("pcaFeatures", "features")

    // Style values skip processCategories and get only the non-word stripping in transposeData.
    var style = catalogueAttributes.select(col("brand"),explode(col(STYLE_COLUMN))
      .as(STYLE_COLUMN))
      .withColumn("feature", col(STYLE_COLUMN).getField("attribute_name"))
      .withColumn("feature_count", col(STYLE_COLUMN).getField("attribute_value")).drop(STYLE_COLUMN)
      .transform(transposeData)

    style = style.select(col("brand"), buildFeatureVectorUDF(array(style.columns
      .filterNot(_ == "brand")
      .map(colName => col(colName)): _*)).as("features"))

    scalerModel = scaler.fit(style)
    standardizedData = scalerModel.transform(style)
    style = standardizedData.drop("features").withColumnRenamed("scaledFeatures", "features")

    pcaModel = pca.setK(140).fit(style)
    reducedFeatures = pcaModel.transform(style)
    style = reducedFeatures.drop("features").withColumnRenamed("pcaFeatures", "features")

    // feature_count is the price value itself, so each present price bucket counts 1 and the
    // vector marks presence before scaling.
    var priceRange = catalogueAttributes.select(col("brand"),explode(col(PRICE_RANGE_COLUMN))
      .as("feature"))
      .withColumn("feature_count", col("feature"))
      .transform(persistToHDFS)
      .transform(transposeData)

    priceRange = priceRange.select(col("brand"), buildFeatureVectorUDF(array(priceRange.columns
      .filterNot(_ == "brand")
      .map(colName => col(colName)): _*)).as("features"))

    scalerModel = scaler.fit(priceRange)
    standardizedData = scalerModel.transform(priceRange)
    priceRange = standardizedData.drop("features").withColumnRenamed("scaledFeatures", "features")

    // Inner joins keep only brands present in all four families; the vector length is the l1
    // column count plus 35, 250 and 140.
    brands = l1.join(l1l2.withColumnRenamed("features","features1"),Seq("brand"))
      .withColumn("features", addFeatureVectorUDF(col("features"),col("features1"))).drop("features1")
      .join(l1l3.withColumnRenamed("features","features1"),Seq("brand"))
      .withColumn("features", addFeatureVectorUDF(col("features"),col("features1"))).drop("features1")
      .join(style.withColumnRenamed("features","features1"),Seq("brand"))
      .withColumn("features", addFeatureVectorUDF(col("features"),col("features1"))).drop("features1")

    // Tries the listed cluster counts and writes predictions under the archive path; the return
    // value is unused and the results are read back from disk.
    new KMeansCouture()
      .setFeatureColumnName("features")
      .setClusterInit(KMeans.K_MEANS_PARALLEL)
      .setMinClusterCount(150)
      .setMaxClusterCount(200)
      .setIDFeaturesDF(brands)
      .setMaxIterations(1200)
      .setClusterPredictColumnName("prediction")
      .setInitSteps(2)
      .setClusterSizes(Array(150,160,170,180,190,200))
      .setModelSavePath(SEARCH_ARCHIVE_PATH + "brands" + "/model")
      .setCheckPointPath(SEARCH_ARCHIVE_PATH + "brands" + "/prediction")
      .setSummaryPath(SEARCH_ARCHIVE_PATH + "brands" + "/summary")
      .setEvaluationMetric("wsse")
      .setSeed(32)
      .setConvergenceTolarence(0.0001)
      .getOptimalCluster()
    // Reads the 150-cluster predictions; the inner join drops brands without price data, and
    // persist avoids recomputing for the two reads below.
    val brandsWithPriceVector = ParquetToDF
      .getDF(s"$SEARCH_ARCHIVE_PATH" + "brands" + "/prediction/" +
      150)
      .join(priceRange.withColumnRenamed("features","priceVector"),Seq("brand")).persist

    val groupedBrands = brandsWithPriceVector
      .groupBy("prediction")
      .agg(collect_list(struct("brand", "features", "priceVector")).as("brands"))

    // Every brand row carries its whole cluster list, so scoring work grows with the square of
    // cluster size.
    similarBrands = brandsWithPriceVector
      .join(groupedBrands, Seq("prediction"))
      .withColumn("topSimilar",getSimilarityScore(col("brands"),col("features"),col("priceVector"),col("brand")))
      .select("brand", "topSimilar")

  }

  def save(): Unit = {
    similarBrands
      .withColumn("topSimilar",explode(col("topSimilar")))
      .select(
        col("brand").as("ex_brand"),
        col("topSimilar")("attribute_name").as("retailer_brand"),
        col("topSimilar")("attribute_value").as("score")
      )
    // The CSV source cannot store arrays of structs, hence the string cast; coalesce(1) writes a
    // single file.
    DFToCSV
      .putDF(setOutputPath("brand_substitutes","BrandSubstitutes", taskConfigs)
        ,similarBrands.withColumn("topSimilar",col("topSimilar").cast(StringType)).coalesce(1))
  }

  /**
   * A row with no " - " leaves the subcategory null, and exploding null yields no rows, so such
   * rows vanish. Example: "footwear - casual & sports shoes" gives l1 "footwear" and suffix
   * "shoes". The pieces "casual" and "sports shoes" become "casualshoes" and "sports shoes". With
   * no match the extracted prefix or suffix is empty, startsWith or endsWith holds, and the piece
   * is unchanged.
   */
  private def processCategories(df: DataFrame): DataFrame = {
    // Drops a trailing "& more", decodes "&amp;", and removes hyphens not touching a space, so
    // "t-shirts" becomes "tshirts" while " - " still splits l1 from the subcategory.
    df.withColumn("feature", regexp_replace(regexp_replace(lower(col("feature")), "(& more)$", ""), "(&amp;)", "&"))
      .withColumn("feature", split(regexp_replace(col("feature"), "-(?!\\s)|(?<!\\s)-", ""), " - "))
      .withColumn("l1", col("feature")(0))
      .withColumn("feature", col("feature")(1))
      .withColumn("prefix", regexp_extract(col("feature"), s"^(makeup)", 0))
      .withColumn("suffix", regexp_extract(col("feature"), s"(wear|toys|shave|shoes|serveware|kits|bags|tools|bag|games)$$", 0))
      .withColumn("feature", explode(split(col("feature"), "[&,]")))
      .withColumn("feature", trim(col("feature")))
      .withColumn("feature", when(!col("feature").startsWith(col("prefix")), concat(col("prefix"), col("feature")))
        .otherwise(col("feature")))
      .withColumn("feature", when(!col("feature").endsWith(col("suffix")), concat(col("feature"), col("suffix")))
        .otherwise(col("feature")))
      .drop("prefix", "suffix")
  }


  private def transposeData(df: DataFrame): DataFrame = {
    // Removing non-word characters merges variants such as "sports shoes" and "sportsshoes" into
    // one column. Each cell counts distinct feature_count values for that brand and feature, and
    // is null where the brand never has it.
    df.withColumn("feature", regexp_replace(lower(col("feature")),"\\W+","")).filter(col("feature").isNotNull).groupBy("brand")
      .pivot("feature")
      .agg(countDistinct(col("feature_count")))
  }

}
