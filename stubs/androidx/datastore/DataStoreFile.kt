// Stand-in for androidx.datastore's Context.dataStoreFile (its Android artifact is an AAR, not a plain jar).
package androidx.datastore

import android.content.Context
import java.io.File

/** The file for a DataStore named [fileName], under the app's files dir in "datastore/". */
fun Context.dataStoreFile(fileName: String): File = File(applicationContext.filesDir, "datastore/$fileName")
