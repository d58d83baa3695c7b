/*
 * Turns loosely typed values, such as Spark row fields, into a requested type `T` by finding an
 * implicit `FromVariantConverter[T]` in this companion object. Primitive targets map null to zero
 * or false, while reference targets keep null. Any unmatched runtime type throws
 * IllegalArgumentException. The collection converters take an element converter implicitly, so
 * `Seq[Int]` composes `seqAnyToSeq` with `intConverter`. The inherited unchecked-cast fallback
 * ranks below these object members, so `Timestamp` resolves to `timestampConverter` rather than
 * the cast.
 */
package com.evrerel.sas.scala

import org.apache.spark.sql.Row

import java.sql.{Date, Timestamp}
import java.time.{Instant, LocalDate, LocalDateTime}
import scala.collection.JavaConverters._
import scala.collection.mutable.{ArrayBuffer, WrappedArray}
import scala.reflect.ClassTag

/**
 * Single abstract method, so each converter below is written as a pattern-matching lambda.
 */
trait FromVariantConverter[T] {
  def apply(value: Any): T
}

object FromVariantConverter extends AnyValueFromVariant {
  /**
   * Narrowing is by truncation, not range-checked, so Integer 300 becomes 44 (300 - 256). Strings
   * are parsed and throw NumberFormatException when malformed or out of byte range.
   */
  implicit val byteConverter: FromVariantConverter[Byte] = {
    case null => 0
    case value: Byte => value
    case value: Integer => value.toByte
    case value: Long => value.toByte
    case value: java.math.BigDecimal => value.byteValue()
    case value: BigDecimal => value.toByte
    case value: String => value.toByte
    case value => throw new IllegalArgumentException(s"Cannot convert $value to Byte")

  }

  /**
   * Same narrowing rules as bytes: Integer 70000 truncates to 4464, while the String "70000"
   * throws NumberFormatException.
   */
  implicit val shortConverter: FromVariantConverter[Short] = {
    case null => 0
    case value: Short => value
    case value: Integer => value.toShort
    case value: Long => value.toShort
    case value: java.math.BigDecimal => value.shortValue()
    case value: BigDecimal => value.toShort
    case value: String => value.toShort
    case value => throw new IllegalArgumentException(s"Cannot convert $value to Short")
  }

  /**
   * `Long` and `Int` patterns match the boxed java.lang values. A Long above Int range wraps
   * around instead of failing.
   */
  implicit val intConverter: FromVariantConverter[Int] = {
    case null => 0
    case value: Long => value.toInt
    case value: Int => value
    case value: java.math.BigDecimal => value.intValue()
    case value: BigDecimal => value.toInt
    case value: String => value.toInt
    case value => throw new IllegalArgumentException(s"Cannot convert $value to Int")
  }

  /**
   * Unlike `intConverter`, null stays null here, so a missing value is not confused with 0. `Int`
   * results are boxed to Integer.
   */
  implicit val integerConverter: FromVariantConverter[Integer] = {
    case null => null
    case value: Long => value.toInt
    case value: Int => value
    case value: java.math.BigDecimal => value.intValue()
    case value: BigDecimal => value.toInt
    case value: String => value.toInt
    case value => throw new IllegalArgumentException(s"Cannot convert $value to Int")
  }

  implicit val longConverter: FromVariantConverter[Long] = {
    case null => 0L
    case value: Long => value
    case value: Int => value.toLong
    case value: java.math.BigDecimal => value.longValue()
    case value: BigDecimal => value.toLong
    case value: String => value.toLong
    case value => throw new IllegalArgumentException(s"Cannot convert $value to Long")
  }

  /**
   * A Long or a large Int may lose precision as Float.
   */
  implicit val floatConverter: FromVariantConverter[Float] = {
    case null => .0f
    case value: Float => value
    case value: Double => value.toFloat
    case value: Int => value.toFloat
    case value: Long => value.toFloat
    case value: java.math.BigDecimal => value.floatValue()
    case value: BigDecimal => value.toFloat
    case value: String => value.toFloat
    case value => throw new IllegalArgumentException(s"Cannot convert $value to Float")
  }

  /**
   * A Float widens exactly to its binary value, so 0.1f becomes about 0.10000000149, not 0.1.
   */
  implicit val doubleConverter: FromVariantConverter[Double] = {
    case null => .0d
    case value: Double => value
    case value: Float => value.toDouble
    case value: Int => value.toDouble
    case value: Long => value.toDouble
    case value: java.math.BigDecimal => value.doubleValue
    case value: BigDecimal => value.toDouble
    case value: String => value.toDouble
    case value => throw new IllegalArgumentException(s"Cannot convert $value to Double")
  }

  /**
   * Strings must be "true" or "false", ignoring case; anything else throws
   * IllegalArgumentException.
   */
  implicit val booleanConverter: FromVariantConverter[Boolean] = {
    case null => false
    case value: Boolean => value
    case value: String => value.toBoolean
    case value => throw new IllegalArgumentException(s"Cannot convert $value to Boolean")
  }

