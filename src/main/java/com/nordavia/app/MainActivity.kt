package com.nordavia.app

import android.Manifest
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels
import androidx.compose.material3.MaterialTheme
import androidx.lifecycle.lifecycleScope
import com.nordavia.app.data.Auth
import com.nordavia.app.data.Library
import com.nordavia.app.ui.AppScreen
import com.nordavia.app.ui.AppViewModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * The app's one screen. On start it restores the account and the library, resumes a browser
 * sign-in still pending, refreshes the account from the server and looks for an update.
 */
class MainActivity : ComponentActivity() {

    private val model: AppViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Auth.load(applicationContext)
        Library.load(applicationContext)
        setContent { MaterialTheme { AppScreen(model) } }
        // Download progress and results are notifications, which Android 13+ shows only when allowed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 0)
        model.resumeSignIn(applicationContext)
        // A session the server no longer accepts signs out here.
        lifecycleScope.launch(Dispatchers.IO) { Auth.refresh(applicationContext) }
        model.checkForUpdate()
    }

    override fun onResume() {
        super.onResume()
        // Back from the "install unknown apps" page: the update banner stops waiting once allowed.
        model.refreshInstallPermission(applicationContext)
    }
}
