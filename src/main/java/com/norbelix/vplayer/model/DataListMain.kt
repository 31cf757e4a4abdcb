/*
 * Plain class, not a data class, so instances compare by identity.
 */
package com.norbelix.vplayer.model

class DataListMain (val path: String?, val totalItems: String)
