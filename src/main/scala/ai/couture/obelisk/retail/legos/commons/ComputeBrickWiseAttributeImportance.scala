package ai.couture.obelisk.retail.legos.commons
import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.commons.io._
import ai.couture.obelisk.commons.ml.customtemplates.FeatureImportanceCouture
import ai.couture.obelisk.commons.ml.customtemplates.FeatureImportanceCouture.FeatureImportanceHyperParams
import ai.couture.obelisk.commons.utils.BaseBlocks
import ai.couture.obelisk.commons.utils.ClusterUtil.{getMaxNumberOfExecutors, getMaxNumberOfExecutorCores, setShufflePartitions}
import ai.couture.obelisk.commons.utils.DateTimeUtil.getOldMonthDate
import ai.couture.obelisk.retail.legos.HyperParams._
import org.apache.spark.ml.feature.VectorAssembler
import org.apache.spark.sql.functions.{broadcast, coalesce, col, count, countDistinct, first, lit, log10, max, round, sum, when}
import org.apache.spark.sql.{DataFrame, SparkSession}
import org.apache.spark.storage.StorageLevel
import scala.concurrent.forkjoin.ForkJoinPool

import org.apache.spark.sql.expressions.{Window, WindowSpec}

/**
 * Attribute Importance Job
 *
 * Logic followed here is to compute attribute importance score for each brick.
 * To compute attribute importance, we have used Entropy and intent. Before going into details, few points need to be understood.
 *
 *      - As our objective is to find important attributes within brick, we will not compute importance across bricks and
 *        then scale it. Rather, importance for each attribute in any brick will be computed independently of other bricks.
 *
 *      - We consider a session to have interacted with a product if he/she Checkedout, Added to bag or Added to closet.
 *
 *      - Similar to star schema or fact table design, we create a fact table that has attributes like session and product which results
 *        in large number of rows. Attribute importance calculation uses this fact table from the last NUM_PAST_MONTHS months.
 *
 *      - Session Intent(Entropy ) is considered to be indication of importance in our case. The assumption is that, When user is narrowing down filters
 *        with a set of attribute values, Decision is mostly coming from a attribute value. So for a given attribute in a brick,
 *        if more number of sessions are having narrowing with only one attribute's option, then we consider that attribute to
 *        be very important. For e.g., if sessions interacting with a list of pendants, then most number of users narrowing
 *        it down to color Gold and very less sessions narrowing it to other colors, then importanceScore of Color attribute
 *        need to be very high.
 *
 *
 *                                  Tabular representation of Fact table used
 *        ━━━━━━━━┳━━━━━━━━━━━━━━━━━━┓          ━━━━━━━━━┳━━━━━━━━━━┳━━━━━━━━━━━━━━━━━━┓
 *        ┃         ┃                  ┃          ┃         ┃          ┃                  ┃
 *        ┃ Session ┃SimilarGroupLevel1┃          ┃ Session ┃ Gender   ┃ 'Men'            ┃
 *        ┃         ┃                  ┃          ┃         ┃          ┃                  ┃
 *        ┣━━━━━━━━━╋━━━━━━━━━━━━━━━━━━┫          ┣━━━━━━━━━╋━━━━━━━━━━╋━━━━━━━━━━━━━━━━━━┫
 *        ┃         ┃                  ┃          ┃         ┃          ┃                  ┃
 *        ┃ Session ┃ Pendants         ┃ ──────▶  ┃ Session ┃ Color    ┃ 'Gold'           ┃
 *        ┃         ┃                  ┃ ──────▶  ┃         ┃          ┃                  ┃
 *        ┣━━━━━━━━━╋━━━━━━━━━━━━━━━━━━┫          ┣━━━━━━━━━╋━━━━━━━━━━╋━━━━━━━━━━━━━━━━━━┫
 *        ┃         ┃                  ┃  ──────▶ ┃         ┃          ┃                  ┃
 *        ┃ Session ┃ Pendants         ┃  ──────▶ ┃ Session ┃ Color    ┃ 'Silver'         ┃
 *        ┃         ┃                  ┃ ──────▶  ┃         ┃          ┃                  ┃
 *        ┣━━━━━━━━━╋━━━━━━━━━━━━━━━━━━┫          ┣━━━━━━━━━╋━━━━━━━━━━╋━━━━━━━━━━━━━━━━━━┫
 *        ┃         ┃                  ┃  ─────▶  ┃         ┃          ┃   .              ┃
 *        ┃ Session ┃ Pendants         ┃  ─────▶  ┃ Session ┃ Color    ┃   .              ┃
 *        ┃         ┃                  ┃  ─────▶  ┃         ┃          ┃    .             ┃
 *        ┗━━━━━━━━━┻━━━━━━━━━━━━━━━━━━┛          ┣━━━━━━━━━╋━━━━━━━━━━╋━━━━━━━━━━━━━━━━━━┫
 *                                                ┃         ┃          ┃                  ┃
 *                                                ┃ Session ┃Shape     ┃ Oval             ┃
 *                                                ┃         ┃          ┃                  ┃
 *                                                ┣━━━━━━━━━╋━━━━━━━━━━╋━━━━━━━━━━━━━━━━━━┫
 *                                                ┃         ┃          ┃                  ┃
 *                                                ┃ Session ┃Shape     ┃ Round            ┃
 *                                                ┃         ┃          ┃                  ┃
 *                                                ┣━━━━━━━━━╋━━━━━━━━━━╋━━━━━━━━━━━━━━━━━━┫
 *                                                ┃         ┃          ┃                  ┃
 *                                                ┃         ┃          ┃                  ┃
 *                                                ┃         ┃          ┃                  ┃
 *                                                ┃         ┃          ┃                  ┃
 *                                                ┗━━━━━━━━━┻━━━━━━━━━━┻━━━━━━━━━━━━━━━━━━┛
 *
 *
 *                                        Algorithm representation to compute importance
 *        ┌─────────────────────────────────────────────────────────────────┐
 *        │                                                                 │
 *        │                    Load products of  user interactions from     │
 *        │                    past months in a fact table format           │
 *        │                                                                 │
 *        │                                                                 │
 *        └─────────────────────────────────────────────────────────────────┘
 *                                           │
 *                                           ▼
 *        ┌─────────────────────────────────────────────────────────────────┐
 *        │                                                                 │
 *        │               Calculate Session Intent and entropy              │
 *        │                         for each brick                          │
 *        │                                                                 │
 *        └─────────────────────────────────────────────────────────────────┘
 *                                           │                                 Bricks without the minimum number of classes
 *                                           ▼                                 and datapoints are skipped
 *        ┌─────────────────────────────────────────────────────────────────┐
 *        │                                                                 │
 *        │                Calculate Feature Importance for each brick      │
 *        │                                                                 │
 *        └─────────────────────────────────────────────────────────────────┘
 *                                           │
 *                                           ▼
 *        ┌─────────────────────────────────────────────────────────────────┐
 *        │                                                                 │
 *        │              NOTE : Equal weights are assigned to               │
 *        │                  bricks that are filtered out                   │
 *        │                                                                 │
 *        └─────────────────────────────────────────────────────────────────┘
 *
 */

