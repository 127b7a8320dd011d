/*
 * Assigns each user to the nearest center of a saved k-means model. load reads the user feature
 * table and the model; doTransformations scores every row against every center, keeps each user's
 * closest one and labels it, for example "cluster_2"; save writes the result. The three steps
 * share the object's vars, so they must run in that order.
 */
package ai.couture.obelisk.retail.legos.deprecated.usersclusters

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.ml.clustering.KMeansModel
import org.apache.spark.ml.linalg.{Vector, Vectors}
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.{DataFrame, functions}

object AssignUserClusters extends ArgumentsSetterUtils with BaseBlocks {
  var assignusercluster: DataFrame = _
  var traindatauserfeaturemap: DataFrame = _
  var kmeansmodel: KMeansModel = _
  var numClusters: Int = _

  override def load(): Unit = {

    traindatauserfeaturemap = ParquetToDF.getDF(setInputPath("traindatauserfeaturemap", taskConfigs))

    kmeansmodel = KMeansModel.load(setInputPath("modelpath", taskConfigs))
  }

  /**
   * Returns the squared distance to center c. If the call throws, it returns Double.MaxValue so
   * that cluster ranks last.
   */
  def distance(features: Vector, c: Int): Double = {
    var x: Double = Double.MaxValue
    try {
      x = Vectors.sqdist(features, kmeansmodel.clusterCenters(c))
    } catch {
      case e: Throwable => // No Operation
    }
    x
  }

  override def doTransformations(): Unit = {

    numClusters = kmeansmodel.clusterCenters.length
    val distanceudf = functions.udf(distance _)

    // Ascending distance, so row number 1 is the closest center; ties are broken arbitrarily.
    val userclusterwindow = Window.partitionBy(STANDARD_COL_NAMES.USERID).orderBy("distanceFromCenter")

    // With 3 centers each row is exploded into rows with prediction 0, 1 and 2. A user at
    // distances 3.0 and 1.5 from centers 0 and 1 keeps 1.
    assignusercluster = traindatauserfeaturemap
      .withColumn(STANDARD_COL_NAMES.PREDICTION, functions.array((0 to numClusters - 1).map(x => functions.lit(x)): _*))
      .withColumn(STANDARD_COL_NAMES.PREDICTION, functions.explode(functions.col(STANDARD_COL_NAMES.PREDICTION)))
      .withColumn("distanceFromCenter", functions.sqrt(distanceudf(functions.col("features"), functions.col(STANDARD_COL_NAMES.PREDICTION))))
      .select(STANDARD_COL_NAMES.USERID, STANDARD_COL_NAMES.PREDICTION, "distanceFromCenter")
      .distinct()
      .withColumn("rn", functions.row_number() over userclusterwindow)
      .filter(functions.col("rn") === 1).drop("rn")
      .select(STANDARD_COL_NAMES.USERID, STANDARD_COL_NAMES.PREDICTION).distinct()
      .withColumn(STANDARD_COL_NAMES.PREDICTION, functions.concat(functions.lit("cluster"), functions.lit("_"), functions.col(STANDARD_COL_NAMES.PREDICTION)))

  }

  override def save(): Unit = {
    DFToParquet.putDF(setOutputPath("assignusercluster", "assignusercluster", taskConfigs), assignusercluster)
  }

}
