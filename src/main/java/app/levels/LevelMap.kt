/*
 * Maps each level object to a rank from 0 to 2.
 */
package app.levels

val levelMap: Map<Any, Int> = mapOf(
    LevelLow to 0,
    LevelLowAlt to 0,
    LevelMid to 1,
    LevelMidAlt to 1,
    LevelHigh to 2
)
