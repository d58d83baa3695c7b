package com.evrerel.sas.scala

import com.evrerel.snowpark.types.DataType

// Internal type used by the schema parser.

object SasYearMonthIntervalType extends DataType
