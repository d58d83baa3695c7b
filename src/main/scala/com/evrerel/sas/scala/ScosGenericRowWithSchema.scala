/*
 * Gives a Spark row with a schema lenient numeric getters: each integer getter accepts any stored
 * integer type or a numeric string and converts it, and the float and double getters accept either
 * floating type or a string. Null cells and values of any other kind go to the parent's getter, so
 * its behaviour for them is unchanged.
 */
package com.evrerel.sas.scala

import org.apache.spark.sql.catalyst.expressions.GenericRowWithSchema
import org.apache.spark.sql.types.StructType

class ScosGenericRowWithSchema(values: Array[Any], schema: StructType) extends GenericRowWithSchema(values, schema) {
  override def getByte(i: Int): Byte = {
    // A null cell skips all conversion and gets the parent's own null handling.
    if (this.isNullAt(i)) return super.getByte(i)
    get(i) match {
      case value: Byte => value
      case value: Short => value.toByte
      // Wider values narrow by keeping the low byte, so an Int 300 reads as 44 and a Long 128
      // reads as -128.
      case value: Int => value.toByte
      case value: Long => value.toByte
      // The string must parse as a whole number in -128..127; anything else makes toByte throw
      // NumberFormatException.
      case value: String => value.toByte
      case _ => super.getByte(i)
    }
  }

  override def getShort(i: Int): Short = {
    if (this.isNullAt(i)) return super.getShort(i)
    get(i) match {
      case value: Byte => value.toShort
      case value: Short => value
      case value: Int => value.toShort
      case value: Long => value.toShort
      case value: String => value.toShort
      case _ => super.getShort(i)
    }
  }

  override def getInt(i: Int): Int = {
    if (this.isNullAt(i)) return super.getInt(i)
    get(i) match {
      case value: Byte => value.toInt
      case value: Short => value.toInt
      case value: Int => value
      // A Long outside the Int range keeps only its low 32 bits, so 4294967297L reads as 1.
      case value: Long => value.toInt
      case value: String => value.toInt
      case _ => super.getInt(i)
    }
  }

  override def getLong(i: Int): Long = {
    if (this.isNullAt(i)) return super.getLong(i)
    get(i) match {
      case value: Byte => value.toLong
      case value: Short => value.toLong
      case value: Int => value.toLong
      case value: Long => value
      case value: String => value.toLong
      case _ => super.getLong(i)
    }
  }

  override def getFloat(i: Int): Float = {
    if (this.isNullAt(i)) return super.getFloat(i)
    get(i) match {
      case value: Float => value
      case value: Double => value.toFloat
      case value: String => value.toFloat
      // Integer-typed cells get no conversion here and fall through to the parent's getter.
      case _ => super.getFloat(i)
    }
  }

  override def getDouble(i: Int): Double = {
    if (this.isNullAt(i)) return super.getDouble(i)
    get(i) match {
      case value: Float => value.toDouble
      case value: Double => value
      case value: String => value.toDouble
      case _ => super.getDouble(i)
    }
  }

}
