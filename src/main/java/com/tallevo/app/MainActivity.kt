package com.tallevo.app

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Landscape is forced before any content is set.
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        // Install-status intents can arrive at launch or while the activity is running. Both paths
        // call `handleInstallStatus`.
        handleInstallStatus(this, intent)
        setContent {
            MaterialTheme(colorScheme = darkColorScheme()) {
                Surface(modifier = Modifier.fillMaxSize(), color = DarkBg) {
                    var showSplash by remember { mutableStateOf(true) }
                    // `remember` keeps a single repository across recompositions. The factory is
                    // only used when the view model does not exist yet.
                    val repository = remember { IptvRepository(applicationContext) }
                    val viewModel: IptvViewModel = viewModel(factory = IptvViewModelFactory(repository))
                    Box(Modifier.fillMaxSize()) {
                        if (showSplash) {
                            // The view model is initialized only when the splash finishes, just
                            // before `IptvApp` is first shown.
                            SplashScreen { viewModel.initialize(); showSplash = false }
                        } else {
                            IptvApp(viewModel)
                        }
                        // Banner de actualización encima de cualquier pantalla.
                        UpdateBanner(viewModel = viewModel, modifier = Modifier.align(Alignment.BottomEnd))
                    }
                }
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleInstallStatus(this, intent)
    }
}
