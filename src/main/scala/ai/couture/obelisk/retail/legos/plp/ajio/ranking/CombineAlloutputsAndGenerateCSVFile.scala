/*
 * Builds one wide table that explains each product's ranking score. For every level and ML model
 * it joins the test features, the standardized features, per-day raw and standardized features,
 * the predictions, the rankings and the linear-regression weights, all read as parquet.
 * setArguments must run first, because it sets the target, levels, models, dates and the input
 * directory that doTransformations reads. doTransformations fills the shared vars
 * dfcontainingallinfo and weightsallalgodf, and save writes both as CSV. Within each level the
 * models are unioned, the levels are then unioned with each other, and an Algorithm column made
 * from level and model tells the rows apart.
 */
package ai.couture.obelisk.retail.legos.plp.ajio.ranking

import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.sql.UnionFunctions
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.legos.BaseBlocksRevised
import ai.couture.obelisk.retail.legos.HyperParams.AJIOPLPRecommendationConstants
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, lit, _}

/**
 * Configuration and results are kept in mutable fields so they can pass between the setArguments,
 * doTransformations and save lifecycle calls.
 */
object CombineAlloutputsAndGenerateCSVFile extends ArgumentsSetterUtils with BaseBlocksRevised {

  /**
   * Per-product detail rows for every level and algorithm, set at the end of doTransformations and
   * filtered in save.
   */
  var dfcontainingallinfo: DataFrame = _
  /**
   * One row per algorithm, cluster, target and intercept, with the linear-regression weights
   * pivoted into weight-prefixed columns.
   */
  var weightsallalgodf: DataFrame = _
  /**
   * Used as a folder name in the per-day feature paths and as the base for
   * dateWhenPLPRankingIsShown.
   */
  var oneDayBeforePLPRankingIsShownDate: String = ""
  var dateWhenPLPRankingIsShown: String = ""
  var levels: Array[String] = Array("global", "segment")
  var mlmodels: Array[String] = Array("lr", "xgb")
  var target: String = _
  /**
   * Taken from the segment-level test data only, yet applied to every level, so each level's
   * inputs must contain these columns.
   */
  var featurecolumns: Array[String] = _
  var individualrawfeatures: Array[String] = _
  var istrimversion: Boolean = _
  var inputDirForIndividualFeatures: String = _
  /**
   * Number of day columns that renameIndividualFeaturesDf guarantees, numbered from 1 to this
   * value.
   */
  var ndaylevelfeatures: Int = _

  override def setArguments(): Unit = {
    oneDayBeforePLPRankingIsShownDate = setArgument[String]("testDate", HdfsUtils.getObject[String](AJIOPLPRecommendationConstants.LEGOS_PRODUCT_RELEVANCE_RANKING_INIT_).toString, args = taskConfigs)
    ndaylevelfeatures=setArgument[Int]("ndaylevelfeatures", HdfsUtils.getObject[Int](AJIOPLPRecommendationConstants.DISTINCTDAYS_FEATURES_PATH).toString.toInt, args = taskConfigs)
    // Computed one day after the test date in yyyy-MM-dd form, and used only in the path of the
    // weights output.
    dateWhenPLPRankingIsShown = DateTimeUtil.getFutureDateFromHere(1, oneDayBeforePLPRankingIsShownDate, "yyyy-MM-dd", "yyyy-MM-dd")
    target = setArgument[String]("target", "yDataRevenuePerView", args = taskConfigs)
    istrimversion = setArgument[Boolean]("istrimversion", false, args = taskConfigs)
    individualrawfeatures = setArgument[Array[String]]("individualRawFeatures", Array("PLPViewsPerDay", "PLPClicksPerDay", "quantity", "returnquantity", "discount", "wishlistcount", "sales", "booked_rev"), args = taskConfigs)
    // When not in trim mode, the per-day features are read from the same base directory as every
    // other input.
    inputDirForIndividualFeatures = if (istrimversion) setArgument[String]("inputDirForIndividualFeatures", "", args = taskConfigs) else taskConfigs.inputBaseDirPath.stripSuffix("/")
    this.levels = setArgument[Array[String]]("levels", Array("global", "segment"), args = taskConfigs)
    this.mlmodels = setArgument[Array[String]]("mlmodels", Array("lr", "xgb"), args = taskConfigs)
  }

