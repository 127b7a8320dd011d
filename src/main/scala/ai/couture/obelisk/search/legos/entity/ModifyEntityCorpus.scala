/*
 * Reads an entity corpus and token tables, filters and enriches the corpus in Spark, and writes it
 * with a per-token entity table. setArguments, load, doTransformations and save share the object's
 * fields, so they must run in that order. Only corpus tokens found among right words or phrases
 * are kept. Brand entities stay only for tokens flagged as brands. Rows are then added for
 * category plural pairs and external synonyms, and low-share entities are pruned.
 */
package ai.couture.obelisk.search.legos.entity

import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.sql.UnionFunctions.customUnion
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.search.Constants.BRAND_COLUMN
import ai.couture.obelisk.search.util.Entities.{aggregateEntities, modifyDefaultEntities, normalise}
import ai.couture.obelisk.search.util.String.getCanonicalForm
import ai.couture.obelisk.search.util.Persist.persistToHDFS
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

object ModifyEntityCorpus extends ArgumentsSetterUtils with BaseBlocks {

  /**
   * These are null until load runs, and entityCorpus is reassigned at each step of
   * doTransformations.
   */
  private var rightwordsFinal, phrasesFinal, entityCorpus, categoryPlurals, externalSynonyms, tokenEntities: DataFrame = _
  /**
   * This is the percentage cut-off for both shares in removeInsignificentEntities, and it defaults
   * to 0.1.
   */
  var entityPercentileThreshold : Float = _

  /**
   * Sets all the arguments required for the Task to run
   *
   * param: entity_count_threshold
   */
  override def setArguments(): Unit = {
    entityPercentileThreshold = setArgument("entity_count_threshold", 0.1f)
  }

  /**
   * Load all inputs here
   *
   * load: entity_corpus_combined
   */
  def load(): Unit = {
    entityCorpus = ParquetToDF.getDF(setInputPath("entity_corpus_combined"))
    rightwordsFinal = ParquetToDF.getDF(setInputPath("right_words_final"))
      .select(col("rightword").as("token"), col("is_full_brand"), col("is_pure_brand"))
    phrasesFinal = ParquetToDF.getDF(setInputPath("phrases_final"))
      .select(col("phrase").as("token"),col("is_pure_brand"),col("is_full_brand"))
    categoryPlurals = ParquetToDF.getDF(setInputPath("category_plurals"))
    externalSynonyms = CSVToDF.getDF(setInputPath("external_synonyms"))
  }

  /**
   * All the transformations (including ML, if any) go here
   */
  def doTransformations(): Unit = {
    // find union of rightwords and phrases to get all input tokens
    val tokensFinal = customUnion(rightwordsFinal,phrasesFinal,"token","is_pure_brand")

    // The inner join drops corpus tokens that are neither right words nor phrases, and it adds the
    // brand flags the filters below read.
    entityCorpus = entityCorpus.join(broadcast(tokensFinal),Seq("token"),"inner")

    // persist the rows that are removed by the brand filter below
    entityCorpus.filter(
      !((!array_contains(col("entities").getField("attribute_name"), BRAND_COLUMN) || col("is_full_brand") === true)
        || (col("is_pure_brand") === true))
    )
      .transform(persistToHDFS)

    // A row survives if its entities lack BRAND_COLUMN or the token is flagged full or pure brand;
    // the rows persisted above are the negation of this test.
    entityCorpus = entityCorpus.filter(
      (!array_contains(col("entities").getField("attribute_name"), BRAND_COLUMN) || col("is_full_brand") === true)
        || (col("is_pure_brand") === true)
    )

    // Plurals are merged first so synonyms can match plural copies too, and pruning runs last on
    // the fully merged rows.
    entityCorpus = entityCorpus.transform(combineCategoryPlurals(categoryPlurals))
    entityCorpus = entityCorpus.transform(combineExternalSynonyms(externalSynonyms))
    entityCorpus = entityCorpus.transform(removeInsignificentEntities)

    tokenEntities = {
      entityCorpus
        .select("token")
        .distinct()
        .transform(modifyDefaultEntities(entityCorpus, "token"))
    }
  }

