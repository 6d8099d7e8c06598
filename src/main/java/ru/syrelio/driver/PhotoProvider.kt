/*
 * Hands the camera app a file to write its shot to: content://ru.syrelio.driver.photos/<name>
 * stands for <shotsDir>/<name>.jpg.
 */
package ru.syrelio.driver

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.ParcelFileDescriptor
import java.io.File

/**
 * Lets another app open files in the cache "shots" folder by content URI, with uriFor and openFile
 * both relying on shotsDir; the query, insert, delete and update methods return null or 0.
 */
class PhotoProvider : ContentProvider() {
    override fun onCreate() = true
    override fun getType(uri: Uri) = "image/jpeg"
    /**
     * A URI with no path segment falls back to the name "shot", so uriFor("a") opens shots/a.jpg;
     * parseMode turns mode strings such as "w" into open flags.
     */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor =
        ParcelFileDescriptor.open(File(shotsDir(context!!), (uri.lastPathSegment ?: "shot") + ".jpg"),
            ParcelFileDescriptor.parseMode(mode))
    override fun query(uri: Uri, p: Array<out String>?, s: String?, a: Array<out String>?, o: String?): Cursor? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
    override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<out String>?) = 0

    companion object {
        const val AUTHORITY = "ru.syrelio.driver.photos"
        /**
         * mkdirs runs on every call, so the folder exists before openFile creates a file in it.
         */
        fun shotsDir(ctx: Context): File = File(ctx.cacheDir, "shots").apply { mkdirs() }
        fun uriFor(name: String): Uri = Uri.parse("content://$AUTHORITY/$name")
    }
}
