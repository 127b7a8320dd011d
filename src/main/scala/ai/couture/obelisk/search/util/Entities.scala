/*
 * Builds and reshapes per-token entity arrays in Spark DataFrames, where each entity is a (score,
 * count, attribute name) struct cast to entitiesSchema. computeEntitiesPerCategory counts products
 * per token and attribute, turns the counts into shares of the token total, keeps solr entity
 * types through collectSolrEntities and rescales them with normalise. modifyDefaultEntities merges
 * per-category results with aggregateEntities, and the brand helpers then set flags, filter tokens
 * or reorder entries. Sorting ties on score and count are broken by entityPriority.
 */
package ai.couture.obelisk.search.util

import ai.couture.obelisk.commons.maths.util.NumberUtils
import ai.couture.obelisk.search.Constants._
import ai.couture.obelisk.search.Schemas.entitiesSchema
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions.{col, collect_list, concat, countDistinct, explode, from_json, lit, max, round, size, sort_array, split, struct, sum, udf, when}
import org.apache.spark.sql.types.FloatType
import org.apache.spark.sql.{DataFrame, Row}

import scala.collection.mutable
import scala.util.control.Breaks.breakable

/**
  * collection of utilities to deal with entities
  */
object Entities {

  /**
   * Tie-breaker for sorting: at equal score and count, a lower number comes first, and any name
   * not listed ranks 10.
   */
  private val entityPriority = mutable.HashMap[String, Int](
    L1L2_CATEGORY -> 1,
    L1L3_CATEGORY -> 2,
    ADDITIONAL_CATEGORY_COLUMN -> 3,
    BRAND_COLUMN -> 4
  )

  /**
    * creates a udf to normalise the score array in descending order
    */
  def normalise: UserDefinedFunction =
    udf((entities: Seq[Row]) => {
      val entitiesTypeCasted = entities.map(x => (x.getFloat(0), x.getFloat(1), x.getString(2)))
      // Scores are divided by their sum and rounded to 5 decimals, so scores 0.3 and 0.1 become
      // 0.75 and 0.25.
      val denom = entitiesTypeCasted.map(x => x._1).sum
      // Orders by score descending, then count descending, then entityPriority ascending.
      entitiesTypeCasted
        .map(x => (
          Math.round(100000.0 * x._1 / denom) / 100000.0.toFloat,
          x._2,
          x._3))
        .sortBy(x => (-x._1, -x._2, entityPriority.getOrElse(x._3, 10)))
    }, entitiesSchema)

  /**
   * Rounds only the score to 3 decimals (0.12345 becomes 0.123); count, name and order are kept.
   */
  def reducePrecision: UserDefinedFunction = udf((categories: Seq[Row]) =>
    categories.map(cat => {
      (Math.round(1000.0 * cat
        .getFloat(0)) / 1000.0.toFloat, cat.getFloat(1), cat.getString(2))
    }), entitiesSchema)

  /**
    * keeps the solr entities; once an entity is skipped, the following ones
    * are kept only if their score reaches the next best fraction of the top score
    */
  def collectSolrEntities:UserDefinedFunction = udf((entities: Seq[Row], isFullBrand:Boolean, fractionNextBest:Float) => {
    val entitiesFiltered = new mutable.ArrayBuffer[(Float, Float, String)]
    // Turns true at the first entity that is not kept, and from then on every later entity must
    // also pass the score cut.
    var considerNextBest = false
    // Local copy because it is shrunk for brand entities in full-brand rows.
    var fractionNB = fractionNextBest
    breakable {
      for (i <- entities.indices) {
        var scoreFinal = entities(i).getFloat(0)
        if (isFullBrand) {
          if( entities(i).getString(2) == BRAND_COLUMN) {
            // Each brand entity in a full-brand row divides the cut by 100 (0.5 becomes 0.005), so
            // later entities pass more easily, and the brand itself is kept with score 1.0.
            fractionNB = fractionNB * 0.01.toFloat
            scoreFinal = 1.0.toFloat
          }
        }
        // The cut compares the entity's original score with the original score of the first
        // entity, e.g. a head of 0.6 and a fraction of 0.5 require at least 0.3.
        if (SOLR_ENTITIES.contains(entities(i).getString(2)) &&
          (!considerNextBest ||
            entities(i).getFloat(0) >= fractionNB * entities.head.getFloat(0))) {
          val ff = (scoreFinal,
            entities(i).getFloat(1),
            entities(i).getString(2))

          entitiesFiltered += ff
        } else {
          considerNextBest = true
        }
      }
    }
    // Sorting the tuples ascending and reversing gives score descending, then count descending,
    // then name in reverse order.
    entitiesFiltered.sorted.reverse

  }, entitiesSchema)

