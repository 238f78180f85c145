package com.madgag.logic

import scala.collection.immutable.SortedMap

/**
 * Each channel's signal: the level it changed to at each time, in time order.
 */
case class ChannelSignals[T, C](signals: Map[C, SortedMap[T, Boolean]]) {

  def mapKeys[D](f: C => D): ChannelSignals[T, D] =
    ChannelSignals(signals.map((channel, signal) => f(channel) -> signal))

}

object ChannelSignals {

  /**
   * Regroups level changes by time into each channel's signal, in the ordering of changesByTime.
   */
  def from[T, C](changesByTime: SortedMap[T, Map[C, Boolean]]): ChannelSignals[T, C] = {
    given Ordering[T] = changesByTime.ordering
    ChannelSignals((for {
      (time, levelByChannel) <- changesByTime.toSeq
      (channel, level) <- levelByChannel
    } yield channel -> (time -> level)).groupMap(_._1)(_._2).map((channel, signal) => channel -> SortedMap.from(signal)))
  }

}