  /**
   * Save all the Outputs here
   *
   * save: entity_corpus
   */
  def save(): Unit = {
    DFToParquet.putDF(setOutputPath("entity_corpus", "EntityCorpus"), entityCorpus)
    DFToParquet.putDF(setOutputPath("token_entities", "TokenEntities"), tokenEntities)
  }

  /**
   * Do all your validations here, all test-cases go here
   */
  override def test(): Unit = {
    //ideally tests should fail the code if they don't pass
    entityCorpus.persist() //life saver
    // Each pair holds a condition and its message; T2 treats token and category as a unique key,
    // and T4 adds one null check per column.
    val testCases = Array(
      (entityCorpus.count() > 0, "#T1: DF is empty"),
      (entityCorpus.count() == entityCorpus.dropDuplicates("token", "category").count(), "#T2: Duplicate rows detected"),
      (entityCorpus.filter(col("category").contains(" - ")).count() == 0, "#T3: Entity Corpus has categories at L1L2 or L1L3 level instead of L2 or L3 level.")
    ) ++
      entityCorpus.columns
        .map(c => (entityCorpus.filter(col(s"$c").isNull).count() == 0, s"#T4: col: $c contains nulls"))

  }

  private def combineCategoryPlurals(categoryPlurals: DataFrame)(entityCorpus: DataFrame) = {
    // This makes each plural pair work both ways. Union matches columns by position, so
    // categoryPlurals must list rightword before categoryword.
    val categoryPluralsBothSides = {
      categoryPlurals
        .union(categoryPlurals
          .select(
            col("categoryword").as("rightword"),
            col("rightword").as("categoryword")))
        .withColumnRenamed("rightword", "token")
    }

    // For a pair (shirt, shirts), every row for shirts is copied under token shirt. Replacing
    // token in place keeps the column order needed for the union.
    val entityCorpusExtra = {
      entityCorpus
        .join(categoryPluralsBothSides, Seq("token"), "inner")
        .withColumn("token", col("categoryword"))
        .drop("categoryword")
    }

    // A copy meeting an existing row with the same token and category merges with it: max makes a
    // flag true if either is true.
    entityCorpus
      .union(entityCorpusExtra)
      .groupBy("token", "category")
      .agg(
        max("is_full_brand").as("is_full_brand"),
        max("is_pure_brand").as("is_pure_brand"),
        aggregateEntities(collect_list("entities")).as("entities"),
        aggregateEntities(collect_list("all_entities")).as("all_entities")
      )
      .withColumn("entities", normalise(col("entities")))
  }

  private def combineExternalSynonyms(externalSynonyms: DataFrame)(entityCorpus: DataFrame) = {
    // A synonyms cell holds pipe-separated variants, and each becomes its own canonical-form row
    // to match canonicalised corpus tokens.
    val externalSynonymsExploded = {
      externalSynonyms
        .withColumn("synonyms", explode(split(col("synonyms"), "\\|")))
        .withColumn("synonyms", getCanonicalForm("synonyms"))
    }

    // Corpus rows whose canonical token equals a variant are regrouped under the external token. A
    // pipe-separated token is then split into one trimmed row per name, each carrying the merged
    // data.
    val entityCorpusExtra = {
      entityCorpus
        .withColumn("synonyms", getCanonicalForm("token"))
        .drop("token")
        .join(externalSynonymsExploded, Seq("synonyms"), "inner")
        .groupBy("token", "category")
        .agg(
          max(col("is_full_brand")).as("is_full_brand"),
          max(col("is_pure_brand")).as("is_pure_brand"),
          aggregateEntities(collect_list("entities")).as("entities"),
          aggregateEntities(collect_list("all_entities")).as("all_entities")
        )
        .withColumn("entities", normalise(col("entities")))
        .withColumn("token", explode(split(col("token"), "\\|")))
        .withColumn("token", trim(col("token")))
    }

    // Corpus rows whose token appears in entityCorpusExtra are replaced by it. Both sides order
    // their columns as token, category, flags, entities, all_entities, as the positional union
    // requires.
    entityCorpus
      // avoiding those synonyms for which entities are already present in the main corpus
      .join(entityCorpusExtra, Seq("token"), "left_anti")
      .union(entityCorpusExtra)
  }

