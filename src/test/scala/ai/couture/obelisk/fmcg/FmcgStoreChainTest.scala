/*
 * Runs the three store jobs in order through MainClass.main and checks the Parquet each one
 * writes. TransformStores1 and TransformStores2 clean two raw masters with different layouts.
 * CombineStoresData then reads both of their outputs from the out folder and writes
 * StoreMasterMerged, so it has to run after them. The fixtures hold a duplicate row that differs
 * only in case and spacing, an empty bay count, a quoted number with a thousands comma and a date
 * with an abbreviated month.
 */
package ai.couture.obelisk.fmcg

import ai.couture.obelisk.TestSupport._
import org.junit.Assert._
import org.junit.Test

class FmcgStoreChainTest {

  @Test
  def storeChainWritesCleanedAndMergedMasters(): Unit = {
    val dir = tempDir("fmcg-stores")
    val (in, out) = (dir.resolve("in"), dir.resolve("out"))
    // The two s1 rows differ only in case and padding, so cleaning turns them into one row, which
    // is why StoreMaster1 has two rows rather than three.
    write(in.resolve("stores1.csv"),
      """Store,Store Name,Region,Reg,City,Urban/Rural,No of Bay,Srore Classification,Store Status
        |s1,  big   bazaar ,CHENNAI,tn,chennai,URBAN,12,A,OPERATIONAL
        |s1,big bazaar,chennai,TN,CHENNAI,urban,12,A,operational
        |s2,corner shop,orissa,od,puri,rural,,B,closed
        |""".stripMargin)
    write(in.resolve("stores2.csv"),
      """Store,Store Name,Region,Reg,City,MFC Status,Metro Tag,Finance Store Class,Operational Area,Opening Date
        |s2,corner shop,CHHATISGARH,cg,raipur,operational,non metro,B,"1,250",01-Jan-20
        |s3,new mart,kerala,kl,kochi,operational,metro,A,800,15-Mar-21
        |""".stripMargin)

    MainClass.main(Array(argument("TransformStores1", in, out,
      Map("store_master" -> "stores1.csv"), Map("processed_store_master" -> "StoreMaster1"))))
    val first = parquet(out.resolve("StoreMaster1")).orderBy("store_id").collect()
    assertEquals(2, first.length)
    assertEquals("S1", first(0).getAs[String]("store_id"))
    // Ids are upper-cased, and names are trimmed, squeezed to single spaces and title-cased: "
    // big   bazaar " becomes "Big Bazaar".
    assertEquals("Big Bazaar", first(0).getAs[String]("store_name"))
    assertEquals(12, first(0).getAs[Int]("total_bays"))
    // s2 has an empty "No of Bay" field, which becomes null rather than zero.
    assertTrue(first(1).isNullAt(first(1).fieldIndex("total_bays")))

    MainClass.main(Array(argument("TransformStores2", in, out,
      Map("store_master" -> "stores2.csv"), Map("processed_store_master" -> "StoreMaster2"))))
    val second = parquet(out.resolve("StoreMaster2")).orderBy("store_id").collect()
    // The raw "CHHATISGARH" comes out as "Chhattisgarh", so region spellings are corrected as well
    // as re-cased.
    assertEquals("Chhattisgarh", second(0).getAs[String]("region"))
    // The quoted "1,250" loses its thousands comma and parses to 1250.0, and "01-Jan-20" parses to
    // 2020-01-01.
    assertEquals(1250.0, second(0).getAs[Double]("operational_area"), 0.0)
    assertEquals("2020-01-01", second(0).getAs[java.sql.Date]("opening_date").toString)

    // Both inputs are read from out, where the two earlier runs wrote. No output map is given, so
    // the job writes under its default name, StoreMasterMerged.
    MainClass.main(Array(argument("CombineStoresData", out, out,
      Map("store_master_1" -> "StoreMaster1", "store_master_2" -> "StoreMaster2"))))
    val merged = parquet(out.resolve("StoreMasterMerged")).orderBy("store_id").collect()
    assertEquals(Seq("S1", "S2", "S3"), merged.map(_.getAs[String]("store_id")).toSeq)
    // S1 comes only from the first master; S2 keeps the second master's values and the first's bays class.
    assertEquals("Operational", merged(0).getAs[String]("store_status"))
    assertEquals("Raipur", merged(1).getAs[String]("city"))
    assertEquals("B", merged(1).getAs[String]("store_class"))
    // S3 appears only in the second master, and its area_class is left null.
    assertTrue(merged(2).isNullAt(merged(2).fieldIndex("area_class")))
  }
}
