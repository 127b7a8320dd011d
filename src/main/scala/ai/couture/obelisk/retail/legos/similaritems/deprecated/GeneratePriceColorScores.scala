/*
 * Scores candidate similar-item pairs by how close their prices are and how close their primary
 * colours are, and writes each score set to its own parquet output. load fills the shared
 * algoinputs, cielab and prodAttrs fields, so it must run before doTransformations. getpricescore
 * and getcolordist read those fields and set priceoutput and coloroutput, which save then writes.
 * Each output row keeps the group level, item and similar item, plus a similarityscore and a
 * scoretype label.
 */
package ai.couture.obelisk.retail.legos.similaritems.deprecated

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToParquet, ParquetToDF}
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.DataFrame

object GeneratePriceColorScores extends ArgumentsSetterUtils with BaseBlocks {
  import org.apache.spark.sql.functions._
  import org.apache.spark.sql.types._

  override def setArguments(): Unit = {
    algocount = setArgument[Int]("number_of_algos", 1)
    // Clamping to one means load always reads algorithm_input_0, so algoinputs is never left
    // unset.
    if(algocount < 1) algocount = 1
  }

  var algocount:Integer = 1
  var algoinputs: DataFrame = _
  var priceoutput: DataFrame = _
  var coloroutput: DataFrame = _
  var prodAttrs: DataFrame = _
  var cielab: DataFrame = _
  def load(): Unit = {
    for( i <- 0 until algocount) {
      if(i == 0)
        // The first input seeds algoinputs and later ones are unioned onto it; union matches by
        // position, so every input is projected to the same three columns in the same order.
        algoinputs = ParquetToDF.getDF(setInputPath(s"algorithm_input_$i", taskConfigs)).select("similargrouplevel", "itemid", "similaritemid").distinct
          .withColumn("similargrouplevel", col("similargrouplevel").cast(StringType))
      else
        algoinputs = algoinputs.union(ParquetToDF.getDF(setInputPath(s"algorithm_input_$i", taskConfigs)).select("similargrouplevel", "itemid", "similaritemid").distinct)
          .withColumn("similargrouplevel", col("similargrouplevel").cast(StringType))
    }
    // A pair found by more than one algorithm is kept only once.
    algoinputs = algoinputs.distinct

    cielab = CSVToDF.getDF(setInputPath("colors_cielab", taskConfigs))
        .withColumnRenamed("stdcolor", "primarycolor")
        .select("primarycolor", "lvalue", "avalue", "bvalue").distinct

    // Only products with livestatus 1 keep attributes, so pairs with other items get null price or
    // colour from the later left joins.
    prodAttrs = ParquetToDF.getDF(setInputPath("product_attibutes", taskConfigs)).filter(col("livestatus") === 1)
  }

  override def doTransformations(): Unit = {
    getpricescore
    getcolordist
  }

  def save(): Unit = {
    DFToParquet.putDF(setOutputPath("pricesimilaritems", "pricesimilaritems", taskConfigs), priceoutput)
    DFToParquet.putDF(setOutputPath("colorsimilaritems", "colorsimilaritems", taskConfigs), coloroutput)
  }

  def getpricescore(): Unit = {
    // Score decays along a logistic curve as the relative price difference grows
    val priceScore = (price:Double, simprice:Double) => {
      // A zero price on either side scores 0 rather than dividing by zero.
      if(price==0 || simprice==0) 0.0
      else {
        val frac:Double = math.abs(simprice-price)/price
        // The score equals 1/(1+exp(25·frac−7)), so it is 0.5 at frac 0.28. For example, price 100
        // and simprice 128 give exp(0)=1 and a score of 0.5, equal prices give about 0.999, and a
        // 40% gap gives about 0.047.
        val expval:Double = math.exp(frac*25-7)
        1 - (expval/(expval+1))
      }
    }

    val pricedf = algoinputs

    val priceattrs = prodAttrs.select("itemid", "price").distinct
    val priceudf = udf(priceScore)

    // Left joins keep every pair even when one price is missing.
    priceoutput = pricedf.join(priceattrs, Seq("itemid"), "left")
      .join(priceattrs.withColumnRenamed("itemid", "similaritemid").withColumnRenamed("price", "similarprice"), Seq("similaritemid"), "left")
      .withColumn("similarityscore", priceudf(col("price"), col("similarprice")))
      .withColumn("scoretype", lit("pricesimilarityscore"))
      .drop("price", "similarprice").distinct
  }

  def getcolordist(): Unit = {
    // Multicolour pairs score 1, plain pairs score by normalised CIELAB distance, mixed pairs score 0
    val colorDist = (pc:String, l:java.lang.Double, a:java.lang.Double, b:java.lang.Double, sc:String, l1:java.lang.Double, a1:java.lang.Double, b1:java.lang.Double) => {
      val mult = Seq("multi", "multicoloured", "assortede", "multicolored", "multicolor", "multicolour", "dual-tone", "dual-toned", "multi-color", "multi-toned", "tri-tone", "yellow-gold-white")
      if(mult.contains(pc) && mult.contains(sc))
        1.0
      else if(!mult.contains(pc) && !mult.contains(sc))
        // The Euclidean CIELAB distance is scaled by 259, so identical colours score 1. For
        // example, an L gap of 50 with equal a and b gives 1−50/259≈0.81.
        1 - (math.sqrt(math.pow(l-l1, 2) + math.pow(a-a1, 2) + math.pow(b-b1, 2))/259)
      else
        0.0
    }

    val colordf = algoinputs

    val colorattrs = prodAttrs.select("itemid", "primarycolor").distinct
    val withcolor = colordf.join(colorattrs, Seq("itemid"), "left")
      .join(colorattrs.withColumnRenamed("itemid", "similaritemid").withColumnRenamed("primarycolor", "similarcolor"), Seq("similaritemid"), "left")
    // A colour name absent from the CIELAB table leaves its lvalue null, which sends the pair to
    // the 0.0 branch below.
    val withcolorsets = withcolor.join(cielab.select("primarycolor", "lvalue", "avalue", "bvalue"), Seq("primarycolor"), "left")
      .join(cielab.select(col("primarycolor").as("similarcolor"), col("lvalue").as("similarlvalue"), col("avalue").as("similaravalue"), col("bvalue").as("similarbvalue")), Seq("similarcolor"), "left")
    val distudf = udf(colorDist)
    val mult = Seq("multi", "multicoloured", "assortede", "multicolored", "multicolor", "multicolour", "dual-tone", "dual-toned", "multi-color", "multi-toned", "tri-tone", "yellow-gold-white")

    // The UDF runs only when both sides have CIELAB values or both are multicolour names; any
    // other pair, including one with a missing colour, scores 0.0.
    val withdist = withcolorsets.withColumn("similarityscore", when(col("lvalue").isNotNull && col("similarlvalue").isNotNull || (col("primarycolor").isin(mult:_*) && col("similarcolor").isin(mult:_*)),
      distudf(col("primarycolor"), col("lvalue"), col("avalue"), col("bvalue"), col("similarcolor"), col("similarlvalue"), col("similaravalue"), col("similarbvalue"))
    ).otherwise(lit(0.0))).select("similargrouplevel", "itemid", "similaritemid", "similarityscore")

    // The label separates these rows from the price rows when the two outputs are read together.
    coloroutput = withdist.withColumn("scoretype", lit("colorsimilarityscore"))
  }
}
