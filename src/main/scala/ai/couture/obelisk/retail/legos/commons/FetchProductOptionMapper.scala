/*
 * Singleton BaseBlocks stage holding one DataFrame field; load gets the shared Spark session and
 * imports its implicits, while doTransformations and save have empty bodies.
 */
package ai.couture.obelisk.retail.legos.commons

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, SparkConfig}
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.DataFrame

object FetchProductOptionMapper extends ArgumentsSetterUtils with BaseBlocks{
  /**
   * Starts as null through the `_` default and stays null until something assigns it.
   */
  var productOptionMapper: DataFrame = _

  override def load(): Unit = {
    val session = SparkConfig.getSparkSession();
    import session.implicits._
  }
  override def doTransformations(): Unit = {
  }

  override def save(): Unit = {}
}
