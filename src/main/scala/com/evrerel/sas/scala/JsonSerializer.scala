/*
 * Converts arbitrary JVM and Scala values into Jackson JsonNode trees by recursive type dispatch
 * in toJsonNode, which hands Spark rows to rowToJsonNode, products to productToJsonNode and
 * unrecognised objects to bean-getter extraction, with toString as the final fallback. Reflection
 * results for products and beans are computed once per class in ClassValue caches and reused on
 * every later call. Values found inside collections, maps, rows, products and beans are converted
 * by calling back into toJsonNode.
 */
package com.evrerel.sas.scala

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.{JsonNodeFactory, NullNode}
import org.apache.spark.sql.Row
import org.apache.spark.sql.types.StructType

import java.beans.Introspector
import java.lang.reflect.Method
import java.time.format.DateTimeFormatter
import java.time.ZoneOffset
import scala.reflect.runtime.universe._

/**
 * Shared Jackson-based JSON serialization.
 * Uses Jackson JsonNode exclusively. Handles nested collections/maps,
 * Row (with schema), Option, Product (case classes, tuples), and common scalars/temporal types.
 *
 * Entry point: [[toJsonNode]] for any value or [[rowToJsonNode]] for a row with schema.
 */
object JsonSerializer {

  private lazy val nodeFactory: JsonNodeFactory = JsonNodeFactory.instance

  // Pre-allocated formatter constants
  private val utcTimestampFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS XX").withZone(ZoneOffset.UTC)
  /**
   * Has no zone, so a LocalDateTime is printed as-is with no conversion, unlike Instant and
   * Timestamp.
   */
  private val localDateTimeFormatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")

  /** Row to JSON using explicit schema. */
  def rowToJsonNode(row: Row, schema: StructType): JsonNode = {
    val obj = nodeFactory.objectNode()
    // Fields are matched to row values by position, so the row must hold at least as many values
    // as the schema has fields or row.get throws; a repeated field name keeps the later value.
    val fields = schema.fields
    var i = 0
    while (i < fields.length) {
      obj.set(fields(i).name, toJsonNode(row.get(i)))
      i += 1
    }
    obj
  }

  /** Value to JsonNode (any type). Supports primitives, collections, maps, Row, Option, Product, temporal. */
  def toJsonNode(obj: Any): JsonNode = {
    // Case order matters: None and Some must come before Product because Some is a case class,
    // java.util.Map before java.util.Collection, and the immutable Map before Iterable so maps
    // become objects rather than arrays of pairs.
    obj match {
      case null => NullNode.instance
      case None => NullNode.instance
      case Some(x) => toJsonNode(x)
      case s: String => nodeFactory.textNode(s)
      case i: Int => nodeFactory.numberNode(i)
      case l: Long => nodeFactory.numberNode(l)
      case d: Double => nodeFactory.numberNode(d)
      case f: Float => nodeFactory.numberNode(f)
      case b: Boolean => nodeFactory.booleanNode(b)
      case s: Short => nodeFactory.numberNode(s)
      // Byte is widened to Int before building the number node, and Char below becomes a
      // one-character string.
      case b: Byte => nodeFactory.numberNode(b.toInt)
      case c: Char => nodeFactory.textNode(c.toString)
      case bd: java.math.BigDecimal => nodeFactory.numberNode(bd)
      case bd: scala.math.BigDecimal => nodeFactory.numberNode(bd.bigDecimal)
      case bi: java.math.BigInteger => nodeFactory.numberNode(bi)
      case bi: scala.math.BigInt => nodeFactory.numberNode(bi.bigInteger)
      case ts: java.sql.Timestamp => nodeFactory.textNode(utcTimestampFormatter.format(ts.toInstant))
      case instant: java.time.Instant => nodeFactory.textNode(utcTimestampFormatter.format(instant))
      case ldt: java.time.LocalDateTime => nodeFactory.textNode(localDateTimeFormatter.format(ldt))
      case ld: java.time.LocalDate => nodeFactory.textNode(ld.toString)
      case sd: java.sql.Date => nodeFactory.textNode(sd.toLocalDate.toString)
      case arr: Array[_] =>
        val arrayNode = nodeFactory.arrayNode()
        var i = 0
        while (i < arr.length) {
          arrayNode.add(toJsonNode(arr(i)))
          i += 1
        }
        arrayNode
      // Non-String keys are turned into strings with toString; if two keys render to the same
      // text, for example 1 and "1", set overwrites and the entry iterated last wins.
      case map: java.util.Map[_, _] =>
        val objectNode = nodeFactory.objectNode()
        val it = map.entrySet().iterator()
        while (it.hasNext) {
          val entry = it.next()
          val key = entry.getKey match {
            case s: String => s
            case other => other.toString
          }
          objectNode.set(key, toJsonNode(entry.getValue))
        }
        objectNode
      case col: java.util.Collection[_] =>
        val arrayNode = nodeFactory.arrayNode()
        val it = col.iterator()
        while (it.hasNext) {
          arrayNode.add(toJsonNode(it.next()))
        }
        arrayNode
      // Only immutable Scala maps match here; mutable Scala maps fall through to the Iterable case
      // and come out as an array of key/value pairs.
      case map: scala.collection.immutable.Map[_, _] =>
        val objectNode = nodeFactory.objectNode()
        map.foreach { case (k, v) =>
          val key = k match {
            case s: String => s
            case other => other.toString
          }
          objectNode.set[JsonNode](key, toJsonNode(v))
        }
        objectNode
      case seq: Iterable[_] =>
        val arrayNode = nodeFactory.arrayNode()
        seq.foreach(elem => arrayNode.add(toJsonNode(elem)))
        arrayNode
      case product: Product =>
        productToJsonNode(product)
      // A Row whose schema is null skips this case and ends up in the bean fallback or toString.
      case row: Row if row.schema != null =>
        rowToJsonNode(row, row.schema)
      case other =>
        // Bean fallback: extract public property getters (e.g., Java beans)
        val beanProperties = extractBeanProperties(other)
        if (beanProperties.nonEmpty) {
          val objectNode = nodeFactory.objectNode()
          beanProperties.foreach { case (name, value) =>
            objectNode.set[JsonNode](name, toJsonNode(value))
          }
          objectNode
        } else {
          // Last resort: convert to string
          nodeFactory.textNode(other.toString)
        }
    }
  }

