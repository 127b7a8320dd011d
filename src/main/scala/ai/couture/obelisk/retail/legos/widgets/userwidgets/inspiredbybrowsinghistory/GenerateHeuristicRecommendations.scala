/*
 * Builds heuristic recommendations by counting, for each user and similar-group level, how many
 * distinct similar products the user has, then filling that many slots with the group's
 * best-selling live products. load reads the parquet inputs. doTransformations builds the result,
 * round-tripping two steps through an intermediate folder under the output path. save writes the
 * result and then removes that folder, so the three must run in that order.
 */
package ai.couture.obelisk.retail.legos.widgets.userwidgets.inspiredbybrowsinghistory

import ai.couture.obelisk.commons.Constants.STANDARD_COL_NAMES._
import ai.couture.obelisk.commons.io.{DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.io.ArgumentsSetterUtils
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.legos.BaseBlocks
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions.{countDistinct, desc, row_number}

object GenerateHeuristicRecommendations extends ArgumentsSetterUtils with BaseBlocks {

  var usersimilarproductscoredf: DataFrame = _
  var globalproductranking: DataFrame = _
  var userrecentproducts: DataFrame = _
  var currdate: String = _

  override def setArguments() = {
    val currentDate = DateTimeUtil.getCurrentDate()
    currdate = setArgument("currdate", currentDate)
  }

  override def load() = {
    // The ranking is read from the allliveprod subfolder of the configured input path.
    globalproductranking = ParquetToDF.getDF(setInputPath("globalproductranking", taskConfigs) + "allliveprod")
    usersimilarproductscoredf = ParquetToDF.getDF(setInputPath("usersimilarproductscorecombinedranking", taskConfigs)).select(USERID, SIMILAR_GROUP_LEVEL, SIMILARPRODUCTID)
    userrecentproducts = ParquetToDF.getDF(setInputPath("userrecentproducts", taskConfigs))
  }

  override def doTransformations() = {

    // A user with three distinct similar products at one group level gets productsinbrick_user = 3
    // for that level.
    usersimilarproductscoredf = usersimilarproductscoredf.groupBy(USERID, SIMILAR_GROUP_LEVEL).agg(countDistinct(SIMILARPRODUCTID).as("productsinbrick_user"))

    // Intermediate results are written out and read back before further use
    DFToParquet.putDF(setOutputPath("usersimilarproductsheuristic", "usersimilarproductsheuristic", taskConfigs) + "intermediate/1", usersimilarproductscoredf)
    // Later steps use this re-read copy rather than the in-memory aggregation.
    usersimilarproductscoredf = ParquetToDF.getDF(setOutputPath("usersimilarproductsheuristic", "usersimilarproductsheuristic", taskConfigs) + "intermediate/1")

    // row_number numbers each group from 1 by descending revenue, with no shared ranks even on
    // ties.
    globalproductranking = globalproductranking.withColumn("rank", row_number().over(Window.partitionBy(SIMILAR_GROUP_LEVEL).orderBy(desc("aggregatedBookedRevenue")))).select(SIMILAR_GROUP_LEVEL, PRODUCTID, "rank")

    DFToParquet.putDF(setOutputPath("usersimilarproductsheuristic", "usersimilarproductsheuristic", taskConfigs) + "intermediate/2", globalproductranking)
    globalproductranking = ParquetToDF.getDF(setOutputPath("usersimilarproductsheuristic", "usersimilarproductsheuristic", taskConfigs) + "intermediate/2")

    // The inner join keeps ranks up to the user's count, so a count of 3 yields ranks 1 to 3.
    // Users whose group is absent from the ranking drop out, and the rename restores the input's
    // column names.
    usersimilarproductscoredf =
      usersimilarproductscoredf.join(globalproductranking, globalproductranking(SIMILAR_GROUP_LEVEL) === usersimilarproductscoredf(SIMILAR_GROUP_LEVEL) && globalproductranking("rank") <= usersimilarproductscoredf("productsinbrick_user"))
        .select(usersimilarproductscoredf(USERID), usersimilarproductscoredf(SIMILAR_GROUP_LEVEL), globalproductranking(PRODUCTID)).withColumnRenamed(PRODUCTID, SIMILARPRODUCTID)

  }

  override def save() = {
    DFToParquet.putDF(setOutputPath("usersimilarproductsheuristic", "usersimilarproductsheuristic", taskConfigs), usersimilarproductscoredf)
    // Runs only after the final write, since the output was built from these files.
    HdfsUtils.delete(setOutputPath("usersimilarproductsheuristic", "usersimilarproductsheuristic", taskConfigs) + "intermediate")
  }

}