  /**
   * The input needs the token column, is_full_brand and attributename, plus either a count column
   * or PRODUCT_ID; the result holds one row per token (and category), with the token column
   * renamed to token.
   */
  def computeEntitiesPerCategory(rightTokenCol: String, categoryCol: String, nextBestFraction: Float = NEXT_BEST_FRACTION)(rightWordsWithEntities: DataFrame): DataFrame = {
    var groupByCols = Seq(rightTokenCol, "is_full_brand")
    var finalCols = Seq(rightTokenCol, "all_entities", "entities")
    var ret = rightWordsWithEntities
    // derive the category from the category column when given
    if (categoryCol != null) {
      // The category is the second piece of the " - " split.
      ret = ret.withColumn("category", split(col(categoryCol), " - ").getItem(1))
      groupByCols = groupByCols :+ "category"
      finalCols = finalCols :+ "category"
    }

    // Uses the summed count column when it exists, otherwise counts distinct products.
    if (ret.columns.contains("count"))
      ret = ret.groupBy((groupByCols :+ "attributename").map(col): _*)
        .agg(sum("count").cast(FloatType).as("product_count"))
    else
      ret = ret.groupBy((groupByCols :+ "attributename").map(col): _*)
      .agg(countDistinct(PRODUCT_ID).cast(FloatType).as("product_count"))
    // Each attribute's share of its group total is rounded to 5 decimals, so counts 3 and 1 give
    // 0.75 and 0.25.
    ret = ret
      .groupBy(groupByCols.map(col): _*)
      .agg(
        sum(col("product_count")).as("total"),
        collect_list(struct(col("product_count"), col("attributename"))).as("entities"))
      // calculate attribute_value = count / total
      .withColumn("entities", explode(col("entities")))
      .withColumn("attribute_value", round(col("entities").getField("product_count") / col("total"), 5).cast(FloatType))
    // Dropping is_full_brand from the keys merges rows that differ only in that flag, and max
    // makes it true if any merged row had it true.
    ret = ret
      .groupBy(groupByCols.filterNot(_ == "is_full_brand").map(col): _*)
      .agg(collect_list(struct(
        col("attribute_value"),
        col("entities").getField("product_count"),
        col("entities").getField("attributename"))).cast(entitiesSchema).as("entities"),
           max("is_full_brand").as("is_full_brand"))
    // Sorting the structs descending orders by score first. Categorical entities replace the full
    // list only when there is at least one and the top one scores at least 0.05; tokens left
    // without entities are filtered out.
    ret = ret
      .withColumn("entities", sort_array(col("entities"), asc = false))
      .withColumn("all_entities", col("entities"))
      // prepare categorical entities
      .withColumn("categorical_entities", CATEGORY_FILTER_STRUCT(col("all_entities")).cast(entitiesSchema))
      .withColumn("c_entities",
        when(size(col("categorical_entities")) =!= 0 && col("categorical_entities")(0)("attribute_value") >= 0.05, col("categorical_entities"))
        .otherwise(col("all_entities")))

      .withColumn("c_entities", collectSolrEntities(col("c_entities"), col("is_full_brand"), lit(nextBestFraction)))
      .filter(size(col("c_entities")) > 0)
      .withColumn("entities", normalise(col("c_entities")))
      .select(finalCols.map(col): _*)
    ret.withColumnRenamed(rightTokenCol, "token")
  }

  /**
    * calculates attribute values (popularity) and adds to the struct
    */
  def computeAndAddAttributeValue: UserDefinedFunction = udf((arr: Seq[Row], count: Int) =>
    arr
      // first two elements are attribute_count, attribute_name
      .map(x => (x.getFloat(0), x.getString(1)))
      // compute attribute_value
      .map(x => (NumberUtils.roundToDecimalPlaces(x._1 / count, 4), x._1, x._2))
    , entitiesSchema
  )

