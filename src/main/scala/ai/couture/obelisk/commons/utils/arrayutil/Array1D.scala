package ai.couture.obelisk.commons.utils.arrayutil

import org.apache.spark.sql.Column
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions.udf

import scala.reflect.runtime.universe.TypeTag

object Array1D {

  /** A UDF that appends the second array column to the first; a null array counts as empty. */
  def concatArrayCols[T: TypeTag]: UserDefinedFunction =
    udf((first: Seq[T], second: Seq[T]) => Option(first).getOrElse(Seq.empty[T]) ++ Option(second).getOrElse(Seq.empty[T]))

  /** A UDF that keeps the first k elements of an array column; a null array stays null. */
  def sliceTopK[T: TypeTag]: UserDefinedFunction =
    udf((values: Seq[T], k: Int) => if (values == null) null else values.take(k))

  /** A UDF that keeps the elements from index start (inclusive) to end (exclusive). */
  def slice[T: TypeTag]: UserDefinedFunction =
    udf((values: Seq[T], start: Int, end: Int) => if (values == null) null else values.slice(start, end))

  /** A UDF that applies each (regex, replacement) pair in turn to every string of an array column. */
  def strReplaceInArray(substitutions: Seq[(String, String)]): UserDefinedFunction =
    udf((values: Seq[String]) => if (values == null) null else values.map(v =>
      if (v == null) null else substitutions.foldLeft(v) { case (text, (regex, replacement)) => text.replaceAll(regex, replacement) }))

  /** A UDF of the distinct elements that both array columns hold, in the first one's order. */
  def intersectArrayCols[T](implicit tag: TypeTag[T]): UserDefinedFunction =
    udf((first: Seq[T], second: Seq[T]) => orEmpty(first).intersect(orEmpty(second)).distinct)

  /** A UDF of the distinct elements that either array column holds, the first one's first. */
  def unionArrayCols[T](implicit tag: TypeTag[T]): UserDefinedFunction =
    udf((first: Seq[T], second: Seq[T]) => (orEmpty(first) ++ orEmpty(second)).distinct)

  /** A UDF of the elements of the first array column that the second does not hold. */
  def diffArrayCols[T](implicit tag: TypeTag[T]): UserDefinedFunction =
    udf((first: Seq[T], second: Seq[T]) => orEmpty(first).filterNot(orEmpty(second).toSet))

  /** A UDF of the elements of an array column that the given values hold. */
  def intersectArrayWithCol[T](values: Iterable[T])(implicit tag: TypeTag[T]): UserDefinedFunction = {
    val kept = values.toSet
    udf((array: Seq[T]) => orEmpty(array).filter(kept))
  }

  /** A UDF: does the array column hold the value of the second column. */
  def arrayContainsAnotherCol[T](implicit tag: TypeTag[T]): UserDefinedFunction =
    udf((array: Seq[T], value: T) => orEmpty(array).contains(value))

  /** A UDF of the distinct elements of an array column, in order of first appearance. */
  def arrayDistinct[T](implicit tag: TypeTag[T]): UserDefinedFunction =
    udf((array: Seq[T]) => orEmpty(array).distinct)

  /** A UDF of (count, element) pairs: how often each distinct element appears, most frequent first. */
  def arrayDistinctWithCounts[T](implicit tag: TypeTag[T]): UserDefinedFunction =
    udf((array: Seq[T]) => orEmpty(array).groupBy(identity).toSeq.map { case (value, all) => (all.size.toFloat, value) }
      .sortBy(-_._1))

  /** A UDF of (element, index) pairs, indexes counted from 0. */
  def zipWithIndex[T](implicit tag: TypeTag[T]): UserDefinedFunction =
    udf((array: Seq[T]) => orEmpty(array).zipWithIndex)

  /** A UDF of the last element of an array column; null for an empty or null array. */
  def lastElement[T](implicit tag: TypeTag[T]): UserDefinedFunction =
    udf((array: Seq[T]) => orEmpty(array).lastOption.getOrElse(null.asInstanceOf[T]))

  /** Intersection over union of the distinct elements of two string arrays; 1.0 when both are empty. */
  def calculateIoU: UserDefinedFunction = udf((first: Seq[String], second: Seq[String]) => {
    val (a, b) = (orEmpty(first).toSet, orEmpty(second).toSet)
    val union = a.union(b).size
    if (union == 0) 1.0 else a.intersect(b).size.toDouble / union
  })

  /** A UDF of the cosine similarity of two numeric array columns; 0.0 when either has no length. */
  def scoreCosine[T](implicit tag: TypeTag[T], num: Numeric[T]): UserDefinedFunction =
    udf((first: Seq[T], second: Seq[T]) => {
      val (a, b) = (orEmpty(first).map(num.toDouble), orEmpty(second).map(num.toDouble))
      val norms = math.sqrt(a.map(x => x * x).sum) * math.sqrt(b.map(x => x * x).sum)
      if (norms == 0) 0.0 else a.zip(b).map { case (x, y) => x * y }.sum / norms
    })

  private val number = "[+-]?([0-9]*[.])?[0-9]+"

  /** True when every string of the array column is a number (false for an empty array). */
  def allStringsNumeric(column: Column): Column =
    udf((array: Seq[String]) => orEmpty(array).nonEmpty && orEmpty(array).forall(s => s != null && s.matches(number))).apply(column)

  /** True when the first string of the array column is a number. */
  def headStringsNumeric(column: Column): Column =
    udf((array: Seq[String]) => orEmpty(array).headOption.exists(s => s != null && s.matches(number))).apply(column)

  private def orEmpty[T](array: Seq[T]): Seq[T] = if (array == null) Seq.empty[T] else array

  /** A UDF that gives every run of 1 to n neighbouring elements of an array column, shortest first. */
  def generateNGrams[T: TypeTag](n: Int): UserDefinedFunction =
    udf((values: Seq[T]) => (1 to n).flatMap(size => orEmpty(values).sliding(size).filter(_.size == size)))

  /** A UDF that gives every non-empty subset of an array column, elements kept in their order. */
  def findAllSubsets[T: TypeTag]: UserDefinedFunction =
    udf((values: Seq[T]) => (1 to orEmpty(values).size).flatMap(orEmpty(values).combinations))

  /**
   * A UDF: are the string lengths of the array close (longest minus shortest below 60% of the
   * longest) and the shortest longer than one character. Lengths 3 and 7 pass; 2 and 6 fail.
   */
  def checkLengthThreshold: UserDefinedFunction = udf((splitted: Seq[String]) => {
    val lengths = orEmpty(splitted).map(s => if (s == null) 0 else s.length)
    lengths.nonEmpty && lengths.max - lengths.min < lengths.max * 0.6 && lengths.min > 1
  })
}
