package app.levels

/** An item of a level sequence; SequenceIterator's filtered mode yields the leading markers. */
interface LevelItem

interface LevelMarker : LevelItem

/** The levels that levelMap orders, each with an Alt of the same rank. */
object LevelLow : LevelItem

object LevelLowAlt : LevelItem

object LevelMid : LevelItem

object LevelMidAlt : LevelItem

object LevelHigh : LevelItem
