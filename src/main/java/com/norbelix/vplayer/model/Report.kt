/*
 * Immutable name and report pair; as a data class, it compares by value.
 */
package com.norbelix.vplayer.model

data class Report (val name: String, val report: String)