object ComputeBrickWiseAttributeImportance extends ArgumentsSetterUtils with BaseBlocks {

  // Initialize class variables
  var userProductInteractions, pivotedProdAttributes, attrIntent, attrImportance, confusionMatrix, brickDetails,
  attrImportanceDashboard, productSimilarItemLevel: DataFrame = _
  var attributeImportancePath, attributeImportancePathPerBrick,
  confusionMatrixPath, confusionMatrixPathPerBrick : String = _

  // Set shuffle partitions to the max number of executor cores
  setShufflePartitions(getMaxNumberOfExecutorCores)

  /**
   * The steps must run in this order because save reads vars that only doTransformations assigns.
   */
  override def execute(taskConfigs: ApplicationArgs): Unit = {
    this.taskConfigs = taskConfigs
    // Arguments are set before any output or input path is resolved.
    setArguments()

    attributeImportancePath = setOutputPath("attributeImportance", "AttributeImportance", taskConfigs)
    // The suffix is appended without a separator, so the per-brick directory is a sibling path,
    // not a child.
    attributeImportancePathPerBrick = s"${attributeImportancePath}PerBrick"
    confusionMatrixPath = setOutputPath("confusionMatrix", "ConfusionMatrix", taskConfigs)
    // Same sibling-path rule as the importance path.
    confusionMatrixPathPerBrick = s"${confusionMatrixPath}PerBrick"

    load()
    doTransformations()
    save()
  }

