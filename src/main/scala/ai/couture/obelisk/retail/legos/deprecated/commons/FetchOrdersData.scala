package ai.couture.obelisk.retail.legos.deprecated.commons

import ai.couture.obelisk.commons.io.{DFToParquet, ParquetToDF}
import ai.couture.obelisk.commons.utils.{BaseBlocks, DateTimeUtil}
import ai.couture.obelisk.retail.legos.HyperParams
import org.apache.spark.sql.DataFrame
import ai.couture.obelisk.commons.Constants.DB_PRODUCT_INTERACTIONS_PATH
import ai.couture.obelisk.commons.Constants.ORDERS_LEGOS_PATH
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.commons.io.ArgumentsSetterUtils
import org.apache.spark.sql.functions.{col, lower}

object FetchOrdersData extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * Both stay null until load and doTransformations have run, so save must come last.
   */
  var interactionsDB: DataFrame = _
  var orders:   DataFrame = _

  /**
    * The load phase of the ETL should only be responsible for loading datasets. Any transformation on the loaded datasets should be done
    * in further phases. You should end up with as many load parts in your ETL as you have input sources.
    * This will prove to be useful when you are dealing with a lot of data sources and complex pre-processing steps.
    */
  override def load(): Unit = {

    // Rows missing a product, user, interaction id or booked revenue are dropped. Only rows dated
    // on or after the cutoff from HyperParams.Orders.NUM_MONTHS are kept.
    interactionsDB = ParquetToDF.getDF(DB_PRODUCT_INTERACTIONS_PATH)
      .na.drop(Seq(PRODUCTID, USERID, INTERACTIONID, BOOKED_REV))
      .filter(col(DATE) >= DateTimeUtil.getOldMonthDate(HyperParams.Orders.NUM_MONTHS))
  }

  /**
    * The transform phase of the ETL should be responsible for applying any and all transformations to the datasets obtained during the load phase.
    * Depending on how complex this phase becomes, you can split it into a **transform** but also a **predict** phase for cleanliness.
    */
  override def doTransformations(): Unit = {
    // Lowercasing makes the match case-insensitive. Rows whose purchase or event value is null
    // never match, so they are dropped.
    orders = interactionsDB
      .filter(lower(col(EVENT)) === "checkout" && lower(col("purchase")) === "new")
      .withColumnRenamed(PRODUCTID, ITEM_ID)
  }

  override def save(): Unit = {
    // Output is partitioned by DATE.
    DFToParquet.putDF(ORDERS_LEGOS_PATH, orders, partitionBy = DATE)
  }
}
