/*
 * Records one column's name, Snowpark data type and nullability as a plain immutable value.
 */
package com.evrerel.sas.scala

import com.evrerel.snowpark.types.DataType

case class UnquotedStructField(name: String, dataType: DataType, nullable: Boolean)
