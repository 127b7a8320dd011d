/*
 * Spark helpers that build, trim and adjust per-key category lists, where each category is a
 * (score, name) pair and names take the form "l1 - sub". explodeCategories turns each row's
 * category array into one row per category. aggregateCategories then counts distinct products per
 * category and key, and cuts the resulting list with topPPercentile, takeProminantL1Categories, a
 * descending sort and a top-k slice. The remaining UDFs filter, normalise, round or blend those
 * lists with history. Lookup maps passed to the UDF factories are captured in the function
 * closures that Spark ships to executors.
 */
package ai.couture.obelisk.search.util

import ai.couture.obelisk.commons.maths.util.NumberUtils
import ai.couture.obelisk.commons.utils.arrayutil.{Array1D => ArrayUtil1D}
import ai.couture.obelisk.search.{Constants, Schemas}
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions.{broadcast, col, collect_list, countDistinct, explode, lit, sort_array, split, struct, typedLit, udf, when}
import org.apache.spark.sql.types._
import org.apache.spark.sql.{DataFrame, Row}

import scala.collection.mutable

object Categories {

  /**
   * Return df unified on l1l2 and l1l3 categories
   *
   */
  def unifyCategories(rightColumn: String)
                     (df: DataFrame): DataFrame = {
    import df.sparkSession.implicits._
    // Distinct triples keep duplicate input rows from adding repeated arrays to the collect_list
    // below.
    val tokensUpdated = df.select(rightColumn, Constants.L1L2_CATEGORY, Constants.L1L3_CATEGORY).distinct()

    // For each key, collect_list gathers every l1l2 array seen with that key into one array of
    // arrays, which keepHighestFloat then turns into the single column value.
    val rL1L2 = tokensUpdated
      .groupBy(rightColumn)
      .agg(collect_list(Constants.L1L2_CATEGORY).as(Constants.L1L2_CATEGORY))
      .withColumn(Constants.L1L2_CATEGORY, Array2D.keepHighestFloat(col(Constants.L1L2_CATEGORY)))
    val rL1L3 = tokensUpdated
      .groupBy(rightColumn)
      .agg(collect_list(Constants.L1L3_CATEGORY).as(Constants.L1L3_CATEGORY))
      .withColumn(Constants.L1L3_CATEGORY, Array2D.keepHighestFloat(col(Constants.L1L3_CATEGORY)))

    // The old category columns are dropped before each join so the joined aggregate does not clash
    // with them. The inner equality join loses rows whose key is null.
    df
      .drop(Constants.L1L2_CATEGORY)
      .join(rL1L2, Seq(rightColumn), joinType = "inner")
      .drop(Constants.L1L3_CATEGORY)
      .join(rL1L3, Seq(rightColumn), joinType = "inner")

  }

  /**
   * Check whether the category contains the word, directly, through its plural mapping
   * or through one of its splitted forms
   */
  private def categoryContainsWord(category: String,
                                   word: String,
                                   pluralMappings: Map[String, String],
                                   splittedMappings: Map[String, Seq[Seq[String]]]): Boolean = {
    // Tokens come from two forms of the name. Hyphens not surrounded by spaces are removed in the
    // first form, and the raw form is split as is, so "men - t-shirts" yields men, tshirts, t and
    // shirts.
    val categoryTokens = category.replaceAll("-(?!\\s)|(?<!\\s)-", "").split("\\W+") ++ category.split("\\W+")
    // Three routes match a word: a direct token hit, the word's plural-mapping value as a token,
    // or a regex search of the whole name. For the search, each split form's words are joined by
    // "[a-z,&\s]+" and the forms by "|", so Seq(Seq("t","shirt")) searches "t[a-z,&\s]+shirt"
    // anywhere in the name.
    categoryTokens.contains(word) ||
      (pluralMappings.contains(word) && categoryTokens.contains(pluralMappings.get(word).fold("")(x => x))) ||
      ((splittedMappings contains word) && (splittedMappings.getOrElse(word, Seq(Seq.empty)).map(_.mkString("[a-z,&\\s]+")).mkString("|").r findAllIn category).nonEmpty)
  }