  /**
    * adds entities for phrases made of `rightword` and `next_word`:
    * the entities of `rightword` whose names contain `next_word`
    * (or its translation) are kept with score 1.0
    *
    * @param rightwords precomputed entities of the right words
    * @param df         phrases with `rightword`, `next_word` and `count`
    * @return
    */
  def addEntitiesForDerivedPhrase(rightwords: DataFrame,
                                  transpose: DataFrame)(df: DataFrame): DataFrame = {

    // Keeps, for each right word, only the names of its solr-type entities, and drops words that
    // have none.
    val rEntities = rightwords.select(col("rightword"),
      ai.couture.obelisk.commons.utils.arrayutil.Array1D.intersectArrayWithCol(SOLR_ENTITIES).apply(col("all_entities")("attribute_name")).as("entities"))
      .filter(size(col("entities")) =!= 0)

    // The translated next word is tried only when the raw word matches no entity.
    val entities = df.select("rightword", "next_word", "count")
      .join(rEntities, Seq("rightword"), "inner")
      // if `next_word` matches no entity, its translation is checked against `entities`
      .withColumn("next_word_translated", attributeTranslation(col("next_word")))
      .withColumn("entity",
        strContainsInArray(col("entities"), col("next_word")))
      .withColumn("entity",
        when(size(col("entity")) === 0 && col("next_word_translated").isNotNull,
          strContainsInArray(col("entities"), col("next_word_translated"))
        ).otherwise(col("entity")))
      // rows without any entity are dropped by explode
      .withColumn("entity", explode(col("entity")))
      // skip entities that contain the whole phrase
      .filter(!col("entity").contains(concat(col("rightword"), col("next_word"))))
      // now `entity` contains the found entity in the `next_word`,
      // scored with 1.0
      .groupBy("rightword", "next_word")
      .agg(collect_list(struct(lit(1.0.toFloat), col("count"), col("entity")))
        .cast(entitiesSchema).as("entities"))
    // The inner join drops phrases for which no entity was found.
    df.join(entities, Seq("rightword", "next_word"), "inner")
  }

  // UDF functions
  /**
    * find the array elems containing the string column
    * et: female, arr: [ "brick_female", "sport_casual" ]
    * --> output: [ "brick_female" ]
    */
  private val strContainsInArray: UserDefinedFunction =
    // Before the containment check, the listed suffixes and words are removed from each element,
    // so "brick_female" is tested as "_female".
    udf[Seq[String], Seq[String], String]((arr: Seq[String], value: String) => {
      var result: Seq[String] = Nil
      // A null array gives an empty result.
      if (arr != null) {
        arr.foreach((a: String) =>
          if (a.replaceAll("_en_string_mv|_string_mv|brick|vertical|type", "")
            .contains(value)) {
            result = result :+ a
          })
      }
      result
    })

  def aggregateEntities:UserDefinedFunction = udf((entities: Seq[Seq[Row]]) => {
    // Counts are summed per attribute name across all inner arrays, and the sum is used as both
    // score and count, so brand counts 2 and 3 with color 5 become brand 5 and color 5.
    val aggregatedEntities = entities.flatten
      .map(x => (x.getFloat(0), x.getFloat(1), x.getString(2)))
      .groupBy(_._3)
      .mapValues(_.foldLeft(0.0.toFloat)(_ + _._2)).toSeq
      .map(x => (x._2, x._2, x._1))
    // Same scaling and ordering as normalise, so the example above ends as 0.5 each.
    val denom = aggregatedEntities.map(x => x._1).sum
    aggregatedEntities
      .map(x => (
        Math.round(100000.0 * x._1 / denom) / 100000.0.toFloat,
        x._2,
        x._3))
      .sortBy(x => (-x._1, -x._2, entityPriority.getOrElse(x._3, 10)))
  }, entitiesSchema)

  /**
   * Flags are replaced with those from tokenProperties, and the inner join drops tokens it lacks.
   * A token whose top entity is the brand survives only if it is a full or pure brand.
   */
  def modifyEntitiesForBrandTokens(tokenProperties: DataFrame, tokenCol:String)(df: DataFrame): DataFrame = {
    df.drop("is_full_brand", "is_pure_brand")
      .join(tokenProperties.select(tokenCol, "is_full_brand", "is_pure_brand"), tokenProperties(tokenCol) === df("token"), "inner")
      .filter(col("entities")(0)("attribute_name") =!= BRAND_COLUMN || col("is_full_brand") === true || col("is_pure_brand") === true)
      .drop(tokenProperties(tokenCol))
  }

