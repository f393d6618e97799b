/*
 * Hosts an internet radio player whose interface is a local HTML page in a WebView, inside a
 * Compose app with a settings screen. The activity starts RadioService and binds to it, keeping
 * the bound service in a field. JavaScript in the page reaches that service through JSBridge,
 * whose methods switch to the main thread before calling it. Navigation moves between the web page
 * and settings. There the sleep timer is sent to the service as an intent action, and dark mode is
 * written through SettingsViewModel. The app theme, the WebView's darkening flag and the settings
 * switch all read the same darkMode flow, so one toggle updates all three.
 */
package com.example.radio

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog as MaterialAlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.ExposedDropdownMenuDefaults
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.example.radio.ui.theme.RadioTheme
import com.example.radio.viewmodel.SettingsViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.json.JSONObject

class MainActivity : ComponentActivity() {
    /**
     * Exposed to the page as the global AndroidRadio object. The WebView calls these methods on
     * its own background thread, so each body is posted with runOnUiThread. Every service call
     * uses a safe call, so anything the page sends before the binding completes, or after it
     * drops, is ignored without error.
     */
    inner class JSBridge {
        @JavascriptInterface
        fun playChannel(url: String, stationId: String) = runOnUiThread {
            radioService?.playStream(url, stationId)
            // JSONObject.quote wraps the station ID in double quotes and escapes it, so an ID
            // containing quotes or backslashes still becomes one valid JavaScript string argument.
            // The page is told which station to mark only after the service has been asked to play
            // it.
            webView?.evaluateJavascript("javascript:updatePlayButtons(${JSONObject.quote(stationId)})", null)
        }

        @JavascriptInterface
        fun stop() = runOnUiThread {
            radioService?.stopStream()
        }

        @JavascriptInterface
        fun mute() = runOnUiThread {
            // Mute and unmute only move the volume between 0 and 1; unlike stop, the stream keeps
            // playing.
            radioService?.setVolume(0f)
        }

        @JavascriptInterface
        fun unmute() = runOnUiThread {
            radioService?.setVolume(1f)
        }

        /**
         * showAboutDialog is private, but an inner class may call its outer class's private
         * members directly.
         */
        @JavascriptInterface
        fun showAbout() = runOnUiThread { showAboutDialog() }
    }

