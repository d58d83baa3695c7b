package com.evrerel.sas.scala

import com.evrerel.snowpark.types.DataType

/**
 * Struct DataType whose fields keep unquoted column names.
 */
case class UnquotedStructType(
    fields: Seq[UnquotedStructField])
    extends DataType {
  // Delegate common operations to the fields
  def apply(index: Int): UnquotedStructField = fields(index)
  def iterator: Iterator[UnquotedStructField] = fields.iterator
  def map[B](f: UnquotedStructField => B): Seq[B] = fields.map(f)
  /**
   * The result stops at the shorter of fields and that, so extra elements on either side are
   * dropped.
   */
  def zip[B](that: Iterable[B]): Seq[(UnquotedStructField, B)] = fields.zip(that)
}
