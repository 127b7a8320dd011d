package ai.couture.obelisk.search.util

import ai.couture.obelisk.commons.utils.arrayutil.{Array1D => ArrayUtil1D, Array2D => ArrayUtil2D}
import ai.couture.obelisk.search.Constants._
import ai.couture.obelisk.search.Schemas.{categorySchemaFloat, _}
import ai.couture.obelisk.commons.{Constants => CommonConstants}
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.{DataFrame, Row}
import org.apache.spark.sql.functions.{col, expr, _}
import org.apache.spark.sql.types.FloatType

object Synonyms {

  /**
    * A UDF to add dummy score to a list of string.
    */
  val addDummyScore: UserDefinedFunction = udf((arr: Seq[String], score: Float) => {
    // Score comes first to match the (count, value) struct order used elsewhere in this object.
    arr.map(x => (score, x))
  })

  /**
   * The returned tuple becomes a struct with fields _1 (shared count as Float), _2 and _3
   * (deduplicated names); filterBasedOnCategoryOverlap reads them by those names.
   */
  private val intersectCategories = udf((a: Seq[Row], b: Seq[Row]) => {
    //     Takes two arrays of structs : (count, category) to produce common_cat_count, complete_category_list_a, complete_category_list_b
    val A = a.map(x => x.getString(1).split(" - ")(1)).toSet
    val B = b.map(x => x.getString(1).split(" - ")(1)).toSet
    (A.intersect(B).size.toFloat, A.toSeq, B.toSeq)
  })

  /**
    * A dataframe util function to help in dropping duplicates from a table after merging the data
    * from duplicate records in an array type column
    *
    * @param df Dataframe with duplicates
    * @param groupCols  the column or column expression on which values need to be deduplicated
    * @param deduplicateCol column whose first value is kept per group
    * @param decidingColWithType (column, aggregate function) used to decide which duplicate record to choose
    * @param duplicatedValuesCol array column into which the values of the duplicates are merged
    * @return Deduplicated DataFrame
    */
  def dropDuplicatesByAddingRestToSynonyms(df: DataFrame, groupCols: Seq[String], deduplicateCol: String, decidingColWithType:(String,String), duplicatedValuesCol: String) : DataFrame = {
    // The _extra set keeps each duplicate's (deciding value, name) pair so the names of the
    // records that lose can be merged into duplicatedValuesCol as scored synonyms.
    var aggFunctions = Seq(expr(s"first($deduplicateCol) as $deduplicateCol"), expr(s"${decidingColWithType._2}(${decidingColWithType._1}) as ${decidingColWithType._1}"), expr(s"collect_set($duplicatedValuesCol) as $duplicatedValuesCol"), expr(s"collect_set(struct(${decidingColWithType._1}, $deduplicateCol)) as ${duplicatedValuesCol}_extra"))
    val alreadyOperatedCols = groupCols ++ List(deduplicateCol, decidingColWithType._1, duplicatedValuesCol)
    //    This is a hack to make sure that all the columns of the synonyms array struct is carried forward in the aggregation
    val otherAggCols = df.columns.filterNot(alreadyOperatedCols.contains).mkString(", ")
    // The deciding column comes first in the struct because struct ordering compares fields left
    // to right. Sorting descending then picks the duplicate with the highest deciding value, and
    // its other columns are carried forward.
    val otherAggFunctions = expr(s"collect_list(struct(${decidingColWithType._1}, $deduplicateCol, $otherAggCols)) as values")
    aggFunctions :+= otherAggFunctions
    val duplicatedValuesColSchema = df.schema(duplicatedValuesCol).dataType

    val flattenArrayUDF = ArrayUtil2D.flattenArray[synonymsSchemaIntClass]
    df
      .groupBy(groupCols.head, groupCols.tail: _*)
      .agg(aggFunctions.head, aggFunctions.tail: _*)
      .drop(decidingColWithType._1)
      .withColumn("values", sort_array(col("values"), asc=false)(0).dropFields(deduplicateCol))
      .select("*", "values.*")
      .withColumn(duplicatedValuesCol,flattenArrayUDF(col(duplicatedValuesCol)))
      .withColumn(duplicatedValuesCol,ArrayUtil2D.aggregateValuesByName[Int]().apply(array(col(duplicatedValuesCol).cast(duplicatedValuesColSchema), col(s"${duplicatedValuesCol}_extra").cast(duplicatedValuesColSchema))))
      .select(df.columns.head, df.columns.tail: _*)
  }

