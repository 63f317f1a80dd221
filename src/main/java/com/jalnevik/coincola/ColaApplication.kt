/*
 * Sets up the app's process-wide services and holds process-wide state. onCreate applies the saved
 * locale in every process, but runs initApplication only in the main process, whose name equals
 * the package name. initApplication stores the singleton and the app ViewModelStore first,
 * registers activity lifecycle tracking, then starts injection, logging, push and IM, attribution,
 * config, hybrid modules, background image fetching, the Coil loader and network monitoring in
 * that order. The lifecycle callbacks keep currentActivity and activityCount current, and the
 * AppsFlyer deep-link handlers read currentActivity to pick where UrlRouter opens a link.
 */
package com.jalnevik.coincola

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.DialogInterface
import android.content.res.Configuration
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.util.Log

import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import androidx.lifecycle.ViewModelStoreOwner
import androidx.work.Configuration as WorkConfiguration
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager

import coil.Coil
import coil.ComponentRegistry
import coil.ImageLoader
import coil.decode.GifDecoder
import coil.decode.ImageDecoderDecoder
import coil.util.DebugLogger

import com.appsflyer.AppsFlyerConversionListener
import com.appsflyer.AppsFlyerLib
import com.appsflyer.deeplink.DeepLink
import com.appsflyer.deeplink.DeepLinkResult
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.jalnevik.coincola.di.AppInjector
import com.jalnevik.coincola.event.EventBus
import com.jalnevik.coincola.lib.share.ShareFileManager
import com.jalnevik.coincola.lib.utils.AppUtils
import com.jalnevik.coincola.lib.utils.PathManager
import com.jalnevik.coincola.lib.utils.SystemHookLint
import com.jalnevik.coincola.lib.utils.Utils
import com.jalnevik.coincola.lib.utils.logger.Logger
import com.jalnevik.coincola.lib.utils.logger.Xlog
import com.jalnevik.coincola.model.config.AppConfig2
import com.jalnevik.coincola.model.network.retrofit.RetrofitClient
import com.jalnevik.coincola.presenter.LogHelper
import com.jalnevik.coincola.service.work.GetPopImagesWorker
import com.jalnevik.coincola.sdk.ErrorReporter
import com.jalnevik.coincola.sdk.EventTracker
import com.jalnevik.coincola.support.LocaleUtils
import com.jalnevik.coincola.support.hybird.HybridModuleManager
import com.jalnevik.coincola.ui.home.vm.FavoritesViewModel
import com.jalnevik.coincola.utils.UrlRouter
import com.jalnevik.coincola.utils.WalletManager
import com.jalnevik.coincola.R

import dagger.android.AndroidInjector
import dagger.android.DispatchingAndroidInjector
import dagger.android.HasAndroidInjector

import device.DeviceUtils

import io.reactivex.plugins.RxJavaPlugins
import io.rong.common.rlog.RLog
import io.rong.imlib.RongCoreClient
import io.rong.imlib.model.InitOption
import io.rong.push.RongPushClient
import io.rong.push.pushconfig.PushConfig

import java.util.HashMap
import java.util.Objects

import javax.inject.Inject

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import session.UserSession

/**
 * Acts as its own ViewModelStoreOwner so that view models created through it live in
 * appViewModelStore. It hands Dagger the injected dispatcher through androidInjector() and
 * supplies WorkManager's configuration on demand.
 */
class ColaApplication : Application(), ViewModelStoreOwner, HasAndroidInjector, WorkConfiguration.Provider {
    companion object {
        private const val TAG = "ColaApplication"
        private const val APPS_FLYER_KEY = "YOUR_APPSFLYER_DEV_KEY"

        /**
         * Set at the start of initApplication. Because it is lateinit, getContext, getApplication
         * and viewModelStoreOwner throw in any process that skipped initApplication, and before
         * onCreate.
         */
        @SuppressLint("StaticFieldLeak")
        private lateinit var sInstance: ColaApplication

        @JvmStatic fun getContext(): Context = sInstance
        @JvmStatic fun getApplication(): ColaApplication = sInstance

        /**
         * The application's own view-model store, for view models that outlive every screen.
         */
        @JvmStatic val viewModelStoreOwner: ViewModelStoreOwner get() = sInstance
    }

