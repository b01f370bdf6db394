/*
 * Hosts the phone build's single-activity UI. It loads preferences and applies the saved theme
 * before inflation, then wires a NavHostFragment's controller to the bottom navigation bar and
 * hands over to the TV activity on leanback devices. Destination changes decide which chrome is
 * visible (bottom bar, banner container) and trigger a fresh insets pass, and the insets listener
 * reads that same bar visibility to choose its bottom padding. A lifecycle-bound collector turns
 * MainViewModel update states into a dialog, a download and an install. Firebase listeners publish
 * device presence and hide restricted tabs when review mode is on, and onDestroy cancels them
 * along with the delayed banner.
 */
package com.privobex.tv.activities.main

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.Toast
import androidx.activity.OnBackPressedCallback
import androidx.activity.viewModels
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import androidx.core.view.updatePadding
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.flowWithLifecycle
import androidx.lifecycle.lifecycleScope
import androidx.navigation.fragment.NavHostFragment
import androidx.navigation.ui.setupWithNavController
import com.privobex.tv.R
import com.privobex.tv.database.AppDatabase
import com.privobex.tv.databinding.ActivityMainMobileBinding
import com.privobex.tv.fragments.player.PlayerMobileFragment
import com.privobex.tv.providers.AnimeOnlineNinjaProvider
import com.privobex.tv.providers.Provider
import com.privobex.tv.ui.UpdateAppMobileDialog
import com.privobex.tv.user.UserSystemManager
import com.privobex.tv.utils.FirebaseHelper
import com.privobex.tv.utils.ThemeManager
import com.privobex.tv.utils.UserPreferences
import com.privobex.tv.utils.getCurrentFragment
import com.privobex.tv.utils.showBannerAd
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.ValueEventListener
import com.google.firebase.ktx.Firebase
import com.google.firebase.database.ktx.database
import kotlinx.coroutines.launch

class MainMobileActivity : FragmentActivity() {

    private var _binding: ActivityMainMobileBinding? = null
    /**
     * Non-null accessor for the view binding; it throws IllegalStateException if used before
     * onCreate inflates the layout or after onDestroy clears it.
     */
    private val binding get() = checkNotNull(_binding)
    private val viewModel by viewModels<MainViewModel>()
    /**
     * The DownloadingUpdate, SuccessDownloadingUpdate and InstallingUpdate branches read this
     * without a check, so the SuccessCheckingUpdate branch must have assigned it first, otherwise
     * UninitializedPropertyAccessException is thrown.
     */
    lateinit var updateAppDialog: UpdateAppMobileDialog
    /**
     * Main-looper handler used only for the delayed banner; onDestroy removes every pending
     * message and callback on it.
     */
    private val handler = android.os.Handler(android.os.Looper.getMainLooper())
    /**
     * Both listeners are kept so onDestroy can detach them from Firebase.
     */
    private var reviewModeListener: ValueEventListener? = null
    private var presenceListener: ValueEventListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Theme/provider setup must happen before the first inflation.
        UserPreferences.setup(this)
        // setTheme has to run before super.onCreate and the inflation below so the inflated views
        // resolve the chosen theme's attributes.
        setTheme(ThemeManager.mobileThemeRes(UserPreferences.selectedTheme))
        super.onCreate(savedInstanceState)

        // Inicializar AnimeOnlineNinja globalmente
        AnimeOnlineNinjaProvider.init(this)

        val userSystemManager = UserSystemManager(this)

        val fromLogin = intent.getBooleanExtra("EXTRA_GUEST_MODE", false)
        if (!fromLogin && !UserPreferences.isGuestMode) {
        }

        // When login is mandatory and nobody is authenticated, a LoginFragment is layered over
        // android.R.id.content; the rest of onCreate still runs underneath it.
        if (!userSystemManager.isAuthenticated() && UserPreferences.isAuthMandatory) {
            supportFragmentManager.beginTransaction().add(android.R.id.content, com.privobex.tv.fragments.LoginFragment()).commit()
        }

