// Stands in for Apache Ignite's org.apache.ignite.Ignition / Ignite (no ignite-spark build for Spark 3.5 is served): only the members DFToIgnite calls.
package org.apache.ignite

/** A started Ignite node; closing it stops the node. */
trait Ignite extends AutoCloseable {
  def name(): String
}

object Ignition {

  /** Starts a node from the given Spring XML config file; the file must exist. */
  def start(springCfgPath: String): Ignite = {
    if (!new java.io.File(springCfgPath).exists()) {
      throw new IllegalStateException(s"Ignite config file not found: $springCfgPath")
    }
    new Ignite {
      def name(): String = springCfgPath
      def close(): Unit = ()
    }
  }
}
