package ai.couture.obelisk.commons.nlp.semanticsearch

/** Misspellings that a word is likely to be typed as, each with the kind of slip that makes it. */
object TypoGeneration {

  private val keyboardRows = Seq("qwertyuiop", "asdfghjkl", "zxcvbnm")

  /** The letters beside a letter on the same row of a QWERTY keyboard. */
  private def neighbours(c: Char): Seq[Char] = keyboardRows.flatMap { row =>
    val i = row.indexOf(c)
    if (i < 0) Nil else Seq(i - 1, i + 1).filter(j => j >= 0 && j < row.length).map(row(_))
  }

  /**
   * The word itself as (word, "rightword"), then its variants as (variant, kind): a letter left out
   * ("deletion"), two neighbouring letters swapped ("transposition"), a letter doubled
   * ("duplication") and a letter replaced by a key beside it ("substitution"). A variant that
   * several slips give is kept once, with the first kind.
   */
  def generateAllTypoVariants(word: String): Seq[Seq[String]] = {
    val indices = word.indices
    val variants = indices.map(i => word.patch(i, "", 1) -> "deletion") ++
      indices.dropRight(1).map(i => (word.take(i) + word(i + 1) + word(i) + word.drop(i + 2)) -> "transposition") ++
      indices.map(i => word.patch(i, word(i).toString * 2, 1) -> "duplication") ++
      indices.flatMap(i => neighbours(word(i)).map(c => word.updated(i, c) -> "substitution"))
    val distinct = variants.filter(v => v._1.nonEmpty && v._1 != word).groupBy(_._1).map(_._2.head).toSeq
      .sortBy(v => variants.indexOf(v))
    Seq(word, "rightword") +: distinct.map { case (variant, kind) => Seq(variant, kind) }
  }
}
