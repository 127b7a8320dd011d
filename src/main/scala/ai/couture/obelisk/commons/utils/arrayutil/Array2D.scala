package ai.couture.obelisk.commons.utils.arrayutil

import org.apache.spark.sql.Row
import org.apache.spark.sql.api.java.UDF1
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions.udf
import org.apache.spark.sql.types._

import scala.reflect.runtime.universe._

/** UDFs over arrays of arrays. */
object Array2D {

  /** A UDF that concatenates the inner arrays of an array column; null arrays count as empty. */
  def flattenArray[T](implicit tag: TypeTag[T]): UserDefinedFunction =
    udf((arrays: Seq[Seq[T]]) => if (arrays == null) Seq.empty[T] else arrays.filter(_ != null).flatten)

  /** A UDF of the distinct elements that every inner array holds. */
  def flattenArrayUsingIntersect[T](implicit tag: TypeTag[T]): UserDefinedFunction =
    udf((arrays: Seq[Seq[T]]) => {
      val inner = if (arrays == null) Seq.empty[Seq[T]] else arrays.map(a => if (a == null) Seq.empty[T] else a)
      if (inner.isEmpty) Seq.empty[T] else inner.reduce(_ intersect _).distinct
    })

  /**
   * A UDF over an array of arrays of structs that sums, for each name (field nameIndex), the values
   * (field valueIndex) of all its structs, and gives one (attribute_value, attribute_name) struct per
   * name, highest value first. The values take type T (Int, Long, Double, else Float).
   */
  def aggregateValuesByName[T](valueIndex: Int = 0, nameIndex: Int = 1)(implicit tag: TypeTag[T]): UserDefinedFunction = {
    val (valueType, convert): (DataType, Double => Any) =
      if (tag.tpe =:= typeOf[Int]) (IntegerType, _.toInt)
      else if (tag.tpe =:= typeOf[Long]) (LongType, _.toLong)
      else if (tag.tpe =:= typeOf[Double]) (DoubleType, identity)
      else (FloatType, _.toFloat)
    val resultType = ArrayType(StructType(Seq(StructField("attribute_value", valueType), StructField("attribute_name", StringType))))
    udf(new UDF1[Seq[Seq[Row]], Seq[Row]] {
      override def call(arrays: Seq[Seq[Row]]): Seq[Row] = {
        val rows = if (arrays == null) Seq.empty[Row] else arrays.filter(_ != null).flatten.filter(_ != null)
        rows.filter(r => !r.isNullAt(nameIndex))
          .groupBy(_.getString(nameIndex))
          .map { case (name, all) => name -> all.filter(r => !r.isNullAt(valueIndex)).map(_.getAs[Number](valueIndex).doubleValue).sum }
          .toSeq.sortBy { case (name, total) => (-total, name) }
          .map { case (name, total) => Row(convert(total), name) }
      }
    }, resultType)
  }

  private val categoryStructFloat = StructType(Seq(StructField("attribute_value", FloatType), StructField("attribute_name", StringType)))

  /**
   * A UDF over an array of arrays of (score, name) structs: one struct per name, holding its
   * highest score; the order is not fixed.
   */
  def keepHighestFloat: UserDefinedFunction = udf((categories: Seq[Seq[Row]]) => {
    val highest = scala.collection.mutable.HashMap[String, Float]()
    categories.flatten.foreach { category =>
      val (name, value) = (category.getString(1), category.getFloat(0))
      highest(name) = highest.get(name).map(math.max(_, value)).getOrElse(value)
    }
    highest.toSeq.map { case (name, value) => Row(value, name) }
  }, ArrayType(categoryStructFloat))

  /**
   * A UDF over an array of arrays of (value, score, name) structs: one struct per name, holding its
   * highest (value, score) pair (compared value first), highest pairs first.
   */
  def keepHighestForEntities[T](implicit tag: TypeTag[T], num: Numeric[T], ordering: Ordering[T]): UserDefinedFunction = {
    val pairOrdering = Ordering.Tuple2(num, num)
    udf((entities: Seq[Seq[Row]]) => entities.flatten.map(row => ((row.getAs[T](0), row.getAs[T](1)), row.getString(2)))
      .groupBy(_._2).mapValues(_.map(_._1).max(pairOrdering)).toSeq
      .sortBy(_._2)(pairOrdering.reverse)
      .map { case (name, (value, score)) => (value, score, name) })
  }

  /** A UDF that pairs each name of the first array column with the array at its position in the second into a map. */
  val formMaps: UserDefinedFunction = udf[Map[String, Seq[String]], Seq[String], Seq[Seq[String]]]((entity, values) =>
    entity.zip(values).toMap)
}
