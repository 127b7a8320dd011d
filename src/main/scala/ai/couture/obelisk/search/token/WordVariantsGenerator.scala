package ai.couture.obelisk.search.token

import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.nlp.semanticsearch.TypoGeneration
import ai.couture.obelisk.search.{Constants => SearchConstants}
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

object WordVariantsGenerator {

  private val generateSpellVariants = udf {
    word: String =>
      TypoGeneration.generateAllTypoVariants(word)
  }

  /**
    * Generate variants of type
    * Array[Wordvariant, Variant_type]
    *
    * @param rightWordCol column holding the right word
    * @param rightwords   frame with the right words
    * @return one row per variant, with columns "wrongword" and "variant_type"
    */
  def generateSpellVariants(rightWordCol: String)(rightwords: DataFrame): DataFrame = {
    rightwords
      .withColumn("spell_variants",
        when(length(col(rightWordCol)) >= SearchConstants.MIN_RIGHTWORD_LENGTH_TO_GENERATE_VARIANTS
          && !col(rightWordCol).rlike(Constants.REGEX_PATTERN.IS_FLOAT),
          generateSpellVariants(col(rightWordCol)))
          .otherwise(array(array(col(rightWordCol), lit("rightword")))))

      .withColumn("wrongword", explode(col("spell_variants")))
      .withColumn("variant_type", col("wrongword").getItem(1))
      .withColumn("wrongword", col("wrongword").getItem(0))
      .filter(!col("wrongword").rlike(Constants.REGEX_PATTERN.IS_FLOAT) || col("variant_type").===("rightword"))
      .drop("spell_variants")
  }
}
