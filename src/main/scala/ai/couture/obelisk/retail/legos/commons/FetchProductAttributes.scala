/*
 * Singleton BaseBlocks stage holding two DataFrame fields; load gets the shared Spark session and
 * imports its implicits, while doTransformations and save have empty bodies.
 */
package ai.couture.obelisk.retail.legos.commons

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, SparkConfig}
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.DataFrame

object FetchProductAttributes extends ArgumentsSetterUtils with BaseBlocks {
    /**
     * Both DataFrame fields start as null through the `_` default and stay null until something
     * assigns them.
     */
    var prodAttributes: DataFrame = _
    var pivotedProdAttributes: DataFrame = _

  override def load(): Unit = {
    val session = SparkConfig.getSparkSession();
    import session.implicits._
   }
  override def doTransformations(): Unit = {
  }

  override def save(): Unit = {}
}
