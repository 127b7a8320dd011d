/*
 * Rewrites the product attribute text of a fixed set of item-hierarchy categories so that each
 * listed word pair "word1 word2" becomes "word1-word2", and writes one parquet output per
 * category. load fills the three shared DataFrame fields, so it must run before doTransformations.
 * doTransformations collects the lookup tables to the driver and then runs each category's filter,
 * rewrite and write.
 */
package ai.couture.obelisk.retail.legos.deprecated.similaritems

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

import scala.collection.mutable

object GeneratePhrases extends ArgumentsSetterUtils with BaseBlocks{

  var phraseWords: DataFrame = _
  var prodAttributes: DataFrame = _
  var dfKeyCols: DataFrame = _

  override def load(): Unit = {
     // Each row is expected to carry a "columns" array naming the attribute columns whose text
     // forms a category's features.
     dfKeyCols = ParquetToDF.getDF("/AnalysisExports/Jordan/SelectedAttributes.snappy.parquet")
      .filter(col(STANDARD_COL_NAMES.ITEM_HIERARCHY).isin("830207006","830207007","830216013","830216014",
      "830303011","830316007","830316017")).persist()

    prodAttributes = ParquetToDF.getDF(Constants.PRODUCTS_PATH)
      .filter(col(STANDARD_COL_NAMES.ITEM_HIERARCHY).isin("830207006","830207007","830216013","830216014",
        "830303011","830316007","830316017")).persist()

    val spark = prodAttributes.sparkSession

    phraseWords = spark.read
      .option("header","true")
      .csv("/AnalysisExports/Jordan/PhrasesData/*")

    println("phrase words", phraseWords.count())
    phraseWords.show(false)
    phraseWords.groupBy(STANDARD_COL_NAMES.ITEM_HIERARCHY).count().show(false)
  }

  override def doTransformations(): Unit = {

    // The parallel collection runs categories concurrently on the driver, each starting its own
    // Spark jobs and parquet write.
    val bricksList = prodAttributes.select(STANDARD_COL_NAMES.ITEM_HIERARCHY).dropDuplicates()
      .collect().map(x=>x(0).toString).par

    val brickKeyCols = dfKeyCols.select(STANDARD_COL_NAMES.ITEM_HIERARCHY,"columns").collect()
      .map(x=>(x.getString(0),x.getAs[mutable.WrappedArray[String]](1))).toMap
    println("brickkeycols ",brickKeyCols.toList)

    // Builds a driver-side map from hierarchy value to its "word1 word2;word1-word2" strings, in
    // collected row order.
    val wordsPair = phraseWords.select(STANDARD_COL_NAMES.ITEM_HIERARCHY,"word1", "word2")
      .withColumn("from", concat_ws(" ", col("word1"), col("word2")))
      .withColumn("to", concat_ws("-", col("word1"), col("word2")))
      .withColumn("map",concat_ws(";",col("from"),col("to")))
      .select(STANDARD_COL_NAMES.ITEM_HIERARCHY,"map")
      .filter(col("map").isNotNull)
      .groupBy(STANDARD_COL_NAMES.ITEM_HIERARCHY)
      .agg(collect_list("map") as "mapslist")
      .select(STANDARD_COL_NAMES.ITEM_HIERARCHY,"mapslist")
      .collect()
      .map(x=>(x.getString(0),x.getAs[mutable.WrappedArray[String]](1)))
      .toMap

    bricksList.foreach(brick => {
      println("BRICK IS: ",brick)

      // Each entry is "word1 word2;word1-word2", e.g. "slim fit;slim-fit" becomes ("slim fit",
      // "slim-fit"). A brick with no phrase rows gets no pairs, so its features are kept as they are.
      val phraseSeqs = wordsPair.getOrElse(brick, Seq.empty[String]).map(x=>(x.split(";")(0),x.split(";")(1)))

      // A category missing from dfKeyCols makes this lookup throw, and an empty column list fails
      // at keyCols.head, aborting the run.
      val keyCols = brickKeyCols(brick)
      println("keycols are : ",keyCols.size," ; ",keyCols.toList)

      val phraseProducts = prodAttributes.filter(col(STANDARD_COL_NAMES.ITEM_HIERARCHY)===brick)
        .withColumn("features", concat_ws(" ", array(keyCols.head, keyCols.tail: _*)))
        .select(STANDARD_COL_NAMES.ITEM_HIERARCHY,STANDARD_COL_NAMES.ITEM_ID,"features")
        .filter(col("features").isNotNull)
        .withColumn("phrase",createPhrases(phraseSeqs)(col("features")))

      phraseProducts.show(false)
      DFToParquet.putDF(s"/AnalysisExports/Jordan/AfterPhrasesDataCompleteFeatures/$brick",phraseProducts)
    })
  }

  // Applies every (regex, replacement) pair in turn to the input text
  private def createPhrases(wordPairs: Seq[(String,String)]) = {
    // Pairs apply in list order, so an earlier rewrite can change what later patterns see, and
    // regex metacharacters in a word act as patterns.
    udf[String, String] { str =>
      wordPairs.foldLeft(str) {
        case (z,(regex,replacement)) =>
          z.replaceAll(regex,replacement)
      }
    }
  }

  /**
   * Output is already written per category inside doTransformations.
   */
  override def save(): Unit = {}
}
