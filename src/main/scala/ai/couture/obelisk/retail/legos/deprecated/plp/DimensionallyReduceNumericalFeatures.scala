/*
 * Reads a user-info parquet table, drops a fixed set of columns, and treats every remaining column
 * not listed as categorical as a numeric feature. Those features are packed into one vector,
 * standardised to zero mean and unit variance, and projected onto k principal components with PCA.
 * The output keeps columns f0..f(k-1) plus the categorical columns and is written as parquet.
 * doTransformations needs load and setArguments to have filled the shared vars first.
 */
package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.retail.legos.BaseBlocksRevised
import org.apache.spark.ml.feature.VectorAssembler
import org.apache.spark.ml.feature.PCA
import org.apache.spark.ml.feature.StandardScaler
import org.apache.spark.ml.linalg.Vector
import org.apache.spark.sql.functions.{col, udf}

object DimensionallyReduceNumericalFeatures extends ArgumentsSetterUtils with BaseBlocksRevised {
  var userInfo, pcaUserInfo: org.apache.spark.sql.DataFrame = _
  var categoricalFeatures: Array[String] = Array()
  var numericalFeatures: Array[String] = Array()
  var k: Int = _

  override def load(): Unit = {
    userInfo = ParquetToDF.getDF(setInputPath("userInfo", taskConfigs))
      .drop("userPreferredCategory", "interQuartilePriceRange", "interQuartileDiscountRange",
        "userPreferredDiscountPoint", "geoCulturalRegionBased", "daysSinceFirstAppearance")
  }

  override def setArguments(): Unit = {
    // The user id and uuid columns are always appended, so they never become numeric features and
    // are carried through to the output.
    categoricalFeatures = setArgument("categoricalFeatures", Array[String](), args = taskConfigs) ++
      Array(STANDARD_COL_NAMES.USERID, "uuid")
    k = setArgument("kFeatures", 0, args = taskConfigs)
  }

  override def doTransformations(): Unit = {
    numericalFeatures = userInfo.drop(categoricalFeatures: _*).columns
    // With no kFeatures given, k is the floor of the square root of the feature count; for
    // example, 20 numeric columns give k = 4.
    if (k == 0) k = math.sqrt(numericalFeatures.size).toInt
    val featureAssembler = new VectorAssembler().setInputCols(numericalFeatures).setOutputCol("feature")
    userInfo = featureAssembler.transform(userInfo).drop(numericalFeatures: _*)

    val scaler = new StandardScaler().setInputCol("feature").setOutputCol("scaledFeature")
      .setWithStd(true).setWithMean(true)
    val scalerModel = scaler.fit(userInfo)
    userInfo = scalerModel.transform(userInfo).drop("feature")

    val pca = new PCA()
      .setInputCol("scaledFeature")
      .setOutputCol("pcafeature")
      .setK(k)
      .fit(userInfo)

    pcaUserInfo = pca.transform(userInfo).drop("scaledFeature")
    // Turns the PCA vector into an array so that each component can be picked out by index below.
    val vecToArray = udf((xs: Vector) => xs.toArray)
    pcaUserInfo = pcaUserInfo.withColumn("feature",vecToArray(col("pcafeature"))).drop("pcafeature")

    // Spread the k principal components into columns f0 .. f(k-1), keeping the categorical columns
    val transformedFeatures = (0 until k).toArray.map(num=>"f"+num.toString)
    val transformedExpr = transformedFeatures.zipWithIndex.map{
      case (alias, idx) => col("feature").apply(idx).as(alias)
    } ++ categoricalFeatures.map(alias=> col(alias).as(alias))
    pcaUserInfo = pcaUserInfo.select(transformedExpr:_*)
  }

  override def save(): Unit = {
    DFToParquet.putDF(s"${taskConfigs.outputBaseDirPath.stripSuffix("/")}/transformedUserInfo",pcaUserInfo)
  }
}