  /** Cache for bean property extraction (getter methods) by class. */
  private val beanReadersCache = new ClassValue[Array[(String, Method)]] {
    // Runs once per class; any introspection failure caches an empty array, which sends instances
    // of that class to the toString fallback.
    override def computeValue(c: Class[_]): Array[(String, Method)] = {
      try {
        val beanInfo = Introspector.getBeanInfo(c)
        beanInfo.getPropertyDescriptors
          .filter(_.getReadMethod != null)
          .filterNot(pd => pd.getName == "class" || pd.getName == "declaringClass")
          .map(pd => (pd.getName, pd.getReadMethod))
      } catch {
        case _: Exception => Array.empty[(String, Method)]
      }
    }
  }

  /** Extract public property values from a bean object using Introspector. */
  private def extractBeanProperties(obj: Any): Seq[(String, Any)] = {
    val readers = beanReadersCache.get(obj.getClass)
    if (readers.isEmpty) return Seq.empty
    try {
      // If any single getter throws, the whole bean yields nothing and is rendered with toString
      // rather than as a partial object.
      readers.map { case (name, method) => (name, method.invoke(obj)) }.toSeq
    } catch {
      case _: Exception => Seq.empty
    }
  }

  private sealed trait ProductLayout
  private final case class CaseClassLayout(accessors: Array[(String, Method)]) extends ProductLayout
  private case object TupleStyleLayout extends ProductLayout
  private case object ArrayFallbackLayout extends ProductLayout

  /** One-time per class: case accessor names + reflection Methods, or tuple/fallback. */
  private val productLayoutCache = new ClassValue[ProductLayout] {
    // Cached per class: a Scala class symbol with case accessors yields named getters, one without
    // them yields positional "_n" keys, and any reflection failure yields a plain array.
    override def computeValue(c: Class[_]): ProductLayout = {
      try {
        val mirror = runtimeMirror(c.getClassLoader)
        val sym = mirror.classSymbol(c)
        val caseAccessors = sym.toType.decls.collect {
          case m: MethodSymbol if m.isCaseAccessor => m
        }.toList

        if (caseAccessors.nonEmpty) {
          val accessors = caseAccessors.map { accessor =>
            // The name is trimmed before the Java getter is looked up with getMethod.
            val name = accessor.name.toString.trim
            (name, c.getMethod(name))
          }.toArray
          CaseClassLayout(accessors)
        } else {
          // A product with no case accessors gets keys "_1", "_2" and so on, so a zero-arity one
          // becomes an empty object.
          TupleStyleLayout
        }
      } catch {
        case _: Throwable => ArrayFallbackLayout
      }
    }
  }

  private def productToJsonNode(p: Product): JsonNode = {
    productLayoutCache.get(p.getClass) match {
      case CaseClassLayout(accessors) =>
        try {
          val objectNode = nodeFactory.objectNode()
          var i = 0
          while (i < accessors.length) {
            val (fieldName, method) = accessors(i)
            objectNode.set(fieldName, toJsonNode(method.invoke(p)))
            i += 1
          }
          objectNode
        } catch {
          // If any accessor throws, the output switches to a positional array instead of a
          // partially filled object.
          case _: Throwable => productToArrayNode(p)
        }
      case TupleStyleLayout =>
        val objectNode = nodeFactory.objectNode()
        p.productIterator.zipWithIndex.foreach { case (elem, index) =>
          objectNode.set[JsonNode](s"_${index + 1}", toJsonNode(elem))
        }
        objectNode
      case ArrayFallbackLayout =>
        productToArrayNode(p)
    }
  }

  /**
   * Emits the product's elements in productIterator order without names, for example a two-element
   * product (1, "a") becomes [1,"a"].
   */
  private def productToArrayNode(p: Product): JsonNode = {
    val arrayNode = nodeFactory.arrayNode()
    p.productIterator.foreach(elem => arrayNode.add(toJsonNode(elem)))
    arrayNode
  }
}
