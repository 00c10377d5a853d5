/*
 * Single-method callback, so a Kotlin lambda can register for link results.
 */
package com.gallerio

fun interface LinkResultListener {
  fun onResult(linkResult: LinkResult)
}