        // The content then draws behind the system bars, which is why the insets listener below
        // pads mainContent itself.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        _binding = ActivityMainMobileBinding.inflate(layoutInflater)
        setContentView(binding.root)
        applyThemeNavigationChrome()
        setupPresence(userSystemManager)

        // Runs on every insets dispatch; destination changes call requestApplyInsets, so the
        // current fragment and bar visibility are re-read each time. Example: on home with the bar
        // visible, bottom is 0 and top is the status-bar height; on a details screen with the bar
        // gone, bottom is the navigation-bar height; in the player both are 0.
        ViewCompat.setOnApplyWindowInsetsListener(binding.mainContent) { v, insets ->
            val systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            
            // Detectar si estamos en el reproductor
            val navHost = supportFragmentManager.findFragmentById(R.id.nav_main_fragment) as? NavHostFragment
            val currentFragment = navHost?.childFragmentManager?.primaryNavigationFragment
            val isOnPlayer = currentFragment is PlayerMobileFragment

            // En el reproductor o con la barra de navegación visible no se aplica padding inferior
            val bottomPadding = if (isOnPlayer || binding.bnvMain.visibility == View.VISIBLE) 0 else systemBars.bottom
            val topPadding = if (isOnPlayer) 0 else systemBars.top
            
            v.updatePadding(
                left = systemBars.left,
                top = topPadding,
                right = systemBars.right,
                bottom = bottomPadding
            )
            // Returning the insets unconsumed lets child views still receive them.
            insets
        }

        updateImmersiveMode()

        // Nothing can be navigated without the NavHostFragment, so the activity closes instead of
        // continuing.
        val navHostFragment = supportFragmentManager.findFragmentById(binding.navMainFragment.id) as? NavHostFragment ?: run {
            Log.e("MainMobileActivity", "NavHostFragment not found!")
            finish() // Exit the activity if navHostFragment is null
            return
        }
        val navController = navHostFragment.navController

        AppDatabase.setup(this)

