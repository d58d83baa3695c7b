/*
 * Exposes a string map as a Spark Row, converting each value only when its column is read.
 */
package com.evrerel.sas.scala

import org.apache.spark.sql.Row
import org.apache.spark.sql.types.StructType

class RowFromMap(val data: Map[String, String], override val schema: StructType) extends Row {
  override def length: Int = schema.length

  override def get(i: Int): Any = {
    val columnMeta = schema(i) // StructField
    // A column name missing from data makes Map.apply throw NoSuchElementException.
    Utils.stringToScalaValue(columnMeta.dataType, data(columnMeta.name))
  }

  override def copy(): Row = new RowFromMap(data, schema)
}