  /**
   * Filter out the categories from potential categories for the given word
   */
  def filterCategoriesForCategoryWords(
                                        l1l2Tol1l3: Map[String, Seq[(Float, String)]],
                                        l1l3Tol1l2: Map[String, Seq[(Float, String)]],
                                        pluralMappings: Map[String, String],
                                        splittedMappings: Map[String, Seq[Seq[String]]]
                                      ): UserDefinedFunction = {

    // Returns a pair (l1l2 list, l1l3 list) built from rows whose field 1 is the category name.
    // Only the name is matched; scores pass through untouched.
    udf((word: String, l1l2categories: Seq[Row], l1l3categories: Seq[Row]) => {
      var filteredCategories: (Seq[Row], Seq[Row]) = null
      // Canonical form, used for every comparison below: "T-Shirt" becomes "tshirt".
      val wordcanonical = word.toLowerCase.replaceAll("\\W+", "")
      var l1l2categoriesContainWord = l1l2categories
        .filter(x => categoryContainsWord(x.getString(1).toLowerCase, wordcanonical, pluralMappings, splittedMappings))
      var l1l3categoriesContainWord = l1l3categories
        .filter(x => categoryContainsWord(x.getString(1).toLowerCase, wordcanonical, pluralMappings, splittedMappings))
      // When neither list mentions the word, both lists come back unchanged, so filtering never
      // empties a pair that had no match.
      if (l1l2categoriesContainWord.isEmpty && l1l3categoriesContainWord.isEmpty)
        filteredCategories = (l1l2categories, l1l3categories)
      else if (l1l2categoriesContainWord.nonEmpty && l1l3categoriesContainWord.isEmpty) {
        var l1l3categoriesAllowed: Set[String] = Set.empty
        l1l2categoriesContainWord.foreach(x => l1l3categoriesAllowed ++= l1l2Tol1l3.getOrElse(x.getString(1), Seq.empty).map(_._2).toSet)
        l1l3categoriesContainWord = l1l3categories.filter(x => l1l3categoriesAllowed.contains(x.getString(1)))
        filteredCategories = (l1l2categoriesContainWord, l1l3categoriesContainWord)
      } else if (l1l2categoriesContainWord.isEmpty && l1l3categoriesContainWord.nonEmpty) {
        var l1l2categoriesAllowed: Set[String] = Set.empty
        l1l3categoriesContainWord.foreach(x => l1l2categoriesAllowed ++= l1l3Tol1l2.getOrElse(x.getString(1), Seq.empty).map(_._2).toSet)
        l1l2categoriesContainWord = l1l2categories.filter(x => l1l2categoriesAllowed.contains(x.getString(1)))
        filteredCategories = (l1l2categoriesContainWord, l1l3categoriesContainWord)
      } else {
        var l1l2categoriesAllowed: Set[String] = Set.empty
        var l1l3categoriesAllowed: Set[String] = Set.empty
        val l1l3allCategories = l1l3categoriesContainWord.map(_.getString(1)).toSet
        l1l3allCategories.foreach(x => l1l2categoriesAllowed ++= l1l3Tol1l2.getOrElse(x, Seq.empty).map(_._2).toSet)
        l1l2categoriesContainWord.foreach(x => {
          val temp = l1l2Tol1l3.getOrElse(x.getString(1), Seq.empty).map(_._2).toSet
          // Despite its name, overlaps is true when the mapped l1l3 set shares no name with the
          // matched l1l3 names, and then the whole mapped set is added without the text check.
          val overlaps = temp.intersect(l1l3allCategories).isEmpty
          var skip = false
          if (!overlaps) {
            // When the mapped l1l3 names do include a matching one, this l1l2's l1l3 list is added
            // only if its text after the first "-" matches the lowercased word with non-word
            // characters stripped. A name without "-" makes index 1 throw.
            if (x.getString(1).split("-", 2)(1).trim.toLowerCase.replaceAll("\\W+", "") != wordcanonical) {
              skip = true
            }
          }
          if (!skip)
            l1l3categoriesAllowed ++= temp
        })

        // The union through sets drops duplicate rows, but the resulting order is not the input
        // order.
        l1l3categoriesContainWord = l1l3categoriesContainWord.toSet
          .union(l1l3categories.filter(x => l1l3categoriesAllowed.contains(x.getString(1))).toSet).toSeq
        l1l2categoriesContainWord = l1l2categoriesContainWord.toSet
          .union(l1l2categories.filter(x => l1l2categoriesAllowed.contains(x.getString(1))).toSet).toSeq
        filteredCategories = (l1l2categoriesContainWord, l1l3categoriesContainWord)
      }
      filteredCategories
    }, Schemas.combinedCategories)
  }