  def dropDuplicatesByAddingRestToSynonyms(df: DataFrame, groupCol: String, deduplicateCol: String, decidingColWithType:(String,String), duplicatedValuesCol: String) : DataFrame = {
    dropDuplicatesByAddingRestToSynonyms(df, Seq(groupCol), deduplicateCol, decidingColWithType, duplicatedValuesCol)
  }
  /**
    * Get Attribute Expansion of tokens.
    *
    * @param primaryCols columns to group the expansions by
    * @param df dataframe with attributename and attribute_expansion columns
    * @return expansions per primary columns as a list of (count, attribute_expansion) structs
    */
  def getAttributeExpansion(primaryCols: Seq[String])(df: DataFrame): DataFrame = {

    val groupByCols = primaryCols ++ Seq("attribute_expansion")

    df
      .filter(col("attribute_expansion").isNotNull)
      .groupBy("attributename", groupByCols: _*)
      .agg(
        countDistinct(PRODUCT_ID).as("count")
      )
      .groupBy(groupByCols.head, groupByCols.tail:_*)
      .agg(
        collect_list(struct("count", "attributename")).as("attributename"),
        sum("count").as("total")
      )
      .withColumn("attributename", explode(col("attributename")))
      .withColumn("count", col("attributename")("count"))
      .withColumn("attributename", col("attributename")("attributename"))
      .withColumn("attribute_length", size(split(col("attribute_expansion"), "\\W+")))
      // Filter out isolated attributes for multi-gram attribute_expansion unless the attributes are significant
      .filter(
      !(col("count") * 100 <= col("total") && col("count") <= 10 && col("attribute_length") > 2) ||
        col("attributename").isin(SIGNIFICANT_ATTRIBUTES:_*)
    )
      .groupBy(groupByCols.head, groupByCols.tail:_*)
      .agg(
        sum("count").as("count")
      )
      .withColumn("attribute_expansion", struct(col("count").cast(FloatType),col("attribute_expansion")).cast(categoryStructFloat))
        .groupBy(primaryCols.head, primaryCols.tail:_*)
        .agg(
          collect_list("attribute_expansion").as("attribute_expansion")
        )
  }

  /**
    * Updates the columns in tokens for words present in synonymsColumn as an array from their synonyms.
    *
    * i.e. If synonymColumn contains an array of synonyms, then this logic merges the unionColumns, booleanColumns and entityColumns for those tokens.
    *
    * @param tokenColumn column denoting word/n-gram in Token DF
    * @param synonymsColumn column denoting array of synonyms for the word/n-gram in Token DF
    * @param primaryColumns columns which should be treated as primary. These won't be aggregated. Eg. rightwordTokenColumn, categories
    * @param unionColumns columns in the dataframe which needs to be unioned, as they signify a property of the word/n-gram. Eg. fabric, colour
    * @param booleanColumns columns in the dataframe whose values needs to be ORed. Eg. isBrand
    * @param entityColumns columns in the Token dataframe which are of entity type and needs to be resolved.
    * @param df The Token dataframe to operate on.
    * @return DataFrame with updates tokens.
    */
  def mergeSynonymPropertiesInRightWords(tokenColumn: String, synonymsColumn: String, primaryColumns: Seq[String] = Nil, unionColumns: Seq[String] = Nil, booleanColumns: Seq[String] = Nil, entityColumns: Seq[String] = Nil)(df: DataFrame): DataFrame = {

    // The token column is renamed to the synonym column so that the property table can be looked
    // up by synonym word. The _synonym suffixes keep its columns from clashing with the originals.
    val column = col(tokenColumn).as(synonymsColumn)

    val properties = df.select(column +: (primaryColumns ++ unionColumns ++ booleanColumns ++ entityColumns).map(c => col(c).as(s"${c}_synonym")):_*)

    // At least one union, boolean or entity column is required, because head on an empty list
    // throws.
    val aggExpr = unionColumns.map(c => ArrayUtil2D.aggregateValuesByName[Float]().apply(collect_list(s"${c}_synonym")).as(s"${c}_synonym")) ++ booleanColumns.map(c => max(s"${c}_synonym").as(s"${c}_synonym"))  ++ entityColumns.map(c => Entities.computeAndAddAttributeValue()(ArrayUtil2D.aggregateValuesByName[Float](1,2).apply(collect_list(s"${c}_synonym"))).as(s"${c}_synonym"))

    // The inner join keeps only tokens whose synonyms exist as tokens with the same primary
    // values. The left join below restores all other tokens.
    val dfWithSynonymProperties = df.withColumn(synonymsColumn, explode(col(synonymsColumn)))
      .select(tokenColumn, synonymsColumn)
      .join(properties, Seq(synonymsColumn) ++ primaryColumns, "inner")
      .groupBy(tokenColumn, primaryColumns:_*)
      .agg(
        aggExpr.head, aggExpr.tail: _*
      )

    var finalDF = df.join(dfWithSynonymProperties,  Seq(tokenColumn) ++ primaryColumns, "left")

    unionColumns.foreach(c => {
      finalDF = finalDF.withColumn(
      c,ArrayUtil2D.aggregateValuesByName[Float]().apply(array(coalesce(col(c), from_json(lit("[]"), categorySchemaFloat)), col(s"${c}_synonym")))
      ).drop(s"${c}_synonym")
    })

    booleanColumns.foreach(c => {
      // A missing original flag, or a token with no synonyms, counts as false before the flags are ORed.
      finalDF = finalDF.withColumn(c, coalesce(col(c), lit(false)) || coalesce(col(s"${c}_synonym"), lit(false))).drop(s"${c}_synonym")
    })

    entityColumns.foreach(c => {
      finalDF = finalDF.withColumn(c, Entities.computeAndAddAttributeValue()(ArrayUtil2D.aggregateValuesByName[Float](1,2).apply(array(coalesce(col(c), from_json(lit("[]"), entitiesSchema)), col(s"${c}_synonym"))))).drop(s"${c}_synonym")
    })

    finalDF
  }

