/*
 * Sets up process-wide services when the app starts: a Room database, a preferences store, pinned
 * OkHttp clients, Retrofit APIs, a Socket.IO factory, notification channels and optional
 * diagnostics. attachBaseContext runs first and fixes the UI locale. onCreate may then end the
 * process; otherwise it creates channels, gives Coil its own image client, installs the crash
 * handler and flushes stored diagnostic events. The database, api and upload manager are lazy, so
 * the first caller builds them. Both HTTP clients are cached in fields and read the JWT from prefs
 * on every request.
 */
package com.drarevo.app

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.res.Configuration
import androidx.room.Room
import coil.Coil
import coil.ImageLoader
import com.google.gson.GsonBuilder
import com.drarevo.app.data.PrefsManager
import com.drarevo.app.data.api.CatalogUploadApi
import com.drarevo.app.data.api.IncomingTranslationItem
import com.drarevo.app.data.api.DrarevoApi
import com.drarevo.app.data.api.withoutHttpBodyLogging
import com.drarevo.app.data.local.AppDatabase
import com.drarevo.app.diagnostics.DiagnosticEventEntity
import com.drarevo.app.diagnostics.DiagnosticLifecycleTracker
import com.drarevo.app.diagnostics.DiagnosticTree
import com.drarevo.app.diagnostics.DiagnosticUploadManager
import com.drarevo.app.security.TokenAuthenticator
import io.socket.client.IO
import io.socket.client.Socket
import java.net.URI
import java.util.Locale
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import okhttp3.Authenticator
import okhttp3.CertificatePinner
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import timber.log.Timber

class DrarevoApp : Application() {

    companion object {
        /**
         * Derived from STATIC_BASE_URL on every read, so the two always change together. A root R
         * gives R/api/v1/, and the trailing slash lets Retrofit resolve relative endpoint paths
         * under it.
         */
        val BASE_URL: String
            get() = "$STATIC_BASE_URL/api/v1/"
        /**
         * Read from the drarevo.backend system property at each access; the built-in root is used
         * when the property is unset.
         */
        val STATIC_BASE_URL: String
            get() = System.getProperty("drarevo.backend") ?: "https://crm.backend.example"
    }

    val prefs by lazy { PrefsManager(this) }

    /**
     * Room runs the listed migrations as a chain, so a version 5 database goes 5→6, 6→7 and on
     * through 18→19. A stored version with no path here makes Room throw on first open instead of
     * rebuilding the database.
     */
    val database by lazy {
        Room.databaseBuilder(
            this,
            AppDatabase::class.java,
            "drarevo-db"
        ).addMigrations(AppDatabase.MIGRATION_2_3, AppDatabase.MIGRATION_3_4, AppDatabase.MIGRATION_4_5, AppDatabase.MIGRATION_5_6, AppDatabase.MIGRATION_6_7, AppDatabase.MIGRATION_7_8, AppDatabase.MIGRATION_8_9, AppDatabase.MIGRATION_9_10, AppDatabase.MIGRATION_10_11, AppDatabase.MIGRATION_11_12, AppDatabase.MIGRATION_12_13, AppDatabase.MIGRATION_13_14, AppDatabase.MIGRATION_14_15, AppDatabase.MIGRATION_15_16, AppDatabase.MIGRATION_16_17, AppDatabase.MIGRATION_17_18, AppDatabase.MIGRATION_18_19).build()
    }

    /**
     * SupervisorJob keeps one failed launch from cancelling the others; work runs on the IO
     * dispatcher for the life of the process.
     */
    private val applicationScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * One random id per process, shared by the diagnostic tree, the upload manager and the request
     * headers so their records can be matched.
     */
    val diagnosticsSessionId: String = UUID.randomUUID().toString()

    /**
     * First access also forces the database and api lazies, which builds the shared OkHttp client.
     */
    val diagnosticUploadManager by lazy {
        DiagnosticUploadManager(
            dao = database.diagnosticEventDao(),
            api = api,
            prefs = prefs,
            sessionId = diagnosticsSessionId
        )
    }

