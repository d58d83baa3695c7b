package com.evrerel.sas.scala

/**
 * Implicits inherited from a parent trait rank below the companion's own, so specific converters
 * win.
 */
trait AnyValueFromVariant {
  // Fallback for reference types: the value is passed through with an unchecked cast
  implicit def deriveSubtypeConverter[T <: java.lang.Object]: FromVariantConverter[T] = _.asInstanceOf[T]
}