  /**
    * Refines attribute expansions of right words.
    * @param df dataframe with rightword, attribute_expansion, attributename and count columns
    * @return rows whose attributes are kept
    */
  def refineAttributeExpansion(df: DataFrame): DataFrame = {
    df
      .groupBy("rightword", "attribute_expansion")
      .agg(
        collect_list(struct("count", "attributename")).as("attributename"),
        sum("count").as("total")
      )
      .withColumn("attributename", explode(col("attributename")))
      .withColumn("count", col("attributename")("count"))
      .withColumn("attributename", col("attributename")("attributename"))
      .withColumn("attribute_length", size(split(col("attribute_expansion"), "\\W+")))
      // Filter out isolated attributes for multi-gram attribute_expansion or attributes which are not significant
      .filter(col("attributename").isin(SOLR_ENTITIES.diff(Seq(L1L3_CATEGORY,L1L2_CATEGORY,ADDITIONAL_CATEGORY_COLUMN)):_*) && !(col("count") * 100 <= col("total") && col("count") <= 10 && col("attribute_length") > 2) || col("attributename") === BRAND_COLUMN)
  }

  /**
    * Get Associated Products for a token
    * @param df dataframe of tokens
    * @param transpose dataframe mapping words or categories to products
    * @param columnName token column of df
    * @return pairs of token and product id
    */
  def getAssociatedProducts(df: DataFrame, transpose: DataFrame, columnName: String): DataFrame = {
    var products = transpose
    if (columnName.contains("category"))
      // Category tokens match by substring containment within "categories". The right join keeps
      // tokens without products, with a null PRODUCT_ID.
      products = transpose.select("categories", PRODUCT_ID).distinct().join(df, col("categories").contains(col(columnName)), "right")
    else
      products = transpose.select("rightword", PRODUCT_ID).distinct().join(df, df(columnName) === transpose("rightword"), "right").drop(transpose("rightword"))
    products.select(columnName, PRODUCT_ID)
  }

  /**
    * This function takes list of products associated with non-category words, category-synonyms, and co-occurred terms
    * to filter out the lower confidence category synonyms.
    * @param nonCategoryWordsProducts - List of products associated with all non-category terms
    * @param categoryWordsProducts - List of products associated with all category terms
    * @param coOccurredWordProducts - List of products associated with category synonyms and non-category term which
    *                               has occurred together
    * @return High confidence category synonyms for the input category: Dataframe[(String, String, double)]
    */
  def filterCategorySynonyms(nonCategoryWordsProducts: DataFrame, categoryWordsProducts: DataFrame, coOccurredWordProducts: DataFrame): DataFrame = {
    val nonCat = nonCategoryWordsProducts.groupBy("rightword").agg(countDistinct(PRODUCT_ID).as("rightword_freq"))
    val cat = categoryWordsProducts.groupBy("category_synonym").agg(countDistinct(PRODUCT_ID).as("category_syn_freq"))
    val coOccur = coOccurredWordProducts.groupBy("rightword", "category_synonym").agg(countDistinct(PRODUCT_ID).as("co_occurrence_freq"))
    // The inner joins drop any pair whose word or category synonym has no frequency row.
    coOccur.join(nonCat, "rightword").join(cat, "category_synonym")
      .withColumn("score", round(col("co_occurrence_freq") / (col("rightword_freq") * col("category_syn_freq")), 3))
      .withColumn("ratio", round(col("co_occurrence_freq") / col("category_syn_freq"), 3))
      .filter(col("ratio") >= 0.9 && col("co_occurrence_freq") >= 10)
  }

