package ai.couture.obelisk.commons.maths.supportfunctions

import org.apache.spark.sql.functions.udf
import org.apache.spark.sql.{DataFrame, SparkSession, functions}

class Basis(private var corrThreshold: Double) extends  Serializable {

  val spark = SparkSession.builder().getOrCreate()

  def this() {
    this(0.75)
  }

  def setCorrThreshold(corrThreshold: Double): this.type = {
    this.corrThreshold = corrThreshold
    this
  }

  def getCorrThreshold: Double = corrThreshold

  /**
   * this udf extracts features for each numerical column that crossed the threshold correlation with other features
   */
  val highCorrFeaturesUDF = udf((f: String, a: collection.mutable.WrappedArray[String], b: collection.mutable.WrappedArray[Double]) => a.zip(b).filter(_._2 >= corrThreshold).map(_._1).filter(_ != f))

  /**
   * returns the basis features for a dataset
   * @param corrData correlation data frame for the numeric features of the dataset
   * @return a data frame with the basis features
   */
  def genBasis(corrData : DataFrame) : DataFrame = {
    import spark.implicits._
    val dfLength = corrData.count()

    // These names fill every row's features column, so each row's correlationValues must follow
    // this row order.
    val features = corrData.select("numericalFeatures").rdd.map(r => r(0).toString).collect

    // Fewer than two rows yields an empty result.
    if(dfLength >= 2) {
      val modifiedData = modifyDf(corrData, features)
      var basisFeatures: Array[String] = basis(modifiedData)//basis method return array of feature of basis.
      val dimensions = dimension(basisFeatures)//Returns the number of feature vectors in basis.
      // If reduction left nothing, the first feature is kept so at least one remains.
      if (basisFeatures.length == 0 && features.length > 0) {
        basisFeatures = Array(features(0))
      }
      basisFeatures.toSeq.toDF("basisFeatures")
    }else
    {
      Seq[String]().toDF("basisFeatures")
    }
  }

  /**
   * identify and add all the features that needs to be removed
   * @param df basis modified data frame
   * @param features features array
   * @return a modified data frame with extra column that contains the features that needs to be removed
   */
  private[this] def modifyDf(df: DataFrame, features: Array[String]): DataFrame = {
    val data = df.withColumn("features", functions.lit(features))
    data.withColumn("highlyCorrFeatures", highCorrFeaturesUDF(functions.col("numericalFeatures"), functions.col("features"), functions.col("correlationValues")))
  }

  /**
   * returns the basis features from a data frame
   * @param df basis modified data frame
   * @return an array of basis features in the numerical features of the dataset
   */
  private[this] def basis(df: DataFrame): Array[String] = {
    val reducedData = reduceRows(df)
    reducedData.rdd.map(r => r(0).toString).collect()
  }

  /**
   * iteratively removes all the highly correlated features and returns the reduced data frame
   * @param df basis modified data frame
   * @return a reduced data frame containing the columns with basis features
   */
  private[this] def reduceRows(df: DataFrame):DataFrame = {
    val delFeat = df.select("highlyCorrFeatures").rdd.map(r => r(0).asInstanceOf[collection.mutable.WrappedArray[String]]).collect().map(x => x.toArray)
    var preservedFeatures = Array[Array[String]]()
    var data = df
    for (delF <- delFeat) {
      try {
        // The first row whose list equals delF keeps its own feature; head on no match throws and
        // is skipped below.
        val preserveF = Array(data.filter(functions.col("highlyCorrFeatures") === delF).collect().head(0).toString)
        preservedFeatures ++= Array(preserveF)
        //this if condition ensures that we do not loose all the features that are correlated
        if (!preservedFeatures.exists(_.sameElements(delF))) {
          // The kept row survives because its list never holds its own name.
          data = data.filter(!functions.col("numericalFeatures").isin(delF: _*))
        }
      }
      catch {
        // Lists whose rows were already removed are ignored.
        case noElementError: java.util.NoSuchElementException => ;
      }
    }
    data
  }

  /**
   * return the dimensions of the data, which is the number of basis features
   * @param basisFeatures array of basis features of the dataset
   * @return number of basis features in the dataset
   */
  private[this] def dimension(basisFeatures : Array[String]) : Long = basisFeatures.length
}