  /**
   * This sums an array of floats, and an empty array gives 0.
   */
  val SumCounts = udf((arrCounts: Seq[Float]) => {
    var count = 0.0f

    for (i <- arrCounts) {
      count += i
    }

    count
  })

  // The function identifies the entities which have to be cleaned. This entities are divided into two categories one
  // which have very low w_e_percentage and other have very low e_w_percentage. The threshold for both clean up was same
  // i.e below 0.1 percent. For all tokens which had entities below this threshold those entities were removed and then
  // this dataframe was again collected into a list using group by on token and category.
  private def removeInsignificentEntities(wordsFilter: DataFrame): DataFrame = {
    var wordsFiltered = wordsFilter.drop("top_entity")

    // count is a row's total attribute_score; below it weights every entity of that row, not just
    // that entity's own score.
    wordsFiltered = {
      wordsFiltered
        .withColumn("count", col("entities").getField("attribute_score"))
        .withColumn("count", SumCounts(col("count")))
    }

    // Pure-brand rows are left out, so their entities are never dropped, though they still add to
    // wordCounts.
    var ent = {
      wordsFiltered
        .select(col("token"), explode(col("entities")).as("entity"), col("count"))
        .withColumn("entity", col("entity").getField("attribute_name"))
        .filter(not(col("is_pure_brand")))
    }

    val wordCounts = {
      wordsFiltered
        .groupBy(col("token"))
        .agg(
          sum("count").as("full_product_count")
        )
    }

    val entityCounts = {
      ent
        .groupBy(col("entity"))
        .agg(
          sum("count").as("full_entity_p_count")
        )
    }

    // For example, a token totalling 100000 whose rows containing E sum to 50 gets w_e_percentage
    // 0.05, and if E totals 50000 overall, e_w_percentage is 0.1.
    ent = {
      ent
        .groupBy("token", "entity")
        .agg(sum("count").as("product_count"))
        .join(wordCounts, Seq("token"))
        .join(entityCounts, Seq("entity"))
        .withColumn("w_e_percentage", round(col("product_count") * 100 / col("full_product_count"), 3))
        .withColumn("e_w_percentage", round(col("product_count") * 100 / col("full_entity_p_count"), 3))
    }

    // Both shares must be below the threshold: with the default 0.1, the example above keeps E,
    // because 0.1 is not below 0.1.
    val drop_ent = {
      ent
        .filter(col("w_e_percentage")<entityPercentileThreshold
          && col("e_w_percentage")<entityPercentileThreshold)
        .transform(persistToHDFS)
    }

    // A left join plus isNull acts as an anti-join on token and entity name, so a dropped entity
    // leaves every category of that token. Rows whose entities all go, or were empty, vanish
    // because explode emits nothing. The final select restores the input column order and drops
    // count.
    wordsFiltered = {
      wordsFiltered
        .select(col("token"),
          col("category"),
          col("is_full_brand"),
          col("is_pure_brand"),
          explode(col("entities")).as("entities"),
          col("all_entities"),
          col("count"))
        .withColumn("entity_phrase", col("entities").getField("attribute_name"))
        .join(drop_ent.withColumn("entity_phrase", col("entity")), Seq("token", "entity_phrase"), "left")
        .filter(col("entity").isNull)
        .distinct()
        .drop("entitity", "entity_phrase")
        .groupBy("token",
          "category",
          "is_full_brand",
          "is_pure_brand",
          "all_entities",
          "count")
        .agg(
          collect_list(col("entities")).as("entities")
        )
        .select(wordsFilter.columns.head, wordsFilter.columns.tail: _*)
    }

    wordsFiltered
  }
}