  /**
   * Take top P percentile categories for each l1 category wise
   */
  def topPPercentile: UserDefinedFunction = udf((categories: Seq[Row], p: Float) => {
    // Groups by l1 code, the text before the first " - ". The default value lets the first append
    // to a code start from an empty sequence.
    val l1Category = new mutable.HashMap[String, Seq[(Float, String)]]().withDefaultValue(Seq.empty)
    categories.foreach(category => {
      val l1code = category.getString(1).split(" - ")(0)
      l1Category(l1code) = l1Category(l1code) :+ (category.getFloat(0), category.getString(1))
    })
    var filteredCategories: Seq[(Float, String)] = Seq.empty
    l1Category.values.foreach(subCategories_ => {
      // Tuples sort by score, then by name, so after reversing, equal scores fall in descending
      // name order.
      val subCategories = subCategories_.sorted.reverse
      val totalCount = subCategories.map(_._1).sum
      var i = 0;
      var coverage = 0.0f
      // Takes the top entries until their running sum reaches p of the group total. With scores 5,
      // 3, 2 and p 0.6, the bound is 6: after 5 the sum is still under it, after 3 it is 8, so two
      // entries are kept. With p or the total at zero, nothing is kept.
      while (i < subCategories.size && coverage < p * totalCount) {
        coverage += subCategories(i)._1
        i += 1
      }
      filteredCategories = filteredCategories ++ subCategories.take(i)
    })
    filteredCategories
  }, Schemas.categorySchemaFloat)

  /**
   * Keep the l1 categories whose share of the total count reaches their percentile threshold,
   * along with those sharing a sub category with such a dominant l1 category
   */
  def takeProminantL1Categories: UserDefinedFunction = udf((categories: Seq[Row], p: Int) => {
    // p is an integer scale. An l1 group passes when its share of the total score is at least p *
    // l1Percentile(l1) / 10000; for example p 50 and a percentile of 20 give 0.1.
    val l1Category = new mutable.HashMap[String, Seq[(Float, String)]]().withDefaultValue(Seq.empty)
    val totalCount = categories.map(_.getFloat(0)).sum
    categories.foreach(category => {
      val l1code = category.getString(1).split(" - ")(0)
      l1Category(l1code) = l1Category(l1code) :+ (category.getFloat(0), category.getString(1))
    })
    var filteredCategories: Seq[(Float, String)] = Seq.empty
    var dominantCategory: Set[String] = Set.empty
    l1Category.foreach(x => {
      val subCategoriesCount = x._2.map(_._1).sum
      if (subCategoriesCount / totalCount >= p * Constants.l1Percentile(x._1) / 10000.0)
        // The first pass only records the sub names (the text after " - ") of passing groups. The
        // second pass also keeps any group sharing such a sub name, so "b - shirts" survives when
        // "a - shirts" dominates.
        dominantCategory = dominantCategory.union(x._2.map(_._2.split(" - ")(1)).toSet)
    })
    l1Category.foreach(x => {
      val (k, v) = x
      val subCategoriesCount = v.map(_._1).sum
      if (subCategoriesCount / totalCount >= p * Constants.l1Percentile(k) / 10000.0 ||
        v.map(_._2.split(" - ")(1)).toSet.intersect(dominantCategory).nonEmpty) {
        filteredCategories = filteredCategories ++ v
      }
    })
    filteredCategories
  }, Schemas.categorySchemaFloat)

