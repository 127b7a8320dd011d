/*
 * Matches each product's primary color to CIELAB L/a/b values and splits products into mapped and
 * unmapped sets. The object's fields carry state between calls, so load must run before
 * doTransformations, and save writes and unpersists what those two built. Color names are cleaned,
 * then joined to the color table exactly. Names that don't match are split on hyphens, and the
 * earliest matching component is used. Names with a multi or assorted prefix or suffix, and names
 * with no matching component, go to the unmapped set. Per-color L/a/b values are then z-scored
 * across all colors, optionally with a revenue-based weight.
 */
package ai.couture.obelisk.retail.legos.similaritems
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.sql.UnionFunctions
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.storage.StorageLevel

object ExtractProductColorInfo extends ArgumentsSetterUtils with BaseBlocks {
  var prodAttr: DataFrame = _
  var orders: DataFrame = _
  var colorCielab: DataFrame = _
  var unmappedColorProds: DataFrame = _
  var mappedColorProds: DataFrame = _
  var prodColorCielab: DataFrame = _
  var considerLiveOnly: Boolean = _
  var clusterByBookedRevWeight: Boolean = _
  /**
   * Both flags default to false when the argument is absent.
   */
  override def setArguments(): Unit = {
    considerLiveOnly = setArgument("consider_only_live_prods", false)
    clusterByBookedRevWeight = setArgument("cluster_by_booked_rev_weight", false)
  }
  def load(): Unit = {
    // Keeps one row per item and group pair; primary color may still be null here, and
    // doTransformations reports those rows as unmapped.
    prodAttr = ParquetToDF.getDF(setInputPath("prodAttr"))
      .select(ITEM_ID, SIMILAR_GROUP_LEVEL, PRIMARY_COLOR, "livestatus")
      .na.drop(Seq(ITEM_ID, SIMILAR_GROUP_LEVEL))
      .dropDuplicates(ITEM_ID, SIMILAR_GROUP_LEVEL)

    if (considerLiveOnly) {
      prodAttr = prodAttr.filter(col("livestatus") === 1)
    }

    // Removing livestatus before the later no-argument na.drop calls means a null live status
    // cannot discard a row.
    prodAttr = prodAttr.drop("livestatus")

    // Only checkout events dated on or after the cutoff from the configured number of months count
    // toward booked revenue.
    orders = ParquetToDF.getDF(setInputPath("interactionsDB"))
      .filter(col(EVENT) === "Checkout" && col(DATE) >= DateTimeUtil.getOldMonthDate(HyperParams.ColorCluster.N_MONTHS_ORDERS_DATE))

    colorCielab = CSVToDF.getDF(setInputPath("colorCielabMetadata"))
      .select("stdcolor", "lvalue", "avalue", "bvalue").distinct().na.drop()

  }
  def doTransformations(): Unit = {
    val productBookedRevWeight = orders.selectExpr(s"${PRODUCTID} as ${ITEM_ID}", "booked_rev")
      .groupBy(ITEM_ID).agg(sum("booked_rev").as("totalbk")).select(ITEM_ID, "totalbk")
    // Cleaning example: "Navy Blue/White" becomes "Navy Blue White", then "Navy-Blue-White". Case
    // is left unchanged, so matching is case-sensitive. Names left empty become null and are
    // dropped, and one row is kept per color.
    colorCielab = colorCielab.withColumn("stdcolor", regexp_replace(col("stdcolor"), "[^a-zA-Z]", " "))
      .withColumn("stdcolor", regexp_replace(trim(col("stdcolor")), "[ ]+", " "))
      .withColumn("stdcolor", regexp_replace(col("stdcolor"), " ", "-"))
      .withColumn("stdcolor", when(col("stdcolor").isin("", "NULL"), null).otherwise(col("stdcolor"))).na.drop()
      .withColumnRenamed("stdcolor", PRIMARY_COLOR).dropDuplicates(Seq(PRIMARY_COLOR)).persist(StorageLevel.MEMORY_ONLY)

    // Products with null color are captured before na.drop removes them.
    unmappedColorProds = prodAttr.filter(col(PRIMARY_COLOR).isNull)

    prodAttr = prodAttr.na.drop()
      .withColumn(PRIMARY_COLOR, regexp_replace(col(PRIMARY_COLOR), "[^a-zA-Z]", " "))
      .withColumn(PRIMARY_COLOR, regexp_replace(trim(col(PRIMARY_COLOR)), "[ ]+", " "))
      .withColumn(PRIMARY_COLOR, regexp_replace(col(PRIMARY_COLOR), " ", "-")) // black prada -> black-prada
      .withColumn(PRIMARY_COLOR, when(col(PRIMARY_COLOR).isin("", "NULL"), null).otherwise(col(PRIMARY_COLOR)))

    // Adds products whose color became empty after cleaning, such as "123".
    unmappedColorProds = UnionFunctions.union(unmappedColorProds, prodAttr.filter(col(PRIMARY_COLOR).isNull))
    prodAttr = prodAttr.na.drop().persist(StorageLevel.MEMORY_ONLY)

    val prodMappedColor = prodAttr.join(broadcast(colorCielab), Seq(PRIMARY_COLOR))

    // Try to see whether all the colors in PrimaryColor can be found in colorCielab and take first one, e.g. floral-black
    val unmappedColor = prodAttr.join(broadcast(colorCielab), Seq(PRIMARY_COLOR), "left_anti")

    // Multi or assorted colors go straight to unmapped, even if one of their components would
    // match.
    val prodWithMultiColor = unmappedColor.filter(col(PRIMARY_COLOR).startsWith("multi") || col(PRIMARY_COLOR).endsWith("multi") || col(PRIMARY_COLOR).startsWith("assorted") || col(PRIMARY_COLOR).endsWith("assorted"))
    val otherunmappedColors = unmappedColor.filter(!(col(PRIMARY_COLOR).startsWith("multi") || col(PRIMARY_COLOR).endsWith("multi") || col(PRIMARY_COLOR).startsWith("assorted") || col(PRIMARY_COLOR).endsWith("assorted"))).select(PRIMARY_COLOR).distinct
    // For "floral-black", explode yields floral and black. Only black joins the table, so its row
    // number is the minimum and black's L/a/b is used. dropDuplicates keeps one row when a
    // component repeats.
    val gotmappedColors = otherunmappedColors
      .withColumn("color", explode(split(col(PRIMARY_COLOR), "-")))
      .withColumn("rn", row_number().over(Window.orderBy(monotonically_increasing_id()).partitionBy("primarycolor")))
      .join(broadcast(colorCielab.withColumnRenamed(PRIMARY_COLOR, "stdcolor")), col("color") === col("stdcolor"))
      .withColumn("minrn", min(col("rn")).over(Window.partitionBy(PRIMARY_COLOR)))
      .filter(col("rn") === col("minrn"))
      .select(PRIMARY_COLOR, "lvalue", "avalue", "bvalue")
      .dropDuplicates(Seq(PRIMARY_COLOR))

    val prodgotmappedColors = prodAttr.join(broadcast(gotmappedColors), Seq(PRIMARY_COLOR))

    // Distinct cleaned colors that neither matched exactly nor through any component.
    val finallyUnmappedColor = otherunmappedColors.join(gotmappedColors, Seq(PRIMARY_COLOR), "left_anti").select(PRIMARY_COLOR)
    val prodsFinallyUnmappedColor = prodAttr.join(broadcast(finallyUnmappedColor), Seq(PRIMARY_COLOR))

    // Unmapped output is reduced to distinct item and group pairs, so color is not kept.
    unmappedColorProds = UnionFunctions.union(UnionFunctions.union(unmappedColorProds, prodWithMultiColor), prodsFinallyUnmappedColor).select(ITEM_ID, SIMILAR_GROUP_LEVEL).distinct

    // An item under several group levels keeps one row per level.
    mappedColorProds = UnionFunctions.union(prodMappedColor, prodgotmappedColors).dropDuplicates(ITEM_ID, SIMILAR_GROUP_LEVEL).persist(StorageLevel.MEMORY_ONLY)

    prodColorCielab = if(clusterByBookedRevWeight){
        // Each item counts once, and items without orders get 0 revenue. Weight is 1 plus the
        // color's share of total revenue: a color with 30 of 120 total gets 1.25.
        mappedColorProds.dropDuplicates(ITEM_ID).join(productBookedRevWeight, Seq(ITEM_ID), "left").na.fill(0L).groupBy(PRIMARY_COLOR)
          .agg(sum("totalbk").as("totalcolorbk"), first("lvalue").as("lvalue"), first("avalue").as("avalue"), first("bvalue").as("bvalue"))
          .withColumn("weight", lit(1) + col("totalcolorbk")/sum("totalcolorbk").over(Window.partitionBy(lit(1))))
          .select(PRIMARY_COLOR, "lvalue", "avalue", "bvalue", "weight")
      }
      else {
        // Without weighting, one row is kept per color.
        mappedColorProds.select(PRIMARY_COLOR, "lvalue", "avalue", "bvalue").dropDuplicates(PRIMARY_COLOR)
      }
    // Applies the z-score to L, a and b in turn, over all color rows.
    prodColorCielab = Array("lvalue", "avalue", "bvalue").foldLeft(prodColorCielab){
      case(memoDF, colName) => standardiseColumn(memoDF, colName)
    }

  }
  def save(): Unit = {
    DFToParquet.putDF(setOutputPath("unmapped_color_prods", "unmappedColorProds"), unmappedColorProds)
    DFToParquet.putDF(setOutputPath("mapped_color_prods", "mappedColorProds"), mappedColorProds.select(ITEM_ID, SIMILAR_GROUP_LEVEL, PRIMARY_COLOR))
    DFToParquet.putDF(setOutputPath("prod_color_cielab", "prodColorCielab"), prodColorCielab)

    // Unpersisting comes after the writes, which are what read the cached data.
    colorCielab.unpersist
    prodAttr.unpersist
    mappedColorProds.unpersist

  }

  /**
   * A window over a constant key spans all rows, so the mean and stddev are global. Example:
   * values 1, 2, 3 give mean 2 and stddev 1, so they become -1, 0 and 1.
   */
  def standardiseColumn(df: DataFrame, colname: String): DataFrame = {
    df.withColumn("mean", mean(col(colname)).over(Window.partitionBy(lit(1))))
      .withColumn("std", stddev(col(colname)).over(Window.partitionBy(lit(1))))
      .withColumn(colname, (col(colname) - col("mean")) / col("std"))
      .drop("mean", "std")
  }

}
