/*
 * Computes item-to-item similarity from user ratings within each similargrouplevel. Ratings are
 * bucketed by week of year, and each item is paired with the other items the same user rated in
 * the same group and week. A cosine score is computed per pair and week, and pairs must have
 * enough co-rating users per week and enough such weeks. The weekly scores are averaged, and each
 * item keeps only its highest-scoring neighbours. The methods share state through the vars, so
 * setArguments and load must run before doTransformations, and doTransformations before save.
 */
package ai.couture.obelisk.retail.legos.deprecated.similaritems

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, ParquetToDF}
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.{DataFrame, functions}

object UserRatingSimilarity extends ArgumentsSetterUtils with BaseBlocks
 {
   var ratingstable: DataFrame = _
   var prodAttrs: DataFrame = _
   var output: DataFrame = _
   var minusers :Integer = _
   var topmany :Integer= _
   var mindate :Integer= _
   override def setArguments(): Unit ={
     minusers = setArgument("minimum_common_users", 50)
     mindate= setArgument("minimum_common_dates", 7)
     topmany = setArgument("top_many_items", 64)
   }

   override def load(): Unit ={
     // Replacing date with its week-of-year number merges the same week across different years.
     // Taking the max collapses repeat ratings to one per user, item and week.
     ratingstable = ParquetToDF.getDF(setInputPath("ratings_table", taskConfigs)).withColumn("date",functions.weekofyear(functions.col("date"))).groupBy( "similargrouplevel", "userid", "itemid","date").agg(functions.max("rating").as("rating"))
     prodAttrs= ParquetToDF.getDF(setInputPath("prod_attributes", taskConfigs))
   }

   override def doTransformations():Unit={
     val ratingsnew = ratingstable.withColumnRenamed("itemid", "similaritemid").withColumnRenamed("rating", "similarrating")
     // The self-join keeps both orderings of a pair, (A,B) and (B,A). The window count is the
     // number of users who rated both items that week, so with minusers 50, a pair-week with 49
     // users is dropped.
     val joinedtable = ratingstable.join(ratingsnew, Seq("userid", "similargrouplevel",  "date"))
       .filter(functions.col("itemid") =!= functions.col("similaritemid"))
       .withColumn("count",
         functions.count("userid")
           .over(Window.partitionBy( "similargrouplevel", "itemid", "similaritemid" ,"date"))
       ).filter(functions.col("count") >= minusers).drop("count")
     val elemstable =joinedtable.withColumn("product", functions.col("rating") *  functions.col("similarrating"))
       .withColumn("itemweight", functions.col("rating") * functions.col("rating"))
       .withColumn("similaritemweight", functions.col("similarrating") * functions.col("similarrating"))

     // cosine similarity per item pair and week
     val cosinetable = elemstable
       .groupBy(  "similargrouplevel","itemid", "similaritemid", "date")
       .agg(functions.sum("product").as("numerator"),
         functions.sum("itemweight").as("l2item"),
         functions.sum("similaritemweight").as("l2similar")
       )
       .withColumn("similarityscore", functions.col("numerator") / (functions
         .sqrt("l2item") * functions.sqrt("l2similar"))
       )
       .select(  "similargrouplevel", "date", "itemid", "similaritemid", "similarityscore")

      // Counts the surviving weeks for each pair, so with mindate 7, only pairs scored in at least
      // seven weeks remain.
      val datelevelfiter = cosinetable
        .withColumn("count", functions.count("date")
          .over(Window.partitionBy("similargrouplevel", "itemid", "similaritemid")))
        .filter(functions.col("count") >= mindate).drop("count")
     // A plain mean of the weekly scores, not weighted by user count.
     output = datelevelfiter.groupBy( "similargrouplevel",  "itemid","similaritemid")
       .agg(functions.avg("similarityscore").as("similarityscore"))

     output = filtertoprank(output)
   }
   override def save():Unit= {
     DFToParquet.putDF(setOutputPath("latent_recommended_products", "Latent_similar_items", taskConfigs), output)
   }

   def filtertoprank(df:DataFrame): DataFrame =
   {

     // row_number gives tied scores distinct ranks, so each item keeps at most topmany rows, 64 by
     // default.
     val df_ranked = df.withColumn("rank", functions.row_number()
       .over(Window.partitionBy("similargrouplevel", "itemid")
         .orderBy(functions.col("similarityscore").desc)))
       .filter(functions.col("rank")<= topmany)
       .withColumn("scoretype", functions.lit("LatentCosineSimilarity"))
       .drop("rank")

     df_ranked
   }
 }
