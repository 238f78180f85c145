/*
 * Checks the VCD parser against the sample.vcd resource: the parsed header and value-change
 * blocks, the channel signals built from them with ticks scaled by the timescale, the accepted
 * timescale units, and inputs that must fail to parse.
 */
package com.madgag.logic.fileformat.vcd

import com.madgag.logic.fileformat.vcd.ValueChangeDump.*
import com.madgag.logic.fileformat.vcd.ValueChangeDump.DataSection.*
import com.madgag.logic.fileformat.vcd.ValueChangeDump.Header.*
import fastparse.*
import org.junit.Assert.*
import org.junit.Test

import java.time.Duration
import java.time.Duration.ofNanos

class ValueChangeDumpTest {

  val sample: String = scala.io.Source.fromResource("sample.vcd").mkString

  def parseVcd(text: String): Parsed[ValueChangeDump] = fastparse.parse(text, ValueChangeDump.parser(using _))

  @Test def parsesHeaderAndValueChanges(): Unit = {
    val dump = parseVcd(sample).get.value
    assertEquals(Header("logic analyser", TimeScale(ofNanos(10)),
      Scope("top", Seq(VarDef(1, "!", "clk"), VarDef(1, "\"", "data")))), dump.header)
    assertEquals(Seq(
      ValueChange(0, Seq(VarValue(0, "!"), VarValue(1, "\""))),
      ValueChange(25, Seq(VarValue(1, "!"), VarValue(1, "\""))),
      ValueChange(40, Seq(VarValue(0, "!"))),
      ValueChange(25, Seq(VarValue(0, "\"")))
    ), dump.dataSection.valueChanges)
    // Renaming the data identifier to "0" checks that "10" splits into level 1 and identifier "0"
    // rather than being read as one number.
    assertEquals(Seq(VarValue(0, "!"), VarValue(1, "0")),
      parseVcd(sample.replace("\"", "0")).get.value.dataSection.valueChanges.head.varValues)
  }

  @Test def channelSignalsByNameInTimeOrderWithLaterBlockWinning(): Unit = {
    val signals = parseVcd(sample).get.value.channelSignals.signals
    // Ticks scale by the 10ns timescale, so tick 25 becomes 250ns; the second block at tick 25
    // sets data to false, replacing the earlier true.
    assertEquals(Map(
      "clk" -> Seq(ofNanos(0) -> false, ofNanos(250) -> true, ofNanos(400) -> false),
      "data" -> Seq(ofNanos(0) -> true, ofNanos(250) -> false)
    ), signals.map((name, signal) => name -> signal.toSeq))
  }

  @Test def timescaleUnits(): Unit = {
    for ((text, duration) <- Seq("1s" -> Duration.ofSeconds(1), "2ms" -> Duration.ofMillis(2), "3us" -> ofNanos(3000))) {
      assertEquals(duration, parseVcd(sample.replace("10ns", text)).get.value.header.timescale.duration)
    }
  }

  @Test def malformedInputIsAFailure(): Unit = {
    // A picosecond unit and an $upscope missing its $end must both yield a failure.
    for (malformed <- Seq(sample.replace("10ns", "1ps"), sample.replace("$upscope $end", "$upscope"))) {
      assertTrue(parseVcd(malformed).isInstanceOf[Parsed.Failure])
    }
  }

}