    /**
     * Field-injected by Dagger. androidInjector() returns it directly, so requesting an injector
     * before injection throws because the field is lateinit.
     */
    @Inject
    lateinit var activityDispatchingAndroidInjector: DispatchingAndroidInjector<Any>

    /**
     * Raised in onActivityStarted and lowered in onActivityStopped, so it counts activities that
     * are started but not yet stopped. Only the lifecycle callbacks write it, which is why the
     * setter is private.
     */
    var activityCount = 0
        private set
    /**
     * Set by onDeepLinkResult only when the status is FOUND, and before any routing is attempted.
     */
    var deepLink: DeepLink? = null
    /**
     * Set on resume and cleared on pause, so it is null while switching screens. Deep links are
     * routed to it even when it is null.
     */
    private var currentActivity: Activity? = null
    /**
     * Holds the last raw map from the conversion callback, replaced on each success.
     */
    var conversionData: Map<String, Any>? = null
    /**
     * The hook and root check runs once per process, on the first resumed activity. Its result is
     * cached in securityRisk and reused on every later resume.
     */
    private var needSecurityCheck = true
    private var securityRisk = false
    private lateinit var appViewModelStore: ViewModelStore

    /**
     * Both are filled by registerNetwork. If the callback cannot be registered,
     * connectivityManager stays null.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var connectivityManager: ConnectivityManager? = null
    /**
     * Starts true. onAvailable sets it true and onLost sets it false.
     */
    private var isNetworkAvailable = true

    /**
     * SupervisorJob keeps one failing child from cancelling the others. Work runs on Main unless
     * Dispatchers.IO is passed explicitly.
     */
    val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    fun getCurrentActivity() = currentActivity

    fun getApp(): Application = this

    override fun androidInjector(): AndroidInjector<Any> = activityDispatchingAndroidInjector

    /**
     * WorkManager starts on first use with the default settings.
     */
    override val workManagerConfiguration: WorkConfiguration
        get() = WorkConfiguration.Builder().build()

    /**
     * Uses the application as the store owner, so a class gets one instance for the whole process
     * and repeat calls return it. A factory passed later is ignored once the instance exists. This
     * needs appViewModelStore, so it only works after initApplication.
     */
    inline fun <reified T : ViewModel> createViewModel(factory: ViewModelProvider.Factory? = null): T {
        val applicationProvider = ViewModelProvider(this, factory ?: ViewModelProvider.AndroidViewModelFactory.getInstance(this))
        return applicationProvider.get(T::class.java)
    }

    fun isInitialized(): Boolean {
        return true
    }

