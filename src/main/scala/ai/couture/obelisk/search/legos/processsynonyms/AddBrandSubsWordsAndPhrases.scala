/*
 * Turns a brand-substitute table into new brand rows and merges them into a word-rewrite table
 * (W2R), a phrase table and an entity corpus, all read from and written back as Parquet. The input
 * lists external brands with scored substitute brands. External brands missing from the brand
 * table, plus a few special names, become entries: single-word names go into W2R and multi-word
 * names go into Phrases. Each entry takes its category scores and counts from the W2R or Phrases
 * rows of its substitutes. All state lives in mutable DataFrame fields, so calls must run as
 * setArguments, load, doTransformations, then save.
 */
package ai.couture.obelisk.search.legos.processsynonyms

import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.search.Constants._
import ai.couture.obelisk.search.Schemas._
import ai.couture.obelisk.search.util.Persist
import org.apache.spark.sql.{DataFrame, Row}
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types._


object AddBrandSubsWordsAndPhrases extends ArgumentsSetterUtils with BaseBlocks
{
	/**
	 * Shared between load, doTransformations and save; each starts null, so running
	 * doTransformations before load throws a NullPointerException.
	 */
	var BrandSubstitueWords: DataFrame = null
	var BrandSubstituePhrases: DataFrame = null
	var W2R: DataFrame = null
	var Phrases: DataFrame = null
	var Brands: DataFrame = null
	var BrandSubstitutes: DataFrame = null
	var EntityCorpus: DataFrame = null

	/**
	 * Read only when topBrandsKey is not "top_brands": "internal" reads the substitute_info
	 * score/brand fields, any other value reads the substitutes_brands
	 * weighted_similarity/internal_brand fields.
	 */
	var InternalExternalKey: String = _
	var topBrandsKey: String = _
	
	override def setArguments(): Unit = {
		InternalExternalKey = setArgument("internal_external_key", "internal")
		topBrandsKey =  setArgument("top_brands_key", "all_brands")
	}

