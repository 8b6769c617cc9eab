/*
 * Adds nothing to AndroidViewModel beyond tying it to the Application.
 */
package viewmodel

import android.app.Application
import androidx.lifecycle.AndroidViewModel

class AppViewModel(application: Application) : AndroidViewModel(application)
