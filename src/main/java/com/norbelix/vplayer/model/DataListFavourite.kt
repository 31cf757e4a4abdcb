/*
 * Row of file details with an integer id and a mutable checked flag.
 */
package com.norbelix.vplayer.model

data class DataListFavourite(val id: Int, val path: String?, val duration: String?, val nameOfFile: String?, val fileSize: String?, var checked:Boolean)
