/*
 * Builds per-colour demand weights with CIELAB coordinates for clustering. The methods share the
 * object's DataFrame fields, so load must run before doTransformations, and that before save.
 */
package ai.couture.obelisk.retail.legos.similaritems.deprecated

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToParquet, ParquetToDF}
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

object GetColorsToCluster extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * These stay null until load assigns them.
   */
  var bought,live, cielab, output: DataFrame = _

  override def load(): Unit = {
    bought = ParquetToDF.getDF(
      setInputPath("GAData", taskConfigs)
    )
    cielab = CSVToDF.getDF(
      setInputPath("CIELAB_data", taskConfigs)
    )
    // Keeps only rows with livestatus 1, renaming itemid to productid so it matches the join key
    // in bought.
    live = ParquetToDF.getDF(
        setInputPath("prod_attrs", taskConfigs)
      )
      .filter(col("livestatus") === 1)
      .select(col("itemid").as("productid"),col("primarycolor"))
      .distinct()
  }

  override def doTransformations(): Unit = {
    // A colour whose checkouts sum to 0 gets weight 1, so it is not weighted zero.
    val liveprods = bought.join(live,"productid")
      .groupBy("primarycolor").agg(sum("CheckoutsPerDay").as("sum"))
      .withColumn("weight", when(col("sum")===0,lit(1)).otherwise(col("sum")))
    // drops a trailing "-" from the colour name
    val u = udf((a : String) => if(a.charAt(a.length-1).toString == "-") a.substring(0,a.length-1) else a)
    cielab = cielab.withColumn("stdcolor",u(col("stdcolor")))
    // The inner join drops colours that have no CIELAB entry under the same name.
    output = liveprods.join(cielab
      .select("stdcolor","lvalue","avalue","bvalue").distinct()
      .withColumnRenamed("stdcolor","primarycolor"),"primarycolor")
  }

  override def save(): Unit = DFToParquet.putDF(
    setOutputPath("colors_to_cluster", "colors_to_cluster", taskConfigs),
    output
  )
}
