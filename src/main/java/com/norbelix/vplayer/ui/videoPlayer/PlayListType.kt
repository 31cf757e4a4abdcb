/*
 * Captures the ArrayList<DataListPlay> generic type so Gson can deserialize playlist lists.
 */
package com.norbelix.vplayer.ui.videoPlayer

import com.norbelix.vplayer.model.DataListPlay
import com.google.gson.reflect.TypeToken

class PlayListType : TypeToken<ArrayList<DataListPlay>>()
