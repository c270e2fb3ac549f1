/*
 * Lets a tester play as a fixed player id: the system property garsavan.testPlayerId, when set,
 * replaces the user id the game passes to initialize.
 */
package com.garsavan.ads.util

object TestUserUtil {
    private const val TEST_PLAYER_ID_PROPERTY = "garsavan.testPlayerId"

    fun resolvePlayerId(userId: String): String =
        System.getProperty(TEST_PLAYER_ID_PROPERTY)?.takeIf { it.isNotEmpty() } ?: userId
}
