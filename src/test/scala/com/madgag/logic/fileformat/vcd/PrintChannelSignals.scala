package com.madgag.logic.fileformat.vcd

import fastparse.*

import java.nio.file.{Files, Path}

/**
 * The library's example: prints each channel of the VCD file at vcdPath with its signal, or the
 * parse failure's message.
 */
@main def printChannelSignals(vcdPath: String): Unit = {
  fastparse.parse(Files.readString(Path.of(vcdPath)), ValueChangeDump.parser(using _)) match {
    case Parsed.Success(dump, _) =>
      for ((channel, signal) <- dump.channelSignals.signals) {
        println(s"$channel: ${signal.map((time, level) => s"$time -> $level").mkString(", ")}")
      }
    case failure: Parsed.Failure => println(failure.msg)
  }
}
