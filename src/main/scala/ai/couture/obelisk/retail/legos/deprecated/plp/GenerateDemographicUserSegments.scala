/*
 * Assigns each user in the user-info table to a segment based on their pincode prefix. It writes
 * the per-user assignment and a per-segment user count. The calls run in the order setArguments,
 * load, doTransformations, save. load fills users and uuidMap, and setArguments fills pinLevel.
 * doTransformations reads those and fills userClusters, userClusterDescription and
 * clusteringAlgoName. save writes both frames under a folder named by clusteringAlgoName. pinLevel
 * 1 buckets users into nine clusters by the first pincode digit. pinLevel 2 writes one mapping per
 * state-like prefix group, reads those back into twenty regional clusters and adds a catch-all.
 */
package ai.couture.obelisk.retail.legos.deprecated.plp


import ai.couture.obelisk.commons.Constants
import ai.couture.obelisk.commons.io.{ ArgumentsSetterUtils, DFToParquet, ParquetToDF }
import ai.couture.obelisk.retail.legos.BaseBlocksRevised

import org.apache.spark.sql
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._

/**
 * All results live in object-level vars shared across the lifecycle methods. A second run in the
 * same JVM overwrites the previous values instead of starting from the declared defaults.
 */
object GenerateDemographicUserSegments extends ArgumentsSetterUtils with BaseBlocksRevised{
      /**
       * Built once when the object initialises, by appending currDate from the mixed-in traits to
       * a fixed base path. The string keeps that value for the rest of the run.
       */
      val filepath = "/data/ecomm/retailer/processed/PLPOutputDate/"+currDate
      /**
       * Per-user assignment with columns user id, clusterFeatures, cluster id and uuid. It is null
       * until one of the branches in doTransformations assigns it.
       */
      var userClusters :sql.DataFrame= _
      /**
       * One row per cluster id and clusterFeatures pair, holding its distinct user count and an rn
       * rank, where rn 1 is the largest cluster. It is null until a branch runs.
       */
      var userClusterDescription :sql.DataFrame= _
      /**
       * Lookup from user id to uuid taken from users in load. It is left-joined onto userClusters
       * so each assignment carries its uuid.
       */
      var uuidMap:sql.DataFrame=_
      /**
       * Holds only user id, uuid and pincode. pincode is the sole input to every segment rule
       * below.
       */
      var users: sql.DataFrame = _
      var addresses :sql.DataFrame= _
      var useddate:String=""
      /**
       * Names the output folder under segmentationFiles for both the per-state mapping files and
       * the final outputs. doTransformations sets it to oneDigitPincodeClustering or
       * twoDigitPincodeClustering. It stays empty if neither branch runs.
       */
      var clusteringAlgoName =""
      /**
       * Selects the branch in doTransformations: 1 for first-digit clusters, 2 for regional
       * clusters. The underscore initialiser makes it 0 until setArguments assigns it, and 0
       * selects neither branch.
       */
      var pinLevel: Int = _
      /**
       * Must run before doTransformations, which reads users and uuidMap directly and would meet
       * null references if load had not run.
       */
      def load(): Unit = {
            // Reading the user table is the only input step. Every segment, including the
            // catch-alls, is derived from these three columns.
            users=ParquetToDF.getDF(Constants.USER_INFO_PATH).select(Constants.STANDARD_COL_NAMES.USERID,"uuid","pincode")
            // Built with the literal column "userid", but the joins below key on
            // Constants.STANDARD_COL_NAMES.USERID. Those joins therefore rely on both names
            // referring to the same column.
            uuidMap = users.select("userid", "uuid")

      }
  /**
   * Must run before doTransformations, because pinLevel decides which branch runs there.
   */
  def setArguments(): Unit = {
    // Passes the argument name, 1 and gtEq(0) to setArgument. Only the values 1 and 2 select a
    // branch in doTransformations. Any other value leaves userClusters, userClusterDescription and
    // clusteringAlgoName at their defaults.
    pinLevel = setArgument("pinLevel",1,gtEq(0))
    }
      // Builds userClusters and userClusterDescription from pincode prefixes according to
      // pinLevel. The two branches are separate if statements, and at most one can match because
      // pinLevel holds a single value.
      def doTransformations(): Unit = {
          // Every cluster filter in both branches, and the level-2 catch-all anti-join, start from
          // this two-column projection of users.
          val idb=users.select(Constants.STANDARD_COL_NAMES.USERID,"pincode")

          // First-digit branch with nine clusters, one per leading digit. Digits 1 to 8 also
          // require exactly six characters. For example, "110001" goes to cluster1, "11000" (five
          // characters) matches no filter and is missing from userClusters, and a null pincode
          // goes to cluster9.
          if(pinLevel==1){

            // Fixes the output folder for save. This branch writes nothing else to disk.
            clusteringAlgoName = "oneDigitPincodeClustering"
          // Each cluster keeps only the user id, then appends a constant clusterFeatures label and
          // a constant cluster id. All nine frames therefore share the column order user id,
          // clusterFeatures, cluster id. The union below needs that order because it matches
          // columns by position.
          val cluster1 = idb.filter(col("pincode").startsWith("1") && length(col("pincode")) === 6).select(Constants.STANDARD_COL_NAMES.USERID)
                  .withColumn("clusterFeatures",lit("Delhi, Haryana, Punjab, Himachal Pradesh, Jammu and Kashmir, Ladakh, Chandigarh")).withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID,lit("cluster1"))
          val cluster2 = idb.filter(col("pincode").startsWith("2") && length(col("pincode")) === 6).select(Constants.STANDARD_COL_NAMES.USERID)
                  .withColumn("clusterFeatures",lit("Uttar Pradesh, Uttarakhand")).withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID,lit("cluster2"))
          val cluster3 = idb.filter(col("pincode").startsWith("3") && length(col("pincode")) === 6).select(Constants.STANDARD_COL_NAMES.USERID)
                  .withColumn("clusterFeatures",lit("Rajasthan, Gujarat, Daman and Diu, Dadra and Nagar Haveli")).withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID,lit("cluster3"))
          val cluster4 = idb.filter(col("pincode").startsWith("4") && length(col("pincode")) === 6).select(Constants.STANDARD_COL_NAMES.USERID)
                  .withColumn("clusterFeatures",lit("Maharashtra, Goa, Madhya Pradesh, Chhattisgarh")).withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID,lit("cluster4"))
          // Same pattern as cluster1, with the leading digit and labels changed. Only the digit in
          // startsWith decides membership.
          val cluster5 = idb.filter(col("pincode").startsWith("5") && length(col("pincode")) === 6).select(Constants.STANDARD_COL_NAMES.USERID)
                  .withColumn("clusterFeatures",lit("Telangana, Andhra Pradesh, Karnataka")).withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID,lit("cluster5"))
          val cluster6 = idb.filter(col("pincode").startsWith("6") && length(col("pincode")) === 6).select(Constants.STANDARD_COL_NAMES.USERID)
                  .withColumn("clusterFeatures",lit("Tamil Nadu, Kerala, Puducherry, Lakshadweep")).withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID,lit("cluster6"))
          val cluster7 = idb.filter(col("pincode").startsWith("7") && length(col("pincode")) === 6).select(Constants.STANDARD_COL_NAMES.USERID)
                  .withColumn("clusterFeatures",lit("West Bengal, Odisha, Arunachal Pradesh, Nagaland, Manipur, Mizoram, Tripura, Meghalaya, Andaman and Nicobar Islands, Assam, Sikkim")).withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID,lit("cluster7"))
          val cluster8 = idb.filter(col("pincode").startsWith("8") && length(col("pincode")) === 6).select(Constants.STANDARD_COL_NAMES.USERID)
                  .withColumn("clusterFeatures",lit("Bihar, Jharkhand")).withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID,lit("cluster8"))
          // This filter, unlike the eight above, has no length condition. Any pincode starting
          // with 9 or 0, of any length, lands here together with null pincodes. A pincode starting
          // with any other character matches none of the nine filters.
          val cluster9 = idb.filter(col("pincode").startsWith("9") || col("pincode").isNull || col("pincode").startsWith("0")).select(Constants.STANDARD_COL_NAMES.USERID)
                  .withColumn("clusterFeatures",lit("Location Unknown")).withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID,lit("cluster9"))

            // The nine leading-digit conditions are disjoint, so each idb row falls into at most
            // one frame before the uuid join.
            userClusters = cluster1.union(cluster2).union(cluster3).union(cluster4).union(cluster5).union(cluster6).union(cluster7).union(cluster8).union(cluster9)

            // The left join keeps users with no uuid match and gives them a null uuid. A user id
            // with several uuidMap rows is repeated once per matching uuid.
            userClusters = userClusters.join(uuidMap,Seq(Constants.STANDARD_COL_NAMES.USERID),"left")
            // Reduces the result back to one row per user id after the join. When the repeated
            // rows differ only in uuid, no ordering here decides which uuid survives.
            userClusters = userClusters.dropDuplicates(Constants.STANDARD_COL_NAMES.USERID)
            // countDistinct ignores null user ids. After dropDuplicates each remaining id appears
            // once, so userCount is the number of distinct users per cluster. Clusters with no
            // users produce no row, so there are at most nine rows.
            userClusterDescription = userClusters.groupBy(col(Constants.STANDARD_COL_NAMES.CLUSTERID),col("clusterFeatures")).agg(countDistinct(Constants.STANDARD_COL_NAMES.USERID).as("userCount")).sort(desc("userCount"))
            // The window has no partitionBy, so all description rows are moved into one partition.
            // There are at most nine rows here.
            val myWindow = Window.orderBy(desc("userCount"))
            // rn numbers clusters from 1, largest first. Ties get distinct consecutive numbers in
            // no fixed order. For example, counts 500, 300 and 300 give rn 1, 2 and 3, and either
            // 300 cluster can take rank 2.
            userClusterDescription=userClusterDescription.withColumn("rn",row_number.over(myWindow))
          }

        // Regional branch. It first writes one user-to-state file per prefix group under
        // UserToClusterMapping, then reads those files back to form twenty regional clusters. It
        // adds cluster21 for everyone left over, then finishes with the same join, dedupe and
        // count as the first branch.
        if(pinLevel==2){
          // Must be assigned before the first putDF below, because it names the folder that every
          // per-state file is written to and later read from.
          clusteringAlgoName = "twoDigitPincodeClustering"
          // Every state block follows the same steps. It filters idb by two- or three-digit
          // prefixes plus a six-character length check. It keeps the user id and adds constant
          // clusterFeatures and cluster id labels. It then writes the result to a path named after
          // the block.
          var cluster_delhi= idb.filter(col("pincode").startsWith("11") && length(col("pincode")) === 6)
          cluster_delhi=cluster_delhi.select(Constants.STANDARD_COL_NAMES.USERID).withColumn("clusterFeatures",lit("Delhi"))
          cluster_delhi= cluster_delhi.withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID,lit("cluster_DL"))
          // The regional step reads this exact path back, rather than reusing the frame in memory.
          // Renaming a file here requires the same change in its getDF call further down.
          DFToParquet.putDF(s"/data/ecomm/retailer/processed/segmentationFiles/${clusteringAlgoName}/UserToClusterMapping/cluster_delhi",cluster_delhi)

          // Haryana takes prefixes 12 and 13, so "132001" lands here and "120001" does too.
          var cluster_haryana= idb.filter((col("pincode").startsWith("12") || col("pincode").startsWith("13")) && length(col("pincode")) === 6)
          cluster_haryana=cluster_haryana.select(Constants.STANDARD_COL_NAMES.USERID).withColumn("clusterFeatures",lit("Haryana"))
          cluster_haryana=cluster_haryana.withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID,lit("cluster_HR"))
          DFToParquet.putDF(s"/data/ecomm/retailer/processed/segmentationFiles/${clusteringAlgoName}/UserToClusterMapping/cluster_haryana",cluster_haryana)

          var cluster_punjab= idb.filter((col("pincode").startsWith("14") || col("pincode").startsWith("15")) && length(col("pincode")) === 6)
          cluster_punjab=cluster_punjab.select(Constants.STANDARD_COL_NAMES.USERID).withColumn("clusterFeatures",lit("Punjab"))
          cluster_punjab=cluster_punjab.withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID,lit("cluster_PB"))
          DFToParquet.putDF(s"/data/ecomm/retailer/processed/segmentationFiles/${clusteringAlgoName}/UserToClusterMapping/cluster_punjab",cluster_punjab)

          var cluster_chandigarh= idb.filter(col("pincode").startsWith("16") && length(col("pincode")) === 6)
          cluster_chandigarh=cluster_chandigarh.select(Constants.STANDARD_COL_NAMES.USERID).withColumn("clusterFeatures",lit("Chandigarh"))
          cluster_chandigarh=cluster_chandigarh.withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID,lit("cluster_CH"))
          DFToParquet.putDF(s"/data/ecomm/retailer/processed/segmentationFiles/${clusteringAlgoName}/UserToClusterMapping/cluster_chandigarh",cluster_chandigarh)

          var cluster_himachal_pradesh= idb.filter(col("pincode").startsWith("17") && length(col("pincode")) === 6)
          cluster_himachal_pradesh=cluster_himachal_pradesh.select(Constants.STANDARD_COL_NAMES.USERID).withColumn("clusterFeatures",lit("HimachalPradesh"))
          cluster_himachal_pradesh=cluster_himachal_pradesh.withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID,lit("cluster_HP"))
          DFToParquet.putDF(s"/data/ecomm/retailer/processed/segmentationFiles/${clusteringAlgoName}/UserToClusterMapping/cluster_himachal_pradesh",cluster_himachal_pradesh)

          // Prefixes 18 and 19 together form a single group labelled Jammu_Kashmir_Ladakh.
          var cluster_jammu_kashmir_ladakh= idb.filter((col("pincode").startsWith("18") || col("pincode").startsWith("19")) && length(col("pincode")) === 6)
          cluster_jammu_kashmir_ladakh=cluster_jammu_kashmir_ladakh.select(Constants.STANDARD_COL_NAMES.USERID).withColumn("clusterFeatures",lit("Jammu_Kashmir_Ladakh"))
          cluster_jammu_kashmir_ladakh=cluster_jammu_kashmir_ladakh.withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID,lit("cluster_JK_LA"))
          DFToParquet.putDF(s"/data/ecomm/retailer/processed/segmentationFiles/${clusteringAlgoName}/UserToClusterMapping/cluster_jammu_kashmir_ladakh",cluster_jammu_kashmir_ladakh)

          // Uttarakhand takes 24 to 26. Uttar Pradesh, in the next block, takes 20 to 23, 27 and
          // 28, so the two prefix sets do not overlap.
          var cluster_uttarakhand= idb.filter((col("pincode").startsWith("24") || col("pincode").startsWith("25") || col("pincode").startsWith("26")) && length(col("pincode")) === 6)
          cluster_uttarakhand=cluster_uttarakhand.select(Constants.STANDARD_COL_NAMES.USERID).withColumn("clusterFeatures",lit("Uttarakhand"))
          cluster_uttarakhand=cluster_uttarakhand.withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID,lit("cluster_UT"))
          DFToParquet.putDF(s"/data/ecomm/retailer/processed/segmentationFiles/${clusteringAlgoName}/UserToClusterMapping/cluster_uttarakhand",cluster_uttarakhand)

          var cluster_uttar_pradesh= idb.filter((col("pincode").startsWith("20") || col("pincode").startsWith("21") || col("pincode").startsWith("22") || col("pincode").startsWith("23") || col("pincode").startsWith("27") || col("pincode").startsWith("28")) && length(col("pincode")) === 6)
          cluster_uttar_pradesh=cluster_uttar_pradesh.select(Constants.STANDARD_COL_NAMES.USERID).withColumn("clusterFeatures",lit("UttarPradesh"))
          cluster_uttar_pradesh=cluster_uttar_pradesh.withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID,lit("cluster_UP"))
          DFToParquet.putDF(s"/data/ecomm/retailer/processed/segmentationFiles/${clusteringAlgoName}/UserToClusterMapping/cluster_uttar_pradesh",cluster_uttar_pradesh)

          // Rajasthan covers 30 to 34. No block matches prefix 35, so such users end up in
          // cluster21.
          var cluster_rajasthan= idb.filter((col("pincode").startsWith("30") || col("pincode").startsWith("31") || col("pincode").startsWith("32") || col("pincode").startsWith("33") || col("pincode").startsWith("34")) && length(col("pincode")) === 6)
          cluster_rajasthan=cluster_rajasthan.select(Constants.STANDARD_COL_NAMES.USERID).withColumn("clusterFeatures",lit("Rajasthan"))
          cluster_rajasthan=cluster_rajasthan.withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID,lit("cluster_RJ"))
          DFToParquet.putDF(s"/data/ecomm/retailer/processed/segmentationFiles/${clusteringAlgoName}/UserToClusterMapping/cluster_rajasthan",cluster_rajasthan)

          // The three-digit prefix 396 also satisfies the Gujarat filter's 39. A pincode like
          // "396001" is therefore written to both the Daman_Diu and the Gujarat files.
          var cluster_daman_diu= idb.filter(col("pincode").startsWith("396") && length(col("pincode")) === 6)
          cluster_daman_diu=cluster_daman_diu.select(Constants.STANDARD_COL_NAMES.USERID).withColumn("clusterFeatures",lit("Daman_Diu_Dadara_Nagar"))
          cluster_daman_diu=cluster_daman_diu.withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID,lit("cluster_DDN"))
          DFToParquet.putDF(s"/data/ecomm/retailer/processed/segmentationFiles/${clusteringAlgoName}/UserToClusterMapping/cluster_daman_diu",cluster_daman_diu)

          var cluster_gujrat= idb.filter((col("pincode").startsWith("36") || col("pincode").startsWith("37") || col("pincode").startsWith("38") || col("pincode").startsWith("39")) && length(col("pincode")) === 6)
          cluster_gujrat=cluster_gujrat.select(Constants.STANDARD_COL_NAMES.USERID).withColumn("clusterFeatures",lit("Gujrat"))
          cluster_gujrat=cluster_gujrat.withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID,lit("cluster_GJ"))
          DFToParquet.putDF(s"/data/ecomm/retailer/processed/segmentationFiles/${clusteringAlgoName}/UserToClusterMapping/cluster_gujrat",cluster_gujrat)

          // Goa uses 403 and Mumbai, below, uses 400. The Maharashtra filter excludes both
          // prefixes, so these three sets stay disjoint.
          var cluster_goa= idb.filter(col("pincode").startsWith("403") && length(col("pincode")) === 6)
          cluster_goa=cluster_goa.select(Constants.STANDARD_COL_NAMES.USERID).withColumn("clusterFeatures",lit("Goa"))
          cluster_goa=cluster_goa.withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID,lit("cluster_GA"))
          DFToParquet.putDF(s"/data/ecomm/retailer/processed/segmentationFiles/${clusteringAlgoName}/UserToClusterMapping/cluster_goa",cluster_goa)

          var cluster_mumbai= idb.filter((col("pincode").startsWith("400")) && length(col("pincode")) === 6)
          cluster_mumbai=cluster_mumbai.select(Constants.STANDARD_COL_NAMES.USERID).withColumn("clusterFeatures",lit("Mumbai"))
          cluster_mumbai=cluster_mumbai.withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID,lit("cluster_MUM"))
          DFToParquet.putDF(s"/data/ecomm/retailer/processed/segmentationFiles/${clusteringAlgoName}/UserToClusterMapping/cluster_mumbai",cluster_mumbai)

          // Maharashtra takes 40 except 400 and 403, plus 41 to 44. For example, "401101" matches
          // here, while "400001" and "403001" do not.
          var cluster_maharashtra= idb.filter(((col("pincode").startsWith("40") && !col("pincode").startsWith("403") && !col("pincode").startsWith("400")) || col("pincode").startsWith("41") || col("pincode").startsWith("42") || col("pincode").startsWith("43") || col("pincode").startsWith("44")) && length(col("pincode")) === 6)
          cluster_maharashtra=cluster_maharashtra.select(Constants.STANDARD_COL_NAMES.USERID).withColumn("clusterFeatures",lit("Maharashtra"))
          cluster_maharashtra=cluster_maharashtra.withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID,lit("cluster_MH"))
          DFToParquet.putDF(s"/data/ecomm/retailer/processed/segmentationFiles/${clusteringAlgoName}/UserToClusterMapping/cluster_maharashtra",cluster_maharashtra)

          // Madhya Pradesh takes 45 to 48. Prefix 49 goes to the separate Chattisgarh block below.
          var cluster_madhya_pradesh= idb.filter((col("pincode").startsWith("45") || col("pincode").startsWith("46") || col("pincode").startsWith("47") || col("pincode").startsWith("48")) && length(col("pincode")) === 6)
          cluster_madhya_pradesh=cluster_madhya_pradesh.select(Constants.STANDARD_COL_NAMES.USERID).withColumn("clusterFeatures",lit("MadhyaPradesh"))
          cluster_madhya_pradesh=cluster_madhya_pradesh.withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID,lit("cluster_MP"))
          DFToParquet.putDF(s"/data/ecomm/retailer/processed/segmentationFiles/${clusteringAlgoName}/UserToClusterMapping/cluster_madhya_pradesh",cluster_madhya_pradesh)

          var cluster_chattisgarh= idb.filter((col("pincode").startsWith("49")) && length(col("pincode")) === 6)
          cluster_chattisgarh=cluster_chattisgarh.select(Constants.STANDARD_COL_NAMES.USERID).withColumn("clusterFeatures",lit("Chattisgarh"))
          cluster_chattisgarh=cluster_chattisgarh.withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID,lit("cluster_CT"))
          DFToParquet.putDF(s"/data/ecomm/retailer/processed/segmentationFiles/${clusteringAlgoName}/UserToClusterMapping/cluster_chattisgarh",cluster_chattisgarh)

          // Telangana takes 50 and Andhra Pradesh takes 51 to 53. No block matches 54 or 55, so
          // those users fall to cluster21.
          var cluster_telangana= idb.filter(col("pincode").startsWith("50") && length(col("pincode")) === 6)
          cluster_telangana=cluster_telangana.select(Constants.STANDARD_COL_NAMES.USERID).withColumn("clusterFeatures",lit("Telangana"))
          cluster_telangana=cluster_telangana.withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID,lit("cluster_TG"))
          DFToParquet.putDF(s"/data/ecomm/retailer/processed/segmentationFiles/${clusteringAlgoName}/UserToClusterMapping/cluster_telangana",cluster_telangana)

          var cluster_andhra_pradesh= idb.filter((col("pincode").startsWith("51") || col("pincode").startsWith("52") || col("pincode").startsWith("53")) && length(col("pincode")) === 6)
          cluster_andhra_pradesh=cluster_andhra_pradesh.select(Constants.STANDARD_COL_NAMES.USERID).withColumn("clusterFeatures",lit("AndhraPradesh"))
          cluster_andhra_pradesh=cluster_andhra_pradesh.withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID,lit("cluster_AP"))
          DFToParquet.putDF(s"/data/ecomm/retailer/processed/segmentationFiles/${clusteringAlgoName}/UserToClusterMapping/cluster_andhra_pradesh",cluster_andhra_pradesh)

          // Bengaluru's 560 is removed from Karnataka's 56 by the exclusion in the next filter.
          // "560001" is written only here and "561001" only to Karnataka.
          var cluster_bengaluru= idb.filter(col("pincode").startsWith("560") && length(col("pincode")) === 6)
          cluster_bengaluru=cluster_bengaluru.select(Constants.STANDARD_COL_NAMES.USERID).withColumn("clusterFeatures",lit("Bengaluru"))
          cluster_bengaluru=cluster_bengaluru.withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID,lit("cluster_BNG"))
          DFToParquet.putDF(s"/data/ecomm/retailer/processed/segmentationFiles/${clusteringAlgoName}/UserToClusterMapping/cluster_bengaluru",cluster_bengaluru)

          var cluster_karnataka= idb.filter(((col("pincode").startsWith("56") && !col("pincode").startsWith("560")) || col("pincode").startsWith("57") || col("pincode").startsWith("58") || col("pincode").startsWith("59")) && length(col("pincode")) === 6)
          cluster_karnataka=cluster_karnataka.select(Constants.STANDARD_COL_NAMES.USERID).withColumn("clusterFeatures",lit("Karnataka"))
          cluster_karnataka=cluster_karnataka.withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID,lit("cluster_KA"))
          DFToParquet.putDF(s"/data/ecomm/retailer/processed/segmentationFiles/${clusteringAlgoName}/UserToClusterMapping/cluster_karnataka",cluster_karnataka)

          // Puducherry's 605 is excluded from the Tamil Nadu filter's 60, so each such user is
          // written to one file only.
          var cluster_puducherry= idb.filter(col("pincode").startsWith("605") && length(col("pincode")) === 6)
          cluster_puducherry=cluster_puducherry.select(Constants.STANDARD_COL_NAMES.USERID).withColumn("clusterFeatures",lit("Puducherry"))
          cluster_puducherry=cluster_puducherry.withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID,lit("cluster_PY"))
          DFToParquet.putDF(s"/data/ecomm/retailer/processed/segmentationFiles/${clusteringAlgoName}/UserToClusterMapping/cluster_puducherry",cluster_puducherry)

          var cluster_tamil_nadu= idb.filter(((col("pincode").startsWith("60") && !col("pincode").startsWith("605")) || col("pincode").startsWith("61") || col("pincode").startsWith("62") || col("pincode").startsWith("63") || col("pincode").startsWith("64") || col("pincode").startsWith("65") || col("pincode").startsWith("66")) && length(col("pincode")) === 6)
          cluster_tamil_nadu=cluster_tamil_nadu.select(Constants.STANDARD_COL_NAMES.USERID).withColumn("clusterFeatures",lit("TamilNadu"))
          cluster_tamil_nadu=cluster_tamil_nadu.withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID,lit("cluster_TN"))
          DFToParquet.putDF(s"/data/ecomm/retailer/processed/segmentationFiles/${clusteringAlgoName}/UserToClusterMapping/cluster_tamil_nadu",cluster_tamil_nadu)

          var cluster_kerala= idb.filter((col("pincode").startsWith("67") || col("pincode").startsWith("68") || col("pincode").startsWith("69")) && length(col("pincode")) === 6)
          cluster_kerala=cluster_kerala.select(Constants.STANDARD_COL_NAMES.USERID).withColumn("clusterFeatures",lit("Kerala"))
          cluster_kerala=cluster_kerala.withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID,lit("cluster_KL"))
          DFToParquet.putDF(s"/data/ecomm/retailer/processed/segmentationFiles/${clusteringAlgoName}/UserToClusterMapping/cluster_kerala",cluster_kerala)

          // Sikkim's 737 is excluded from West Bengal's 73, so the two files share no users.
          var cluster_sikkim= idb.filter(col("pincode").startsWith("737") && length(col("pincode")) === 6)
          cluster_sikkim=cluster_sikkim.select(Constants.STANDARD_COL_NAMES.USERID).withColumn("clusterFeatures",lit("Sikkim"))
          cluster_sikkim=cluster_sikkim.withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID,lit("cluster_SK"))
          DFToParquet.putDF(s"/data/ecomm/retailer/processed/segmentationFiles/${clusteringAlgoName}/UserToClusterMapping/cluster_sikkim",cluster_sikkim)

          var cluster_west_bengal= idb.filter((col("pincode").startsWith("70") || col("pincode").startsWith("71") || col("pincode").startsWith("72") || (col("pincode").startsWith("73") && !col("pincode").startsWith("737")) || col("pincode").startsWith("74")) && length(col("pincode")) === 6)
          cluster_west_bengal=cluster_west_bengal.select(Constants.STANDARD_COL_NAMES.USERID).withColumn("clusterFeatures",lit("WestBengal"))
          cluster_west_bengal=cluster_west_bengal.withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID,lit("cluster_WB"))
          DFToParquet.putDF(s"/data/ecomm/retailer/processed/segmentationFiles/${clusteringAlgoName}/UserToClusterMapping/cluster_west_bengal",cluster_west_bengal)

          var cluster_odisha= idb.filter((col("pincode").startsWith("75") || col("pincode").startsWith("76") || col("pincode").startsWith("77")) && length(col("pincode")) === 6)
          cluster_odisha=cluster_odisha.select(Constants.STANDARD_COL_NAMES.USERID).withColumn("clusterFeatures",lit("Odisha"))
          cluster_odisha=cluster_odisha.withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID,lit("cluster_OR"))
          DFToParquet.putDF(s"/data/ecomm/retailer/processed/segmentationFiles/${clusteringAlgoName}/UserToClusterMapping/cluster_odisha",cluster_odisha)

          var cluster_assam= idb.filter((col("pincode").startsWith("78")) && length(col("pincode")) === 6)
          cluster_assam=cluster_assam.select(Constants.STANDARD_COL_NAMES.USERID).withColumn("clusterFeatures",lit("Assam"))
          cluster_assam=cluster_assam.withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID,lit("cluster_AS"))
          DFToParquet.putDF(s"/data/ecomm/retailer/processed/segmentationFiles/${clusteringAlgoName}/UserToClusterMapping/cluster_assam",cluster_assam)

          // The north-east blocks divide prefix 79 by its third digit: 790 to 792, 793 to 794,
          // 795, 796, 797 to 798 and 799. Together they cover all ten values.
          var cluster_arunachal_pradesh= idb.filter((col("pincode").startsWith("790") || col("pincode").startsWith("791") || col("pincode").startsWith("792")) && length(col("pincode")) === 6)
          cluster_arunachal_pradesh=cluster_arunachal_pradesh.select(Constants.STANDARD_COL_NAMES.USERID).withColumn("clusterFeatures",lit("ArunachalPradesh"))
          cluster_arunachal_pradesh=cluster_arunachal_pradesh.withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID,lit("cluster_AR"))
          DFToParquet.putDF(s"/data/ecomm/retailer/processed/segmentationFiles/${clusteringAlgoName}/UserToClusterMapping/cluster_arunachal_pradesh",cluster_arunachal_pradesh)

          var cluster_meghalaya= idb.filter((col("pincode").startsWith("793") || col("pincode").startsWith("794")) && length(col("pincode")) === 6)
          cluster_meghalaya=cluster_meghalaya.select(Constants.STANDARD_COL_NAMES.USERID).withColumn("clusterFeatures",lit("Meghalaya"))
          cluster_meghalaya=cluster_meghalaya.withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID,lit("cluster_ML"))
          DFToParquet.putDF(s"/data/ecomm/retailer/processed/segmentationFiles/${clusteringAlgoName}/UserToClusterMapping/cluster_meghalaya",cluster_meghalaya)

          var cluster_manipur= idb.filter((col("pincode").startsWith("795")) && length(col("pincode")) === 6)
          cluster_manipur=cluster_manipur.select(Constants.STANDARD_COL_NAMES.USERID).withColumn("clusterFeatures",lit("Manipur"))
          cluster_manipur=cluster_manipur.withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID,lit("cluster_MN"))
          DFToParquet.putDF(s"/data/ecomm/retailer/processed/segmentationFiles/${clusteringAlgoName}/UserToClusterMapping/cluster_manipur",cluster_manipur)

          var cluster_mizoram= idb.filter((col("pincode").startsWith("796")) && length(col("pincode")) === 6)
          cluster_mizoram=cluster_mizoram.select(Constants.STANDARD_COL_NAMES.USERID).withColumn("clusterFeatures",lit("Mizoram"))
          cluster_mizoram=cluster_mizoram.withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID,lit("cluster_MZ"))
          DFToParquet.putDF(s"/data/ecomm/retailer/processed/segmentationFiles/${clusteringAlgoName}/UserToClusterMapping/cluster_mizoram",cluster_mizoram)

          var cluster_nagaland= idb.filter((col("pincode").startsWith("797") || col("pincode").startsWith("798")) && length(col("pincode")) === 6)
          cluster_nagaland=cluster_nagaland.select(Constants.STANDARD_COL_NAMES.USERID).withColumn("clusterFeatures",lit("Nagaland"))
          cluster_nagaland=cluster_nagaland.withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID,lit("cluster_NL"))
          DFToParquet.putDF(s"/data/ecomm/retailer/processed/segmentationFiles/${clusteringAlgoName}/UserToClusterMapping/cluster_nagaland",cluster_nagaland)

          var cluster_tripura= idb.filter((col("pincode").startsWith("799")) && length(col("pincode")) === 6)
          cluster_tripura=cluster_tripura.select(Constants.STANDARD_COL_NAMES.USERID).withColumn("clusterFeatures",lit("Tripura"))
          cluster_tripura=cluster_tripura.withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID,lit("cluster_TR"))
          DFToParquet.putDF(s"/data/ecomm/retailer/processed/segmentationFiles/${clusteringAlgoName}/UserToClusterMapping/cluster_tripura",cluster_tripura)

          // Takes 80 to 85. Prefixes 86 to 89 and any pincode starting with 9 or 0 match no block.
          // Such users fall to cluster21, along with null pincodes and pincodes that are not
          // exactly six characters long.
          var cluster_bihar_jharkhand=idb.filter((col("pincode").startsWith("80") || col("pincode").startsWith("81") || col("pincode").startsWith("82") || col("pincode").startsWith("83") || col("pincode").startsWith("84") || col("pincode").startsWith("85")) && length(col("pincode")) === 6)
          cluster_bihar_jharkhand=cluster_bihar_jharkhand.select(Constants.STANDARD_COL_NAMES.USERID).withColumn("clusterFeatures",lit("Bihar_Jharkhand"))
          cluster_bihar_jharkhand=cluster_bihar_jharkhand.withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID,lit("cluster_BRJH"))
          DFToParquet.putDF(s"/data/ecomm/retailer/processed/segmentationFiles/${clusteringAlgoName}/UserToClusterMapping/cluster_bihar_jharkhand",cluster_bihar_jharkhand)

          // Regional clusters built from the per-state mappings written above

          val df31=ParquetToDF.getDF(s"/data/ecomm/retailer/processed/segmentationFiles/${clusteringAlgoName}/UserToClusterMapping/cluster_delhi")
          // Single-state regional clusters keep the clusterFeatures label stored in their file,
          // here Delhi, and only replace the cluster id. withColumn on an existing name replaces
          // that column in place, so the column order stays user id, clusterFeatures, cluster id
          // for the positional unions.
          val cluster1=df31.withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID,lit("cluster1"))

          val df2=ParquetToDF.getDF(s"/data/ecomm/retailer/processed/segmentationFiles/${clusteringAlgoName}/UserToClusterMapping/cluster_haryana")
          val cluster2=df2.withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID,lit("cluster2"))

          val df3=ParquetToDF.getDF(s"/data/ecomm/retailer/processed/segmentationFiles/${clusteringAlgoName}/UserToClusterMapping/cluster_punjab")
          val df4=ParquetToDF.getDF(s"/data/ecomm/retailer/processed/segmentationFiles/${clusteringAlgoName}/UserToClusterMapping/cluster_chandigarh")
          // Merged clusters overwrite both the cluster id and clusterFeatures. Every row of
          // cluster3 therefore carries Punjab_Chandigarh, whichever file it came from.
          var cluster3=df3.union(df4)
          cluster3=cluster3.withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID,lit("cluster3")).withColumn("clusterFeatures",lit("Punjab_Chandigarh"))

          val df1=ParquetToDF.getDF(s"/data/ecomm/retailer/processed/segmentationFiles/${clusteringAlgoName}/UserToClusterMapping/cluster_himachal_pradesh")
          val df5=ParquetToDF.getDF(s"/data/ecomm/retailer/processed/segmentationFiles/${clusteringAlgoName}/UserToClusterMapping/cluster_jammu_kashmir_ladakh")
          val df34=ParquetToDF.getDF(s"/data/ecomm/retailer/processed/segmentationFiles/${clusteringAlgoName}/UserToClusterMapping/cluster_uttarakhand")
          // Combines three files, Himachal Pradesh, Jammu_Kashmir_Ladakh and Uttarakhand, into one
          // cluster labelled HP_JKL_UT.
          var cluster4=df1.union(df5)
          cluster4=cluster4.union(df34)
          cluster4=cluster4.withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID,lit("cluster4")).withColumn("clusterFeatures",lit("HP_JKL_UT"))

          val df30=ParquetToDF.getDF(s"/data/ecomm/retailer/processed/segmentationFiles/${clusteringAlgoName}/UserToClusterMapping/cluster_bihar_jharkhand")
          // Regional numbers do not follow the write order above. Bihar_Jharkhand becomes cluster5
          // and Uttar Pradesh becomes cluster6, each keeping its stored label.
          val cluster5=df30.withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID,lit("cluster5"))
          val df6=ParquetToDF.getDF(s"/data/ecomm/retailer/processed/segmentationFiles/${clusteringAlgoName}/UserToClusterMapping/cluster_uttar_pradesh")
          val cluster6=df6.withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID,lit("cluster6"))

          val df7=ParquetToDF.getDF(s"/data/ecomm/retailer/processed/segmentationFiles/${clusteringAlgoName}/UserToClusterMapping/cluster_rajasthan")
          val cluster7=df7.withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID,lit("cluster7"))

          val df8=ParquetToDF.getDF(s"/data/ecomm/retailer/processed/segmentationFiles/${clusteringAlgoName}/UserToClusterMapping/cluster_daman_diu")
          val df9=ParquetToDF.getDF(s"/data/ecomm/retailer/processed/segmentationFiles/${clusteringAlgoName}/UserToClusterMapping/cluster_gujrat")
          var cluster8=df8.union(df9)
          // Both source files receive the same cluster id and label. A 396 user read from both
          // files therefore yields two identical rows here.
          cluster8=cluster8.withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID,lit("cluster8")).withColumn("clusterFeatures",lit("Gujrat"))

          val df32=ParquetToDF.getDF(s"/data/ecomm/retailer/processed/segmentationFiles/${clusteringAlgoName}/UserToClusterMapping/cluster_mumbai")
          // Mumbai remains a cluster of its own, while Goa and the rest of Maharashtra merge into
          // cluster10.
          val cluster9=df32.withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID,lit("cluster9"))

          val df10=ParquetToDF.getDF(s"/data/ecomm/retailer/processed/segmentationFiles/${clusteringAlgoName}/UserToClusterMapping/cluster_goa")
          val df11=ParquetToDF.getDF(s"/data/ecomm/retailer/processed/segmentationFiles/${clusteringAlgoName}/UserToClusterMapping/cluster_maharashtra")
          var cluster10=df10.union(df11)
          cluster10=cluster10.withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID,lit("cluster10")).withColumn("clusterFeatures",lit("Maharashtra_Goa"))

          val df12=ParquetToDF.getDF(s"/data/ecomm/retailer/processed/segmentationFiles/${clusteringAlgoName}/UserToClusterMapping/cluster_madhya_pradesh")
          val df13=ParquetToDF.getDF(s"/data/ecomm/retailer/processed/segmentationFiles/${clusteringAlgoName}/UserToClusterMapping/cluster_chattisgarh")
          var cluster11=df12.union(df13)
          cluster11=cluster11.withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID,lit("cluster11")).withColumn("clusterFeatures",lit("MP_Chattisgarh"))

          val df14=ParquetToDF.getDF(s"/data/ecomm/retailer/processed/segmentationFiles/${clusteringAlgoName}/UserToClusterMapping/cluster_telangana")
          val cluster12=df14.withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID,lit("cluster12"))

          val df15=ParquetToDF.getDF(s"/data/ecomm/retailer/processed/segmentationFiles/${clusteringAlgoName}/UserToClusterMapping/cluster_andhra_pradesh")
          val cluster13=df15.withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID,lit("cluster13"))
          val df33=ParquetToDF.getDF(s"/data/ecomm/retailer/processed/segmentationFiles/${clusteringAlgoName}/UserToClusterMapping/cluster_bengaluru")
          // Andhra Pradesh, Bengaluru and the rest of Karnataka stay separate regional clusters:
          // 13, 14 and 15.
          val cluster14=df33.withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID,lit("cluster14"))

          val df16=ParquetToDF.getDF(s"/data/ecomm/retailer/processed/segmentationFiles/${clusteringAlgoName}/UserToClusterMapping/cluster_karnataka")
          val cluster15=df16.withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID,lit("cluster15"))

          val df17=ParquetToDF.getDF(s"/data/ecomm/retailer/processed/segmentationFiles/${clusteringAlgoName}/UserToClusterMapping/cluster_puducherry")
          val df18=ParquetToDF.getDF(s"/data/ecomm/retailer/processed/segmentationFiles/${clusteringAlgoName}/UserToClusterMapping/cluster_tamil_nadu")
          var cluster16=df17.union(df18)
          // Puducherry rows take the TamilNadu label here, so their origin is no longer visible in
          // the final output.
          cluster16=cluster16.withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID,lit("cluster16")).withColumn("clusterFeatures",lit("TamilNadu"))

          val df19=ParquetToDF.getDF(s"/data/ecomm/retailer/processed/segmentationFiles/${clusteringAlgoName}/UserToClusterMapping/cluster_kerala")
          val cluster17=df19.withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID,lit("cluster17"))

          val df20=ParquetToDF.getDF(s"/data/ecomm/retailer/processed/segmentationFiles/${clusteringAlgoName}/UserToClusterMapping/cluster_sikkim")
          val df21=ParquetToDF.getDF(s"/data/ecomm/retailer/processed/segmentationFiles/${clusteringAlgoName}/UserToClusterMapping/cluster_west_bengal")
          var cluster18=df20.union(df21)
          // Sikkim rows are relabelled WestBengal in the same way.
          cluster18=cluster18.withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID,lit("cluster18")).withColumn("clusterFeatures",lit("WestBengal"))

          val df22=ParquetToDF.getDF(s"/data/ecomm/retailer/processed/segmentationFiles/${clusteringAlgoName}/UserToClusterMapping/cluster_odisha")
          val cluster19=df22.withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID,lit("cluster19"))

          val df23=ParquetToDF.getDF(s"/data/ecomm/retailer/processed/segmentationFiles/${clusteringAlgoName}/UserToClusterMapping/cluster_assam")
          val df24=ParquetToDF.getDF(s"/data/ecomm/retailer/processed/segmentationFiles/${clusteringAlgoName}/UserToClusterMapping/cluster_arunachal_pradesh")
          val df25=ParquetToDF.getDF(s"/data/ecomm/retailer/processed/segmentationFiles/${clusteringAlgoName}/UserToClusterMapping/cluster_meghalaya")
          val df26=ParquetToDF.getDF(s"/data/ecomm/retailer/processed/segmentationFiles/${clusteringAlgoName}/UserToClusterMapping/cluster_manipur")
          val df27=ParquetToDF.getDF(s"/data/ecomm/retailer/processed/segmentationFiles/${clusteringAlgoName}/UserToClusterMapping/cluster_mizoram")
          val df28=ParquetToDF.getDF(s"/data/ecomm/retailer/processed/segmentationFiles/${clusteringAlgoName}/UserToClusterMapping/cluster_nagaland")
          val df29=ParquetToDF.getDF(s"/data/ecomm/retailer/processed/segmentationFiles/${clusteringAlgoName}/UserToClusterMapping/cluster_tripura")
        // The seven north-east state files merge into a single cluster labelled NorthEast.
        var cluster20=df23.union(df24).union(df25).union(df26).union(df27).union(df28).union(df29)
          cluster20=cluster20.withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID,lit("cluster20")).withColumn("clusterFeatures",lit("NorthEast"))

          // All twenty frames share the column order user id, clusterFeatures, cluster id, which
          // this positional union depends on.
          userClusters=cluster1.union(cluster2).union(cluster3).union(cluster4).union(cluster5).union(cluster6).union(cluster7).union(cluster8).union(cluster9).union(cluster10).union(cluster11).union(cluster12).union(cluster13).union(cluster14).union(cluster15).union(cluster16).union(cluster17).union(cluster18).union(cluster19).union(cluster20)
          // Only the user ids are needed for the anti-join below. Repeated ids, such as the 396
          // users, do not change its result.
          val allUseridsInDemographicClusters=userClusters.select(col(Constants.STANDARD_COL_NAMES.USERID))
          // left_anti keeps idb rows whose user id appears in none of the twenty clusters. These
          // include null pincodes, pincodes not six characters long, and uncovered prefixes such
          // as 10, 29, 35, 54, 55, 86 to 89, 9 and 0. A null user id never equals anything in the
          // join, so it always lands here.
          var cluster21 = idb.join(allUseridsInDemographicClusters, Seq(Constants.STANDARD_COL_NAMES.USERID), "left_anti")
          cluster21=cluster21.select(col(Constants.STANDARD_COL_NAMES.USERID)).withColumn("clusterFeatures",lit("AllElse"))
          cluster21=cluster21.withColumn(Constants.STANDARD_COL_NAMES.CLUSTERID,lit("cluster21"))

          // Written next to the per-state files, so the UserToClusterMapping folder also holds the
          // catch-all segment.
          DFToParquet.putDF(s"/data/ecomm/retailer/processed/segmentationFiles/${clusteringAlgoName}/UserToClusterMapping/cluster_all_else",cluster21)
          // Appended last with the same column order as the regional clusters. After this, every
          // idb user id is in userClusters at least once.
          userClusters=userClusters.union(cluster21)

          // The same left join as the first branch. Users without a uuid keep a null uuid, and
          // multiple uuids repeat the row.
          userClusters = userClusters.join(uuidMap,Seq(Constants.STANDARD_COL_NAMES.USERID),"left")
          // Collapses the duplicated 396 rows, which are identical, and any rows repeated by the
          // uuid join into one row per user id.
          userClusters = userClusters.dropDuplicates(Constants.STANDARD_COL_NAMES.USERID)
          // Each cluster id carries a single label in this branch, so the description holds at
          // most twenty-one rows, one per non-empty cluster.
          userClusterDescription = userClusters.groupBy(col(Constants.STANDARD_COL_NAMES.CLUSTERID),col("clusterFeatures")).agg(countDistinct(Constants.STANDARD_COL_NAMES.USERID).as("userCount")).sort(desc("userCount"))
          val myWindow = Window.orderBy(desc("userCount"))
          // Ranks regions by size exactly as in the first branch, and ties again get arbitrary
          // consecutive numbers.
          userClusterDescription=userClusterDescription.withColumn("rn",row_number.over(myWindow))
          }
        }
      // Writes to the folder of whichever branch ran. It must follow doTransformations, since
      // before that both frames are null and clusteringAlgoName is empty.
      def save(): Unit = {
        // The per-user assignment, including uuid, for every clustered user.
        DFToParquet.putDF(s"/data/ecomm/retailer/processed/segmentationFiles/${clusteringAlgoName}/userClusters",userClusters)
        // The per-cluster counts with their rn rank.
        DFToParquet.putDF(s"/data/ecomm/retailer/processed/segmentationFiles/${clusteringAlgoName}/userClustersDescription",userClusterDescription)
      }
  }
