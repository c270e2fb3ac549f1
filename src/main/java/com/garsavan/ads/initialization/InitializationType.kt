/*
 * The result of a finished initialization: NORMAL serves ads, HOLDOUT keeps the user from ads.
 */
package com.garsavan.ads.initialization

enum class InitializationType {
    NORMAL,
    HOLDOUT
}
