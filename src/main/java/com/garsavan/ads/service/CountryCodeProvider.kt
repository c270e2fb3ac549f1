/*
 * Gives the country code sent with the config request.
 */
package com.garsavan.ads.service

fun interface CountryCodeProvider {
    fun getCountryCode(): String
}
