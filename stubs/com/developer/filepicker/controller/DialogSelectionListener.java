// Stand-in for com.developer.filepicker's DialogSelectionListener (a copy of angads25's folder picker,
// not served by any registry): written for this project, not the library's code. A Java interface, so
// Kotlin callers may override it with Array<out String>? or Array<String>?. The project's
// FilePickerDialog stand-in forwards angads25's selection callback to it.
package com.developer.filepicker.controller;

public interface DialogSelectionListener {
    /** Called with the picked paths when the user confirms the selection. */
    void onSelectedFilePaths(String[] files);
}