    /**
     * Registers a conversion listener and a deep-link subscription, then calls init and start. If
     * AppsFlyer has a UID and the user is logged in, it binds that UID on the server and sets the
     * customer user id.
     */
    private fun initAppsFlyer() {
        val conversionDataListener: AppsFlyerConversionListener = object : AppsFlyerConversionListener {
            override fun onConversionDataSuccess(conversionDataMap: Map<String, Any>) {
                for (attrName in conversionDataMap.keys) Logger.d(
                    "LOG_TAG",
                    "onConversionDataSuccess attribute: $attrName = ${conversionDataMap[attrName]}"
                )
                // The cast expects invite_code to be a String or absent. A non-empty code is
                // stored on the device.
                conversionData = conversionDataMap
                val invite_id = conversionData!!["invite_code"] as String?
                if (!TextUtils.isEmpty(invite_id)) DeviceUtils.setInviteCode(invite_id!!)
                val status = conversionDataMap["af_status"]
                // A missing af_status throws a NullPointerException here, which ends the callback
                // before any routing.
                Objects.requireNonNull(status)
                // Only non-organic first launches that carry a fruit_name key go further. For
                // example, {af_status=Non-organic, is_first_launch=true, fruit_name=x,
                // deep_link_value=y} reaches onAppOpenAttribution, which opens y.
                if (status.toString() == "Non-organic") {
                    val is_first_launch = conversionDataMap["is_first_launch"]
                    Objects.requireNonNull(is_first_launch)
                    if (is_first_launch.toString() == "true") {
                        Logger.d("LOG_TAG", "Conversion: First Launch")
                        if (conversionDataMap.containsKey("fruit_name")) {
                            Logger.d("LOG_TAG", "Conversion: This is deferred deep linking.")
                            // Each value is stringified because onAppOpenAttribution takes a
                            // Map<String, String>.
                            val conversionDataObjectMap = HashMap<String, String>()
                            for ((key, value) in conversionDataMap) {
                                conversionDataObjectMap[key] = value.toString()
                            }
                            onAppOpenAttribution(conversionDataObjectMap)
                        }
                    } else Logger.d("LOG_TAG", "Conversion: Not First Launch")
                } else Logger.d("LOG_TAG", "Conversion: This is an organic install.")
            }

            override fun onConversionDataFail(errorMessage: String) =
                Logger.d("LOG_TAG", "error getting conversion data: $errorMessage")

            override fun onAppOpenAttribution(attributionData: Map<String, String>) {
                for (attrName in attributionData.keys) Logger.d(
                    "LOG_TAG",
                    "onAppOpenAttribution attribute: $attrName = ${attributionData[attrName]}"
                )
                // Only deep_link_value is used. Without it, nothing is opened.
                val deepLinkStr = attributionData["deep_link_value"]
                deepLinkStr?.let { UrlRouter.open(currentActivity, it) }
            }

            override fun onAttributionFailure(errorMessage: String) =
                Logger.d("LOG_TAG", "error onAttributionFailure : $errorMessage")
        }
        AppsFlyerLib.getInstance().setAppInviteOneLink("YOUR_ONELINK_ID")
        // Registered ahead of start(), so results for this launch reach onDeepLinkResult.
        AppsFlyerLib.getInstance().subscribeForDeepLink { deepLinkResult: DeepLinkResult ->
            onDeepLinkResult(
                this,
                deepLinkResult
            )
        }
        AppsFlyerLib.getInstance().setDebugLog(false)
        // Zero sets no minimum gap, so every launch counts as a new session.
        AppsFlyerLib.getInstance().setMinTimeBetweenSessions(0)
        AppsFlyerLib.getInstance().init(APPS_FLYER_KEY, conversionDataListener, this)
        AppsFlyerLib.getInstance().start(this)
        // A null UID skips the server bind entirely.
        AppsFlyerLib.getInstance().getAppsFlyerUID(this)?.let {
            applicationScope.launch(Dispatchers.IO) {
                // Logged-out users keep their current customer user id.
                if (!UserSession.getInstance().isLoggedIn) {
                    return@launch
                }
                // runCatching absorbs network errors and the exception thrown by !! on a null
                // response. On failure the customer user id is left unchanged.
                runCatching {
                    RetrofitClient.instance.configService().bindAppsflyerId(it)!!
                }.onSuccess { response ->
                    val customerUserId = response.data?.customer_user_id ?: DeviceUtils.getDeviceId()
                    AppsFlyerLib.getInstance().setCustomerUserId(customerUserId)
                }
            }
        }
    }

    /**
     * FOUND continues. NOT_FOUND, and any other status, are logged and return early. A found link
     * is stored on the application, then its deepLinkValue is routed to the current activity.
     */
    private fun onDeepLinkResult(
        application: ColaApplication,
        deepLinkResult: DeepLinkResult
    ) {
        val deepLinkStatus = deepLinkResult.status
        if (deepLinkStatus == DeepLinkResult.Status.FOUND) {
            Logger.d("LOG_TAG", "Deep link found")
        } else {
            if (deepLinkStatus == DeepLinkResult.Status.NOT_FOUND) {
                Logger.d("LOG_TAG", "Deep link not found")
                return
            }
            val deepLinkError = deepLinkResult.error
            Logger.d("LOG_TAG", "There was an error getting Deep Link data: $deepLinkError")
            return
        }
        val deepLinkObj = deepLinkResult.deepLink
        application.deepLink = deepLinkObj
        try {
            Logger.d("LOG_TAG", "The DeepLink data is: $deepLinkObj")
        } catch (e: Exception) {
            Logger.d("LOG_TAG", "DeepLink data came back null")
            return
        }
        // The comparison with true handles a nullable Boolean. A null counts as a direct link.
        if (deepLinkObj!!.isDeferred == true) {
            Logger.d("LOG_TAG", "This is a deferred deep link")
        } else {
            Logger.d("LOG_TAG", "This is a direct deep link")
        }
        // Exceptions from routing are caught and logged, so none escape back into the SDK
        // callback.
        try {
            val link = deepLinkObj.deepLinkValue
            link?.let { UrlRouter.open(application.getCurrentActivity(), it) }
            Logger.d("LOG_TAG", "The DeepLink will route to: $link")
        } catch (e: Exception) {
            e.printStackTrace()
            Logger.d("LOG_TAG", "Custom param fruit_name was not found in DeepLink data")
        }
    }

