/*
 * Checks that isVersionAtLeast(13, 2) compares numbers, major first: "13.10.1" passes, "13.1.9"
 * and "12.9.9" fail, and "-beta" is ignored.
 */
package com.garsavan.ads

import com.garsavan.ads.adapter.applovin.ApplovinVersionParser
import org.junit.Assert.assertEquals
import org.junit.Test

class ApplovinVersionParserTest {
    @Test
    fun comparesMajorThenMinorAsNumbers() {
        val atLeast13Point2 = listOf("13.2.0", "13.10.1", "14.0.0", "13.1.9", "12.9.9", "13.2.0-beta")
            .map { ApplovinVersionParser(it).isVersionAtLeast(13, 2) }
        assertEquals(listOf(true, true, true, false, false, true), atLeast13Point2)
    }
}
