/*
 * Checks the file rules behind the home screen's folder list directly on HiddenCodes: which names
 * count as videos, which folders are skipped, the size text, the folder sort order and the
 * duration text.
 */
package com.norbelix.vplayer

import com.norbelix.vplayer.helper.HiddenCodes
import com.norbelix.vplayer.model.DataListMain
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File

/** The rules under the home screen's folder list (plain JUnit: they only touch files). */
class HiddenCodesTest {
    @get:Rule val tmp = TemporaryFolder()
    private val codes = HiddenCodes()

    @Test
    fun videoNamesAndSkippedFolders() {
        // Matching ignores case (b.MKV passes) and looks only at the last extension, so mp4.jpg
        // fails; .mpeg and .srt are not in the set.
        assertEquals(listOf("a.mp4", "b.MKV", "c.3gp", "d.avi", "e.wmv", "f.mov", "g.flv", "h.webm", "i.avchd", "j.mpg"),
            listOf("a.mp4", "b.MKV", "c.3gp", "d.avi", "e.wmv", "f.mov", "g.flv", "h.webm", "i.avchd", "j.mpg", "k.srt", "mp4.jpg", "l.mpeg")
                .filter { codes.isVideoFile(File(it)) })
        val names = listOf("Movies", ".thumbs", "Android", "fb.video.downloader", "android", "plain.mp4")
        names.dropLast(1).forEach { File(tmp.root, it).mkdir() }
        tmp.newFile("plain.mp4")
        assertEquals(listOf("Movies", "android"), names.filter { codes.isValidDirectory(File(tmp.root, it)) })
    }

    @Test
    fun sizeTextSortOrderAndDuration() {
        // 1023 bytes shows as 0KB and 1048576 bytes as 1024KB, so MB starts only above 1024 KB;
        // for example, 1049600 bytes shows as 1MB.
        assertEquals(listOf("0KB", "1024KB", "1MB", "1024MB"), listOf(1023L, 1048576L, 1049600L, 1073741824L).map { codes.arrangeSize(it) })
        val sorted = codes.sortFolders(arrayListOf(DataListMain("/z/b", ""), DataListMain("/a/c", ""), DataListMain("/q/B", ""), DataListMain("/m/a", "")))!!
        // Folders sort by their last path segment with case counted, so "B" comes before "a", "b"
        // and "c".
        assertEquals(listOf("/q/B", "/m/a", "/z/b", "/a/c"), sorted.map { it.path })
        assertEquals(listOf("00:00:00", "00:00:59", "00:01:01", "01:02:05", "10:00:00"),
            listOf(0L, 59999L, 61000L, 3725000L, 36000000L).map { codes.giveDuration(it) })
    }
}
