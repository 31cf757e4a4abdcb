/*
 * Immutable data holding a nullable path and a nullable file name.
 */
package com.norbelix.vplayer.model

data class DataListPlay(val path: String?, val nameOfFile: String?)
