/*
 * Builds an oversampled churn training set by generating synthetic non-churn rows with Smote and
 * joining them to the real churn rows, then saving the result as parquet. load, doTransformations
 * and save share the data and smoteData fields, so they must run in that order.
 */
package ai.couture.obelisk.retail.legos.archive.churnandclvpreprocessing

import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.ml.preprocessing.Smote
import ai.couture.obelisk.commons.sql.UnionFunctions
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions.{col, lit}
import org.apache.spark.sql.types.DoubleType

object AddSmoteData extends ArgumentsSetterUtils with BaseBlocks{

  import HyperParams._

  var data : DataFrame = _
  var smoteData: DataFrame = _

  def load(): Unit ={
    data = ParquetToDF.getDF("/Archive/analyst/StorePL2017-06-15_2018-02-15_2018-10-15_Train")
      .drop("row_number")
  }

  def doTransformations(): Unit ={

    // The churn label is dropped so it is not treated as a feature or scaled by Smote.
    var nonChurnUsers = data.where(col("churn") === 0).drop("churn")
    implicit val spark = SparkConfig.getSparkSession

    // cast every column to double and replace nulls before oversampling
    nonChurnUsers = nonChurnUsers.columns.foldLeft(nonChurnUsers){ (memoDf, colName) =>
      memoDf.withColumn(colName, col(colName).cast(DoubleType))
    }.na.fill(0.0)

    smoteData = new Smote(nonChurnUsers, categoricalFeatureColNames = Seq[String](), doNotScaleColumnList = Seq[String](),
      scaleColumns = nonChurnUsers.columns, sizeMultiplier = SIZE_MULTIPLIER).syntheticSample()

    // The result holds the real churn-1 rows plus only the synthetic rows, labelled 0.
    smoteData = UnionFunctions.union(data.where(col("churn") === 1),smoteData.withColumn("churn",lit(0)))

  }

  def save(): Unit ={
    // repartition(1) makes the output a single file.
    DFToParquet.putDF("/Archive/analyst/smoteTest")(smoteData.repartition(1))
  }

}
