/*
 * Turns user-product interactions into one Word2Vec embedding per user id and writes them to
 * parquet. Interactions are grouped per product into lists of user ids, with ids starting with
 * "CT" dropped, and each list is treated as a sentence. The load, doTransformations and save steps
 * share the UPI and modelVectors fields and must run in that order.
 */
package ai.couture.obelisk.retail.legos.archive.churnandclvpreprocessing

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.ml.feature.Word2Vec
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._



object GetUserEmbeddings extends ArgumentsSetterUtils with BaseBlocks {
  var UPI: DataFrame = _
  var modelVectors: DataFrame = _

  override def load(): Unit = {
    UPI = ParquetToDF.getDF("/data/ecomm/retailer/processed_bak/UserProductInteractions")

  }
  override def doTransformations(): Unit = {

    // Each product's time-ordered list of users acts as a "sentence" for Word2Vec
    val modifiedUPI = UPI
      .where(!col("userid").startsWith("CT"))
      .orderBy(asc("timestamp"))
      .groupBy(col("productid"))
      .agg(collect_list("userid").as("userList"))

    // A vector size of 1 gives each user a single number, and a minimum count of 0 keeps users who
    // appear only once.
    val word2Vec = new Word2Vec()
      .setInputCol("userList")
      .setOutputCol("userEmbeddings")
      .setVectorSize(1)
      .setMinCount(0)
    val model = word2Vec.fit(modifiedUPI)
    // Renaming the word column to userid lets the vectors be joined back to user tables.
    modelVectors = model.getVectors.withColumnRenamed("word", "userid")
  }
  override def save(): Unit = DFToParquet.putDF("/Archive/jdoe/modelVectors",modelVectors)

}
