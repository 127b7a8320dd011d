package ai.couture.obelisk.commons.io

import com.fasterxml.jackson.databind.ObjectMapper
import org.apache.log4j.{LogManager, Logger}

import scala.collection.JavaConverters._
import scala.reflect.runtime.universe._

/**
 * Reads a task's paths and arguments from its ApplicationArgs. Paths join the base folder and the
 * file name that the dictionary gives for a key (or the default name); arguments are read from
 * methodArgsDict and converted to the type of their default value.
 */
trait ArgumentsSetterUtils {

  val logManager: Logger = LogManager.getRootLogger

  def setInputPath(key: String)(implicit taskConfigs: ApplicationArgs): String =
    setInputPath(key, null: String, taskConfigs)

  def setInputPath(key: String, args: ApplicationArgs)(implicit d: DummyImplicit): String =
    setInputPath(key, null: String, args)

  def setInputPath(key: String, default: String)(implicit taskConfigs: ApplicationArgs): String =
    setInputPath(key, default, taskConfigs)

  def setInputPath(key: String, default: String, args: ApplicationArgs)(implicit d: DummyImplicit): String =
    ArgumentsSetterUtils.joinPath(args.inputBaseDirPath, ArgumentsSetterUtils.fileName(args.inputFileNamesDict, key, default, "input"))

  def setOutputPath(key: String)(implicit taskConfigs: ApplicationArgs): String =
    setOutputPath(key, null: String, taskConfigs)

  def setOutputPath(key: String, args: ApplicationArgs)(implicit d: DummyImplicit): String =
    setOutputPath(key, null: String, args)

  def setOutputPath(key: String, default: String)(implicit taskConfigs: ApplicationArgs): String =
    setOutputPath(key, default, taskConfigs)

  def setOutputPath(key: String, default: String, args: ApplicationArgs)(implicit d: DummyImplicit): String =
    ArgumentsSetterUtils.joinPath(args.outputBaseDirPath, ArgumentsSetterUtils.fileName(args.outputFileNamesDict, key, default, "output"))

  /**
   * The value of methodArgsDict(name) converted to T, or default (evaluated only then) when the key
   * is absent. With args left out, the implicit taskConfigs is read.
   */
  def setArgument[T](name: String, default: => T, args: ApplicationArgs = null)
                    (implicit tag: TypeTag[T], taskConfigs: ApplicationArgs): T = {
    val configs = if (args != null) args else taskConfigs
    val dict = if (configs == null || configs.methodArgsDict == null) Map.empty[String, String] else configs.methodArgsDict
    dict.get(name) match {
      case Some(value) => ArgumentsSetterUtils.convert(value, tag.tpe).asInstanceOf[T]
      case None => default
    }
  }

  /** As setArgument, and fails when the value breaks check, e.g. setArgument("n", 5, gt(0)). */
  def setArgument[T](name: String, default: => T, check: Any => Boolean)
                    (implicit tag: TypeTag[T], taskConfigs: ApplicationArgs): T = {
    val value = setArgument(name, default)
    require(check(value), s"Argument '$name' is out of range: $value")
    value
  }

  def setArgument[T](name: String, default: => T, check: Any => Boolean, args: ApplicationArgs)
                    (implicit tag: TypeTag[T]): T = {
    val value = setArgument(name, default, args)(tag, args)
    require(check(value), s"Argument '$name' is out of range: $value")
    value
  }

  /** Checks for setArgument: the numeric value must be greater than (or equal to) bound. */
  def gt[T](bound: Double): Any => Boolean = value => value.toString.toDouble > bound

  def gtEq[T](bound: Double): Any => Boolean = value => value.toString.toDouble >= bound

  /** Check for setArgument: the numeric value must lie between low and high, both included. */
  def inRange[T](low: Double, high: Double): Any => Boolean =
    value => value.toString.toDouble >= low && value.toString.toDouble <= high

  /** Check for setArgument: the value must be one of the allowed values. */
  def inArray[T](allowed: Array[T]): Any => Boolean = value => allowed.contains(value)

  /** Check for setArgument: the value must hold none of the given characters. */
  def checkInvalidCharacters(invalid: Char*): Any => Boolean = value => !value.toString.exists(invalid.contains(_))
}

object ArgumentsSetterUtils {

  private[io] def fileName(dict: Map[String, String], key: String, default: String, kind: String): String = {
    val name = Option(dict).flatMap(_.get(key)).getOrElse(default)
    if (name == null) {
      throw new IllegalArgumentException(s"No $kind path is given for key '$key' and it has no default")
    }
    name
  }

  /** A name that is already a full path (absolute, or with a scheme) is taken as it is. */
  private[io] def joinPath(base: String, name: String): String = {
    if (base == null || base.isEmpty || name.startsWith("/") || name.contains("://")) name
    else if (name.isEmpty) base.stripSuffix("/")
    else base.stripSuffix("/") + "/" + name
  }

  private[io] def convert(value: String, tpe: Type): Any = {
    if (tpe =:= typeOf[String]) value
    else if (tpe =:= typeOf[Int] || tpe =:= typeOf[java.lang.Integer]) value.trim.toInt
    else if (tpe =:= typeOf[Long]) value.trim.toLong
    else if (tpe =:= typeOf[Double]) value.trim.toDouble
    else if (tpe =:= typeOf[Float]) value.trim.toFloat
    else if (tpe =:= typeOf[Boolean]) value.trim.toBoolean
    else if (tpe <:< typeOf[Array[_]] || tpe <:< typeOf[Seq[_]]) {
      val elementType = tpe.typeArgs.head
      val elements = splitList(value).map(convert(_, elementType))
      if (tpe <:< typeOf[Seq[_]]) elements.toList
      else if (elementType =:= typeOf[Int]) elements.map(_.asInstanceOf[Int]).toArray
      else if (elementType =:= typeOf[Long]) elements.map(_.asInstanceOf[Long]).toArray
      else if (elementType =:= typeOf[Double]) elements.map(_.asInstanceOf[Double]).toArray
      else if (elementType =:= typeOf[Float]) elements.map(_.asInstanceOf[Float]).toArray
      else if (elementType =:= typeOf[Boolean]) elements.map(_.asInstanceOf[Boolean]).toArray
      else if (elementType =:= typeOf[String]) elements.map(_.asInstanceOf[String]).toArray
      else elements.map(_.asInstanceOf[AnyRef]).toArray
    }
    else value
  }

  /** A JSON list ("[1, 2]") or a comma-separated text ("a,b"); an empty text is an empty list. */
  private def splitList(value: String): Seq[String] = {
    val trimmed = value.trim
    if (trimmed.startsWith("[")) {
      new ObjectMapper().readTree(trimmed).elements().asScala.map { node =>
        if (node.isValueNode) node.asText() else node.toString
      }.toSeq
    }
    else if (trimmed.isEmpty) Seq.empty
    else trimmed.split(",").map(_.trim).toSeq
  }
}