  /**
   * Never throws: every non-null value falls back to its `toString`.
   */
  implicit val stringConverter: FromVariantConverter[String] = {
    case null => null
    case value: String => value
    case value: Any => value.toString
  }

  /**
   * A Long is read as milliseconds since the epoch. Strings must follow the `Timestamp.valueOf`
   * pattern "yyyy-[m]m-[d]d hh:mm:ss[.f...]".
   */
  implicit val timestampConverter: FromVariantConverter[Timestamp] = {
    case null => null
    case value: Timestamp => value
    case value: Instant => Timestamp.from(value)
    case value: LocalDateTime => Timestamp.valueOf(value)
    case value: Long => new Timestamp(value)
    case value: String => Timestamp.valueOf(value)
    case value => throw new IllegalArgumentException(s"Cannot convert $value to Timestamp")
  }

  /**
   * A Long is epoch milliseconds. Strings must be "yyyy-[m]m-[d]d", or `Date.valueOf` throws
   * IllegalArgumentException.
   */
  implicit val dateConverter: FromVariantConverter[Date] = {
    case null => null
    case value: Date => value
    case value: LocalDate => Date.valueOf(value)
    case value: Long => new Date(value)
    case value: String => Date.valueOf(value)
    case value => throw new IllegalArgumentException(s"Cannot convert $value to Date")
  }

  /**
   * Fields are taken in positional order. For maps, keys are dropped and values follow the map's
   * iteration order, so Map("a" -> 1) becomes Row(1).
   */
  implicit val rowConverter: FromVariantConverter[Row] = {
    case null => null
    case row: Row => row
    case buffer: ArrayBuffer[Any @unchecked] => Row.fromSeq(buffer.toSeq)
    case seq: Seq[Any @unchecked] => Row.fromSeq(seq)
    case array: Array[_] => Row.fromSeq(array.toSeq)
    case map:Map[_,_] => Row.fromSeq(map.values.toSeq)
    case map: java.util.Map[_,_] => Row.fromSeq(map.values().asScala.toSeq)
    case value => throw new IllegalArgumentException(s"Cannot convert $value to Row")
  }

  /**
   * Each element goes through the element converter in order, so a single bad element fails the
   * whole conversion.
   */
  implicit def seqAnyToSeq[T: ClassTag](implicit converter: FromVariantConverter[T]): FromVariantConverter[Seq[T]] = {
    case null => null
    case buffer: ArrayBuffer[Any @unchecked] => buffer.map(converter(_)).toSeq
    case seq: Seq[Any @unchecked] => seq.map(converter(_))
    case array: Array[_] => array.toSeq.map(converter(_))
    case value => throw new IllegalArgumentException(s"Cannot convert $value to Seq")
  }

  /**
   * Same element-wise path as `seqAnyToSeq`, with the result materialised as an immutable List.
   */
  implicit def listAnyToList[T: ClassTag](implicit converter: FromVariantConverter[T]): FromVariantConverter[List[T]] = {
    case null => null
    case buffer: ArrayBuffer[Any @unchecked] => buffer.map(converter(_)).toList
    case seq: Seq[Any @unchecked] => seq.map(converter(_)).toList
    case array: Array[_] => array.toSeq.map(converter(_)).toList
    case value => throw new IllegalArgumentException(s"Cannot convert $value to Seq")
  }

  /**
   * The `ClassTag` lets `toArray` build an array of the element type, such as `Array[Int]` rather
   * than `Array[Any]`.
   */
  implicit def arrAnyToArrT[T: ClassTag](implicit converter: FromVariantConverter[T]): FromVariantConverter[Array[T]] = {
    case null => null
    case buffer: ArrayBuffer[Any @unchecked] => buffer.map(converter(_)).toArray
    case seq: Seq[Any @unchecked] => seq.map(converter(_)).toArray
    case array: Array[_] => array.toSeq.map(converter(_)).toArray
    case value => throw new IllegalArgumentException(s"Cannot convert $value to Seq")
  }

  /**
   * Builds a typed array first, then wraps it with `WrappedArray.make`, which shares that array
   * rather than copying it.
   */
  implicit def wrappedArrayConverter[T: ClassTag](implicit converter: FromVariantConverter[T]): FromVariantConverter[WrappedArray[T]] = {
    case null => null
    case buffer: ArrayBuffer[Any @unchecked] => WrappedArray.make(buffer.map(converter(_)).toArray)
    case sequence: Seq[Any @unchecked] => WrappedArray.make(sequence.map(converter(_)).toArray)
    case array: Array[_] => WrappedArray.make(array.toSeq.map(converter(_)).toArray)
    case value => throw new IllegalArgumentException(s"Cannot convert $value to WrappedArray")
  }

}