  /**
   * Rows with a negatable attribute name, or whose value contains the negatable marker, get an
   * empty array. explode emits no row for an empty array, so those rows leave the output.
   */
  def explodeCategories(category: String,
                        attributeValueCol: String = "attributevalue")
                       (df: DataFrame): DataFrame = {
    import df.sparkSession.implicits._
    df
      .withColumn(category, when((col("attributename") isin (Constants.NEGATABLE_ENTITIES_FOR_DERIVING_CATEGORIES: _*)) ||
        (col(attributeValueCol) contains Constants.NEGATABLE_ENTITY_VALUE_FOR_DERIVING_CATEGORIES), typedLit(Seq.empty[String]))
        .otherwise(col(category)))
      .withColumn(category, explode(col(category)))
  }

  def aggregateCategories(primaryCol: String,
                          category: String,
                          maxCategories: Int,
                          minL1Percentile: Int,
                          l1Tokens: Seq[String],
                          l1Col: String = "")
                         (df: DataFrame): DataFrame = {
    // An empty l1Col means the primary column doubles as the l1 column, and distinct then groups
    // on it once.
    val l1ColFinal = if (l1Col == "") primaryCol else l1Col
    val groupByCols = Seq(primaryCol, l1ColFinal).distinct
    // The count of distinct products becomes the struct's first field, so the later descending
    // sort_array orders by count first and name second. Keys whose l1 value is in l1Tokens skip
    // the percentile cut, and the untrimmed list stays in the "_original" column.
    df
      .groupBy(category, groupByCols: _*)
      .agg(countDistinct(Constants.PRODUCT_ID).cast(FloatType).as("count"))
      .withColumn(category, struct("count", category).cast(Schemas.categoryStructFloat))
      .groupBy(groupByCols.head, groupByCols.tail: _*)
      .agg(collect_list(category).as(s"${category}_original"))
      .withColumn(category,
        when(col(l1ColFinal) isin (l1Tokens: _*), col(s"${category}_original"))
          .otherwise(topPPercentile(col(s"${category}_original"), lit(Constants.SIGMA_2_PERCENTILE))))
      .withColumn(
        category,
        takeProminantL1Categories(col(category), lit(minL1Percentile)))
      .withColumn(category, sort_array(col(category), asc = false))
      .withColumn(category, ArrayUtil1D.sliceTopK[Schemas.categorySchemaFloatClass].apply(col(category), lit(maxCategories)))
  }

  /**
   * Maps each category word to the number of distinct products whose category text, split on
   * non-word characters, contains it. The right join keeps words with no product, and
   * countDistinct gives them 0. The result is collected to the driver.
   */
  def generateCategoryFrequencies(transpose: DataFrame, rightwords: DataFrame): Map[String, Int] = {
    val catWords = rightwords.filter(col("is_category") === true ).select("rightword").distinct
    transpose
        .select("categories", Constants.PRODUCT_ID)
        .distinct
        .join(broadcast(catWords), ArrayUtil1D.arrayContainsAnotherCol[String].apply(split(transpose("categories"), "\\W+"), catWords("rightword")), "right")
        .groupBy("rightword")
        .agg(countDistinct(Constants.PRODUCT_ID))
        .collect.map(row => row.getString(0) -> row.getLong(1).toInt).toMap
  }

  /**
   * Divides each score by the name's total from the map and rounds to 4 places. A name missing
   * from the map is divided by 0.0f, which gives Infinity or NaN, not an exception.
   */
  def normalizeCategoryScore(categoryCountMap: scala.collection.Map[String, Float]): UserDefinedFunction = {
    udf((categories: Seq[Row]) => {
      var updated: Seq[(Float, String)] = Seq.empty
      categories.foreach(c => {
        val div = categoryCountMap.getOrElse(c.getString(1), 0.0f)
        updated = updated :+ (NumberUtils.roundToDecimalPlaces(c.getFloat(0) / div, 4), c.getString(1))
      })
      updated
    }, Schemas.categorySchemaFloat)
  }

