package ai.couture.obelisk.search.archive.substitute

import ai.couture.obelisk.commons.Constants.NUM_PARTITIONS
import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.ml.algorithms.frequentpatternmining.highlevel.FrequentPatternMining
import ai.couture.obelisk.commons.utils.{BaseBlocks, DataFrameUtil}
import ai.couture.obelisk.search.Constants
import ai.couture.obelisk.search.util.Persist
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.functions._

import scala.reflect.runtime.universe.typeTag

/**
  *
  * INPUT : Search event Data and Transpose Products Catalogue form HDFS
  *         Search Event data columns used = query_normalised, freq, product id history
  *         Transpose product catalogue data = product id, attributename, attributevalue
  *
  * OUTPUT: DataFrame with columns ["attributevalue1","attributevalue2","simscore","attributename"] form HDFS
  *
  * SUMMARY: This class is used for generating the rules between the attributevalues corresponding to a attribute name.
  * This class takes search Event data and joins with product catalogue to make the df
  * df = [attributename,attributevalues,search_term]
  *
  * Corresponding to every attribute, we generate a DF of its possible values extracts from search data.
  * We group the above data set with search term to get the dataset of values corresponding to df of search_terms.
  * Input data set for FPM algorithm= [search_term , attributevalues]
  *
  * FPM algorithm outputs rules between the different attributevalues (attributevalue1, attributevalue2, simscore)
  *
  */
object GenerateSubstitutes extends ArgumentsSetterUtils with BaseBlocks {

  var searchData: DataFrame = _
  var transposeProductsCatalogueData: DataFrame = _

  var support: Double = _
  var confidence: Double = _
  var minSimilarityScore: Double = _

  override def setArguments() = {

    support = setArgument(
      "support",
      0.001
    )(typeTag[Double], taskConfigs)

    confidence = setArgument(
      "confidence",
      0.0001
    )(typeTag[Double], taskConfigs)

    minSimilarityScore = setArgument(
      "simscore",
      0.1
    )(typeTag[Double], taskConfigs)
  }

  override def load() = {
    // concat_ws joins an array of query tokens with spaces, and a plain string column passes
    // through unchanged.
    searchData = ParquetToDF.getDF(setInputPath("search_data", taskConfigs))
      .withColumn("search_term", concat_ws(" ", col("query_normalised")))
      .withColumn(Constants.PRODUCT_ID,col(Constants.PRODUCT_ID_HISTORY))

    // Rows with a null id, name or value are dropped, so nulls never act as join keys or FPM
    // items.
    transposeProductsCatalogueData = ParquetToDF
      .getDF(setInputPath("transpose_products_catalogue", taskConfigs))
      .select(Constants.PRODUCT_ID, "attributename", "attributevalue")
      .na
      .drop
  }

  override def doTransformations() = {

    // Output is cleared once up front because each entity only writes its own subdirectory below
    // it; without this, directories from earlier runs for entities no longer present would stay.
    HdfsUtils.delete(setOutputPath("entity_substitutes",
      "entity_substitutes",
      taskConfigs))

    // Only the 100000 search terms with the highest summed freq are kept; every later join is
    // limited to them.
    val validWords = searchData
      .groupBy("search_term")
      .agg(sum("freq").as("cummulative"))
      .sort(desc("cummulative"))
      .limit(100000)
      .repartition(NUM_PARTITIONS)

    val searchProductData = searchData
      .dropDuplicates
      .join(validWords, Seq("search_term"))
      .transform(Persist.persistToHDFS(_))

    val searchCatalogueAttributes = transposeProductsCatalogueData
      .join(searchProductData, Seq(Constants.PRODUCT_ID))
      .transform(Persist.persistToHDFS(_))

    val groupedSearchEntity: DataFrame = searchCatalogueAttributes
      .groupBy("search_term", "attributename")
      .agg(collect_set("attributevalue").as("values"))
      .transform(Persist.persistToHDFS(_))

    // Attribute names are collected to the driver and run through a parallel collection, so
    // entities are processed concurrently.
    val allEntities = searchCatalogueAttributes.select("attributename")
      .dropDuplicates
      .collect
      .map(r => r.getString(0)).par

    allEntities.foreach(entity => {
      val searchEntity = groupedSearchEntity
        .where(col("attributename").equalTo(entity))
        .drop("attributename")
        .repartition(400)
        .transform(DataFrameUtil.persistToHDFS(null, Constants.SEARCH_ARCHIVE_PATH + "/searchEntity/" + entity))

      val FPMUserBrick = new FrequentPatternMining()
        .FPGrowth
        .setItemsCol("values")
        .setConfidence(confidence)
        .setSupport(support)
        .setItemDelimiter(",")
        .setItemOrders(searchEntity)
      FPMUserBrick.fit
      val associationRules: DataFrame = FPMUserBrick.getAssociationRules()
        .transform(DataFrameUtil.persistToHDFS(null, Constants.SEARCH_ARCHIVE_PATH + "/assocRules/" + entity))

      // Keeps only rules whose antecedent is a single value, so each row is a value-to-value pair.
      // npmi becomes simscore; pmi is dropped before the rename.
      val attrValuesSimScore = associationRules
        .where(size(split(col("antecedent"), ",")).equalTo(1))
        .select("antecedent", "consequent", "pmi", "npmi")
        .dropDuplicates
        .drop("pmi")
        .toDF("attributevalue1", "attributevalue2", "simscore")
        .filter(col("simscore").>=(minSimilarityScore))
        .select("attributevalue1", "attributevalue2", "simscore")
        .transform(DataFrameUtil.persistToHDFS(null, Constants.SEARCH_ARCHIVE_PATH + "/attrValuesSimScore/" + entity))

      // Swapping the two value columns makes the pairs symmetric. For example, red→maroon also
      // yields maroon→red, and dropDuplicates removes a pair only when both directions carry the
      // same score.
      val reverseAttrValuesSimScore = attrValuesSimScore
        .toDF("attributevalue2", "attributevalue1", "simscore")
        .select("attributevalue1", "attributevalue2", "simscore")

      val attrValuesSimScore3 = attrValuesSimScore
        .union(reverseAttrValuesSimScore)
        .dropDuplicates
        .withColumn("attributename", lit(entity))

      // Each entity is written to its own subdirectory named after the entity.
      DFToParquet
        .putDF(path = setOutputPath("entity_substitutes", "entity_substitutes", taskConfigs) + "/" + entity,
          attrValuesSimScore3)

      attrValuesSimScore.unpersist()

    })

    // With no entities nothing was written, so create the output path empty
    if (allEntities.isEmpty) {
      HdfsUtils.createPath(setOutputPath("entity_substitutes",
        "entity_substitutes",
        taskConfigs))
    }

  }

  override def save() = {}

}
