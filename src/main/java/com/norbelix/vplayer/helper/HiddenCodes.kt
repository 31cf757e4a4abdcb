/*
 * Helper routines that scan storage for video files and folders, format sizes and durations, sort
 * lists by file name, check storage permissions and store one view preference. folderAdder walks a
 * directory tree depth first, using isValidDirectory, hasVideoInside and hasFolderInside to decide
 * what to visit, and builds each folder entry from insideVideoCounter, getFolderSize, arrangeSize
 * and videoText. filesAdder lists the videos of one folder and reads each duration through a
 * MediaMetadataRetriever before sorting the list. Most directory helpers call listFiles with !!,
 * so they throw when a path cannot be listed. The class holds no state, and setVideoView and
 * getVideoView share one preferences file and key.
 */
package com.norbelix.vplayer.helper

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.pm.PackageManager
import android.media.MediaMetadataRetriever
import android.net.Uri
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.norbelix.vplayer.model.DataListFavourite
import com.norbelix.vplayer.model.DataListInternal
import com.norbelix.vplayer.model.DataListMain
import java.io.File
import org.jetbrains.anko.AnkoLogger

class HiddenCodes : AnkoLogger {

    /**
     * Returns the text after the last slash, e.g. "/sdcard/Movies/a.mp4" gives "a.mp4"; a path
     * without a slash comes back whole, and a null path throws.
     */
    fun getName(path: String?): String {
        return path!!.substringAfterLast("/")
    }

    /**
     * Works in whole kilobytes and switches to MB only above 1024 KB, with integer division
     * truncating: 5,000,000 bytes is 4882 KB, shown as "4MB", while exactly 1,048,576 bytes stays
     * "1024KB".
     */
    private fun getFileSize(file: File): String {
        return when {
            (file.length() / 1024) > 1024 -> (file.length() / 1024 / 1024).toString() + "MB"
            else -> (file.length() / 1024).toString() + "KB"
        }

    }

    /**
     * Sums only the video files directly inside the folder; subfolders and other files are not
     * counted.
     */
    fun getFolderSize(folder: File): Long {
        var length: Long = 0


        val files = folder.listFiles()

        for (file in files!!) {
            if (isVideoFile(file))
                length += file.length()
        }
        return length
    }

    /**
     * Sorts in place by the last path segment in String order, so uppercase names come before
     * lowercase; the same list, or null, is returned. The two functions below do the same for
     * their list types.
     */
    fun sortFolders(dataListMain: ArrayList<DataListMain>?): ArrayList<DataListMain>? {
        dataListMain?.sortWith(Comparator { dataList1, dataList2 ->
            compareValues(getName(dataList1.path), getName(dataList2.path))
        })
        return dataListMain
    }

    fun sortInternals(dataListInternal: MutableList<DataListInternal>?): MutableList<DataListInternal>? {
        dataListInternal?.sortWith(Comparator { dataList1, dataList2 ->
            compareValues(getName(dataList1.path), getName(dataList2.path))
        })
        return dataListInternal
    }

    fun sortFavourites(dataListFavourite: MutableList<DataListFavourite>?): MutableList<DataListFavourite>? {
        dataListFavourite?.sortWith(Comparator { dataList1, dataList2 ->
            compareValues(getName(dataList1.path), getName(dataList2.path))
        })
        return dataListFavourite
    }


    fun checkPermissions(context: Context): Boolean {
        // Check if the READ_EXTERNAL_STORAGE permission is granted
        val readStoragePermission =
            ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)