  /**
   * loads data frames needed for transformations function.
   */
  def load(): Unit = {
    // The cutoff is NUM_PAST_MONTHS back, whatever the variable name says.
    val dateTwoMonthsAgo: String = getOldMonthDate(AttributeImportance.NUM_PAST_MONTHS)

    // The "_*" suffix reads every matching input. Repartitioning by brick lines up with the later
    // groupings, all of which include SIMILAR_GROUP_LEVEL.
    userProductInteractions = ParquetToDF.getDF(setInputPath("merged_upi_related_sessions", taskConfigs)+ "_*" ).
      filter(col(DATE) >= dateTwoMonthsAgo).repartition(col(SIMILAR_GROUP_LEVEL))

    // Persisted because it is read twice, once for the attribute join and once for the
    // equal-weight fallback.
    pivotedProdAttributes = ParquetToDF.getDF(setInputPath("pivoted_prod_attributes_legos", taskConfigs)).persist()
    brickDetails = ParquetToDF
      .getDF(setInputPath("brick_details_legos", taskConfigs))
      .select(L1NAME, SIMILAR_GROUP_LEVEL, BRICKNAME)
  }

  /**
   * perform transformations
   */
  def doTransformations(): Unit = {

    /*
    We consider a session to have interacted with a product if he/she Checkedout, Added to bag or Added to closet. Added a new column
     called target to represent the same.
     */
    userProductInteractions = userProductInteractions.withColumn("target",
      when(col(INTERACTIONTYPE).isin("Checkout", "AddToBag", "AddToCloset"), 1).otherwise(0))

    /*
    Though we will be computing seperate attribute instent for Interacted and Non-Interacted users, we would want to
    understand how different are the attribute intent between these groups. Let me have a boolean column which we can
    use for pivoting the data while computing Intent.
    */
    val target = userProductInteractions.groupBy(USERID, MERGEDSESSIONID, SIMILAR_GROUP_LEVEL)
      .agg(max("target").as("target"))

    // Attach the product attributes to every interaction
    userProductInteractions = userProductInteractions.join(pivotedProdAttributes.drop(SIMILAR_GROUP_LEVEL),
      Seq(ITEM_ID), "left").persist(StorageLevel.MEMORY_AND_DISK)

    /*
     Now, we calculate count of distinct products interacted in an session/brick/attribute/attribute_value combination
      along with total interactions. Attribute values which are null are filtered out.
     */
    var attrInteractions = userProductInteractions.filter(col(ATTRIBUTE_VALUE).isNotNull)
      .groupBy(USERID, MERGEDSESSIONID, SIMILAR_GROUP_LEVEL, ATTRIBUTE_NAME, ATTRIBUTE_VALUE)
      .agg(countDistinct(ITEM_ID).as("products"), count(ITEM_ID).as("interactions"))

    // target is the max over all of a session's interactions in a brick, so an attribute row is
    // marked interacted when the session interacted with any product in that brick, not only
    // products with that value.
    attrInteractions = attrInteractions.join(target, Seq(USERID, MERGEDSESSIONID, SIMILAR_GROUP_LEVEL), "left")

    userProductInteractions.unpersist()

    /*
    Number of products interacted for a given session/brick/attribute determine the weigth of a given attribute value's
    entropy. Ex: Lets say in Tops, for a given session, 1 product interacted was Blue and 9 products interacted was Red.
    Influence of Red on decision is more compared to Blue
    */
    val attrWindow: WindowSpec = Window.partitionBy(
      USERID, MERGEDSESSIONID, SIMILAR_GROUP_LEVEL, ATTRIBUTE_NAME)

    // Worked example for one session and attribute with 1 Blue and 9 Red products: prob is 0.1 and
    // 0.9, entropy terms are 0.1 and about 0.041, totalentropy is about 0.141, maxentropy is
    // log10(2) = 0.301, so intent is about 0.53. A single value gives prob 1, entropy 0 and intent
    // 1.
    attrInteractions = attrInteractions
      .withColumn("totalproducts", sum("products").over(attrWindow))
      .withColumn("prob", col("products")/col("totalproducts"))
      .withColumn("entropy", col("prob") * log10("prob") * -1)

    /*
     So the importance of an attribute is a function of entropy and number of products. So the entropy score you see next
      is an aggregated score at session/brick/attribute level.
     */
    var attrEntropy = attrInteractions.groupBy(USERID, MERGEDSESSIONID, SIMILAR_GROUP_LEVEL, ATTRIBUTE_NAME, "target")
      .agg(sum("entropy").as("totalentropy"),
        first("totalproducts").as("totalproducts"),
        countDistinct(ATTRIBUTE_VALUE).as("numattrvalue"))

    /*
     Adjusting entropy score so that it is in the range of 0 to 1. (lower the better, higher means more disordered).
      An attribute like fittype will have many attributevalues and can have a score which is very high. Whereas occassion
       will be limited to handful of values, so may have a low score. Attributes with lower no of options will get hurt due
        to this. This will ensure even No of option of attributes is considered.
     */

    attrEntropy = attrEntropy
      .withColumn("maxentropy",
        when(col("numattrvalue").equalTo(1), 1) //For attributes whith only one option like umbrellas have color as black
          .otherwise(log10("numattrvalue")))
      .withColumn("intent", col("totalentropy")/col("maxentropy") * -1 + 1)

    //Pivoted at an attribute level, so that it can be fed into the ML model.
    attrIntent = attrEntropy
      .withColumn("totalproducts", max("totalproducts").over(
        Window.partitionBy(USERID, MERGEDSESSIONID, SIMILAR_GROUP_LEVEL)))
      .groupBy(USERID, MERGEDSESSIONID, SIMILAR_GROUP_LEVEL, "totalproducts", "target")
      .pivot(ATTRIBUTE_NAME)
      .agg(sum("intent"))
      .filter(col("totalproducts") >= AttributeImportance.MIN_PRODUCTS_PER_BRICK)
      .na.fill(0)
      .persist()

    /*
     Calculating a secondary attribute importance which will be used for two scenarios. 1) Attributes for which the
      ML algorithm gave no importance.
      2) Bricks that are filtered out because they dont have the minimum no of datapoints/classes
     */
    val secondaryAttrImportance = pivotedProdAttributes
      .select(SIMILAR_GROUP_LEVEL, ATTRIBUTE_NAME)
      .dropDuplicates()
      .withColumn("attrcountperbrick", // Getting count of attributes per brick
        count(SIMILAR_GROUP_LEVEL).over(
          Window.partitionBy(SIMILAR_GROUP_LEVEL)))
      .withColumn("importanceequal", // Equally distributing importance
        round(lit(1.0)/col("attrcountperbrick"),3))
      .select(ATTRIBUTE_NAME, "importanceequal", SIMILAR_GROUP_LEVEL).persist()

    // The session supplies the implicits used for toDF inside the brick loop.
    val spark: SparkSession = SparkConfig.getSparkSession()

    /*
     We will find attribute importance for each brick separately. Entire data will be filtered for that brick only
     and once we get the importance we will store it in a location. Before that, detect the bricks which are not having the
     required no of datapoints/classes so that we can filter them out of ml algo.
     */
    HdfsUtils.delete(attributeImportancePathPerBrick)

    // Only bricks meeting the class and data point minimums reach the model. numdatapoints counts
    // pivoted session rows that passed MIN_PRODUCTS_PER_BRICK. Brick keys are collected to the
    // driver and read with getString, so SIMILAR_GROUP_LEVEL must be a string column.
    val bricksList = attrIntent
      .groupBy(SIMILAR_GROUP_LEVEL)
      .agg(countDistinct("target").as("numclasses"),
        count(SIMILAR_GROUP_LEVEL).as("numdatapoints"))
      .filter(col("numclasses") >= AttributeImportance.NUM_CLASSES
        && col("numdatapoints") >= AttributeImportance.MIN_DATA_POINTS)
      .select(SIMILAR_GROUP_LEVEL)
      .dropDuplicates()
      .collect()
      .map(_.getString(0))
      .par

    // Process bricks in parallel, with as many threads as executors
    bricksList.tasksupport =
      // The pool size limits how many Spark jobs the driver submits at once, one per brick.
      new scala.collection.parallel.ForkJoinTaskSupport(new ForkJoinPool(getMaxNumberOfExecutors))

    /* Transformation to make the ATTR INTENT DF to become ML consumable by using a Vector Assembler to aggregate all features
     into a single vector column
    */
    var attrIntentFeaturized = attrIntent
      .drop(USERID, MERGEDSESSIONID, "totalproducts")
      .repartition(col(SIMILAR_GROUP_LEVEL))

    // This is the union of attribute columns across all bricks. Attributes a brick lacks are 0
    // from na.fill. The same array fixes the vector slot order and is passed to
    // getFeatureImportance, so both must stay in step.
    val featureCols = attrIntentFeaturized
      .drop("target", SIMILAR_GROUP_LEVEL)
      .columns

    // use generateFeatureVector to featurize the training df for Machine Learning
    attrIntentFeaturized = attrIntentFeaturized
      .transform(generateFeatureVector(featureCols, "features"))
      .select("target", "features", SIMILAR_GROUP_LEVEL)
      .persist()

   // Built once and shared by every brick thread. NUM_CLASSES is the same threshold used to filter
   // bricksList.
   val brickHyperParams = FeatureImportanceHyperParams(
     AttributeImportance.NUM_CLASSES, 100, "auto",
     "gini", 7, 32, .8, 10011993
   )

   // Each brick runs on its own thread and writes only to its own subdirectory, so parallel writes
   // do not overlap.
   bricksList.foreach { brick =>
     // The filter runs against the persisted featurized frame, so each brick reuses the cached
     // data.
     val brickAttrIntent = attrIntentFeaturized.filter(col(SIMILAR_GROUP_LEVEL) === brick)
     // Feature importance and confusion matrix for this brick
     val (featureImportance, confusionMatrix) = FeatureImportanceCouture.getFeatureImportance(
       brickAttrIntent, "target", brickHyperParams, featureCols, true)

     // A null result leaves the brick without a file, and it falls back to the equal split below.
     if (featureImportance != null) {
       import spark.implicits._
       // Importance is rounded to 3 places, and a null score becomes 0.0 rather than the equal
       // share.
       val brickAttrImportance = featureImportance.toList
         .toDF(ATTRIBUTE_NAME, "importance")
         .withColumn("importance", coalesce(round(col("importance"), 3), lit(0.0)))
         .withColumn(SIMILAR_GROUP_LEVEL, lit(brick))

       // The brick value becomes a path segment, and coalesce(1) writes one file per brick.
       DFToParquet.putDF(attributeImportancePathPerBrick + "/" + brick, brickAttrImportance.coalesce(1))
     }
     if (confusionMatrix != null) DFToParquet.putDF(confusionMatrixPathPerBrick + "/" + brick,
       confusionMatrix.withColumn(SIMILAR_GROUP_LEVEL, lit(brick)).coalesce(1))
   }

   // The left join from secondaryAttrImportance keeps every attribute listed for a brick in
   // pivotedProdAttributes. Model scores for attributes not listed there are dropped, and listed
   // attributes without a model score get the equal share. Per-brick scores are therefore not
   // guaranteed to sum to 1.
   attrImportance =
     // The directory was deleted before the loop, so it exists only if at least one brick wrote a
     // result in this run.
     if (HdfsUtils.existPath(attributeImportancePathPerBrick)) {
       // The glob reads every brick subdirectory written in this run.
       val attrImportanceFromModel = ParquetToDF.getDF(attributeImportancePathPerBrick + "/*")
       secondaryAttrImportance
         .join(broadcast(attrImportanceFromModel), Seq(SIMILAR_GROUP_LEVEL, ATTRIBUTE_NAME), "left")
         .withColumn("importance", coalesce(col("importance"), col("importanceequal")))
         .drop("importanceequal")
     } else
       // No brick produced model importance, so every brick uses the equal split, e.g. 4
       // attributes give 0.25 each.
       secondaryAttrImportance
         .withColumnRenamed("importanceequal", "importance")


   // A left join keeps importance rows whose brick has no details, and L1NAME and BRICKNAME are
   // null for them.
   attrImportanceDashboard = attrImportance.join(
     broadcast(brickDetails), Seq(SIMILAR_GROUP_LEVEL), "left"
   )
 }

  /**
   * This is curried so it can be passed to DataFrame.transform with the columns already bound.
   */
  def generateFeatureVector(featureCols: Array[String], outputColName: String)(df: DataFrame): DataFrame = {
    val assembler: VectorAssembler = new VectorAssembler()
      .setInputCols(featureCols)
      .setOutputCol(outputColName)
    // The output keeps all input columns and adds the vector column.
    assembler.transform(df)
  }

  /**
   * Save all data frames in respective paths
   */
  def save(): Unit = {
    // attrIntent still carries user and session ids; only the featurized copy drops them.
    DFToParquet.putDF(setOutputPath("attributeIntent", "AttributeIntent", taskConfigs), attrIntent)
    // Written at the base path, separate from the per-brick directory.
    DFToParquet.putDF(attributeImportancePath, attrImportance)
    DFToCSV.putDF(setOutputPath("attributeImportanceDashboard","AttributeImportanceDashboard", taskConfigs),
      attrImportanceDashboard.coalesce(1))
  }
}
