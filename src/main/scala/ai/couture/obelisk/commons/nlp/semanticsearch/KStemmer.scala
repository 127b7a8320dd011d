package ai.couture.obelisk.commons.nlp.semanticsearch

import java.io.StringReader

import org.apache.lucene.analysis.core.KeywordTokenizer
import org.apache.lucene.analysis.en.KStemFilter
import org.apache.lucene.analysis.tokenattributes.CharTermAttribute
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions.udf

/** Krovetz stemming of English words, through Lucene's KStemFilter. */
object KStemmer {

  /** The Krovetz stem of a lower-case word or phrase, taken as one token. */
  def stem(word: String): String = {
    val filter = new KStemFilter({ val tokenizer = new KeywordTokenizer(); tokenizer.setReader(new StringReader(word)); tokenizer })
    val term = filter.addAttribute(classOf[CharTermAttribute])
    try {
      filter.reset()
      if (filter.incrementToken()) term.toString else word
    } finally filter.close()
  }

  /** A UDF that stems a word column; a word found in exceptions gets its given stem instead. */
  def englishKStemmer(exceptions: Map[String, String]): UserDefinedFunction =
    udf((word: String) => if (word == null) null else exceptions.getOrElse(word, stem(word)))
}
