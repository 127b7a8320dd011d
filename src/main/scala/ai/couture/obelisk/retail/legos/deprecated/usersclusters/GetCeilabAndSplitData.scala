/*
 * Builds colour-preference data for users from checkout interactions: each purchased item's
 * primary colour is mapped to CIELAB values (the lvalue, avalue and bvalue columns). Rows are
 * split by DateTime into a train and a test window. load must fill the input frames before
 * doTransformations runs, and save writes the five frames that doTransformations fills. Per-user
 * item weights from calculateuseritemweight are also used to collapse each user's train purchases
 * into one quantity-weighted LAB vector.
 */
package ai.couture.obelisk.retail.legos.deprecated.usersclusters

import ai.couture.obelisk.commons.Constants.{DB_PRODUCT_INTERACTIONS_PATH, PRODUCTS_LEGOS_PATH, STANDARD_COL_NAMES}
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToParquet, ParquetToDF}
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{col, countDistinct, lower, sum, when}

object GetCeilabAndSplitData extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Shared mutable state between load, doTransformations and save; every field stays null until
   * the step that assigns it has run.
   */
  var colormap: DataFrame = _
  var productcatalog: DataFrame = _
  var colorceileb: DataFrame = _
  var user_color: DataFrame = _
  var interactionsDB: DataFrame = _
  var traindata: DataFrame = _
  var testdata: DataFrame = _
  var trainrelevancydata: DataFrame = _
  var testrelevancydata: DataFrame = _
  var userwightedfeatures: DataFrame = _

  def load(): Unit = {
    colormap = ParquetToDF.getDF("/data/jdoe/PrimaryToStdColorMap")
    productcatalog = ParquetToDF.getDF(PRODUCTS_LEGOS_PATH).select(STANDARD_COL_NAMES.ITEM_ID, STANDARD_COL_NAMES.PRIMARY_COLOR)
    colorceileb = CSVToDF.getDF("/data/archive/ColorsCIELAB.csv")
    interactionsDB = ParquetToDF.getDF(DB_PRODUCT_INTERACTIONS_PATH);
  }

  /**
   * Minimum count of distinct interaction ids in the train window for a user to be flagged as
   * repeated; setArguments may override the default of 2.
   */
  var repeatedusertreshold:Int =2
  override def setArguments(): Unit =
  {
    repeatedusertreshold = setArgument("repeatedusertreshold",2)
  }
  def doTransformations(): Unit = {

    // Maps each primary colour to its LAB values by way of the shared stdcolor key; distinct drops
    // duplicates when several rows lead to the same colour and values.
    colorceileb =  colorceileb.join(colormap, Seq("stdcolor")).select(STANDARD_COL_NAMES.PRIMARY_COLOR,"lvalue","avalue","bvalue").distinct()
    // Keeps only new checkouts with a positive quantity and booked revenue, which also keeps the
    // quantity sums in calculateuseritemweight above zero.
    user_color = interactionsDB.filter(col(STANDARD_COL_NAMES.USERID).isNotNull && col(STANDARD_COL_NAMES.PRODUCTID).isNotNull && col(STANDARD_COL_NAMES.DATE).isNotNull &&
                                      lower(col(STANDARD_COL_NAMES.EVENT)) === "checkout" && lower(col("purchase")) === "new" && col("booked_rev") > 0 && col(STANDARD_COL_NAMES.QUANTITY) > 0)
                                        .withColumnRenamed(STANDARD_COL_NAMES.PRODUCTID, STANDARD_COL_NAMES.ITEM_ID)
    // Train period: 2021-12-01 up to and including 2022-05-05
    traindata =  user_color.filter(col("DateTime") >= "2021-12-01" && col("DateTime") < "2022-05-06")
    val userinteractions = traindata.groupBy(STANDARD_COL_NAMES.USERID).agg(countDistinct(STANDARD_COL_NAMES.INTERACTIONID)as("distinctorders"))
    // Takes the raw train rows before traindata is reassigned below, so the weights include items
    // that later fail the catalog or colour joins.
    trainrelevancydata = traindata.transform(calculateuseritemweight)
    // The flag is 1 when distinctorders reaches the threshold: with the default of 2, a user with
    // 3 distinct orders gets 1 and a user with 1 gets 0.
    traindata = traindata.join(userinteractions,Seq(STANDARD_COL_NAMES.USERID))
                        .withColumn("isRepeatedUser",when(col("distinctorders") >= repeatedusertreshold,1).otherwise(0))
                        .join(productcatalog, Seq(STANDARD_COL_NAMES.ITEM_ID))
                        .join(colorceileb, Seq(STANDARD_COL_NAMES.PRIMARY_COLOR))
                        .select(STANDARD_COL_NAMES.USERID,STANDARD_COL_NAMES.ITEM_ID,STANDARD_COL_NAMES.PRIMARY_COLOR,"lvalue","avalue","bvalue","DateTime","isRepeatedUser")
                        .distinct()

    // Test period: after 2022-05-05 up to and including 2022-05-12
    testdata = user_color.filter(col("DateTime") >= "2022-05-06" && col("DateTime") < "2022-05-13")
    testrelevancydata = testdata.transform(calculateuseritemweight)
    testdata = testdata.join(userinteractions,Seq(STANDARD_COL_NAMES.USERID))
                        .join(productcatalog, Seq(STANDARD_COL_NAMES.ITEM_ID))
                        .join(colorceileb, Seq(STANDARD_COL_NAMES.PRIMARY_COLOR))
                        .select(STANDARD_COL_NAMES.USERID,STANDARD_COL_NAMES.ITEM_ID,STANDARD_COL_NAMES.PRIMARY_COLOR,"lvalue","avalue","bvalue","DateTime")
                        .distinct()

    // The distinct before the groupBy leaves one row per user and item, so purchases of an item on
    // several dates count once. For example, a user buying item A three times (L 50) and item B
    // once (L 90) gets weightedlvalue 0.75*50 + 0.25*90 = 60.
    userwightedfeatures = traindata.join(trainrelevancydata,Seq(STANDARD_COL_NAMES.USERID,STANDARD_COL_NAMES.ITEM_ID))
                          .withColumn("weightedlvalue",col("lvalue") * col("itemweight"))
                          .withColumn("weightedavalue",col("avalue") * col("itemweight"))
                          .withColumn("weightedbvalue",col("bvalue") * col("itemweight"))
                          .select(STANDARD_COL_NAMES.USERID,STANDARD_COL_NAMES.ITEM_ID,"weightedlvalue","weightedavalue","weightedbvalue","isRepeatedUser")
                          .distinct()
                          .groupBy(STANDARD_COL_NAMES.USERID,"isRepeatedUser")
                          .agg(sum("weightedlvalue").as("weightedlvalue"),sum("weightedavalue").as("weightedavalue"),sum("weightedbvalue").as("weightedbvalue"))

  }

  // Weight of an item for a user: quantity of that item over the user's total purchased quantity
  def calculateuseritemweight(df:DataFrame):DataFrame={
    // Window over all rows of a user, used for the user's total quantity.
    val userwindow = Window.partitionBy(STANDARD_COL_NAMES.USERID)
    val useritemwindow = Window.partitionBy(STANDARD_COL_NAMES.USERID,STANDARD_COL_NAMES.ITEM_ID)
    // Both sums come from window functions, so every input row keeps its totals; the distinct that
    // follows leaves one row per user and item. A user with quantities 2 and 1 of item A and 1 of
    // item B gets an A weight of 3/4.
    df.withColumn("aggquantity_item_purchased_by_user",sum(STANDARD_COL_NAMES.QUANTITY).over(useritemwindow))
      .withColumn("totalquanitypurchasedbyuser",sum(STANDARD_COL_NAMES.QUANTITY).over(userwindow))
      .withColumn("itemweight",col("aggquantity_item_purchased_by_user")/col("totalquanitypurchasedbyuser"))
      .select(STANDARD_COL_NAMES.USERID,STANDARD_COL_NAMES.ITEM_ID,"aggquantity_item_purchased_by_user","totalquanitypurchasedbyuser","itemweight")
      .distinct()
  }
  /**
   * Each output path comes from setOutputPath with a fixed key and the task configuration;
   * doTransformations must already have run, or the frames are null.
   */
  def save(): Unit = {
    DFToParquet.putDF(setOutputPath("usercolortraindata","usercolortraindata",taskConfigs),traindata)
    DFToParquet.putDF(setOutputPath("usercolortestdata","usercolortestdata",taskConfigs),testdata)
    DFToParquet.putDF(setOutputPath("usertrainrelevancydata","usertrainrelevancydata",taskConfigs),trainrelevancydata)
    DFToParquet.putDF(setOutputPath("usertestrelevancydata","usertestrelevancydata",taskConfigs),testrelevancydata)
    DFToParquet.putDF(setOutputPath("userwightedfeatures","userwightedfeatures",taskConfigs),userwightedfeatures)
  }
}
