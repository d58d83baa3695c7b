// Stand-in for the type library that the project imports as com.evrerel.snowpark.types, which
// can't be had here. It holds only the types that the project's files name.
package com.evrerel.snowpark.types

abstract class DataType

case object BooleanType extends DataType
case object ByteType extends DataType
case object ShortType extends DataType
case object IntegerType extends DataType
case object LongType extends DataType
case object FloatType extends DataType
case object DoubleType extends DataType
case object StringType extends DataType
case object BinaryType extends DataType
case object DateType extends DataType
case object TimestampType extends DataType
case object TimeType extends DataType
case object VariantType extends DataType
case object GeographyType extends DataType
case object GeometryType extends DataType

case class DecimalType(precision: Int, scale: Int) extends DataType
case class ArrayType(elementType: DataType) extends DataType
case class MapType(keyType: DataType, valueType: DataType) extends DataType

// The project only tests values against this type; it never builds one.
class StructType extends DataType
