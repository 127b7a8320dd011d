package ai.couture.obelisk.search.etl.conform

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, CSVToDF, DFToParquet}
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.search.Schemas.categoryStructFloat
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions._

object GenerateColourSynonyms extends ArgumentsSetterUtils with BaseBlocks {

  var coloursData: DataFrame = _
  var colourSynonyms: DataFrame = _
  var lemmatizerModelPath: String = ""
  
  var distanceThreshold: Int = _

  /**
   * For a given HEX code, this method converts it into an RGB format
   * @param hex: String (HEX Code)
   * @return RGB equivalent conversion
   */
  private def hexToRgb(hex: String): (Int, Int, Int) = {
    val hexNoHash = if (hex.startsWith("#")) hex.substring(1) else hex
    
    // Needs at least six hex digits after an optional '#'. Digits past six are ignored, and
    // shorter or non-hex input throws. "#FF8000" gives (255, 128, 0).
    val r = Integer.parseInt(hexNoHash.substring(0, 2), 16)
    val g = Integer.parseInt(hexNoHash.substring(2, 4), 16)
    val b = Integer.parseInt(hexNoHash.substring(4, 6), 16)
    
    (r, g, b)
  }

  /**
   * This method calculates the Euclidean distance between two RGB points
   */
  private val calculateColoursDistance: UserDefinedFunction = udf((color1: String, color2: String) => {
    val (r1, g1, b1) = hexToRgb(color1)
    val (r2, g2, b2) = hexToRgb(color2)

    val dr = r2 - r1
    val dg = g2 - g1
    val db = b2 - b1

    // Ranges from 0 to about 441.7, so any threshold above that keeps every pair of shades.
    math.sqrt(dr * dr + dg * dg + db * db).toFloat
  })

  override def load(): Unit = coloursData = CSVToDF.getDF(setInputPath("colours_with_hex_code"))

  /**
   * Used to set the constants given as arguments to the job
   */
  override def setArguments(): Unit = distanceThreshold = setArgument("distance_threshold", 100)

  /**
   * Pairs shades of the same base colour, keeps those closer than the threshold
   * and collects them as scored synonyms per shade
   */
  override def doTransformations(): Unit = {
    // The self-join also pairs each shade with itself, at distance 0 and score 1.0. With threshold
    // 100, distance 25 scores 0.75, and the strict filter keeps only scores above 0.
    colourSynonyms = coloursData.join(
      coloursData.select(col("base_color"), col("color_shade").as("synonym"), col("hex").as("synonym_hex")),
      Seq("base_color")
    )
      .withColumn("distance", calculateColoursDistance(col("hex"), col("synonym_hex")))
      .filter(col("distance") < distanceThreshold)
      .withColumn("score", round((lit(distanceThreshold) - col("distance")) / lit(distanceThreshold), 3))

    // Stripping everything but a-z merges shades that differ only in case, spaces or digits. The
    // descending sort orders by score first, so the closest synonym leads.
    colourSynonyms = colourSynonyms
      .withColumn("color_shade", regexp_replace(lower(col("color_shade")), "[^a-z]+", ""))
      .groupBy("color_shade")
      .agg(sort_array(collect_set(struct(col("score"), col("synonym"))
        .cast(categoryStructFloat)), asc = false).as("color_synonyms"))
  }

  override def save(): Unit =
    DFToParquet.putDF(setOutputPath("colours_with_synonyms", "ColoursWithSynonyms"), colourSynonyms)

}
