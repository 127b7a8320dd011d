/*
 * Scores every pair of repeated users by how much of each primary colour both bought. load reads
 * the repeat-user training rows and per-item purchase quantities. doTransformations puts colours
 * outside a fixed list into "othercolor" and totals quantity per user and colour. It then
 * self-joins on colour and scores each pair as twice the shared quantity over both users' totals.
 * save writes the scores as CSV and deletes the scratch directory; the three steps share object
 * fields, so they must run in that order.
 */
package ai.couture.obelisk.retail.legos.deprecated.usersclusters

import ai.couture.obelisk.retail.legos.BaseBlocks
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToCSV, DFToParquet, ParquetToDF, HdfsUtils}
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{col, lit, sum, when}
import org.apache.spark.sql.types.DoubleType
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._

import scala.util.Random

object JaccardianSimilarity extends ArgumentsSetterUtils with BaseBlocks {

  var traindata:org.apache.spark.sql.DataFrame=null
  var trainrelevancydata:org.apache.spark.sql.DataFrame=null

  var usercolorquantityfeatures:org.apache.spark.sql.DataFrame=null
  var usercolorDF:org.apache.spark.sql.DataFrame=null
  /**
   * The random ten-character suffix is fixed once, when the object is first initialised, and names
   * the scratch directory that save deletes.
   */
  var tempDir="/tmp/usercohorts/"+Random.alphanumeric.take(10).mkString

  override def load(): Unit = {
    traindata=ParquetToDF.getDF(setInputPath("usercolortraindata",taskConfigs)).filter(col("isRepeatedUser")===1)
    trainrelevancydata=ParquetToDF.getDF(setInputPath("usertrainrelevancydata",taskConfigs))
  }

  override def doTransformations(): Unit = {
    val othercolors = Seq("yellow","mustard-yellow","khaki","mustard",
      "beige","cream","white","peach","green","olive-green",
      "olive","orange","black","brown","coral","red","maroon",
      "purple","navy","pink","navy-blue","teal-blue","indigo-blue","blue")

    val usercolorwindow=Window.partitionBy(USERID,PRIMARY_COLOR)

    // Example: a user with red items of quantity 3 and 1 and a blue item of 2 gets red 4, blue 2,
    // total 6.
    usercolorquantityfeatures=traindata.select(USERID,ITEM_ID,PRIMARY_COLOR).distinct()
      .join(trainrelevancydata,Seq(USERID,ITEM_ID))
      .withColumn(PRIMARY_COLOR,when(col(PRIMARY_COLOR).isin(othercolors: _*),col(PRIMARY_COLOR))
        .otherwise(lit("othercolor"))
      ).withColumn("agg_quantity_purchasedbyuser",sum("aggquantity_item_purchased_by_user").over(usercolorwindow))
      .select(USERID,PRIMARY_COLOR,"agg_quantity_purchasedbyuser").distinct()
      .withColumn("totalquanitypurchasedbyuser",sum("agg_quantity_purchasedbyuser").over(Window.partitionBy(USERID)))

    var usercolorquantityfeatures1=usercolorquantityfeatures.select(USERID,PRIMARY_COLOR,"agg_quantity_purchasedbyuser",
      "totalquanitypurchasedbyuser")
      .toDF("U1",PRIMARY_COLOR,"U1_agg_quantity_purchasedbyuser","U1_totalquanitypurchasedbyuser")

    // Writing each stage to parquet and reading it back lets the next join start from stored data
    // rather than the full lineage.
    DFToParquet.putDF(tempDir+s"/inter1",usercolorquantityfeatures1)
    var usercolorquantityfeatures2=usercolorquantityfeatures.select(USERID,PRIMARY_COLOR,"agg_quantity_purchasedbyuser",
      "totalquanitypurchasedbyuser")
      .toDF("U2",PRIMARY_COLOR,"U2_agg_quantity_purchasedbyuser","U2_totalquanitypurchasedbyuser")

    DFToParquet.putDF(tempDir+s"/inter2",usercolorquantityfeatures2)
    usercolorquantityfeatures1=ParquetToDF.getDF(tempDir+s"/inter1")
    usercolorquantityfeatures2=ParquetToDF.getDF(tempDir+s"/inter2")
    // The inner join on colour pairs every two users who share a colour, including each user with
    // itself, in both orders.
    usercolorDF=usercolorquantityfeatures1.join(usercolorquantityfeatures2,
      Seq(PRIMARY_COLOR),"inner")

    DFToParquet.putDF(tempDir+s"/inter3",usercolorDF)
    usercolorDF=ParquetToDF.getDF(tempDir+s"/inter3")

    // Worked example: U1 has red 4 and blue 2, U2 has red 1 and blue 5, so the shared quantity is
    // 1 + 2 = 3.
    usercolorDF=usercolorDF
      .withColumn("commonquantity",when(col("U1_agg_quantity_purchasedbyuser")<col("U2_agg_quantity_purchasedbyuser"),
        col("U1_agg_quantity_purchasedbyuser")).otherwise(col("U2_agg_quantity_purchasedbyuser")))
      .groupBy("U1","U1_totalquanitypurchasedbyuser","U2","U2_totalquanitypurchasedbyuser")
      .agg(sum("commonquantity").as("userlevelcommonquantity"))

    DFToParquet.putDF(tempDir+s"/inter4",usercolorDF)
    usercolorDF=ParquetToDF.getDF(tempDir+s"/inter4")

    usercolorDF=
      // With both totals 6, the score is 2*3/12 = 0.5; identical users score 1, and pairs with no
      // shared colour get no row.
      usercolorDF.withColumn("similarity",lit(2)*col("userlevelcommonquantity").cast(DoubleType)
          /(col("U1_totalquanitypurchasedbyuser")+col("U2_totalquanitypurchasedbyuser"))
      ).select("U1","U2","similarity").distinct()

  }

  def save(): Unit = {
    // usercolorDF is null until doTransformations has run.
    DFToCSV.putDF(setOutputPath("userjaccardsimilarity","userjaccardsimilarity",taskConfigs),usercolorDF)

    //Delete temporary directory
    HdfsUtils.delete(tempDir+"")

  }
}
