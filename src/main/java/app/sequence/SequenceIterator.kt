/*
 * Iterates either a generated chain or a run of level items, chosen by constructor. In the
 * generated form a seed function gives the first value and a step function derives each next value
 * from the previous one, ending when either returns null. In the item form only leading
 * LevelMarker items are returned. hasNext and next both compute the next value lazily through the
 * shared state code, so either may be called first.
 */
package app.sequence

import app.levels.LevelItem
import app.levels.LevelMarker

internal class SequenceIterator : Iterator<Any> {

    /**
     * 0 selects the seed and step chain, 1 the filtered level items; set once by the constructor.
     */
    private val mode: Int
    private val levelItems: Iterator<LevelItem>?
    private val seed: (() -> Any?)?
    private val step: ((Any) -> Any?)?

    constructor(items: Iterable<LevelItem>) {
        mode = 1
        levelItems = items.iterator()
        seed = null
        step = null
        state = -1
    }
    constructor(seed: () -> Any?, step: (Any) -> Any?) {
        mode = 0
        levelItems = null
        this.seed = seed
        this.step = step
        state = -2
    }

    private var nextValue: Any? = null

    // -2: seed not taken yet, -1: next value not computed, 0: exhausted, 1: value ready
    private var state: Int

    private fun advanceGenerated() {
        // The step function receives the previous value, so nextValue must still hold it here;
        // mode 0 in next() leaves it set for this reason.
        val value = if (state == -2) seed!!() else step!!(nextValue!!)
        nextValue = value
        state = if (value == null) 0 else 1
    }

    // Yields items only while they are markers; the first other item ends the iteration.
    private fun advanceFiltered() {
        val iter = levelItems!!
        if (iter.hasNext()) {
            val item = iter.next()
            if (item is LevelMarker) {
                state = 1
                nextValue = item
                return
            }
        }
        // Reached on an empty source or a non-marker item; state 0 is never left again.
        state = 0
    }

    override fun hasNext(): Boolean {
        if (mode == 0) {
            if (state < 0) advanceGenerated()
            return state == 1
        }
        if (state == -1) advanceFiltered()
        return state == 1
    }

    override fun next(): Any {
        if (mode == 0) {
            if (state < 0) advanceGenerated()
            if (state == 0) throw NoSuchElementException()
            val result = nextValue!!
            state = -1
            return result
        }
        if (state == -1) advanceFiltered()
        if (state == 0) throw NoSuchElementException()
        val result = nextValue!!
        // Cleared only in filtered mode, since the generated mode needs it as the next step input.
        nextValue = null
        state = -1
        return result
    }
}
