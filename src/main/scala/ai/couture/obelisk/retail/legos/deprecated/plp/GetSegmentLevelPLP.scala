package ai.couture.obelisk.retail.legos.deprecated.plp

import ai.couture.obelisk.commons.io.{ArgumentsSetterUtils, DFToParquet, HdfsUtils, ParquetToDF}
import ai.couture.obelisk.commons.sql.DataFrameFunctions
import ai.couture.obelisk.commons.utils.DateTimeUtil
import ai.couture.obelisk.retail.legos.BaseBlocksRevised
import org.apache.spark.sql.DataFrame
import org.apache.spark.sql.expressions.Window
import org.apache.spark.sql.functions._
import org.apache.spark.sql.types._

object GetSegmentLevelPLP extends ArgumentsSetterUtils with BaseBlocksRevised {

        // DEFINING VALUES REQUIRED IN DO TRANSFORMATION
        val cols = Array("color", "brandname", "mrpbucket", "discbucket", "brickid")
        val filepath = s"/data/ecomm/shopco/processed/PLPOutputDate/$currDate"
        var topNProducts: Int = 0
        var rankShufflingWindow: Int = 0
        var clustervectors: DataFrame = _
        var globalPLP: DataFrame = _
        var allclusterResult: DataFrame = _
        var actualCurrDate = ""

        override def load(): Unit = {
                if(HdfsUtils.existPath(filepath))
                        // HISTORY IS FILED UNDER TODAY ONLY IF TODAY'S PLP OUTPUT EXISTS, ELSE
                        // UNDER THE PREVIOUS DAY.
                        actualCurrDate = currDate
                else
                        actualCurrDate = DateTimeUtil.getOldDateFromHere(1, currDate, "yyyy-MM-dd", "yyyy-MM-dd")

                clustervectors = ParquetToDF.getDF("/data/ecomm/shopco/processed/PLPShuffling/AllclusterAffinityVectors")
                globalPLP = ParquetToDF.getDF("/data/ecomm/shopco/processed/PLPShuffling/GlobalRanking")
        }

        override def setArguments(): Unit = {
                topNProducts = setArgument("topNProducts", 100000, gt(0))
                rankShufflingWindow = setArgument("rankShufflingWindow", 1500, gt(0))
        }

        override def doTransformations(): Unit = {
                // NULL DISCBUCKET BECOMES "0" SO IT STILL UNPIVOTS INTO A JOINABLE ATTRIBUTE
                // VALUE.
                globalPLP = globalPLP.na.fill("0", Seq("discbucket"))
                // EXTRACT TOP RANKED PRODUCTS FOR RANK SHUFFLING
                val toprankedProd = globalPLP.orderBy("globalpredictedrank").limit(topNProducts)

                // EXTRACT BRICK DETAILS FOR ALL THE PRODUCTS
                val productBrickDetails = toprankedProd.select("productid","brickid").distinct()

                // GET ATTRIBUTES FOR ALL PRODUCTS AND JOIN WITH CLUSTER VECTORS TO CALCULATE THE DOT PRODUCT OF PROD-VECTOR & VECTOR-CLUSTER
                var temp = DataFrameFunctions.unpivot("attributeName", "attributeValue", cols, toprankedProd)
                temp = temp.select("productid", "globalpredictedrank", "prediction","attributeName","attributeValue")
                // LEFT JOIN PER CLUSTER: ATTRIBUTE PAIRS WITH NO ROW IN CLUSTERVECTORS ADD 0 TO
                // THE SUM.
                val ff = temp.crossJoin(clustervectors.select("clusterid").distinct()).join(clustervectors,Seq("attributeName","attributeValue","clusterid"),"left")
                var df = ff.groupBy("productid","clusterid","prediction","globalpredictedrank").agg(sum(coalesce(col("attribProb"),lit(0))).as("probSum"))

                // ADDING 1 TO PROBABILITIES SUCH THAT THE GLOBAL RANK TERM DOESNT VANISH FOR PROD WITH NO MATCHING ATTRIBS, THEN MULTIPLYING WITH GLOBAL PREDICTION SCORE
                df = df.withColumn("probSum",col("probSum")+1)
                df = df.withColumn("prediction",col("prediction")*col("probSum"))


                // ASSIGN BUCKET VALUE TO EACH PRODUCT ON THE BASIS OF A CONSTANT WINDOW FOR SHUFFLING
                df = df.withColumn("bucket", ((col("globalpredictedrank") - 1) / rankShufflingWindow).cast(IntegerType))

                // GET A LOCAL RANKING WITHIN EACH BUCKET AND THEN UPDATE THE RANKS BY ADDING BUCKET AS A MULTIPLIER TO R_W
                var output = df.withColumn("productrank",row_number().over(Window.partitionBy(col("clusterid"),col("bucket")).orderBy(col("prediction").desc)))
                // OFFSETS THE LOCAL RANK BY ITS BUCKET, SO PRODUCTS ONLY SHUFFLE WITHIN THEIR
                // WINDOW. E.G. WINDOW 1500, GLOBAL RANK 1501 GIVES BUCKET 1; LOCAL RANK 1 BECOMES
                // 1501.
                output = output.withColumn("productrank", col("productrank")+ col("bucket")* rankShufflingWindow)



                // JOIN OUTPUT WITH PRODUCT_BRICK DF AND APPEND THE REST OF THE PRODUCTS AND CLUSTERS TO GET FULL LIST, THEN UNION FOR ALL CLUSTERS
                output = output.join(productBrickDetails,Seq("productid"))

                // PRODUCTS RANKED BEYOND TOPNPRODUCTS KEEP THEIR GLOBAL RANK UNCHANGED IN EVERY
                // CLUSTER.
                var rest = globalPLP.filter(col("globalpredictedrank")>topNProducts).select("productid","brickid","prediction","globalpredictedrank")

                rest = rest.withColumnRenamed("globalpredictedrank","productrank")
                // CLUSTER IDS ARE COLLECTED TO THE DRIVER; EACH ADDS ONE UNION OF REST.
                var clusterids = df.select("clusterid").distinct().rdd.map(r => r(0).toString).collect()
                clusterids = clusterids.filter(!_.contains("cluster0"))
                // CLUSTER0 ALWAYS GETS THE REST ROWS, EVEN IF NO TOP PRODUCT MATCHED IT.
                var resultantdf = rest.withColumn("clusterid",lit("cluster0"))
                for (e<- clusterids){
                        resultantdf = resultantdf.union(rest.withColumn("clusterid",lit(e)))
                }

                // UNION MATCHES COLUMNS BY POSITION, NOT NAME, SO OUTPUT IS REORDERED TO
                // RESULTANTDF'S ORDER.
                output = output.select(resultantdf.columns.head,resultantdf.columns.tail:_*)
                allclusterResult = output.union(resultantdf)
        }

        override def save(): Unit = {
                DFToParquet.putDF("/data/ecomm/shopco/processed/perclusterProductRank", allclusterResult)
                // COALESCE(1) WRITES THE ANALYSIS COPY AS A SINGLE PARTITION.
                DFToParquet.putDF("/data/ecomm/shopco/processed/perclusterProductRankAnalysis", allclusterResult.coalesce(1))
                DFToParquet.putDF(s"/data/ecomm/shopco/processed/PLPHistory/$actualCurrDate", allclusterResult)
        }
}