  def modifyDefaultEntities(perCategoryEntities: DataFrame, tokenCol:String)(df: DataFrame): DataFrame = {
    // Collects every per-category array of a token and merges each list, persisting the result
    // before the join.
    val newEntities = perCategoryEntities
      .groupBy("token")
      .agg(collect_list(col("all_entities")).as("all_entities"),
        collect_list(col("entities")).as("entities"))
      .withColumn("entities", aggregateEntities(col("entities")))
      .withColumn("all_entities", aggregateEntities(col("all_entities")))
      .transform(Persist.persistToHDFS)

    // The left join keeps every row, and tokens without merged entities get empty arrays parsed
    // from "[]".
    df.drop("entities", "all_entities")
      .join(newEntities, df(tokenCol) === newEntities("token"), "left")
      .drop(newEntities("token"))
      .withColumn("entities",
        when(col("entities").isNull, from_json(lit("[]"), entitiesSchema))
          .otherwise(col("entities")))
      .withColumn("all_entities",
        when(col("all_entities").isNull, from_json(lit("[]"), entitiesSchema))
          .otherwise(col("all_entities")))
  }

  /**
   * True only when the single entity in entities is the brand and the brand's score in
   * all_entities exceeds the threshold.
   */
  def populatePureBrandFlag(threshold: Float = 0.8.toFloat)(df: DataFrame): DataFrame = {
    df
     .withColumn("is_pure_brand",
       when(col("entities")(0)("attribute_name") === BRAND_COLUMN  &&
         size(col("entities")) === 1 &&
         getBrandEntityScore(col("all_entities")) > threshold ,true)
         .otherwise(false))
  }

  private val getBrandEntityScore:UserDefinedFunction = udf{( entities:Seq[Row]) => {
    val entitiesTypeCasted = entities.map(x => (x.getFloat(0), x.getFloat(1), x.getString(2)))
    // Reads the score of the first entry named BRAND_COLUMN.
    entitiesTypeCasted.filter(x => x._3 == BRAND_COLUMN)(0)._1
  }}

  // this will limit number of entity fields in solr indexes
  def renameBrandAndColor:UserDefinedFunction = udf((entities: Seq[Row]) => {
    // An empty array stays empty.
    if (entities.isEmpty)
      Seq.empty[(Float, Float, String)]
    else {
      // A null name becomes "unknown", "brand" and "color" get their index field names, and every
      // other name is kept.
      entities.map(x => (x.getFloat(0), x.getFloat(1), Option(x.getString(2))
        .map {
          case "brand" =>  "brand_string_mv"
          case "color" =>  "brickprimarycolor_en_string_mv"
          case _@v => v }
        .getOrElse("unknown")))
    }
  }, entitiesSchema)


  /**
    * Move brand to top of the entities struct if its score is within the threshold
    */
  def prioritiseBrands:UserDefinedFunction = udf((entities: Seq[Row]) => {
    val threshold = 0.90
    if (entities.isEmpty)
      Seq.empty[(Float, Float, String)]
    else {
      val names = entities.map(x => x.getString(2))
      val scores = entities.map(x => x.getFloat(0))
      if (names.contains("brand")) {
        val brandIndex = names.indexOf("brand")
        // The brand moves to the front when its score is at least 90% of the first entity's score:
        // with a top of 0.5, a brand at 0.46 passes (cut 0.45). Every entry named "brand" moves,
        // and the other entries keep their order.
        if( brandIndex >= 0 && scores(brandIndex) >= threshold * scores.headOption.getOrElse(0.0.toFloat)){
          (entities.filter(x => x.getString(2) == "brand") ++ entities.filter(x => x.getString(2) != "brand"))
            .map(x=> (x.getFloat(0), x.getFloat(1), x.getString(2)))
        } else {
          entities.map(x=> (x.getFloat(0), x.getFloat(1), x.getString(2)))
        }
      } else {
        entities.map(x=> (x.getFloat(0), x.getFloat(1), x.getString(2)))
      }
    }
  }, entitiesSchema)

}
