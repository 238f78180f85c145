/*
 * Parses Value Change Dump text with fastparse into a header and a data section, with no implicit
 * whitespace, so every space and newline must match exactly. The header must list version, date,
 * timescale, a single module scope of wire variables, then $enddefinitions, in that order. Value
 * changes are merged per timestamp. channelSignals then scales each timestamp by the timescale and
 * renames signal ids to the variable names declared in the scope.
 */
package com.madgag.logic.fileformat.vcd

import com.madgag.logic.ChannelSignals
import com.madgag.logic.time.Time
import com.madgag.logic.time.Time.given
import fastparse.*
import fastparse.NoWhitespace.*

import java.time.Duration
import java.time.temporal.ChronoUnit
import java.time.temporal.ChronoUnit.*
import scala.collection.immutable.SortedMap

case class ValueChangeDump(header: ValueChangeDump.Header, dataSection: ValueChangeDump.DataSection) {

  /**
   * Each raw timestamp is multiplied by the timescale duration: with a 10 ns timescale, #5 becomes
   * 50 ns. Keys are then mapped from id to variable name using the scope mapping.
   */
  def channelSignals: ChannelSignals[Time.Delta, String] = ChannelSignals.from(
    SortedMap.from(for {
      (timestamp, valueChangeByChannel) <- dataSection.mergedChangesByTime
    } yield header.timescale.duration.multipliedBy(timestamp) -> valueChangeByChannel)
  ).mapKeys(header.scope.mapping)

}

object ValueChangeDump {

  def parser[$: P]: P[ValueChangeDump] =
    P(Header.header ~ DataSection.dataSection).map((ValueChangeDump.apply _).tupled)

  def Newline[$: P] = P(NoTrace(StringIn("\r\n", "\n")))

  /**
   * Accepts any run of printable ASCII from '!' to '~', so an id ends at the first space or
   * newline.
   */
  def signalId[$: P]: P[String] = P(CharsWhileIn("!-~").!)

  case class Header(version: String, timescale: Header.TimeScale, scope: Header.Scope)

  object Header {

    // Closes a header element, the trailing newline is optional
    def end[$: P] = P(" $end" ~ "\n".?)

    def headerName[$: P](name: String): P[Unit] = P("$" + name + " ")

    def elem[$: P, T](name: String, p: => P[T]): P[T] = P(headerName(name) ~ p ~ end)

    // Captures everything up to the closing $end
    def freeFormatHeader[$: P](name: String): P[String] = P(headerName(name) ~ (!end ~ AnyChar).rep.! ~ end)

    trait HeaderElement

    case class Scope(name: String, vars: Seq[VarDef]) extends HeaderElement {
      val mapping: Map[String, String] = vars.map(v => v.id -> v.name).toMap
    }

    case class TimeScale(duration: Duration) extends HeaderElement

    case object OtherHeaderElement extends HeaderElement

    case class VarDef(bitWidth: Int, id: String, name: String)

    def timeunit[$: P]: P[ChronoUnit] = {
      def seconds = P("s").map(_ => SECONDS)

      def millis = P("ms").map(_ => MILLIS)

      def microseconds = P("us").map(_ => MICROS)

      def nanoseconds = P("ns").map(_ => NANOS)

      P(seconds | millis | microseconds | nanoseconds)
    }

    def timescale[$: P]: P[TimeScale] =
      elem("timescale",
        (int ~ timeunit).map { (n, unit) =>
          // The number and unit must be adjacent, so "$timescale 10ns $end" yields a 10-nanosecond
          // Duration.
          TimeScale(Duration.of(n, unit))
        }
      )

    def signalName[$: P]: P[String] = P(CharsWhileIn("a-zA-Z0-9_").!)

    def varDef[$: P]: P[VarDef] =
      elem("var", ("wire " ~ int ~ " " ~ signalId ~ " " ~ signalName).map((VarDef.apply _).tupled))

    def scope[$: P]: P[Scope] =
      (elem("scope", "module " ~ signalName) ~ varDef.rep ~ ("$upscope" ~ end))
        .map {
          case (name, vars) => Scope(name, vars)
        }

    def version[$: P]: P[String] = freeFormatHeader("version")

    def date[$: P]: P[Unit] = freeFormatHeader("date")

    def endDefinitions[$: P]: P[Unit] = P("$enddefinitions" ~ end)

    def header[$: P]: P[Header] =
      P(version ~ date ~ timescale ~ scope ~ endDefinitions).map((Header.apply _).tupled)

  }

  case class DataSection(valueChanges: Seq[DataSection.ValueChange]) {
    /**
     * Blocks sharing a timestamp are combined with ++, so a later value for the same id replaces
     * an earlier one: "#3 1!" then "#3 0!" leaves "!" false at 3.
     */
    val mergedChangesByTime: Map[Long, Map[String, Boolean]] = valueChanges.groupMapReduce(_.timestamp)(_.valueMap)(_ ++ _)
  }

  object DataSection {

    case class VarValue(value: Int, id: String)

    case class ValueChange(timestamp: Long, varValues: Seq[VarValue]) {
      /**
       * Only a value of 1 maps to true; 0 or any other digit maps to false.
       */
      lazy val valueMap: Map[String, Boolean] = varValues.map(x => x.id -> (x.value == 1)).toMap
    }

    def timestamp[$: P]: P[Long] = P("#" ~ long ~ "\n")

    /**
     * Reads exactly one digit followed directly by the signal id, as in "1!".
     */
    def varValue[$: P]: P[VarValue] = P(CharIn("0-9").!.map(_.toInt) ~ signalId ~ "\n").map((VarValue.apply _).tupled)

    def valueChange[$: P]: P[ValueChange] = P(timestamp ~ varValue.rep).map((ValueChange.apply _).tupled)

    def dataSection[$: P]: P[DataSection] = P(valueChange.rep).map(apply)

  }

  def headerName[$: P] = P(CharsWhileIn("a-z").!)

  def int[$: P]: P[Int] = P(CharsWhileIn("0-9").!.map(_.toInt))

  def long[$: P]: P[Long] = P(CharsWhileIn("0-9").!.map(_.toLong))

}
