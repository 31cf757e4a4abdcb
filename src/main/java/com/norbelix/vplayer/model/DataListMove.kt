/*
 * Immutable data pairing a non-null path with an integer position.
 */
package com.norbelix.vplayer.model

data class DataListMove(val path: String, val position: Int)
