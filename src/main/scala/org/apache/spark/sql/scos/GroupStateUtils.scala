/*
 * Builds batch-mode GroupState instances without timeouts, either empty or pre-filled with a
 * value.
 */
package org.apache.spark.sql.scos

import org.apache.spark.sql.execution.streaming.GroupStateImpl
import org.apache.spark.sql.streaming.{GroupState, GroupStateTimeout}

object GroupStateUtils {

  def emptyGroupState[T]: GroupState[T] = {
    // The untyped state is cast to the caller's type.
    GroupStateImpl.createForBatch(GroupStateTimeout.NoTimeout, false).asInstanceOf[GroupState[T]]
  }

  def groupStateWithInitial[T](initialValue: T): GroupState[T] = {
    val gs = emptyGroupState[T]
    // After update, exists is true and get returns initialValue.
    gs.update(initialValue)
    gs
  }

}
