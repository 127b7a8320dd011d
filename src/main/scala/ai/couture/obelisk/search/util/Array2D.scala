package ai.couture.obelisk.search.util

import ai.couture.obelisk.search.Schemas
import org.apache.spark.sql.Row
import org.apache.spark.sql.expressions.UserDefinedFunction
import org.apache.spark.sql.functions._

import scala.reflect.runtime.universe.TypeTag

object Array2D {

  /**
    * Given an [[org.apache.spark.sql.types.ArrayType ArrayType]] containing [[org.apache.spark.sql.types.ArrayType ArrayType]]
    * containing [[ai.couture.obelisk.search.Schemas.categorySchemaFloat]], this function will keep for each category
    * the highest score and return an [[org.apache.spark.sql.types.ArrayType ArrayType]]
    * containing [[ai.couture.obelisk.search.Schemas.categorySchemaFloat]] with one result per category
    *
    * @return [[org.apache.spark.sql.types.ArrayType ArrayType]] containing [[ai.couture.obelisk.search.Schemas.categorySchemaFloat]]
    */
  def keepHighestFloat = udf((categories: Seq[Seq[Row]]) => {
    var categoryMap = scala.collection.mutable.HashMap[String, Float]()
    // Inner arrays are flattened first, so a category repeated across inner arrays still ends as
    // one entry. An empty input gives an empty array.
    categories.flatten.foreach((category) => {
      var name: String = category.getString(1)
      var value: Float = category.getFloat(0)
      // For duplicate names the larger score wins: 0.2 and 0.5 for "a" leave 0.5.
      if (categoryMap contains name) categoryMap(name) = Math.max(categoryMap(name), value)
      else categoryMap(name) = value
    })
    // Swapped back to (score, name) to match the field order read above. HashMap iteration leaves
    // the output order unspecified.
    categoryMap.toSeq.map(x => (x._2, x._1))
  }, Schemas.categorySchemaFloat)

  /**
    * Given an [[org.apache.spark.sql.types.ArrayType ArrayType]] containing [[org.apache.spark.sql.types.ArrayType ArrayType]]
    * containing EntitySchema, this function will keep for each entity
    * the highest score and return an [[org.apache.spark.sql.types.ArrayType ArrayType]]
    * containing EntitySchema with one result per entity
    *
    * @tparam T Type of the 'score' column
    * @return [[org.apache.spark.sql.types.ArrayType ArrayType]] containing EntitySchema
    */
  def keepHighestForEntities[T](implicit tag: TypeTag[T], num: Numeric[T], ordering: Ordering[T]): UserDefinedFunction = {
    import num._
    udf((entities: Seq[Seq[Row]]) => {
    // Each entity keeps its highest score pair, compared first value first, so the second only
    // breaks ties. Results are sorted by that pair, highest first. For example, a with (1,5) and
    // (2,0) keeps (2,0).
    entities.flatten.map(row => ((row.getAs[T](0), row.getAs[T](1)), row.getString(2)))
      .groupBy(_._2).mapValues(_.map(_._1).max(Ordering.Tuple2(num, num)))
      .toSeq
      .map { case (key, value) => (value, key) }
      .sortBy(_._1)(Ordering.Tuple2(num, num))
      .reverse
      .map { case (x, y) => (x._1, x._2, y) }
    })
  }

  /**
    * Maps values of an array to form the array of a map
    * For example, with entity = [a, b, c] and values = [[1], [2], [3]], the function will return
    * | -- My_Map: map (nullable = true)
    *     | |-- key: string
    *     | |-- value: array (valueContainsNull = true)
    *     | | |-- a: [1]
    *     | | |-- b: [2]
    *     | | |-- c: [3]
    *
    */
  val formMaps = udf[Map[String, Seq[String]], Seq[String], Seq[Seq[String]]]((entity, values) =>
    entity.zip(values).toMap
  )
}