    /**
     * Opens the Xlog appender and installs it as Logger's implementation. Any exception here is
     * sent to Crashlytics and skips the remaining Xlog steps. The RongCloud log bridge below is
     * installed either way.
     */
    private fun initXlog(context: Context, debug: Boolean) {
        try {
            LogHelper.xlog = Xlog()
            val cacheDir = PathManager.getXlogCacheDir(context)
            val logPath = PathManager.getXlogDir(context)
            Xlog.setMaxAliveTime(15 * 24 * 60 * 60 * 1000L) // 15 days
            // 1024 * 1024 gives 1,048,576 bytes per log file.
            Xlog.setMaxFileSize(1024 * 1024L)
            Xlog.open(
                if (debug) 1 else 2,
                0,
                cacheDir,
                logPath,
                "cc",
                "YOUR_XLOG_PUBLIC_KEY"
            )
            // Console echo follows the debug flag, like the first argument of open.
            Xlog.setConsoleLogOpen(debug)
            // Reached only if open succeeded, so Logger switches to Xlog only when the appender is
            // usable.
            Logger.setLogImp(LogHelper.xlog)
            Logger.i("SYSTEM_INFO", Logger.getSysInfo())
            // Writes one header line per start with device id, channel, version name and version
            // code.
            Logger.i(
                "APP_INFO", java.lang.String.format(
                    "DEVICE ID:[%s] CHANNEL:[%s] VERSION NAME:[%s] VERSION CODE:[%s]",
                    DeviceUtils.getDeviceId(),
                    AppUtils.getChannel(),
                    AppUtils.getVersionName(),
                    AppUtils.getVersionCode()
                )
            )
        } catch (e: Exception) {
            FirebaseCrashlytics.getInstance().recordException(e)
        }
        // Forwards RongCloud log lines into Logger under the tag cc-ronglog. Levels map 1 to f, 2
        // to e, 3 to w, 4 to i, 5 to d and 6 to v, and any other level is dropped. uploadRLog only
        // logs, and setLogLevel is ignored.
        RLog.setRlogOtherProgressCallBack(object : RLog.IRlogOtherProgressCallback {
            override fun write(logName: String, level: Int) = when (level) {
                1 -> Logger.f("cc-ronglog", logName)
                2 -> Logger.e("cc-ronglog", logName)
                3 -> Logger.w("cc-ronglog", logName)
                4 -> Logger.i("cc-ronglog", logName)
                5 -> Logger.d("cc-ronglog", logName)
                6 -> Logger.v("cc-ronglog", logName)
                else -> {}
            }

            override fun uploadRLog() {
                Logger.i("cc-ronglog", "uploadRLog")
            }

            override fun setLogLevel(level: Int) {}
        })
    }

    private fun initPush(app: Application) {

        // Push settings are set before the client init that enables push.
        var pushConfig = PushConfig.Builder()
            .enableFCM(true)
            .build()
        RongPushClient.setPushConfig(pushConfig)

        var options = InitOption.Builder()
            .enablePush(true)
            .setAreaCode(InitOption.AreaCode.SG_B)
            .build()

        RongCoreClient.init(app, EnvConfig.getRongAppKey(), options)

        // EventBus starts only after the IM client has been initialized.
        EventBus.instance.start()
    }

    /**
     * On API 28 and up this uses the public process-name API. Older versions use reflection on
     * ActivityThread. If reflection fails the name is null, the comparison is false, and
     * initApplication is skipped.
     */
    private fun isMainProcess(): Boolean {
        return currentProcessName() == packageName
    }

