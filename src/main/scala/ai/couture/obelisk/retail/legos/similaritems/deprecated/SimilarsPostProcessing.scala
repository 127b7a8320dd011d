/*
 * Rescales the similarity scores of item/similar-item pairs by brand, price and colour agreement,
 * using live product attributes. setArguments reads three string flags, load reads the pair table,
 * a colour-cluster table and the attributes into shared fields, and doTransformations passes the
 * output field through each enabled bias before save writes it. load must run before
 * doTransformations, since every bias method reads prodAttrs and colorcluster from those fields.
 */
package ai.couture.obelisk.retail.legos.similaritems.deprecated

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

object SimilarsPostProcessing extends ArgumentsSetterUtils with BaseBlocks{
  var input: DataFrame = _
  var colorcluster: DataFrame = _
  var prodAttrs:DataFrame=_
  var output: DataFrame = _

  var dobrand : String= _

  var doprice : String= _

  var docolor : String= _

  override def setArguments(): Unit = {
    dobrand = setArgument("brandbias", "true")
    doprice = setArgument("pricebias", "true")
    docolor = setArgument("colorbias", "true")

  }

  override def load(): Unit = {
    input = ParquetToDF.getDF(setInputPath("similars_table"))
    colorcluster = ParquetToDF.getDF(setInputPath("color_cluster_file"))
    // Only live items are kept, so brand and price lookups for non-live items come back null
    // through their left joins.
    prodAttrs = ParquetToDF.getDF(setInputPath("prod_attr"))
      .filter(col("livestatus") === 1)
      .select( "itemid","primarycolor","price","brandname")
  }

  override def doTransformations(): Unit = {
    output = input

    // Flags count only when exactly "true", and biases run brand, price, colour. For example, 0.9
    // with a different brand becomes 0.9/1.33 ≈ 0.677; equal prices leave about 0.676; a
    // colour-cluster match then gives (0.676+1)/2 ≈ 0.838.
    if(dobrand == "true") {
      output = brandbias(output)
    }
    if(doprice == "true"){
      output = pricebias(output)
    }
    if(docolor == "true") {
      output = colorbias(output)
    }

  }

  def save(): Unit = {
    DFToParquet.putDF(setOutputPath("output_file", "color_handled_data"), output)
  }

  // Averages the score with 1 when the similar item's colour cluster is in the item's cluster set, else with 0
  def colorbias(df:DataFrame): DataFrame ={
    // These inner joins drop any pair where either item has no live attribute row.
    val withprod=df.join(broadcast(prodAttrs.select("itemid","primarycolor")),"itemid")
      .join(broadcast(prodAttrs.select("itemid","primarycolor")
        .withColumnRenamed("itemid","similaritemid")
        .withColumnRenamed("primarycolor","similarcolor")), "similaritemid")
    val joined = withprod
      .join(broadcast(colorcluster.select("primarycolor","clusterset")),Seq("primarycolor"),"left")
      .join(broadcast(colorcluster.select(col("primarycolor").as("similarcolor"),col("clusterid"))),Seq("similarcolor"),"left")
    // clusterset or clusterid is null when its left join finds no cluster row, which counts as no
    // match.
    val u= udf((a:Seq[String],b:String)=>{
      if(a!=null && b!=null) {
        if (a.contains(b))
          true
        else false
      }
      else false
    } )
    joined
      .withColumn("result",when(u(col("clusterset"),col("clusterid")),lit(1)).otherwise(lit(0)))
      .withColumn("similarityscore",(col("similarityscore")+col("result"))/2)
      .drop("clusterset","clusterid","primarycolor","similarcolor","result")
  }

  // Scales the score by a falling sigmoid of the relative price difference
  def pricebias(df:DataFrame): DataFrame ={
    val sigmoid = udf((a:Double)=>1-(math.exp((a*25)-7)/(math.exp((a*25)-7)+1)))
    val prodbrand= prodAttrs
      .select("itemid","price")

    df.join(broadcast(prodbrand),Seq("itemid"),"left")
      .join(broadcast(prodbrand.withColumnRenamed("itemid","similaritemid")
        .withColumnRenamed("price","similarprice")),Seq("similaritemid"),"left")
      .na.fill(0.01,Seq("price","similarprice"))
      .withColumn("frac",abs(col("price")-col("similarprice"))/col("price"))
      .withColumn("bias",(col("frac")*lit(25))-lit(7))
      .withColumn("exp",exp(col("bias")))
      .withColumn("similarityscore",col("similarityscore")*(lit(1)-(col("exp")/(col("exp")+lit(1)))))
      .drop("price","similarprice","frac","bias","exp")
  }
  // Lowers the score of similar items from a different or unknown brand
  def brandbias(df:DataFrame):DataFrame={
    // Dividing by 1.33 cuts the score to about 75%.
    val u= udf((a:String,b:String)=>{
      if(a!=null && b!=null) {
        if (a == b)
          1.0
        else 1.33
      }
      else 1.33
    } )
    val prodbrand= prodAttrs
      .select("itemid","brandname")
    df
      .join(broadcast(prodbrand),Seq("itemid"),"left")
      .join(broadcast(prodbrand.withColumnRenamed("itemid","similaritemid")
        .withColumnRenamed("brandname","similarbrand")),Seq("similaritemid"),"left")
      .withColumn("similarityscore",(col("similarityscore")/(u(col("brandname"),col("similarbrand")))))
      .drop("brandname","similarbrand")
  }

}