    /**
     * Null until onServiceConnected runs, and null again after onServiceDisconnected; both writes
     * happen in these main-thread callbacks.
     */
    var radioService: RadioService? = null
    /**
     * Holds the most recent WebView built by LocalWebPage's factory, so the bridge runs script in
     * the page that is currently on screen.
     */
    var webView: WebView? = null

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            // The cast assumes the binder comes from RadioService in this same process; any other
            // IBinder would throw ClassCastException here.
            radioService = (service as RadioService.RadioBinder).getService()
        }

        override fun onServiceDisconnected(name: ComponentName?) {
            // Android calls this when the service's process dies unexpectedly, not on a normal
            // unbind.
            radioService = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Start service in foreground immediately on app open
        val serviceIntent = Intent(this, RadioService::class.java)
        // A started service outlives its bindings, so unbinding in onDestroy does not by itself
        // end playback.
        startForegroundService(serviceIntent)

        // Bind to the service
        bindService(serviceIntent, connection, Context.BIND_AUTO_CREATE)

        // The view model is scoped to this activity and built by SettingsViewModelFactory from the
        // context. collectAsState recomposes RadioTheme whenever darkMode emits a new value.
        setContent {
            val context = LocalContext.current
            val viewModel: SettingsViewModel = viewModel(factory = SettingsViewModelFactory(context))
            val isDarkMode by viewModel.darkMode.collectAsState()
            RadioTheme(isDarkMode) {
                AppNavHost(viewModel)
            }
        }
    }

    /**
     * Shows the radio page under a top bar with About and Settings buttons. Going to settings
     * removes this destination from composition. On return, the factory builds a fresh WebView,
     * reassigns webView and loads the page again, and both LaunchedEffect blocks start over.
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun LocalWebPage(darkTheme: Boolean, onOpenSettings: () -> Unit) {
        val context = LocalContext.current
        val focusRequester = remember { FocusRequester() }

        // Asks for the foreground service again on every entry to this screen; if the service is
        // already running, Android just delivers another start command to it.
        LaunchedEffect(Unit) {
            val service = Intent(context, RadioService::class.java)
            ContextCompat.startForegroundService(context, service)
        }

        Scaffold(
            topBar = {
                TopAppBar(
                    title = {},
                    actions = {
                        TextButton(onClick = { (context as MainActivity).showAboutDialog() }) {
                            // The cast works because LocalContext here is the activity that called
                            // setContent.
                            Text("About")
                        }
                        TextButton(onClick = onOpenSettings) {
                            Text("Settings")
                        }
                    }
                )
            }
        ) { paddingValues ->
            AndroidView(
                modifier = Modifier
                    .fillMaxSize()
                    .focusRequester(focusRequester)
                    .padding(paddingValues)
                    .focusable(),
                factory = { ctx ->
                    WebView(ctx).apply {
                        // Stored before anything loads, so JSBridge can call back into this exact
                        // instance.
                        webView = this
                        settings.javaScriptEnabled = true
                        settings.domStorageEnabled = true
                        settings.defaultTextEncodingName = "utf-8"
                        settings.setNeedInitialFocus(true)
                        // isAlgorithmicDarkeningAllowed exists only from API 33 (TIRAMISU); on
                        // older versions the page is shown without this setting.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            settings.isAlgorithmicDarkeningAllowed = darkTheme
                        }
                        // Registered before loadUrl, so the page's scripts can find the
                        // AndroidRadio object as soon as they run.
                        addJavascriptInterface(JSBridge(), "AndroidRadio")
                        webViewClient = object : WebPageFinishedClient(ctx) {
                            // Web links open outside the app
                            override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
                                // A request with no URL returns false, which lets the WebView
                                // handle the load itself.
                                val uri = request?.url ?: return false
                                if (uri.scheme == "http" || uri.scheme == "https") {
                                    ctx.startActivity(Intent(Intent.ACTION_VIEW, uri))
                                    return true
                                }
                                return false
                            }
                        }
                        webChromeClient = WebChromeClient()
                        loadUrl("file:///android_asset/rad.html")
                        isFocusable = true
                        isFocusableInTouchMode = true
                        // These focus flags, together with the focusRequester on the AndroidView,
                        // let key events reach the page.
                        requestFocus()
                    }
                },
                update = { webView ->
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        // update runs on recomposition, so a changed darkTheme reaches the
                        // existing WebView without rebuilding it.
                        webView.settings.isAlgorithmicDarkeningAllowed = darkTheme
                    }
                }
            )
            // Runs once the WebView holds the focusRequester, on every entry like the effect above.
            LaunchedEffect(Unit) { resumePlaybackOnFocus(context, focusRequester) }
        }
    }

    /**
     * Routes between "web", the start destination, and "settings". When darkMode changes, this
     * recomposes and passes the new value down to LocalWebPage.
     */
    @Composable
    fun AppNavHost(settingsViewModel: SettingsViewModel) {
        val navController = rememberNavController()
        val darkMode by settingsViewModel.darkMode.collectAsState()

        NavHost(navController, startDestination = "web") {
            composable("web") {
                LocalWebPage(darkMode) {
                    // Pushes settings onto the back stack; its Back button pops it again.
                    navController.navigate("settings")
                }
            }
            composable("settings") {
                val context = LocalContext.current
                // The timer choice goes to the running service as a start command with action
                // SET_SLEEP_TIMER and an Int extra "minutes", where 0 means off. For example,
                // choosing 15 shows "Sleep timer set for 15 minutes" and sends minutes=15.
                SettingsScreen(
                    onBack = { navController.popBackStack() },
                    onSleepTimerSelected = { minutes ->
                        println("User selected sleep timer: $minutes minutes")
                        Toast.makeText(
                            context,
                            if (minutes == 0) "Sleep timer off" else "Sleep timer set for $minutes minutes",
                            Toast.LENGTH_SHORT
                        ).show()

                        val intent = Intent(context, RadioService::class.java).apply {
                            action = "SET_SLEEP_TIMER"
                            putExtra("minutes", minutes)
                        }
                        context.startService(intent)
                    },
                    viewModel = settingsViewModel
                )
            }
        }
    }

    /**
     * The three rememberSaveable values survive configuration changes and are saved with this back
     * stack entry. selectedMinutes starts at 0, which the field shows as "Off".
     */
    @OptIn(ExperimentalMaterial3Api::class)
    @Composable
    fun SettingsScreen(
        onBack: () -> Unit,
        onSleepTimerSelected: (Int) -> Unit,
        viewModel: SettingsViewModel
    ) {
        val context = LocalContext.current
        var expanded by rememberSaveable { mutableStateOf(false) }
        var selectedMinutes by rememberSaveable { mutableIntStateOf(0) }
        var showChangeLog by rememberSaveable { mutableStateOf(false) }

        Scaffold(
            topBar = {
                TopAppBar(
                    title = {},
                    navigationIcon = {
                        TextButton(onClick = onBack) {
                            Text("Back")
                        }
                    }
                )
            }
        ) { paddingValues ->
            Column(
                modifier = Modifier
                    .padding(paddingValues)
                    .padding(20.dp)
                    .fillMaxSize(),
                verticalArrangement = Arrangement.spacedBy(20.dp)
            ) {
                // onExpandedChange flips the flag instead of using the value it receives, matching
                // the clickable modifier on the field.
                ExposedDropdownMenuBox(
                    expanded = expanded,
                    onExpandedChange = { expanded = !expanded }
                ) {
                    // Read-only and disabled, so opening the menu depends on the clickable
                    // modifier; the dropdown box only places it.
                    OutlinedTextField(
                        value = if (selectedMinutes == 0) "Off" else "$selectedMinutes minutes",
                        onValueChange = {},
                        readOnly = true,
                        enabled = false, // <--- disables editing!
                        label = {},
                        trailingIcon = {
                            ExposedDropdownMenuDefaults.TrailingIcon(expanded = expanded)
                        },
                        modifier = Modifier
                            .menuAnchor(type = MenuAnchorType.PrimaryNotEditable, enabled = false)
                            .fillMaxWidth()
                            .focusable()
                            .clickable { expanded = !expanded },
                        // No keyboardOptions or keyboardActions (not needed when disabled)
                        textStyle = LocalTextStyle.current.copy(
                            fontSize = 22.sp,
                            fontWeight = FontWeight.Medium
                        )
                    )


                    ExposedDropdownMenu(
                        expanded = expanded,
                        onDismissRequest = { expanded = false }
                    ) {
                        // Fixed choices in minutes, where 0 stands for off. Because the list never
                        // changes, each item's remembered isFocused stays tied to the same row.
                        listOf(0, 5, 10, 15, 30, 45, 60).forEach { minutes ->
                            var isFocused by remember { mutableStateOf(false) }
                            val isSelected = minutes == selectedMinutes
                            val label = if (minutes == 0) "Off" else "$minutes minutes"
                            // Focus takes priority over selection. With 15 selected and focus on
                            // 30, the 30 row gets the 0.6 alpha tint, the 15 row gets 0.2, and the
                            // rest stay transparent. The focused text switches to onPrimary so it
                            // stays readable on the stronger tint.
                            val backgroundColor = when {
                                isFocused -> MaterialTheme.colorScheme.primary.copy(alpha = 0.6f)
                                isSelected -> MaterialTheme.colorScheme.primary.copy(alpha = 0.2f)
                                else -> Color.Transparent
                            }
                            // A click records the choice locally, closes the menu, then hands the
                            // minutes to onSleepTimerSelected, which sends the service intent.
                            DropdownMenuItem(
                                text = {
                                    Text(
                                        text = label,
                                        fontSize = 22.sp,
                                        fontWeight = FontWeight.Bold,
                                        color = if (isFocused)
                                            MaterialTheme.colorScheme.onPrimary
                                        else
                                            MaterialTheme.colorScheme.onSurface
                                    )
                                },
                                onClick = {
                                    selectedMinutes = minutes
                                    expanded = false
                                    onSleepTimerSelected(minutes)
                                },
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .onFocusChanged { isFocused = it.isFocused }
                                    .background(backgroundColor)
                                    .padding(vertical = 8.dp)
                                    .focusable()
                            )
                        }
                    }
                }

                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                    // Reads the same flow as the theme in onCreate, so the switch position and the
                    // app colours stay in step.
                    val isDarkMode = viewModel.darkMode.collectAsState().value

                    // toggleDarkMode receives the switch's new checked state, not a request to
                    // flip.
                    Switch(
                        checked = isDarkMode,
                        onCheckedChange = { viewModel.toggleDarkMode(it) }
                    )
                    Text("Enable Dark Mode", modifier = Modifier.padding(start = 12.dp))
                }

                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                    Switch(
                        checked = false,
                        onCheckedChange = {},
                        enabled = false
                    )
                    Text("Save State (coming soon)", modifier = Modifier.padding(start = 12.dp))
                }

                Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.fillMaxWidth()) {
                    Switch(
                        checked = false,
                        onCheckedChange = {},
                        enabled = false
                    )
                    Text("Use Album Art (coming soon)", modifier = Modifier.padding(start = 12.dp))
                }

                // Show Changelog button
                Button(
                    onClick = { showChangeLog = true },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("View Changelog")
                }


                Button(
                    onClick = {
                        checkForUpdates(context)
                    },
                    modifier = Modifier.fillMaxWidth()
                ) {
                    Text("Check for Updates")
                }



                // weight(1f) takes all leftover height in the Column, which pushes the version
                // text to the bottom of the screen.
                Spacer(Modifier.weight(1f))
                Text(
                    text = "Version 1.7",
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(bottom = 8.dp)
                        .alpha(0.6f),
                    textAlign = TextAlign.Center
                )
            }
        }

        // Changelog Dialog
        if (showChangeLog) {
            // Shown while showChangeLog is true. Tapping outside and pressing OK both clear the
            // flag, and rememberSaveable keeps the dialog open across rotation.
            MaterialAlertDialog(
                onDismissRequest = { showChangeLog = false },
                confirmButton = {
                    TextButton(onClick = { showChangeLog = false }) {
                        Text("OK")
                    }
                },
                title = { Text("Changelog") },
                text = {
                    Column {
                        Text("Version 1.7 – Bug Fixes and Refactoring")
                        Text("")
                        Text("Version 1.6 – Dark Mode")
                        Text("Version 1.5 – Sleep Timer")
                        Text("------------------")
                        Text("TODO:")
                        Text("Save station state when app closed")
                        Text("Use station album cover for notification")
                    }
                }
            )
        }
    }

    /**
     * Runs the package-level checkForUpdates on the IO dispatcher. The fully qualified name
     * matters, because an unqualified call here would resolve to this member and call itself. A
     * new scope is created on each click and is not tied to the activity lifecycle, so destroying
     * the activity does not cancel the work.
     */
    fun checkForUpdates(context: Context) {
        CoroutineScope(Dispatchers.IO).launch {
            com.example.radio.checkForUpdates(context)
        }

    }


    /**
     * A platform AlertDialog built on the activity, so both the JavaScript bridge and the Compose
     * About button can show it. The message includes the running Android release and API level.
     */
    private fun showAboutDialog() {
        AlertDialog.Builder(this)
            .setTitle("About Radio")
            .setMessage(
                "Radio App\nVersion: 1.7\nAndroid Version: ${Build.VERSION.RELEASE}\nAPI Version: ${Build.VERSION.SDK_INT}\nDeveloped By Jamie Doe\nEnjoy!"
            )
            .setPositiveButton("OK", null)
            .setNegativeButton("Website") { _, _ ->
                val url = "https://discussions.example"
                // Hands the URL to whichever installed app handles ACTION_VIEW.
                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
            }
            .show()
    }

    override fun onDestroy() {
        super.onDestroy()
        // This only unbinds. Because the service was also started, it keeps running after the
        // activity is gone.
        unbindService(connection)
    }
}
