/*
 * Assigns each catalog item to the nearest color cluster, using its primary color's CIELAB value.
 * State lives in the object's vars, so setArguments must run before load, because load branches on
 * algotype. load must run before doTransformations, which reads clusterCenters and the loaded
 * frames. doTransformations pairs each item with every cluster index and keeps the closest one,
 * and save writes the item-to-cluster frame.
 */
package ai.couture.obelisk.retail.legos.deprecated.usersclusters

import ai.couture.obelisk.commons.Constants._
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToParquet, ParquetToDF}
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.ml.clustering.KMeansModel
import org.apache.spark.ml.linalg.{Vector, Vectors}
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types.{DoubleType, IntegerType}
import org.apache.spark.sql.{DataFrame, Row}

object AssignProductClusters extends ArgumentsSetterUtils with BaseBlocks {

  var assignusercluster,productcatalog,colorceileb,colormap,colorceileb1: DataFrame = _

  def load(): Unit = {

    colormap = ParquetToDF.getDF("/data/jdoe/PrimaryToStdColorMap")
    productcatalog = ParquetToDF.getDF(PRODUCTS_LEGOS_PATH).select(STANDARD_COL_NAMES.ITEM_ID,STANDARD_COL_NAMES.PRIMARY_COLOR)
    colorceileb1 = CSVToDF.getDF("/data/archive/ColorsCIELAB.csv")

    // With "ml" the centers come from a saved KMeansModel; any other value reads a parquet of
    // labeled centers, where a label such as "cluster_3" splits on "_" to give 3, so the array
    // index matches the label number.
    if(algotype == "ml") {
      kmeansmodel = KMeansModel.load(setInputPath("modelpath",taskConfigs))
      clusterCenters = kmeansmodel.clusterCenters
    } else {
      // centers ordered by the cluster number taken from the prediction label
      clusterCenters = ParquetToDF.getDF(setInputPath("modelpath",taskConfigs))
        .withColumn("clusternumber", split(col(STANDARD_COL_NAMES.PREDICTION), "_").getItem(1).cast(IntegerType))
        .orderBy("clusternumber").select("features").rdd
        .map { case Row(v: Vector) => v }.collect()
    }
  }

  var kmeansmodel : KMeansModel = _
  var numClusters : Int = _
  var algotype : String = _
  var clusterCenters: Array[Vector] = _

  val udfBuildFeatureVector = udf { arr: scala.collection.mutable.WrappedArray[Double] => Vectors.dense(arr.toArray) }

  /**
   * Returns the squared Euclidean distance to center c; if the lookup throws, for example when c
   * is past the array end, x keeps its starting Double.MaxValue.
   */
  def distance(features: Vector, c: Int): Double = {
    var x: Double = Double.MaxValue
    try{
      x = Vectors.sqdist(features, clusterCenters(c))
    } catch {
      case e:Throwable => Double.MaxValue
    }
    x
  }

  override def setArguments(): Unit = {
    algotype = setArgument("algotype", "")
  }

  def doTransformations(): Unit = {

    // The cluster count sets the index range 0 to numClusters - 1 that each item is paired with
    // below.
    numClusters = clusterCenters.length
    val featuresList = Seq("lvalue", "avalue", "bvalue")
    val distanceudf = udf(distance _)
    val tempudf = udf { (features: Vector, c: Int) =>
      if (c != null && features != null)  Vectors.sqdist(features, clusterCenters(c))
      else 2147483647

    }
    numClusters = clusterCenters.length
    // Ascending distance per item, so row number 1 is the nearest center.
    val userclusterwindow =  Window.partitionBy(STANDARD_COL_NAMES.ITEM_ID).orderBy("distanceFromCenter")

    // Joining on stdcolor gives each primary color its L, a and b values; the casts make them
    // doubles for the dense vector.
    colorceileb1 = colorceileb1.join(colormap,Seq("stdcolor")).select(STANDARD_COL_NAMES.PRIMARY_COLOR,"lvalue","avalue","bvalue").distinct()
      .withColumn("lvalue",col("lvalue").cast(DoubleType))
      .withColumn("avalue",col("avalue").cast(DoubleType))
      .withColumn("bvalue",col("bvalue").cast(DoubleType))

    colorceileb = colorceileb1
      .withColumn("features", array(featuresList.map(colorceileb1(_)): _*))
      .withColumn("features", udfBuildFeatureVector(col("features")))

    // each item keeps the cluster whose center is nearest to its color
    productcatalog = productcatalog.join(colorceileb, Seq(STANDARD_COL_NAMES.PRIMARY_COLOR))
      .withColumn(STANDARD_COL_NAMES.PREDICTION, array((0 to numClusters - 1).map(lit(_)): _*))
      .withColumn(STANDARD_COL_NAMES.PREDICTION, explode(col(STANDARD_COL_NAMES.PREDICTION)))
      .withColumn("distanceFromCenter", sqrt(distanceudf(col("features"), col(STANDARD_COL_NAMES.PREDICTION))))
        .select(STANDARD_COL_NAMES.ITEM_ID,STANDARD_COL_NAMES.PREDICTION,"distanceFromCenter").distinct()
      .withColumn("rn", row_number() over userclusterwindow)
      .filter(col("rn") === 1).drop("rn")
      .select(STANDARD_COL_NAMES.ITEM_ID,STANDARD_COL_NAMES.PREDICTION)
      .distinct()
      .withColumn(STANDARD_COL_NAMES.PREDICTION, concat(lit("cluster"), lit("_"), col(STANDARD_COL_NAMES.PREDICTION)))

  }

  /**
   * Writes the item id and "cluster_n" label pairs built by doTransformations.
   */
  def save(): Unit = {
    DFToParquet.putDF(setOutputPath("assignproductcluster", "assignproductcluster",taskConfigs), productcatalog)
  }

}