    @SuppressLint("PrivateApi", "DiscouragedPrivateApi")
    private fun currentProcessName(): String? {
        var processName: String? = null
        // The name of the process that this object is associated with.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            processName = Application.getProcessName()
        } else {
            try {
                val activityThread = Class.forName(
                    "android.app.ActivityThread", false, Application::class.java.classLoader
                )
                val methodName = "currentProcessName"
                val getProcessName = activityThread.getDeclaredMethod(methodName)
                val invoke = getProcessName.invoke(null)
                Log.w(TAG, "processName = $invoke")
                processName = invoke as String
            } catch (e: Throwable) {
                FirebaseCrashlytics.getInstance().recordException(e)
            }
        }
        return processName
    }

    /**
     * Backed by appViewModelStore, which is lateinit, so access before initApplication throws.
     */
    override val viewModelStore: ViewModelStore
        get() = appViewModelStore

    private fun initApplication() {
        Log.w(TAG, "initApplication")
        // The singleton and the store come first because createViewModel at the end and
        // NetworkCallbackImpl's provider both depend on them.
        sInstance = this
        appViewModelStore = ViewModelStore()
        // Dispatchers.Main posts this coroutine, so WalletManager.initialize starts only after the
        // rest of initApplication has returned.
        applicationScope.launch {
            WalletManager.initialize(this@ColaApplication)
        }
        registerActivityLifecycleCallbacks(object : Application.ActivityLifecycleCallbacks {
            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                // Each new activity gets the saved locale, whatever the system locale is.
                LocaleUtils.applyLocale(activity, LocaleUtils.getLocale(activity))
            }

            override fun onActivityStarted(activity: Activity) {
                activityCount++
            }

            override fun onActivityResumed(activity: Activity) {
                currentActivity = activity
                if (needSecurityCheck) {
                    securityRisk = SystemHookLint.isHooked(activity) || SystemHookLint.isRooted()
                    needSecurityCheck = false
                }
                // Debug builds never show the dialog. Otherwise it cannot be cancelled, its only
                // button exits the process, and it reappears and is tracked on every resume while
                // the risk flag is set.
                if (securityRisk && !EnvConfig.isDebug()) {
                    AlertDialog.Builder(activity, R.style.AppTheme_Dialog_Alert)
                        .setCancelable(false)
                        .setTitle(R.string.warm_tips)
                        .setMessage(R.string.common_hook_tips)
                        .setPositiveButton(R.string.common_quit_app) { dialog: DialogInterface?, _: Int ->
                            dialog?.dismiss()
                            System.exit(0)
                        }
                        .show()
                    EventTracker.track("root")
                }
            }

            override fun onActivityPaused(activity: Activity) {
                currentActivity = null
            }

            override fun onActivityStopped(activity: Activity) {
                // When the last started activity stops, buffered log data is flushed.
                activityCount--
                if (activityCount == 0) LogHelper.xlog?.appenderFlush(false)
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
            override fun onActivityDestroyed(activity: Activity) {
                // Closes the appender when an activity is destroyed while none are started. For
                // example, backing out of the last screen goes stop (count 0, flush), then destroy
                // (close).
                if (activityCount == 0) LogHelper.xlog?.appenderClose()
            }
        })

        // Injection, Utils and event tracking are set up before logging starts. The RxJava handler
        // sends otherwise undeliverable errors to ErrorReporter instead of the thread's
        // uncaught-exception handler.
        AppInjector.init(this)
        Utils.init(this)
        EventTracker.init(this)
        RxJavaPlugins.setErrorHandler { t: Throwable -> ErrorReporter.report(t) }
        initXlog(this, EnvConfig.isDebug())

        PathManager.initCacheDir(this)
        initPush(this)
        ShareFileManager.getInstance().init(this)

        initAppsFlyer()

        AppConfig2.load()
        HybridModuleManager.instance.installModules(this)
        loadPopImages()
        // Global Coil image loader
        val imageLoaderBuilder = ImageLoader.Builder(this)
            .logger(DebugLogger())
            .crossfade(false)
            .allowHardware(false)

        // Set up a component builder with appropriate decoders for the Android version
        val imageLoaderComponent = ComponentRegistry.Builder()
        // On API 28 and up, the platform ImageDecoder decodes GIF and other animated images. Older
        // versions use Coil's GifDecoder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            imageLoaderComponent.add(ImageDecoderDecoder.Factory())
        } else {
            imageLoaderComponent.add(GifDecoder.Factory())
        }

        // Apply the configured component to the ImageLoader
        imageLoaderBuilder.components(imageLoaderComponent.build()) // GIF support
        // Becomes the loader that Coil's global helpers use for the whole process.
        Coil.setImageLoader(imageLoaderBuilder.build())
        applicationScope.launch(Dispatchers.IO) {
            LogHelper.getInstance().initialize(this@ColaApplication)
        }
        // Network monitoring starts last, after logging and the view-model store exist.
        registerNetwork()
        // Creates FavoritesViewModel eagerly in the app store, so it already exists when the first
        // screen asks for it.
        createViewModel<FavoritesViewModel>()
    }

    /**
     * Fetches the popup and splash images for this and the next start.
     */
    private fun loadPopImages() {
        // KEEP drops this request while a pop_images job is pending or running, so repeated starts
        // do not queue duplicates.
        WorkManager.getInstance(this).enqueueUniqueWork(
            "pop_images", ExistingWorkPolicy.KEEP, OneTimeWorkRequest.from(GetPopImagesWorker::class.java)
        )
    }

    override fun attachBaseContext(base: Context) {
        // Wrapping the base context lets resources resolve in the chosen locale from the very
        // first lookup.
        super.attachBaseContext(LocaleUtils.wrapContext(base))
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Utils is re-initialized with a freshly wrapped context, so the chosen locale survives a
        // configuration change.
        Utils.init(LocaleUtils.wrapContext(this@ColaApplication))
    }

    override fun onCreate() {
        super.onCreate()
        // This runs in every process, before the main-process check.
        LocaleUtils.applyLocale(this, LocaleUtils.getLocale(this))
        Log.w(TAG, "onCreate")
        if (isMainProcess()) initApplication()
    }

    /**
     * Updates isNetworkAvailable and refreshes the app-scoped LocationViewModel when a network
     * appears.
     */
    private inner class NetworkCallbackImpl : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) {
            super.onAvailable(network)
            Logger.i("NETWORK_INFO", "onAvailable")
            // Network callbacks arrive off the main thread. Launching on the Main scope moves the
            // refresh there, and the provider over the application returns the same
            // LocationViewModel each time.
            applicationScope.launch {
                ViewModelProvider(getApplication(), ViewModelProvider.AndroidViewModelFactory.getInstance(getApplication()))
                    .get(LocationViewModel::class.java)
                    .refresh()
            }
            // The flag is set before the launched refresh has run.
            isNetworkAvailable = true
        }

        override fun onBlockedStatusChanged(network: Network, blocked: Boolean) {
            super.onBlockedStatusChanged(network, blocked)
            Logger.i("NETWORK_INFO", "onBlockedStatusChanged")
        }

        override fun onCapabilitiesChanged(network: Network, networkCapabilities: NetworkCapabilities) {
            super.onCapabilitiesChanged(network, networkCapabilities)
            Logger.i("NETWORK_INFO", "onCapabilitiesChanged:$networkCapabilities")
            // Wi-Fi is checked first, so a network with both transports logs only WiFi. A network
            // with neither logs nothing.
            when {
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> Logger.d("NetworkType", "WiFi")
                networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> Logger.d("NetworkType", "Cellular")
            }
        }

        override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) {
            super.onLinkPropertiesChanged(network, linkProperties)
            Logger.i("NETWORK_INFO", "onLinkPropertiesChanged:$linkProperties")
        }

        override fun onLosing(network: Network, maxMsToLive: Int) {
            super.onLosing(network, maxMsToLive)
            Logger.i("NETWORK_INFO", "onLosing:$maxMsToLive")
        }

        override fun onLost(network: Network) {
            super.onLost(network)
            Logger.i("NETWORK_INFO", "onLost")
            // Any lost network clears the flag, whatever other networks remain, until the next
            // onAvailable.
            isNetworkAvailable = false
        }

        override fun onUnavailable() {
            super.onUnavailable()
            Logger.i("NETWORK_INFO", "onUnavailable")
        }
    }

    /**
     * Removing NOT_VPN lets VPN networks match the request too. A SecurityException, such as one
     * from a missing network-state permission, is printed and leaves monitoring off.
     */
    private fun registerNetwork() {
        networkCallback = NetworkCallbackImpl()
        try {
            val builder = NetworkRequest.Builder()
            builder.removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            connectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            connectivityManager?.registerNetworkCallback(builder.build(), networkCallback!!)
        } catch (e: SecurityException) {
            e.printStackTrace()
        }
    }
}
