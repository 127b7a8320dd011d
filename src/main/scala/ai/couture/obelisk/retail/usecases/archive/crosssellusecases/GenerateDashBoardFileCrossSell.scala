/*
 * Builds a single CSV dashboard of cross-sell pairs by enriching the pairs in the input CSV with
 * the statistics of the algorithm that produced each pair. load reads the inputs into the object's
 * DataFrame fields. Every check dataset is tagged algorank 1 and every view dataset algorank 2.
 * doTransformations joins the pairs to their source algorank and then to that algorank's counts.
 * save writes outputdf, so the three methods must run in order: load, then doTransformations, then
 * save.
 */
package ai.couture.obelisk.retail.usecases.archive.crosssellusecases

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToCSV, ParquetToDF}
import ai.couture.obelisk.commons.utils.BaseBlocks
import org.apache.spark.sql.{DataFrame, functions}

object GenerateDashBoardFileCrossSell extends ArgumentsSetterUtils with BaseBlocks{

  /**
   * Each field stays null until load assigns it. A call out of order fails on null.
   */
  var inputcsv: DataFrame = _
  var prodAttrs: DataFrame = _
  var inputsource: DataFrame = _
  var checkactexp: DataFrame = _
  var checkallusercount: DataFrame = _
  var checkxcount: DataFrame = _
  var checkycount: DataFrame = _
  var viewactexp: DataFrame = _
  var viewallusercount: DataFrame = _
  var viewxcount: DataFrame = _
  var viewycount: DataFrame = _
  var outputdf : DataFrame = _


  override def load(): Unit = {
    // Every row is labelled "Algo1" whichever algorank it later matches. The CSV must already
    // carry the similarproductid and brickid columns used in the joins below.
    inputcsv = CSVToDF.getDF(setInputPath("input_dash_file", taskConfigs)).withColumn("Algorithm",functions.lit("Algo1"))
    prodAttrs = ParquetToDF.getDF(setInputPath("prodAttrs", taskConfigs))
    inputsource = ParquetToDF.getDF(setInputPath("inputsource", taskConfigs))
    // Spark's union matches columns by position, not name. The check and view versions therefore
    // select and rename identical column lists in the same order.
    checkactexp = ParquetToDF.getDF(setInputPath("checkactexp", taskConfigs)).select(Constants.STANDARD_COL_NAMES.PRODUCTID,"sp_productid","actualvalue","expectedcount").withColumnRenamed("sp_productid","similarproductid").withColumn("algorank",functions.lit(1))
    checkallusercount = ParquetToDF.getDF(setInputPath("checkallusercount", taskConfigs)).select(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL,"sp_brickid","brickallusers").withColumnRenamed(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL,"brickid").withColumnRenamed("brickallusers","allusers").withColumn("algorank",functions.lit(1))
    checkxcount = ParquetToDF.getDF(setInputPath("checkxcount", taskConfigs)).select(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL,"sp_brickid",Constants.STANDARD_COL_NAMES.PRODUCTID,"itemusercount").withColumnRenamed(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL,"brickid").withColumnRenamed("itemusercount","xusercount").withColumn("algorank",functions.lit(1))
    checkycount = ParquetToDF.getDF(setInputPath("checkycount", taskConfigs)).select(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL,"sp_brickid","sp_productid","similaritemusercount").withColumnRenamed(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL,"brickid").withColumnRenamed("similaritemusercount","yusercount").withColumnRenamed("sp_productid","similarproductid").withColumn("algorank",functions.lit(1))
    viewactexp = ParquetToDF.getDF(setInputPath("viewactexp", taskConfigs)).select(Constants.STANDARD_COL_NAMES.PRODUCTID,"sp_productid","actualvalue","expectedcount").withColumnRenamed("sp_productid","similarproductid").withColumn("algorank",functions.lit(2))
    viewallusercount = ParquetToDF.getDF(setInputPath("viewallusercount", taskConfigs)).select(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL,"sp_brickid","brickallusers").withColumnRenamed(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL,"brickid").withColumnRenamed("brickallusers","allusers").withColumn("algorank",functions.lit(2))
    viewxcount = ParquetToDF.getDF(setInputPath("viewxcount", taskConfigs)).select(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL,"sp_brickid",Constants.STANDARD_COL_NAMES.PRODUCTID,"itemusercount").withColumnRenamed(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL,"brickid").withColumnRenamed("itemusercount","xusercount").withColumn("algorank",functions.lit(2))
    viewycount = ParquetToDF.getDF(setInputPath("viewycount", taskConfigs)).select(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL,"sp_brickid","sp_productid","similaritemusercount").withColumnRenamed(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL,"brickid").withColumnRenamed("similaritemusercount","yusercount").withColumnRenamed("sp_productid","similarproductid").withColumn("algorank",functions.lit(2))
  }

  override def doTransformations(): Unit = {
    // Maps each similar product to its own brick as sp_brickid, which keys the count joins below.
    val spbricks = prodAttrs.select(Constants.STANDARD_COL_NAMES.ITEM_ID, Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL).withColumnRenamed(Constants.STANDARD_COL_NAMES.SIMILAR_GROUP_LEVEL,"sp_brickid").withColumnRenamed(Constants.STANDARD_COL_NAMES.ITEM_ID,"similarproductid")
    // This is an inner join, so pairs whose similar product is absent from prodAttrs are dropped.
    val inputwithspbrick = inputcsv.join(spbricks,"similarproductid")
    val source = inputsource.select(Constants.STANDARD_COL_NAMES.PRODUCTID,"sp_productid","algorank").withColumnRenamed("sp_productid","similarproductid")
    // Gives each pair the algorank of the algorithm that produced it. If a pair appears under
    // several algoranks in inputsource, its row is duplicated once for each.
    val inputwithsource = inputwithspbrick.join(source,Seq(Constants.STANDARD_COL_NAMES.PRODUCTID,"similarproductid"))

    val actexp = checkactexp.union(viewactexp)

    val allusercount = checkallusercount.union(viewallusercount)

    val xcount = checkxcount.union(viewxcount)

    val ycount = checkycount.union(viewycount)

    // Every join is inner, so a pair missing from any count table disappears from the output.
    // Because algorank is a key, a pair sourced with algorank 2 picks only view rows. For example,
    // pair (P1, S1) gets viewactexp's actualvalue and expectedcount, viewxcount's xusercount for
    // P1 and viewycount's yusercount for S1.
    val completedata = inputwithsource.join(actexp,Seq(Constants.STANDARD_COL_NAMES.PRODUCTID,"similarproductid","algorank")).join(allusercount,Seq("brickid","sp_brickid","algorank")).join(xcount,Seq("brickid","sp_brickid",Constants.STANDARD_COL_NAMES.PRODUCTID,"algorank")).join(ycount,Seq("brickid","sp_brickid","similarproductid","algorank"))
    // repartition(1) moves all rows into one partition so the CSV is written as a single part
    // file.
    outputdf = completedata.select("Algorithm","store","l1code","l1name","l2code","l2name","brickid","brickname","productid","similarproductid","netscore","rank","productimgloc","similarproductimgloc","p_price","p_brandname","sp_price","sp_brandname","p_name","sp_name","actualvalue","expectedcount","xusercount","yusercount","allusers").repartition(1)
  }

  override def save(): Unit = {
    // Writes the single-partition outputdf built by doTransformations.
    DFToCSV.putDF(setOutputPath("dashfile", "dashfile", taskConfigs), outputdf)
  }
}
