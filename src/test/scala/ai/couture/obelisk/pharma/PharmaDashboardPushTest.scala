/*
 * Writes a two-row Parquet folder and a one-row CSV folder under a temporary base. It then runs
 * MainClass's Postgres push and its MySQL push one after the other, passing the same tables and
 * paths lists to both. After each push it counts rows in the target database over JDBC. The counts
 * of 2 and 1 show that the two lists pair up by position: trending goes to trending_sap and
 * console/stores_csv goes to stores.
 */
package ai.couture.obelisk.pharma

import java.sql.DriverManager

import ai.couture.obelisk.TestSupport._
import org.junit.Assert._
import org.junit.Test

/**
 * The two dashboard pushes of pharma.MainClass against databases on this machine (PostgreSQL and
 * MariaDB, started by .ci/run); PHARMA_PG_URL and PHARMA_MYSQL_URL point them elsewhere.
 */
class PharmaDashboardPushTest {

  /**
   * Each URL comes from its environment variable when that is set, and otherwise from a local
   * default. The credentials travel inside the URL, so count needs no separate login.
   */
  private val pgUrl = sys.env.getOrElse("PHARMA_PG_URL", "jdbc:postgresql://localhost:5432/assortmentdb?user=obelisk&password=obelisk")
  private val mysqlUrl = sys.env.getOrElse("PHARMA_MYSQL_URL", "jdbc:mysql://localhost:3306/dashboard?user=obelisk&password=obelisk&useSSL=false")

  /**
   * Opens a new connection for each call and closes it in finally, even when the query throws. The
   * table name is spliced straight into the SQL, so it must be a bare table name. count(*) always
   * returns one row, so the single next() call is enough.
   */
  private def count(url: String, table: String): Long = {
    val connection = DriverManager.getConnection(url)
    try { val rs = connection.createStatement().executeQuery(s"select count(*) from $table"); rs.next(); rs.getLong(1) }
    finally connection.close()
  }

  @Test def pushParquetAndCsvFolders(): Unit = {
    val base = tempDir("pharma-push")
    import spark.implicits._
    Seq(("101", "B1", 3.0), ("102", "B1", 1.0)).toDF("sap_id", "br_code", "tot_qty").write.parquet(base.resolve("trending").toString)
    Seq(("B1", "north")).toDF("br_code", "zone").write.option("header", "true").csv(base.resolve("console/stores_csv").toString)
    // base_dir and the two lists are shared by both pushes. Each route only adds its own
    // connection URL key to this map.
    val args = Map("base_dir" -> base.toString, "tables" -> "trending_sap,stores", "paths" -> "trending,console/stores_csv")

    MainClass.main(Array(argument("PushDataToPostgres", base, base, methodArgs = args + ("postgres_connection_url" -> pgUrl))))
    assertEquals(2L, count(pgUrl, "trending_sap"))
    assertEquals(1L, count(pgUrl, "stores"))

    MainClass.main(Array(argument("PushDashboardFilesToMySQL", base, base, methodArgs = args + ("mysql_connection_url" -> mysqlUrl))))
    assertEquals(2L, count(mysqlUrl, "trending_sap"))
    assertEquals(1L, count(mysqlUrl, "stores"))
  }
}
