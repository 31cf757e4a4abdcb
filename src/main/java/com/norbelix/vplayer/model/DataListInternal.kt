/*
 * Same file details without an id; only the checked flag is mutable.
 */
package com.norbelix.vplayer.model

data class DataListInternal(val path: String?, val duration: String?, val nameOfFile: String?, val fileSize: String?, var checked:Boolean)