  override def load(): Unit = {}

  override def doTransformations(): Unit = {
    implicit val spark = SparkConfig.getSparkSession()
    // Dropping the product and cluster ids leaves only the model features, which are later
    // renamed, multiplied and ordered.
    featurecolumns = ParquetToDF.getDF(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/segment/test/${target}").drop(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.CLUSTERID).columns
    val allLevelsDf =
      (for (level <- levels)
        yield {
          // This is a var because each of the four unioned frames is reassigned once it gets its
          // Algorithm column.
          var (testdataAllModels, standardizedTestDataAllModles, predictionsAllModels, rankingsAllModels) =
            (for (ml <- mlmodels)
              yield {

                // The same test file is read once per model and tagged, so the union holds one
                // copy of each test row for every model.
                val test = ParquetToDF.getDF(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/${level}/test/${target}").withColumn("mlmodel", lit(ml))

                var standardisedtestdata = ParquetToDF.getDF(s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/${level}/standardizedTest/${target}")
                // The prefix keeps standardized columns from clashing with raw ones in the later
                // join, so discount becomes standardizeddiscount.
                standardisedtestdata = featurecolumns.foldLeft(standardisedtestdata)((memoDF, attr) => memoDF.withColumnRenamed(attr, "standardized" + attr)).withColumn("mlmodel", lit(ml))

                val predictionsPath = s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/${level}/predictions/${ml}/${target}"
                // The prediction column is named after the target, so
                // predictionyDataRevenuePerView becomes predictedtargetvalue.
                val predictionsEachModel = ParquetToDF.getDF(predictionsPath)
                  .select(STANDARD_COL_NAMES.PRODUCTID, "prediction" + target, STANDARD_COL_NAMES.CLUSTERID)
                  .withColumn("target", lit(target))
                  .withColumnRenamed("prediction" + target, "predictedtargetvalue")
                  .withColumn("mlmodel", lit(ml))

                val rankingsPath = s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/${level}/rankings/${ml}/${target}"

                // distinct drops repeated product, cluster and rank rows before the rankings drive
                // the right join.
                val rankingsEachModel = ParquetToDF.getDF(rankingsPath)
                  .select(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.CLUSTERID, STANDARD_COL_NAMES.PRODUCTRANK)
                  .distinct().withColumn("mlmodel", lit(ml))
                (test, standardisedtestdata, predictionsEachModel, rankingsEachModel)
              }
              ).par.reduce((a, b) => (UnionFunctions.union(a._1, b._1), UnionFunctions.union(a._2, b._2), UnionFunctions.union(a._3, b._3), UnionFunctions.union(a._4, b._4)))
          // Cluster ids are collected to the driver so that each cluster's weights folder can be
          // read by path.
          val clusters = testdataAllModels.select(STANDARD_COL_NAMES.CLUSTERID).distinct().collect()
          var weightsallModelsdf = (
            for (cluster <- clusters)
              yield {
                // Weights are always read from the lr model and tagged lr, so rows for other
                // models find no weights in the later left join and keep nulls.
                val modelWeightsPath = s"${taskConfigs.inputBaseDirPath.stripSuffix("/")}/${level}/model/lr/${target}/clusterid=${cluster(0)}"
                // Grouping and pivoting on feature gives one column per feature, and first keeps a
                // single weight if a feature appears twice.
                ParquetToDF.getDF(modelWeightsPath).orderBy("feature").withColumn("mlmodel", lit("lr")).withColumn(STANDARD_COL_NAMES.CLUSTERID, lit(cluster(0))).withColumn("target", lit(target))
              }
            ).par.reduce((left, right) => UnionFunctions.union(left, right)).groupBy("mlmodel", STANDARD_COL_NAMES.CLUSTERID, "target", "intercept").pivot("feature").agg(first("weights"))
          // Feature names outside featurecolumns keep their bare pivoted name.
          weightsallModelsdf = featurecolumns.foldLeft(weightsallModelsdf)((memoDF, attr) => memoDF.withColumnRenamed(attr, "weight" + attr))

          // With level global and model lr, Algorithm becomes AjioGlobalRankinglr; any other level
          // gets the AjioPremiumClustering prefix.
          testdataAllModels = testdataAllModels.transform(addAlgorithmBasedOnLevel(level))
          standardizedTestDataAllModles = standardizedTestDataAllModles.transform(addAlgorithmBasedOnLevel(level))
          predictionsAllModels = predictionsAllModels.transform(addAlgorithmBasedOnLevel(level))
          rankingsAllModels = rankingsAllModels.transform(addAlgorithmBasedOnLevel(level))
          weightsallModelsdf = weightsallModelsdf.transform(addAlgorithmBasedOnLevel(level))

          // Each raw feature is summed per product, cluster and day and pivoted into day columns,
          // and full outer joins keep products that appear in any one feature.
          val individualFeatureAllModels = individualrawfeatures.map { individualfeature =>

            ParquetToDF.getDF(s"${inputDirForIndividualFeatures}/${level}/individualfeatures/${oneDayBeforePLPRankingIsShownDate}/test/${individualfeature}")
              .groupBy(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.CLUSTERID)
              .pivot(AJIOPLPRecommendationConstants.DAYS).agg(sum(individualfeature).as(individualfeature))
              .transform(renameIndividualFeaturesDf("rawindividualfeature", individualfeature)(_))
          }.par.reduce((x, y) => x.join(y, Seq(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.CLUSTERID), "full_outer"))

          val standarizedIndividualFeatureAllModels = individualrawfeatures.map { individualfeature =>

            ParquetToDF.getDF(s"${inputDirForIndividualFeatures}/${level}/standardisedindividualfeatures/${oneDayBeforePLPRankingIsShownDate}/test/${individualfeature}")
              .groupBy(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.CLUSTERID)
              .pivot(AJIOPLPRecommendationConstants.DAYS).agg(sum(individualfeature).as(individualfeature))
              .transform(renameIndividualFeaturesDf("standardisedindividualfeature", individualfeature)(_))
          }.par.reduce((x, y) => x.join(y, Seq(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.CLUSTERID), "full_outer"))

          // Test and standardized rows are inner-joined per algorithm. The day features have no
          // Algorithm column, so they repeat for every algorithm. The right joins make the ranked
          // products decide which rows survive, and the weights attach by algorithm, cluster and
          // target.
          var dfcontainingallModelinfo = testdataAllModels
            .join(standardizedTestDataAllModles, Seq(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.CLUSTERID, ALGORITHM))
            .join(individualFeatureAllModels.join(standarizedIndividualFeatureAllModels, Seq(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.CLUSTERID), "full_outer"), Seq(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.CLUSTERID), "left")
            .join(predictionsAllModels.join(rankingsAllModels, Seq(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.CLUSTERID, ALGORITHM), "right"), Seq(STANDARD_COL_NAMES.CLUSTERID, STANDARD_COL_NAMES.PRODUCTID, ALGORITHM), "right")
            .join(weightsallModelsdf, Seq(ALGORITHM, STANDARD_COL_NAMES.CLUSTERID, "target"), "left")
          // The product weightdiscount × standardizeddiscount is stored as
          // standardizeddiscount*weightdiscount, and it is null where no weight matched.
          dfcontainingallModelinfo = featurecolumns.foldLeft(dfcontainingallModelinfo)((memoDF, attr) => memoDF.withColumn("standardized" + attr + "*" + "weight" + attr, col("weight" + attr) * col("standardized" + attr)))

          // These are the renamed day columns, such as 2rawindividualfeaturesales, taken from the
          // joined frames so that padded days are included.
          val individualfeaturescolumnsrequired= individualFeatureAllModels.drop(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.CLUSTERID).columns.toList
          val standardizedFeaturesColumnsRequired= standarizedIndividualFeatureAllModels.drop(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.CLUSTERID).columns.toList

          // The final select fails if any listed column is missing, for example a feature that has
          // no weight column.
          val ordercolumns = List(ALGORITHM, STANDARD_COL_NAMES.CLUSTERID, STANDARD_COL_NAMES.PRODUCTID, "target")++
            individualfeaturescolumnsrequired++ standardizedFeaturesColumnsRequired ++
            featurecolumns.flatMap(i => List(i, "standardized" + i, "weight" + i, "standardized" + i + "*" + "weight" + i)) ++ List("intercept", "predictedtargetvalue", STANDARD_COL_NAMES.PRODUCTRANK)
          // Rows are sorted by algorithm, target, cluster and rank before the columns are put in
          // order.
          dfcontainingallModelinfo = dfcontainingallModelinfo.sort(ALGORITHM, "target", STANDARD_COL_NAMES.CLUSTERID, STANDARD_COL_NAMES.PRODUCTRANK).select(ordercolumns.map(col(_)): _*)
          (dfcontainingallModelinfo, weightsallModelsdf)
        }
      ).par.reduce((a, b) => (UnionFunctions.union(a._1, b._1), UnionFunctions.union(a._2, b._2)))
    dfcontainingallinfo = allLevelsDf._1
    weightsallalgodf = allLevelsDf._2
  }

  // Adds zero-filled columns for missing day numbers, then suffixes every day column with prefix and feature
  def renameIndividualFeaturesDf(prefix: String, feature: String)(df: DataFrame): DataFrame = {
    val attrCol = df.drop(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.CLUSTERID).columns.toList
    // With ndaylevelfeatures 3 and pivot columns 1 and 3, only column 2 is missing and is added as
    // 0.0.
    val requiredcolumns= List.range(1,ndaylevelfeatures+1).map(i=>i.toString).diff(attrCol)
    val pivotedDataallfeatures = requiredcolumns.foldLeft(df)((memoDF, dayfeature) => memoDF.withColumn(dayfeature.toString, lit(0.0)))
    val attrColallfeatures = pivotedDataallfeatures.drop(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.CLUSTERID).columns
    // Day 2 of sales with prefix rawindividualfeature becomes 2rawindividualfeaturesales.
    attrColallfeatures.foldLeft(pivotedDataallfeatures)((memoDF, attr) => memoDF.withColumnRenamed(attr, attr + prefix + feature))
  }

  /**
   * Replaces the mlmodel tag with an Algorithm column whose prefix depends on the level.
   */
  def addAlgorithmBasedOnLevel(level: String)(df: DataFrame) = {
    if (level == "global")
      df.withColumn("Algorithm", concat(lit("AjioGlobalRanking"), col("mlmodel"))).drop("mlmodel")
    else
      df.withColumn("Algorithm", concat(lit("AjioPremiumClustering"), col("mlmodel"))).drop("mlmodel")
  }

  override def save(): Unit = {
    // Only the AjioPremiumClusteringlr rows of cluster1 are written, coalesced so they land in a
    // single CSV file.
    DFToCSV.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/output/csvfilesforeachtarget/${target}", dfcontainingallinfo.filter(col(ALGORITHM) === "AjioPremiumClusteringlr" && col(STANDARD_COL_NAMES.CLUSTERID) === "cluster1").coalesce(1))
    val columnsorderweightsdf = List(ALGORITHM, STANDARD_COL_NAMES.CLUSTERID, "target", "intercept") ++
      featurecolumns.flatMap(i => List("weight" + i))
    // The weights are written in the same order as columnsorderweightsdf, in one partition, under
    // the date when the ranking is shown.
    DFToCSV.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/output/modelweightsforeachalgo/${dateWhenPLPRankingIsShown}/${target}", weightsallalgodf.select(columnsorderweightsdf.map(col(_)): _*).repartition(1))
    // Removes the intermediate folder for this target under the output base directory.
    HdfsUtils.delete(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/output/csvfilesforeachtargetinter/${target}")
  }

}
