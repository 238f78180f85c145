package com.madgag.logic.time

object Time {

  /**
   * A span of time, such as a tick count multiplied by a dump's timescale.
   */
  type Delta = java.time.Duration

}