    /**
     * Each is built on first use by its getter and reused afterwards.
     */
    private var okHttpClient: OkHttpClient? = null
    private var imageHttpClient: OkHttpClient? = null

    override fun onCreate() {
        super.onCreate()

        // Checked before anything else is set up, so a positive result ends the process with
        // status 0 before channels, Coil or the crash handler exist.
        if (com.drarevo.app.security.SecurityGuard.isThreatDetected(this)) {
            kotlin.system.exitProcess(0)
        }

        createNotificationChannel()
        initCoil()
        installCrashHandler()

        // Flush pending diagnostic events
        applicationScope.launch {
            // Runs on the IO scope so startup is not blocked; any exception is swallowed, so a
            // network or database failure cannot crash startup.
            try { diagnosticUploadManager.flush() } catch (_: Exception) {}
        }

        if (BuildConfig.DIAGNOSTICS_ENABLED) {
            // Log calls and activity lifecycle events are captured into the diagnostic table only
            // when diagnostics are enabled in the build.
            Timber.plant(DiagnosticTree(database.diagnosticEventDao(), diagnosticsSessionId))
            registerActivityLifecycleCallbacks(DiagnosticLifecycleTracker())
        }
    }

    /**
     * Installs a global crash handler that writes a synchronous (runBlocking) diagnostic event
     * to the DB before delegating to the previously installed handler.
     */
    private fun installCrashHandler() {
        // Captured before being replaced so the earlier handler still runs afterwards.
        val previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            try {
                // runBlocking makes the insert finish before control passes on, because the
                // process may end once the previous handler runs.
                runBlocking(Dispatchers.IO) {
                    val dao = database.diagnosticEventDao()
                    dao.insert(
                        DiagnosticEventEntity(
                            id = UUID.randomUUID().toString(),
                            ts = System.currentTimeMillis(),
                            category = "CRASH",
                            level = "FATAL",
                            sourceLocation = throwable.stackTrace.firstOrNull()
                                ?.let { "${it.fileName}:${it.lineNumber}" } ?: "unknown",
                            message = (throwable.message ?: throwable.javaClass.simpleName)
                                .take(500),
                            sent = false
                        )
                    )
                }
            } catch (_: Exception) {
                // Never crash inside crash handler
            }
            // Reached even when the insert failed; skipped when no handler had been set before.
            previousHandler?.uncaughtException(thread, throwable)
        }
    }

    /**
     * Runs before onCreate, while the base context is not yet attached, so PrefsManager is built
     * from base rather than through the lazy prefs.
     */
    override fun attachBaseContext(base: Context) {
        val prefs = PrefsManager(base)
        // A saved choice wins. Otherwise the device language is matched against the supported
        // codes: de stays de, while ga becomes en. The result is saved, so later launches skip
        // detection.
        val lang = prefs.appLanguage ?: run {
            val deviceLang = Locale.getDefault().language
            val supported = setOf("ar","az","be","bg","bn","bs","ca","cs","da","de","el","en","es","et","eu","fa","fi","fr","he","hi","hr","hu","hy","id","it","ja","ka","kk","ko","lt","lv","mk","mn","ms","nl","no","pl","pt","ro","ru","sk","sl","sq","sr","sv","sw","th","tl","tr","uk","uz","vi","zh")
            val detected = if (deviceLang in supported) deviceLang else "en"
            prefs.appLanguage = detected
            detected
        }
        // The configuration is copied with only its locale changed, and the derived context
        // becomes the application's base for resources.
        val config = Configuration(base.resources.configuration)
        config.setLocale(Locale(lang))
        super.attachBaseContext(base.createConfigurationContext(config))
    }

    private fun initCoil() {
        // Coil gets the image client, which sends credentials only to the backend host, instead of
        // the shared API client.
        Coil.setImageLoader {
            ImageLoader.Builder(this)
                .okHttpClient(getImageHttpClient())
                .build()
        }
    }

    val api: DrarevoApi by lazy {
        createApi()
    }

    // Client without HTTP body logging, used for catalog uploads
    val catalogUploadApi: CatalogUploadApi by lazy {
        createCatalogUploadApi(getOkHttpClient().withoutHttpBodyLogging())
    }

    /**
     * Same lenient Gson and base URL as createApi; only the client passed in differs.
     */
    private fun createCatalogUploadApi(client: OkHttpClient): CatalogUploadApi {
        return Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create(GsonBuilder().setLenient().create()))
            .build()
            .create(CatalogUploadApi::class.java)
    }

    // Flow of incoming translations
    val newTranslationFlow = MutableSharedFlow<IncomingTranslationItem>(extraBufferCapacity = 10)

    /**
     * Reuses the shared client for polling and WebSocket traffic, so pins, headers and the
     * authenticator apply. The token also goes in the handshake auth map, and only the websocket
     * transport is allowed.
     */
    fun getSocket(token: String): Socket {
        val client = getOkHttpClient()
        val opts = IO.Options().apply {
            callFactory = client
            webSocketFactory = client
            auth = mapOf("token" to token)
            transports = arrayOf("websocket")
        }
        // The namespace is appended to STATIC_BASE_URL, not BASE_URL, so /api/v1 is not part of
        // the socket address.
        return IO.socket(URI.create("$STATIC_BASE_URL/dashboard"), opts)
    }

    fun getAppBaseUrl(): String = BASE_URL

    /**
     * Called on every start. Re-creating an existing channel id only updates its name and
     * description, so importance or sound changes made by the user are kept.
     */
    private fun createNotificationChannel() {
        // Escalation channel — high priority, with sound
        val escalationChannel = NotificationChannel(
            "escalation",
            getString(R.string.notification_channel_escalation_name),
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = getString(R.string.notification_channel_escalation_desc)
        }
        val manager = getSystemService(NotificationManager::class.java)!!
        manager.createNotificationChannel(escalationChannel)

        // Keyword channel — high priority, with sound
        val keywordChannel = NotificationChannel(
            "keyword_alert",
            getString(R.string.notification_channel_keyword_name),
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = getString(R.string.notification_channel_keyword_desc)
        }
        manager.createNotificationChannel(keywordChannel)

        // Translations channel — high priority, sound + vibration
        val translationsChannel = NotificationChannel(
            "translations",
            "Переводы",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Переводы входящих сообщений"
            enableVibration(true)
            setShowBadge(true)
        }
        manager.createNotificationChannel(translationsChannel)

        // Gateway status channel
        val gatewayStatusChannel = NotificationChannel(
            "gateway_status",
            "Статус шлюза",
            NotificationManager.IMPORTANCE_HIGH
        ).apply {
            description = "Уведомления об отключении или нестабильности WhatsApp шлюза"
        }
        manager.createNotificationChannel(gatewayStatusChannel)
    }

    /**
     * A new HttpLoggingInterceptor is created on every call.
     */
    private fun getBaseOkHttpClientBuilder(): OkHttpClient.Builder {
        // Returns a fresh builder on each call, so each client can add its own interceptors and
        // authenticator without affecting the other.
        val logging = HttpLoggingInterceptor().apply {
            // Bodies carry credentials and tokens: logged only in a debug build.
            level = if (BuildConfig.DEBUG) HttpLoggingInterceptor.Level.BODY else HttpLoggingInterceptor.Level.NONE
        }

        // SPKI pins: primary + backup
        val certificatePinner = CertificatePinner.Builder()
            .add("api.pinned.example", "sha256/fRneQxvPCzLkJ4uQLa0XkUImFe4mWjmtM8dzaXXqhO0=")
            .add("api.pinned.example", "sha256/brzvtCELCIZUo4sD/qPX0ccRtPsd3DY6RfmxpOU9oB4=")
            .build()

        // The pinner checks only the listed host, so connections to other hosts, such as external
        // images, are not pinned. Both clients get 30 second connect and read timeouts.
        return OkHttpClient.Builder()
            .certificatePinner(certificatePinner)
            .addInterceptor(logging)
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(30, TimeUnit.SECONDS)
    }

    private fun getOkHttpClient(): OkHttpClient {
        if (okHttpClient != null) return okHttpClient!!

        // The token is read from prefs per request, so a refreshed or cleared token takes effect
        // without rebuilding the client. With no token, the request goes out without
        // Authorization.
        val authInterceptor = Interceptor { chain ->
            val original: Request = chain.request()
            val requestBuilder = original.newBuilder()
                .header("Content-Type", "application/json")

            prefs.jwtToken?.let { token ->
                requestBuilder.header("Authorization", "Bearer $token")
            }

            chain.proceed(requestBuilder.build())
        }

        val builder = getBaseOkHttpClientBuilder().addInterceptor(authInterceptor)

        if (BuildConfig.DIAGNOSTICS_ENABLED) {
            // Added after the auth interceptor. The log line carries the method, path and status
            // but not the query string.
            builder.addInterceptor(Interceptor { chain ->
                val requestId = UUID.randomUUID().toString()
                val request = chain.request().newBuilder()
                    .header("X-VibeUP-Session-Id", diagnosticsSessionId)
                    .header("X-VibeUP-Request-Id", requestId)
                    .build()
                val startedAt = System.currentTimeMillis()
                val response = chain.proceed(request)
                // Wall-clock milliseconds around proceed: a start at 1000 and a return at 1250
                // logs durationMs=250.
                val elapsed = System.currentTimeMillis() - startedAt
                Timber.tag("HTTP").d(
                    "${request.method} ${request.url.encodedPath} code=${response.code} durationMs=${elapsed} requestId=$requestId"
                )
                response
            })
        }

        // OkHttp asks the authenticator when a response demands credentials; the request it
        // returns is retried, and a null ends the attempt.
        okHttpClient = builder
            .authenticator(TokenAuthenticator(prefs, this))
            .build()

        return okHttpClient!!
    }

    /**
     * A separate OkHttpClient for Coil, with an auth interceptor.
     */
    private fun getImageHttpClient(): OkHttpClient {
        if (imageHttpClient != null) return imageHttpClient!!

        val authInterceptor = Interceptor { chain ->
            val original = chain.request()
            // Images from other hosts pass through unchanged, so the JWT is attached only for the
            // backend host.
            if (!isBackendHost(original.url)) {
                return@Interceptor chain.proceed(original)
            }
            val requestBuilder = original.newBuilder()
            prefs.jwtToken?.let { token ->
                requestBuilder.header("Authorization", "Bearer $token")
            }
            chain.proceed(requestBuilder.build())
        }

        val tokenAuthenticator = TokenAuthenticator(prefs, this)

        // Returning null for foreign hosts makes OkHttp hand back their challenge response without
        // ever calling TokenAuthenticator.
        imageHttpClient = getBaseOkHttpClientBuilder()
            .addInterceptor(authInterceptor)
            .authenticator(Authenticator { route, response ->
                if (isBackendHost(response.request.url)) {
                    tokenAuthenticator.authenticate(route, response)
                } else {
                    null
                }
            })
            .build()

        return imageHttpClient!!
    }

    /**
     * Compares host names only, ignoring case, port and scheme, and parses both base URLs on each
     * call.
     */
    private fun isBackendHost(url: HttpUrl): Boolean {
        val host = url.host
        return host.equals(STATIC_BASE_URL.toHttpUrl().host, ignoreCase = true) ||
            host.equals(BASE_URL.toHttpUrl().host, ignoreCase = true)
    }

    /**
     * Lenient Gson accepts slightly malformed JSON, such as unquoted names, instead of failing the
     * call.
     */
    private fun createApi(): DrarevoApi {
        val client = getOkHttpClient()

        val gson = GsonBuilder().setLenient().create()

        val retrofit = Retrofit.Builder()
            .baseUrl(BASE_URL)
            .client(client)
            .addConverterFactory(GsonConverterFactory.create(gson))
            .build()

        return retrofit.create(DrarevoApi::class.java)
    }
}
