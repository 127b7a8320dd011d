package ai.couture.obelisk.retail.legos.deprecated.plp

import breeze.stats.distributions.Rand
import org.apache.spark.ml.param.{Param, ParamMap}

import scala.collection.mutable

/**
 * Random search grid: build() gives n parameter maps, in each of which every added param takes a
 * value drawn from its distribution (the draw must have the param's type).
 */
class RandomGridBuilder[T](n: Int) {

  private val distributions = mutable.LinkedHashMap.empty[Param[_], Rand[_]]

  def addDistr[V](param: Param[V], distr: Rand[_]): this.type = {
    distributions(param) = distr
    this
  }

  def build(): Array[ParamMap] = Array.fill(n) {
    val paramMap = ParamMap.empty
    distributions.foreach { case (param, distr) => paramMap.put(param.asInstanceOf[Param[Any]], distr.draw()) }
    paramMap
  }
}
