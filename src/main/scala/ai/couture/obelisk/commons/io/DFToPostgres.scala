package ai.couture.obelisk.commons.io

import java.util.Properties

import org.apache.spark.sql.DataFrame

object DFToPostgres {

  /**
   * The JDBC URL used when a caller passes none: the Java system property or environment variable
   * POSTGRES_URL, else a PostgreSQL server on this machine. User and password go in the URL.
   */
  def defaultURL: String = sys.props.get("POSTGRES_URL").orElse(sys.env.get("POSTGRES_URL"))
    .getOrElse("jdbc:postgresql://localhost:5432/postgres")

  /** Writes a DataFrame into a PostgreSQL table; saveMode is a Spark save mode name ("overwrite", "append"). */
  def putDF(table: String, df: DataFrame, saveMode: String, connectionURL: String = null): Unit = {
    val properties = new Properties()
    properties.setProperty("driver", "org.postgresql.Driver")
    df.write.mode(saveMode).jdbc(Option(connectionURL).getOrElse(defaultURL), table, properties)
  }
}