  /**
    * This function takes a dataframe of brand and its synonyms to give out a dataframe which has pairs of brandname and
    * its synonym candidates
    *
    * @param minCountForBrandSignificance the count of minimum distinct products to consider a brand as significant
    * @param brandsDF dataframe of brands
    * @return Dataframe with pairs of brandname and its synonym candidate, with the child columns prefixed by "c_"
    *         and the parent columns prefixed by "p_"
    */
  def generateBrandSynonymCandidates(minCountForBrandSignificance: Int = MIN_COUNT_FOR_BRAND_FAMILY_SIGNIFICANCE)(brandsDF: DataFrame): DataFrame = {

    // The table is persisted because it is read twice, once as the parent side and once as the
    // child side of the self-join.
    val significantBrands = brandsDF.filter(col("distinct_products") >= minCountForBrandSignificance && !col("brandname").rlike(CommonConstants.REGEX_PATTERN.IS_FLOAT)).persist()

    // join condition: child matches the parent at a word boundary at its start or end, and child differs from parent
    val joinCondition = expr("c_brandname rlike parent_brand_with_bounds_regex") && col("c_brandname") =!= col("p_brandname")

    val parentBrands = significantBrands
      .select(significantBrands.columns.map(c => col(c).as(s"p_$c")): _*)  // Adding prefix to the column name for parent brand dataframe
        .withColumn("parent_brand_with_bounds_regex", concat(lit("^\\Q"), col("p_brandname"), lit("\\E\\b|\\b\\Q"), col("p_brandname"), lit("\\E$")))  // parent brand, quoted literally, anchored at the start or the end, bounded by a word boundary

    val childBrands = significantBrands
      .select(significantBrands.columns.map(c => col(c).as(s"c_$c")): _*)  // Adding prefix to the column name for child brand dataframe

    childBrands.join(parentBrands, joinCondition)
  }

  /**
    * This function is for filtering out the candidate brand synonyms based on the category_overlap coefficient. An average
    * score is calculated by adding sim and sim_best and if that is found to be less than 0.8 then those brand synonym
    * candidates are rejected, unless sim_best is at least 0.5
    *
    * @param df brand synonym candidates
    * @return Brand - Brand Synonym pairs with score above a threshold
    */
  private def filterBasedOnCategoryOverlap(df: DataFrame): DataFrame = {
    // sim is the Jaccard overlap and sim_best is the overlap over the smaller set. Example: 2
    // shared of 4 and 2 categories gives sim 0.5 and sim_best 1.0, so the pair is kept.
    df
      .withColumn("common_cat", intersectCategories(col(s"c_$L1L2_CATEGORY"), col(s"p_$L1L2_CATEGORY")))
      .withColumn("sim", round(col("common_cat")("_1") / size(ArrayUtil1D.unionArrayCols[String].apply(col("common_cat")("_2"), col("common_cat")("_3"))), 3))
      .withColumn("sim_best", round(col("common_cat")("_1") / least(size(col("common_cat")("_2")), size(col("common_cat")("_3"))), 3))
      .filter(col("sim") + col("sim_best") >= 0.8 || col("sim_best") >= 0.5)
      .drop("sim", "sim_best", s"c_distinct_$L1L2_CATEGORY", s"p_distinct_$L1L2_CATEGORY", "common_cat")
  }

  /**
    * This function takes a dataset of brand - brand synonym pairs to reject the mapping which mostly seems to be incorrect
    * @param brandSynonyms brand - brand synonym candidate pairs
    * @return Filtered brand synonyms
    */
  def filterBrandSynonyms(brandSynonyms : DataFrame) = {
    // rlike is unanchored, so any child name containing "by", "from" or "n'" anywhere counts as
    // definite and skips the category-overlap check.
    val definiteSynonyms = brandSynonyms.filter(col("c_brandname").rlike("by|from|n\'"))
    val indefiniteSynonyms = brandSynonyms.filter(! col("c_brandname").rlike("by|from|n\'"))
    // With a parent of length 4, a child of up to 12 characters is in this group.
    val indefiniteSynonymsAboveThreshold = indefiniteSynonyms.filter(length(col("c_brandname")) <= lit(3) * length(col("p_brandname")))
    val indefiniteSynonymsBelowThreshold = indefiniteSynonyms.filter(length(col("c_brandname")) > lit(3) * length(col("p_brandname")))

    val passScored = indefiniteSynonymsAboveThreshold.transform(filterBasedOnCategoryOverlap)
    val failedScored = indefiniteSynonymsBelowThreshold.transform(filterBasedOnCategoryOverlap)
    definiteSynonyms.union(passScored).union(failedScored)
  }
}