        // Check if the WRITE_EXTERNAL_STORAGE permission is granted
        val writeStoragePermission =
            ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)

        // Return true if both permissions are granted, otherwise return false
        return readStoragePermission == PackageManager.PERMISSION_GRANTED &&
                writeStoragePermission == PackageManager.PERMISSION_GRANTED
    }

    /**
     * The user's answer arrives asynchronously in the activity's onRequestPermissionsResult under
     * request code 1000, so the grant must be checked there, not right after this call.
     */
    fun grantPermissions(activity: Activity) {
        // Request the necessary permissions from the user
        ActivityCompat.requestPermissions(
            activity,
            arrayOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ),
            1000
        )
    }


    /**
     * Compares the end of the name case-insensitively, so "Clip.mp4" and "CLIP.MKV" both match; a
     * null file throws.
     */
    fun isVideoFile(file: File?): Boolean = listOf("MP4", "3GP", "AVI", "WMV", "MOV", "FLV", "MKV", "WEBM", "AVCHD", "MPG").any { file!!.name.endsWith(it, true) }

    /**
     * Accepts only directories that are not hidden (no leading dot) and whose last path segment is
     * not exactly one of the two excluded names. A plain file fails at the first check.
     */
    fun isValidDirectory(file: File?): Boolean {
        return (
                file!!.isDirectory &&
                        !file.name.startsWith(".") &&
                        getName(file.absolutePath) != "Android" &&
                        getName(file.absolutePath) != "fb.video.downloader"
                )
    }

    /**
     * Opens the file through a Uri built from the path and reads the duration in milliseconds. If
     * no duration is reported, the !! throws, and finally still releases the retriever.
     */
    private fun durationFromPath(context: Context?, path: String): Long {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(context, Uri.parse(path))
            return retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)!!.toLong()
        } finally {
            retriever.release()
        }
    }

    /**
     * Splits seconds into hours, minutes and seconds by repeated subtraction and pads each part to
     * two digits. For example, 3,725,000 ms is 3725 s, which becomes 62 min 5 s, then 1 h 2 min,
     * giving "01:02:05". Hours above 99 print with more digits, and a null input throws.
     */
    fun giveDuration(milliseconds: Long?): String {
        var sec = (milliseconds!! / 1000).toInt()
        var min = 0
        var hrs = 0
        while (sec >= 60) {
            min++
            sec -= 60
        }
        while (min >= 60) {
            hrs++
            min -= 60
        }
        val seconds = if (sec > 9) sec.toString() else "0$sec"
        val minutes = if (min > 9) min.toString() else "0$min"
        val hours = if (hrs > 9) hrs.toString() else "0$hrs"
        return "$hours:$minutes:$seconds"
    }

    /**
     * Counts only the videos directly inside the folder, the same set that getFolderSize sums.
     */
    fun insideVideoCounter(folder: File): Int {
        var count = 0
        for (file in folder.listFiles()!!) {
            if (isVideoFile(file))
                count++
        }
        return count
    }

    /**
     * Appends every video found directly in path to filesList, then sorts the whole list, so
     * entries already present are reordered together with the new ones. Each file is opened once
     * to read its duration. With a null list nothing is added and the sort does nothing.
     */
    fun filesAdder(path: String?, filesList: MutableList<DataListInternal>?, context: Context?) {
        val files = File(path!!).listFiles()
        for (file in files!!) {
            if (isVideoFile(file)) {
                filesList?.add(
                    DataListInternal(
                        file.absolutePath,
                        giveDuration(durationFromPath(context, file.absolutePath)),
                        getName(file.absolutePath),
                        getFileSize(file),
                        false
                    )
                )
            }
        }
        sortInternals(filesList)
    }

    fun folderAdder(mainFolder: File?, dataListMain: ArrayList<DataListMain>?) {
        // A null or unlistable folder raises NullPointerException here, which ends the whole
        // recursive walk.
        val files = mainFolder?.listFiles() ?: throw NullPointerException()
        for (file in files) {
            // A folder is listed only if it holds videos directly, but the walk still descends
            // into folders without videos, so nested video folders are found at any depth. Parents
            // are added before their subfolders, and the list is not sorted here.
            if (isValidDirectory(file)) {
                if (hasVideoInside(file)) {
                    dataListMain?.add(
                        DataListMain(
                            file.absolutePath,
                            videoText(insideVideoCounter(file)) + " | " + arrangeSize(
                                getFolderSize(file)
                            )
                        )
                    )
                }
                if (hasFolderInside(file)) {
                    folderAdder(file, dataListMain)
                }
            }
        }
    }

    /**
     * Builds the same entry format as folderAdder, e.g. "3 Videos | 12MB", and does nothing for a
     * null list.
     */
    private fun addToList(folder: File, dataListMain: MutableList<DataListMain>?) {
        if (dataListMain != null) {
            dataListMain.add(
                DataListMain(
                    folder.absolutePath,
                    videoText(insideVideoCounter(folder)) + " | " + arrangeSize(
                        getFolderSize(
                            folder
                        )
                    )
                )
            )
        }
    }

    /**
     * Returns at the first video found.
     */
    private fun hasVideoInside(folder: File): Boolean {
        val files = folder.listFiles()!!
        for (file in files) {
            if (isVideoFile(file)) return true
        }
        return false
    }

    /**
     * Returns at the first subfolder that isValidDirectory accepts, so hidden and excluded folders
     * don't count.
     */
    private fun hasFolderInside(folder: File): Boolean {
        val files = folder.listFiles()!!
        for (file in files) {
            if (isValidDirectory(file)) return true
        }
        return false
    }

    /**
     * Follows the same rule as getFileSize: 2,097,152 bytes is 2048 KB, shown as "2MB", while
     * 1,048,576 bytes is exactly 1024 KB and stays "1024KB".
     */
    fun arrangeSize(folderSize: Long): String {
        return when {
            (folderSize / 1024) > 1024 -> "${folderSize / 1024 / 1024}MB"
            else -> "${folderSize / 1024}KB"
        }
    }

    /**
     * Writes to the same preferences file and key that getVideoView reads; apply stores the value
     * asynchronously.
     */
    fun setVideoView(value: Boolean, context: Context) {
        return context.getSharedPreferences("2131755061_universal_prefs", Context.MODE_PRIVATE).edit()
            .putBoolean("2131755061_video_view_style", value).apply()
    }

    /**
     * Only videos and .srt files are deleted. Subfolders are handled first, on the same thread,
     * other files are left in place, and the folder itself is deleted after them.
     */
    fun deleteFolder(path: String?) {
        // Recursion goes depth first, so each subfolder's contents are handled before that
        // subfolder's own delete call.
        val folder = File(path!!)
        for (child in folder.listFiles()!!) {
            if (child.isDirectory) {
                deleteFolder(child.absolutePath)
            } else if (isVideoFile(child) || isSubtitleFile(child)) {
                child.delete()
            }
        }
        // File.delete removes a directory only when it is empty, so this returns false and the
        // folder stays whenever any other file remains in it.
        folder.delete()
    }

    /**
     * Matches names ending in "srt" in any case.
     */
    private fun isSubtitleFile(file: File) = file.name.endsWith("SRT", true)

    /**
     * Returns false when nothing has been stored yet.
     */
    fun getVideoView(context: Context): Boolean {
        return context.getSharedPreferences("2131755061_universal_prefs", Context.MODE_PRIVATE)
            .getBoolean("2131755061_video_view_style", false)
    }

    /**
     * Uses the singular for 0 and 1 and the plural otherwise: 0 gives "0 Video", 1 gives "1
     * Video", 2 gives "2 Videos".
     */
    private fun videoText(video: Int): String {
        return "" + when {
            (video <= 1) -> "$video Video"
            else -> "$video Videos"
        }
    }
}