  def addHistoryCategories(allCategories: Seq[String]): UserDefinedFunction = {
    // Blends current scores with history scores by weight and keeps only blends strictly above the
    // threshold. History-only names must also be in the suggested set.
    udf((categories: Seq[Row], allowedCategories: Seq[String], historyCategories: Seq[Row], threshold: Float, coutureWeight: Float, historyCount: Int, tokenType: String) => {
      var suggestedCategories = allowedCategories
      var curCategoryNames = categories.map(_.getString(1)).toSet
      var historyCategoryNames = historyCategories.map(_.getString(1)).toSet


      // Splits names into three disjoint sets: both sources, current only and history only, so
      // each name is scored exactly once.
      val commonCategoryNames = curCategoryNames intersect historyCategoryNames
      curCategoryNames = curCategoryNames diff commonCategoryNames
      historyCategoryNames = historyCategoryNames diff commonCategoryNames

      var updated: Seq[(Float, String)] = Seq.empty

      val oldCategoriesScores = new mutable.HashMap[String, Float]
      categories.foreach(c => oldCategoriesScores(c.getString(1)) = c.getFloat(0))
      val newCategoriesScores = new mutable.HashMap[String, Float]
      historyCategories.foreach(c => newCategoriesScores(c.getString(1)) = c.getFloat(0))


      var new_threshold = threshold
      var weight = coutureWeight
      // Above 5000 history, a weak history (top score 0.3 or lower) for a token type outside the
      // listed three lowers the threshold and opens suggestions to every category. With weight 0.7
      // and threshold 0.1, the threshold becomes 0.03. Otherwise the weight flips, so history gets
      // the larger share. maxBy throws if historyCategories is empty here.
      if (historyCount > 5000) {
        if (newCategoriesScores.maxBy(_._2)._2 <= 0.3 && !(List("entity", "comparator", "stopword") contains tokenType)) {
          new_threshold = threshold * (1 - weight)
          suggestedCategories = allCategories
        }
        else {
          weight = 1 - weight
        }
      }
      historyCategoryNames.foreach(c => if (suggestedCategories contains c) {
        val score = newCategoriesScores(c) * (1 - weight)
        if (score > new_threshold)
          updated = updated :+ (score, c)
      })
      commonCategoryNames.foreach(c => {
        // With weight 0.7, an old score of 0.5 and a history score of 0.2 blend to 0.35 + 0.06 =
        // 0.41.
        val score = oldCategoriesScores(c) * weight + newCategoriesScores(c) * (1 - weight)
        if (score > new_threshold)
          updated = updated :+ (score, c)
      })
      curCategoryNames.foreach(c => {
        val score = oldCategoriesScores(c) * weight
        if (score > new_threshold)
          updated = updated :+ (score, c)
      })
      updated
    }, Schemas.categorySchemaFloat)
  }

  def filterBasedOnL1Cat: UserDefinedFunction = {
    udf((l1token: String, l1l2categories: Seq[Row], categories: Seq[Row], l1synonyms: Seq[Seq[String]]) => {
      if (l1synonyms != null) {
        // The match set holds the first entry of each synonym group, the l1 token, and the
        // lowercased l1 part of each l1l2 name. A category is kept if any word of its name,
        // hyphens turned into spaces, is in the set. Null synonyms leave categories unfiltered.
        val syn = (l1synonyms.map(_.head).toSet + l1token) ++ l1l2categories.map(_.getString(1).split("-")(0).trim().toLowerCase()).toSet
        categories.filter(x => (syn intersect x.getString(1).replaceAll("-", " ").toLowerCase().split("\\s+").toSet).nonEmpty)
      } else categories
    }, Schemas.categorySchemaFloat)
  }

  /**
   * Rounds each score to 3 decimal places and keeps names and order unchanged.
   */
  def reduceSeqOfTuplePrecision: UserDefinedFunction = udf((arr: Seq[Row]) => {
    arr.map(x => (NumberUtils.roundToDecimalPlaces(x.getFloat(0), 3), x.getString(1)))
  }, Schemas.categorySchemaFloat)

}
