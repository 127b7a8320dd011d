package ai.couture.obelisk.search.util

import org.apache.spark.sql.functions.udf

object Array1D {
  /**
    * True when the string lengths are close to each other
    * and the shortest string is longer than one character.
    */
  def checkLengthThreshold = {
    udf {
      (splitted: Seq[String]) => {
        // An empty sequence throws at head.
        var minEle = splitted.head.length
        var maxEle = splitted.head.length
        for (s <- splitted) {
          minEle = minEle.min(s.length)
          maxEle = maxEle.max(s.length)
        }
        // Lengths 3 and 7 pass (4 < 4.2); lengths 2 and 6 fail (4 < 3.6 is false).
        if (maxEle - minEle < maxEle * 0.6 && minEle > 1) {
          true
        } else {
          false
        }
      }
    }
  }

}