	/**
	 * A "top_brands" run reads the substitutes as CSV with a different layout (non_ajio_brands,
	 * plus brand_synonyms as one comma-separated string); every other run reads Parquet.
	 */
	def load(): Unit = {
		W2R = ParquetToDF.getDF(setInputPath("w2r_post_processed", taskConfigs))
		Phrases = ParquetToDF.getDF(setInputPath("phrases_post_processed", taskConfigs))
		Brands = ParquetToDF.getDF(setInputPath("brands_post_processed", taskConfigs))
		EntityCorpus = ParquetToDF.getDF(setInputPath("entities", taskConfigs))
		if(topBrandsKey == "top_brands")
			BrandSubstitutes = CSVToDF.getDF(setInputPath("brands_substitutes", taskConfigs))
		else
			BrandSubstitutes = ParquetToDF.getDF(setInputPath("brands_substitutes", taskConfigs))
	}
	def doTransformations(): Unit = {

		// These names survive the filter even when they already exist in Brands; later they also
		// replace matching W2R, Phrases and EntityCorpus rows.
		val specialExternalBrands = List("mango", "roadster", "shein")
		
		if(topBrandsKey == "top_brands")
		{
			// Example: non_ajio_brands "Xy" with brand_synonyms "a, b" becomes external_brand "xy"
			// with [(1.0, a), (1.0, b)]. The split is on ", " exactly, so "a,b" stays one name.
			BrandSubstitutes = BrandSubstitutes.withColumn("external_brand", lower(col("non_ajio_brands")))
			BrandSubstitutes = BrandSubstitutes.withColumn("brand_synonyms", split(col("brand_synonyms"),", ")).select(col("external_brand"), explode(col("brand_synonyms")).as("substitutes"))
			BrandSubstitutes = BrandSubstitutes.withColumn("brand_sub", struct(lit(1.0).as("attribute_value"), col("substitutes").as("attribute_name")))
			BrandSubstitutes = BrandSubstitutes.groupBy("external_brand").agg(collect_list(col("brand_sub")).as("substitutes_brands"))
		}
		else
		{
			if(InternalExternalKey == "internal")
			{
				// All three branches build structs with attribute_value first and attribute_name
				// second; the later cast to categorySchemaFloat matches struct fields by position,
				// so this order must be kept.
				BrandSubstitutes = BrandSubstitutes.select(col("external_brand"), explode(col("substitute_info")).as("substitute_info"))
				BrandSubstitutes = BrandSubstitutes.withColumn("attribute_value", col("substitute_info").getField("score").cast(FloatType))
				BrandSubstitutes = BrandSubstitutes.withColumn("attribute_name", col("substitute_info").getField("brand"))
				BrandSubstitutes = BrandSubstitutes.withColumn("synonyms", struct(col("attribute_value"), col("attribute_name")))
				BrandSubstitutes = BrandSubstitutes.groupBy("external_brand").agg(collect_list(col("synonyms")).as("substitutes_brands"))
			}
			else
			{
				BrandSubstitutes = BrandSubstitutes.select(col("external_brand"), explode(col("substitutes_brands")).as("substitutes_brands"))
				BrandSubstitutes = BrandSubstitutes.withColumn("attribute_value", col("substitutes_brands").getField("weighted_similarity").cast(FloatType))
				BrandSubstitutes = BrandSubstitutes.withColumn("attribute_name", col("substitutes_brands").getField("internal_brand"))
				BrandSubstitutes = BrandSubstitutes.withColumn("synonyms", struct(col("attribute_value"), col("attribute_name")))
				BrandSubstitutes = BrandSubstitutes.groupBy("external_brand").agg(collect_list(col("synonyms")).as("substitutes_brands"))
			}
		}
		
		import ai.couture.obelisk.commons.utils.arrayutil.Array2D
		
		// A left join followed by a null check keeps external brands with no matching brandname in
		// Brands. It also keeps those whose brand_string_mv_original is null, and the special
		// brands, which match and so have brandname set.
		var AllBrandSubstitutes = BrandSubstitutes.join(Brands.select("brandname", "brand_string_mv_original"), col("brandname") === col("external_brand"), "left")
							.filter(col("brand_string_mv_original").isNull || col("brandname").isin(specialExternalBrands: _*))
							.transform(Persist.persistToHDFS)

		// Gives one row per (external brand, substitute name), with the substitute name in
		// brandname. The full substitute list rides along on each row so that it can be regrouped
		// later.
		AllBrandSubstitutes = AllBrandSubstitutes.withColumn("syn_brand", (col("substitutes_brands").getField("attribute_name")))
										   .select(col("external_brand"), col("substitutes_brands"), explode(col("syn_brand")).as("brandname"))
										   .transform(Persist.persistToHDFS)
		
		// Sums the scores per category name over all lists and returns (score, name) pairs, highest first
		val aggCategoriesUDF = udf((categories: Seq[Seq[Row]]) => categories.map(c => c.map(y => (y.getString(1), y.getFloat(0))).toMap).reduce(
            (map1, map2) => map2.foldLeft(map1)((acc, v) => acc + (v._1 -> (v._2 + acc.getOrElse(v._1, 0.0f))))
        ).toSeq.map(x => (x._2, x._1)).sorted.reverse)
		
		// Brands with no non-word character are treated as words, e.g. "abc"; "a b" or "a-b" go
		// down the phrase path further on.
		BrandSubstitueWords = AllBrandSubstitutes.filter(!col("external_brand").rlike("""\W+"""))
		
		// Only the entities column of this DataFrame is used, and it is overwritten with a
		// constant brand entity. Its one row therefore just makes the later cross join attach that
		// entity. If W2R has no brand-tagged row, this is empty and so is the cross join.
		val dataset = W2R.withColumn("ent", col("entities").getField("attribute_name").getItem(0)).orderBy(col("count"))
							.filter(col("ent") === BRAND_COLUMN).dropDuplicates(Seq("ent"))
		val entityValues = Seq((1.0F, 1.0F, BRAND_COLUMN))
		val brandEntWordDF = dataset.withColumn("entities", typedLit(entityValues).cast(entitiesSchema))
								.transform(Persist.persistToHDFS)
		

		// An inner join, so a substitute absent from W2R contributes nothing here; it can still
		// come in through Phrases below.
		BrandSubstitueWords = BrandSubstitueWords.withColumn("wrongword", col("brandname"))
											.join(W2R.select("wrongword", L1L2_CATEGORY, L1L3_CATEGORY, "count"), Seq("wrongword"))
		
		var wordSubsPhraseCategories = AllBrandSubstitutes.filter(!col("external_brand").rlike("""\W+"""))
										.join(Phrases.select("phrase", L1L2_CATEGORY, L1L3_CATEGORY, "count"), col("phrase") === col("brandname"))
										.withColumn("wrongword", col("brandname"))
										
		// union matches columns by position, so the phrase-derived rows are reordered to the
		// word-row columns first.
		wordSubsPhraseCategories = wordSubsPhraseCategories.select(BrandSubstitueWords.columns.map(colName => col(colName)): _*)
		
		BrandSubstitueWords = BrandSubstitueWords.union(wordSubsPhraseCategories).transform(Persist.persistToHDFS)

		// One row per external brand. The synonyms list collected here is overwritten below, so
		// both synonyms and substitutes end up holding the substitute list cast to
		// categorySchemaFloat.
		BrandSubstitueWords = BrandSubstitueWords.groupBy("external_brand", "substitutes_brands")
											.agg(Array2D.aggregateValuesByName[Float]().apply(collect_list(L1L2_CATEGORY)).cast(categorySchemaFloat).as(L1L2_CATEGORY),
												Array2D.aggregateValuesByName[Float]().apply(collect_list(L1L3_CATEGORY)).cast(categorySchemaFloat).as(L1L3_CATEGORY),
												sum(col("count")).as("count"), collect_list(col("brandname")).as("synonyms"))
											 .withColumn("score", lit(1))
											 .withColumn("variant_type", lit("external_corpus"))
											 .withColumn("token_type", lit("corpus"))
											 .withColumn("is_category", lit(false))
											 .withColumn("already_correct", lit(false))
											 .withColumn("substitutes", col("substitutes_brands").cast(categorySchemaFloat))
											 .withColumn("synonyms", col("substitutes_brands").cast(categorySchemaFloat))
											 .transform(Persist.persistToHDFS)
												

		
		// wrongword and rightword both become the external brand. The select puts the columns in
		// W2R order and needs every W2R column to exist by this point.
		BrandSubstitueWords = BrandSubstitueWords.crossJoin(brandEntWordDF.select("entities"))
											.withColumn("wrongword", col("external_brand"))
											.withColumn("rightword", col("external_brand"))
											.select(W2R.columns.map(colName => col(colName)): _*)
											.transform(Persist.persistToHDFS)

		// New brand words already present as W2R wrongwords. Those that are special brands are
		// kept: their W2R rows are removed below instead. For the rest, any new row whose
		// rightword matches one of their rightwords is dropped.
		val commonBrandWords = BrandSubstitueWords.select("wrongword").join(W2R, Seq("wrongword"))
		
		val ImportantCommonBrandWords = commonBrandWords.filter(col("wrongword").isin(specialExternalBrands: _*))
		
		val removableCommonBrands = commonBrandWords.join(ImportantCommonBrandWords.select("rightword", "wrongword"), Seq("rightword"), "left_anti")
		
		BrandSubstitueWords = BrandSubstitueWords.join(removableCommonBrands.select("rightword"), Seq("rightword"), "left_anti")
		
		// Under "top_brands", W2R rows with the same wrongword as a new brand word are removed
		// before the union, so the new rows replace them.
		if(topBrandsKey == "top_brands")
			W2R = W2R.join(BrandSubstitueWords.select("wrongword"), Seq("wrongword"), "left_anti")

		W2R = W2R.join(ImportantCommonBrandWords.select("rightword"), Seq("rightword"), "left_anti")
					.union(BrandSubstitueWords.select(W2R.columns.map(colName => col(colName)): _*))
					

		// Existing phrases equal to a special brand word are dropped.
		Phrases = Phrases.join(ImportantCommonBrandWords.select(col("rightword").as("phrase")), Seq("phrase"), "left_anti").transform(Persist.persistToHDFS)
		
		BrandSubstituePhrases = AllBrandSubstitutes.filter(col("external_brand").rlike("""\W+"""))
		
		val dataset1 = Phrases.withColumn("ent", col("entities").getField("attribute_name").getItem(0)).orderBy(col("count"))
							.filter(col("ent") === BRAND_COLUMN).dropDuplicates(Seq("ent"))
		val phraseEntityValues = Seq((1.0F, 1.0F, BRAND_COLUMN))
		val brandEntPhrase = dataset1.withColumn("entities", typedLit(phraseEntityValues).cast(entitiesSchema))
								.transform(Persist.persistToHDFS)
								
		BrandSubstituePhrases = BrandSubstituePhrases.withColumn("phrase", col("brandname"))
											.join(Phrases.select("phrase", L1L2_CATEGORY, L1L3_CATEGORY, "count"), Seq("phrase"))
											.transform(Persist.persistToHDFS)

		// This reads the W2R already updated above, so substitutes can match brand-word rows added
		// in this run.
		var PhraseSubsWordCategories = AllBrandSubstitutes.filter(col("external_brand").rlike("""\W+"""))
										.join(W2R.select("wrongword", L1L2_CATEGORY, L1L3_CATEGORY, "count"), col("wrongword") === col("brandname"))
										.withColumn("phrase", col("brandname"))
										
		PhraseSubsWordCategories = PhraseSubsWordCategories.select(BrandSubstituePhrases.columns.map(colName => col(colName)): _*)
		
		BrandSubstituePhrases = BrandSubstituePhrases.union(PhraseSubsWordCategories).transform(Persist.persistToHDFS)
		
		BrandSubstituePhrases = BrandSubstituePhrases.groupBy("external_brand", "substitutes_brands")
											.agg(Array2D.aggregateValuesByName[Float]().apply(collect_list(L1L2_CATEGORY)).cast(categorySchemaFloat).as(L1L2_CATEGORY),
												Array2D.aggregateValuesByName[Float]().apply(collect_list(L1L3_CATEGORY)).cast(categorySchemaFloat).as(L1L3_CATEGORY),
												sum(col("count")).as("count"), collect_list(col("brandname")).as("synonyms"))
											 .withColumn("score", lit(1))
											 .withColumn("variant_type", lit("external_corpus"))
											 .withColumn("token_type", lit("corpus"))
											 .withColumn("is_category", lit(false))
											 .withColumn("already_correct", lit(false))
											 .withColumn("substitutes", col("substitutes_brands").cast(categorySchemaFloat))
											 .withColumn("synonyms", col("substitutes_brands").cast(categorySchemaFloat))
											 .transform(Persist.persistToHDFS)

		// phrase_key strips non-word characters, e.g. "a b-c" → "abc". The select puts the columns
		// in Phrases order for the union further on.
		BrandSubstituePhrases = BrandSubstituePhrases.crossJoin(brandEntPhrase.select("entities", "origin"))
											.withColumn("phrase", col("external_brand"))
											.withColumn("phrase_key", regexp_replace(col("external_brand"), "\\W+" , ""))
											.select(Phrases.columns.map(colName => col(colName)): _*)
											.transform(Persist.persistToHDFS)

		// Existing phrases whose key equals a new brand phrase's key are removed from Phrases. New
		// rows whose text equals one of those phrases are dropped too.
		val commonBrandPhrases = BrandSubstituePhrases.select("phrase_key").join(Phrases, Seq("phrase_key"))
		BrandSubstituePhrases = BrandSubstituePhrases.join(commonBrandPhrases.select("phrase"), Seq("phrase"), "left_anti")
		Phrases = Phrases.join(commonBrandPhrases.select(col("phrase")), Seq("phrase"), "left_anti")
					.transform(Persist.persistToHDFS)
					

		// Builds a second key per brand phrase by splitting on spaces and replacing tokens through
		// W2R rows whose wrongword differs from rightword. The inner join drops tokens with no
		// such row: for "ab cd" with only cd→ce, the key is "ce". Token order follows
		// collect_list, which Spark does not guarantee after a shuffle.
		var newPhraseKeys = BrandSubstituePhrases.withColumn("phrase_tokens", split(col("phrase"), " "))
		
		newPhraseKeys = newPhraseKeys.select(col("phrase"), explode(col("phrase_tokens")).as("wrongword"))
									.join(W2R.select("rightword", "wrongword").filter(col("wrongword") =!= col("rightword")), Seq("wrongword"))
									.groupBy("phrase").agg(collect_list(col("rightword")).as("phrase_tokens"))
									.withColumn("phrase_key", concat_ws(" ", col("phrase_tokens")))
		
		newPhraseKeys = newPhraseKeys.join(BrandSubstituePhrases.drop("phrase_key"), Seq("phrase"))

		// Both keyed versions of each brand phrase are kept, except those whose phrase_key already
		// exists in Phrases.
		BrandSubstituePhrases = BrandSubstituePhrases.union(newPhraseKeys.select(BrandSubstituePhrases.columns.map(colName => col(colName)): _*))
											.join(Phrases.select(col("phrase_key"), col("phrase").as("test")), Seq("phrase_key"), "left_anti")
											.drop("test")
											.transform(Persist.persistToHDFS)

		// Under "top_brands", Phrases rows sharing a key with a new brand phrase are removed
		// before the union.
		if(topBrandsKey == "top_brands")
			Phrases = Phrases.join(BrandSubstituePhrases.select("phrase_key"), Seq("phrase_key"), "left_anti").transform(Persist.persistToHDFS)

		Phrases = Phrases.union(BrandSubstituePhrases.select(Phrases.columns.map(colName => col(colName)): _*))

		val entrows0 = BrandSubstitueWords.select("rightword", "l1l2category_en_string_mv", "l1l3category_en_string_mv")
				  .union(BrandSubstituePhrases.select(col("phrase").as("rightword"), col("l1l2category_en_string_mv"), col("l1l3category_en_string_mv")))
		
		val entrows = entrows0.select("rightword", "l1l2category_en_string_mv", "l1l3category_en_string_mv")
		.withColumn("category", col("l1l2category_en_string_mv").getField("attribute_name"))
		.withColumn("category2", col("l1l3category_en_string_mv").getField("attribute_name"))
		
		// Keeps the part after " - ", e.g. "Men - Shirts" → "Shirts". A name without " - " yields
		// null.
		val l1l2_category = entrows.select(col("rightword").as("token"), explode(col("category")).as("category"))
		.withColumn("category", split(col("category"), " - ").getItem(1))
		
		val l1l3_category = entrows.select(col("rightword").as("token"), explode(col("category2")).as("category"))
		.withColumn("category", split(col("category"), " - ").getItem(1))

		// Each (token, category) gets brand flags and a constant brand entity. dropDuplicates
		// removes rows repeated across the l1l2 and l1l3 lists.
		val union_categories = l1l2_category.union(l1l3_category)
		.withColumn("is_full_brand", lit(true)).withColumn("is_pure_brand", lit(true))
		.withColumn("entities", array(struct(lit(1.0F).as("attribute_value"), lit(1.0F).as("attribute_score"), lit(BRAND_COLUMN).as("attribute_name"))))
		.withColumn("all_entities", col("entities"))
		.dropDuplicates

		EntityCorpus = EntityCorpus.filter(!col("token").isin(specialExternalBrands: _*))
		// union is positional: EntityCorpus must have exactly these six columns in this order,
		// with matching types.
		EntityCorpus = EntityCorpus.union(union_categories)
	}

	/**
	 * Only W2R, Phrases and EntityCorpus are written; the intermediate brand tables exist only
	 * inside these merged outputs.
	 */
	def save(): Unit = {
		DFToParquet.putDF(setOutputPath("brand_word_subs", "BrandWordSubs", taskConfigs), W2R)
		DFToParquet.putDF(setOutputPath("brand_word_phrases", "BrandWordPhrases", taskConfigs), Phrases)
		DFToParquet.putDF(setOutputPath("entities", "EntityCorpusAllBrands", taskConfigs), EntityCorpus)
	}
}