        // On leanback devices this activity hands over to MainTvActivity and returns before any
        // navigation, update check, listener or banner setup below runs.
        if (packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)) {
            finish()
            val startIntent = Intent(this, MainTvActivity::class.java)
            startActivity(startIntent)
            return
        }

        // Only on a fresh start with a provider chosen; after recreation the NavController
        // restores its own back stack.
        if (savedInstanceState == null && UserPreferences.currentProvider != null) {
            navController.navigate(R.id.home)
        }

        viewModel.checkUpdate(this)

        binding.bnvMain.setupWithNavController(navController)
        // Reselecting the current tab pops that destination inclusively and navigates to it again,
        // so the tab starts from a new instance.
        binding.bnvMain.setOnItemReselectedListener { menuItem ->
            navController.popBackStack(menuItem.itemId, true)
            navController.navigate(menuItem.itemId)
        }

        // Applied once here as well, because the destination listener refreshes the menu only when
        // a top-level screen is shown.
        updateNavigationVisibility()

        navController.addOnDestinationChangedListener { _, destination, _ ->
            when (destination.id) {
                // Pantallas principales: mostrar nav bar y banner
                R.id.home,
                R.id.movies,
                R.id.tv_shows,
                R.id.settings,
                R.id.search -> {
                    binding.bnvMain.visibility = View.VISIBLE
                    findViewById<View>(R.id.banner_container)?.visibility = View.VISIBLE
                    
                    // Actualizar visibilidad de items según el proveedor
                    updateNavigationVisibility()
                    
                    // Forzar re-aplicación de inmersivo al volver a la vista principal
                    updateImmersiveMode()
                }
                // Detalles: ocultar nav bar pero mostrar banner
                R.id.movie,
                R.id.tv_show,
                -> {
                    binding.bnvMain.visibility = View.GONE
                    findViewById<View>(R.id.banner_container)?.visibility = View.VISIBLE
                }
                // Otras: ocultar todo
                else -> {
                    binding.bnvMain.visibility = View.GONE
                    findViewById<View>(R.id.banner_container)?.visibility = View.GONE
                }
            }
            
            // Disparar recálculo de insets para que el padding inferior se ajuste al cambiar de pantalla
            binding.mainContent.post {
                // Posted so the request runs after the visibility changes above take effect,
                // letting the insets listener see the new bnvMain visibility.
                binding.mainContent.requestApplyInsets()
            }
        }

        lifecycleScope.launch {
            // Collection stops when the lifecycle drops below STARTED and restarts when it
            // returns, so dialogs and toasts are never shown while the activity is stopped.
            viewModel.state.flowWithLifecycle(lifecycle, Lifecycle.State.STARTED)
                .collect { state ->
                    when (state) {
                        MainViewModel.State.CheckingUpdate -> {}
                        is MainViewModel.State.SuccessCheckingUpdate -> {
                            // Avoids showing a dialog on a window that is already going away.
                            if (!isFinishing && !isDestroyed) {
                                val dialog = UpdateAppMobileDialog(this@MainMobileActivity, state.updateInfo)
                                dialog.setOnUpdateClickListener {
                                    // Ignores repeated taps while the dialog is already showing
                                    // progress.
                                    if (!dialog.isLoading()) {
                                        viewModel.downloadUpdate(
                                            context = this@MainMobileActivity,
                                            updateInfo = state.updateInfo,
                                        )
                                    }
                                }
                                // A failure to show is only logged; the dialog is still stored so
                                // the later download and install states can update it.
                                try {
                                    dialog.show()
                                } catch (e: Exception) {
                                    Log.e("MainMobileActivity", "Failed to show update dialog: ${e.message}")
                                }
                                updateAppDialog = dialog
                            }
                        }

                        MainViewModel.State.DownloadingUpdate -> updateAppDialog.setLoading(true)
                        is MainViewModel.State.SuccessDownloadingUpdate -> {
                            viewModel.installUpdate(
                                context = this@MainMobileActivity,
                                apk = state.apk,
                            )
                            // The dialog is hidden straight after the install request is passed to
                            // the view model.
                            updateAppDialog.hide()
                        }

                        MainViewModel.State.InstallingUpdate -> updateAppDialog.setLoading(true)
                        is MainViewModel.State.FailedUpdate -> {
                            // An error without a message produces a toast with empty text.
                            val text = state.error.message.orEmpty()
                            Toast.makeText(this@MainMobileActivity, text, Toast.LENGTH_SHORT).show()
                        }
                    }
                }
        }

        checkAndRequestAdsPermissions()

        // Always enabled and bound to this activity's lifecycle, so it replaces the default back
        // handling: home exits, the other top-level tabs go to home, and deeper screens navigate
        // up, finishing once there is nothing left to pop.
        onBackPressedDispatcher.addCallback(this, object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                val currentDestId = navController.currentDestination?.id
                when (currentDestId) {
                    R.id.home -> {
                        finish()
                    }
                    R.id.search, R.id.movies, R.id.tv_shows, R.id.settings -> {
                        // Clicking the home item's view goes through the bar's selection handling,
                        // so the highlighted tab and the NavController move to home together.
                        binding.bnvMain.findViewById<View>(R.id.home).performClick()
                    }
                    else -> {
                        if (!navController.navigateUp()) {
                            finish()
                        }
                    }
                }
            }
        })

        reviewModeListener = FirebaseHelper.startReviewModeListener { isReviewActive ->
            runOnUiThread {
                updateNavigationVisibility()
                
                // Si el modo revisión se activa y estamos en una pantalla restringida, volver al home
                val currentId = navController.currentDestination?.id
                // Review mode hides search, movies and TV shows, so a user already on one of those
                // screens is moved to home.
                if (isReviewActive && currentId in listOf(R.id.search, R.id.movies, R.id.tv_shows)) {
                    navController.navigate(R.id.home)
                }
            }
        }

        // Mostrar banner global tras un retraso de 5 segundos
        handler.postDelayed({
            Log.d("!!!ADS!!!", "MainMobileActivity: Attempting to show global banner...")
            // The container is made visible only on top-level screens; elsewhere showBannerAd is
            // still called, but on a container that may be hidden.
            val currentDestId = navController.currentDestination?.id
            if (currentDestId in listOf(R.id.search, R.id.home, R.id.movies, R.id.tv_shows, R.id.settings)) {
                findViewById<View>(R.id.banner_container)?.visibility = View.VISIBLE
            }
            showBannerAd(findViewById<ViewGroup>(R.id.banner_container))
        }, 5000)
    }

    /**
     * Collects only the permissions not yet granted. POST_NOTIFICATIONS is a runtime permission
     * only from Android 13 (TIRAMISU), so it is checked only there. Nothing is requested when the
     * list is empty. 1001 is the request code, and this class does not override
     * onRequestPermissionsResult.
     */
    private fun checkAndRequestAdsPermissions() {
        val missingPermissions = mutableListOf<String>()
        
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            missingPermissions.add(Manifest.permission.READ_PHONE_STATE)
        }
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
                missingPermissions.add(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
        
        if (missingPermissions.isNotEmpty()) {
            ActivityCompat.requestPermissions(this, missingPermissions.toTypedArray(), 1001)
        }
    }

    /**
     * Passes the system's user-leave hint on only when the current fragment is
     * PlayerMobileFragment; other fragments never receive it.
     */
    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
        getCurrentFragment()?.let { fragment ->
            if (fragment is PlayerMobileFragment) {
                fragment.onUserLeaveHint()
            }
        }
    }

    /**
     * Review mode overrides the provider's capabilities. Outside review mode with no provider, the
     * menu is left untouched, so items hidden earlier stay hidden.
     */
    private fun updateNavigationVisibility() {
        val menu = binding.bnvMain.menu
        if (UserPreferences.reviewMode) {
            // En modo revisión se ocultan búsqueda, películas y series
            menu.findItem(R.id.search)?.isVisible = false
            menu.findItem(R.id.movies)?.isVisible = false
            menu.findItem(R.id.tv_shows)?.isVisible = false
        } else {
            val provider = UserPreferences.currentProvider
            if (provider != null) {
                menu.findItem(R.id.movies)?.isVisible = Provider.supportsMovies(provider)
                menu.findItem(R.id.tv_shows)?.isVisible = Provider.supportsTvShows(provider)
                menu.findItem(R.id.search)?.isVisible = true
            }
        }
    }

    /**
     * Reads the preference on every call, so calling it again applies the current setting. In
     * immersive mode both bars are hidden and a swipe shows them only temporarily; otherwise they
     * are shown.
     */
    fun updateImmersiveMode() {
        val windowInsetsController = WindowInsetsControllerCompat(window, window.decorView)
        if (UserPreferences.immersiveMode) {
            windowInsetsController.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            windowInsetsController.hide(WindowInsetsCompat.Type.systemBars())
        } else {
            windowInsetsController.show(WindowInsetsCompat.Type.systemBars())
            windowInsetsController.systemBarsBehavior =
                WindowInsetsControllerCompat.BEHAVIOR_SHOW_BARS_BY_SWIPE
        }
    }

    /**
     * Picks an identity in this order: the user id, the stored device id, or a new anonymous id
     * that is saved so later launches reuse it. Example: with neither id present at time t ms, the
     * key becomes anonimo_t.
     */
    private fun setupPresence(userSystemManager: UserSystemManager) {
        // ID de usuario, o del dispositivo, o uno anónimo nuevo
        val userId = userSystemManager.getUserId() ?: run {
            val deviceId = userSystemManager.getDeviceId()
            if (deviceId == null) {
                val newId = "anonimo_${System.currentTimeMillis()}"
                userSystemManager.saveDeviceId(newId)
                newId
            } else deviceId
        }
        
        val presenceRef = Firebase.database.getReference("presencia/$userId")
        // .info/connected is a Realtime Database path whose boolean value tracks this client's
        // connection to the server.
        val connectedRef = Firebase.database.getReference(".info/connected")

        presenceListener = connectedRef.addValueEventListener(object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // A missing value is treated as disconnected.
                val isConnected = snapshot.getValue(Boolean::class.java) ?: false
                if (isConnected) {
                    // The onDisconnect removal is registered on every reconnect, before the write,
                    // so the server deletes this node when the connection drops. Each reconnect
                    // then rewrites the online record with a fresh timestamp.
                    presenceRef.onDisconnect().removeValue()
                    val onlineData = mapOf(
                        "status" to "online",
                        "tipo" to "Móvil",
                        "modelo" to android.os.Build.MODEL,
                        "ultima_vez" to System.currentTimeMillis()
                    )
                    presenceRef.setValue(onlineData)
                }
            }
            override fun onCancelled(error: DatabaseError) {
                android.util.Log.e("Presence", "Error: ${error.message}")
            }
        })
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels the pending banner Runnable and detaches both Firebase listeners so none of them
        // keeps calling into this destroyed activity.
        handler.removeCallbacksAndMessages(null)
        reviewModeListener?.let { FirebaseHelper.stopReviewModeListener(it) }
        presenceListener?.let { Firebase.database.getReference(".info/connected").removeEventListener(it) }

        // Cleared last so the binding accessor throws if anything touches views after destruction.
        _binding = null
    }

    override fun onResume() {
        super.onResume()
        com.ironsource.mediationsdk.IronSource.onResume(this)
        // Runs on every resume, so a VPN or root state that changed while the app was in the
        // background is caught when the user returns.
        checkSecurityRestrictions()
    }

    override fun onPause() {
        super.onPause()
        com.ironsource.mediationsdk.IronSource.onPause(this)
    }

    private fun applyThemeNavigationChrome() {
        val palette = ThemeManager.palette(UserPreferences.selectedTheme)
        val colors = intArrayOf(palette.mobileNavActive, palette.mobileNavInactive)
        // The checked state set comes first, and the empty set matches every remaining state. The
        // first matching set wins, so reversing the order would make every item use the inactive
        // color.
        val states = arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf())
        val iconTint = android.content.res.ColorStateList(states, colors)

        binding.bnvMain.setBackgroundColor(palette.mobileNavBackground)
        binding.bnvMain.itemIconTintList = iconTint
        binding.bnvMain.itemTextColor = iconTint

        window.statusBarColor = palette.systemBar
        window.navigationBarColor = palette.systemBar

        val controller = WindowInsetsControllerCompat(window, window.decorView)
        // Setting both to false keeps the system bar icons light-colored, whatever the palette's
        // bar color is.
        controller.isAppearanceLightStatusBars = false
        controller.isAppearanceLightNavigationBars = false
    }

    /**
     * Either failed check closes every activity in the task through finishAffinity. The root check
     * runs only when the VPN check passes.
     */
    private fun checkSecurityRestrictions() {
        if (UserPreferences.vpnBlock && isVpnActive()) {
            Toast.makeText(this, "VPN detectada. Desactiva la VPN para usar la app.", Toast.LENGTH_SHORT).show()
            finishAffinity()
            return
        }
        
        if (UserPreferences.rootDetection && com.privobex.tv.utils.RootCheckUtil.isDeviceRooted()) {
            Toast.makeText(this, "Dispositivo rooteado detectado. No puedes usar la app en un dispositivo con root.", Toast.LENGTH_SHORT).show()
            finishAffinity()
            return
        }
    }

    /**
     * Treats any interface that is up and whose name contains tun, ppp or pptp (ignoring case) as
     * a VPN; for example, an active tun0 returns true. A null enumeration, or any exception during
     * the scan, gives false.
     */
    private fun isVpnActive(): Boolean {
        try {
            val networks = java.net.NetworkInterface.getNetworkInterfaces() ?: return false
            for (networkInterface in java.util.Collections.list(networks)) {
                if (networkInterface.isUp) {
                    if (networkInterface.name.contains("tun", ignoreCase = true) || 
                        networkInterface.name.contains("ppp", ignoreCase = true) || 
                        networkInterface.name.contains("pptp", ignoreCase = true)) {
                        return true
                    }
                }
            }
        } catch (e: Exception) {
            // Ignorar
        }
        return false
    }
}
