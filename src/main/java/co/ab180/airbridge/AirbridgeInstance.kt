/*
 * Wires the SDK's components together through a Koin container and switches them on and off as one
 * unit. init starts a container that holds only the application and the config. If the config
 * enables the SDK, init then loads a second module of singletons and may start purchase tracking
 * and general tracking. enableSDK and disableSDK flip an atomic flag and load or unload that
 * module, closing each bound Closeable on the way down. The start and stop tracking methods do
 * nothing while the SDK is disabled, and they log and return when the requested state already
 * holds.
 */
package co.ab180.airbridge

import android.app.Application
import android.content.Context
import co.ab180.airbridge.internal.AirbridgeTracker
import co.ab180.airbridge.internal.AirbridgeTrackerImpl
import co.ab180.airbridge.internal.DeeplinkHandler
import co.ab180.airbridge.internal.Dispatcher
import co.ab180.airbridge.internal.DispatcherImpl
import co.ab180.airbridge.internal.HandlerRegistry
import co.ab180.airbridge.internal.HandlerRegistryImpl
import co.ab180.airbridge.internal.InAppPurchaseTracker
import co.ab180.airbridge.internal.InAppPurchaseTrackerImpl
import co.ab180.airbridge.internal.LifecycleController
import co.ab180.airbridge.internal.Logger
import co.ab180.airbridge.internal.SdkState
import co.ab180.airbridge.internal.SdkStateImpl
import co.ab180.airbridge.internal.TrackingController
import co.ab180.airbridge.internal.TrackingControllerImpl
import co.ab180.airbridge.internal.Tracker
import co.ab180.airbridge.internal.b0.AppSession
import co.ab180.airbridge.internal.b0.AppSessionImpl
import co.ab180.airbridge.internal.b0.EventQueue
import co.ab180.airbridge.internal.b0.EventQueueImpl
import co.ab180.airbridge.internal.c0.CustomDomains
import co.ab180.airbridge.internal.c0.EventSender
import co.ab180.airbridge.internal.c0.EventSenderImpl
import co.ab180.airbridge.internal.c0.Scheduler
import co.ab180.airbridge.internal.c0.SchedulerImpl
import co.ab180.airbridge.internal.c0.SessionTracker
import co.ab180.airbridge.internal.c0.SessionTrackerImpl
import co.ab180.airbridge.internal.data.user.UserRepository
import co.ab180.airbridge.internal.d0.a.EventDatabase
import co.ab180.airbridge.internal.d0.a.EventStore
import co.ab180.airbridge.internal.d0.a.EventStoreImpl
import co.ab180.airbridge.internal.d0.b.SdkInfoStore
import co.ab180.airbridge.internal.d0.b.SdkInfoStoreImpl
import co.ab180.airbridge.internal.f0.SdkInitializer
import co.ab180.airbridge.internal.signature.DelegatingSigner
import co.ab180.airbridge.internal.y.PurchaseObserver
import co.ab180.airbridge.internal.y.PurchaseObserverImpl
import co.ab180.airbridge.internal.y.PurchaseSource
import co.ab180.airbridge.internal.y.PurchaseSourceImpl
import org.koin.core.Koin
import org.koin.core.context.loadKoinModules
import org.koin.core.context.startKoin
import org.koin.core.context.unloadKoinModules
import org.koin.core.module.Module
import org.koin.dsl.binds
import org.koin.dsl.module
import java.io.Closeable
import java.io.IOException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

class AirbridgeInstance : AirbridgeInterface {
    /**
     * Every flip goes through getAndSet, so a repeated enableSDK or disableSDK sees the flag
     * already in the target state and returns at once.
     */
    private val sdkEnabled = AtomicBoolean(false)
    private val setUpDone = AtomicBoolean(false)
    private val counter = AtomicInteger(0)

    private val lifecycleController = LifecycleController()

    /**
     * init assigns this, so any method that reads koin before init throws
     * UninitializedPropertyAccessException.
     */
    lateinit var koin: Koin
        private set

    /**
     * Keeps the exact module that was loaded so stopKoinModules can unload it; it is null while
     * the SDK is disabled.
     */
    private var koinModule: Module? = null

    private fun startKoinModules() {
        val config: AirbridgeConfig = koin.get()

        // Types listed with binds are registered under each listed interface. Those that include
        // Closeable are the ones stopKoinModules closes through getAll<Closeable>.
        val module = module {
            single<SdkInfoStore> { SdkInfoStoreImpl() }
            single { EventDatabase(get()) }
            single<EventStore> { EventStoreImpl(get()) }
            single<EventQueue> { EventQueueImpl() }
            // Name and token come from the config that was resolved when this module was built,
            // not from a later lookup.
            single<AppSession> { AppSessionImpl(config.name, config.token, get()) }
            single { SchedulerImpl() } binds arrayOf(Scheduler::class, Closeable::class)
            single<EventSender> { EventSenderImpl() }
            single { SessionTrackerImpl() } binds arrayOf(SessionTracker::class, Closeable::class)
            single { CustomDomains(config.customDomains) }
            single { SdkStateImpl() } binds arrayOf(SdkState::class, UserRepository::class)
            single { HandlerRegistryImpl() } binds arrayOf(HandlerRegistry::class, Closeable::class)
            single<Dispatcher> { DispatcherImpl() }
            single { TrackingControllerImpl() } binds arrayOf(TrackingController::class, Closeable::class)
            single { InAppPurchaseTrackerImpl() } binds arrayOf(InAppPurchaseTracker::class, Closeable::class)
            single { AirbridgeTrackerImpl() } binds arrayOf(AirbridgeTracker::class, Tracker::class, Closeable::class)
            single { DeeplinkHandler() }
            single { PurchaseSourceImpl() } binds arrayOf(PurchaseSource::class, Closeable::class)
            single { PurchaseObserverImpl() } binds arrayOf(PurchaseObserver::class, Closeable::class)
        }

        koinModule = module
        koinModule?.let { loadKoinModules(it) }

        // Handlers come from the registry just loaded. stopKoinModules removes the same registry's
        // handlers before unloading, so the two calls stay paired.
        Logger.addHandlers(koin.get<HandlerRegistry>().handlers())

        setUp()
    }

    /**
     * setUpDone is never reset. After disableSDK followed by enableSDK, fresh singletons load, but
     * the buffer wipe, SdkInitializer and signer credentials are skipped.
     */
    private fun setUp() {
        // setUp should be done only once after initialization
        if (setUpDone.getAndSet(true)) return

        val config: AirbridgeConfig = koin.get()
        if (config.isResetEventBufferEnabled) {
            // Clear all buffered events from the database
            koin.get<EventDatabase>().writableDatabase.run {
                // A null where-clause makes SQLiteDatabase.delete remove every row of the table.
                delete("event", null, null)
                close()
            }
        }

        SdkInitializer.initialize(
            koin.get(),
            koin.get(),
            "2.27.0"
        )

        // Credentials reach the shared signer only when the config turns signing on; otherwise
        // they are left untouched.
        if (config.isSDKSignatureSecretEnabled) {
            DelegatingSigner.instance.setCredentials(config.secretId, config.secretKey)
        }
    }

    @Throws(IOException::class)
    private fun stopKoinModules() {
        // Closing and removing handlers must happen while the module is still loaded, because
        // afterwards these lookups would no longer resolve.
        koin.getAll<Closeable>().forEach { it.close() }
        Logger.removeHandlers(koin.get<HandlerRegistry>().handlers())

        koinModule?.let { unloadKoinModules(it) }
        koinModule = null
    }

    @Throws(IOException::class)
    override fun disableSDK() {
        // Returns when the SDK was already disabled. Otherwise the flag is cleared first, so the
        // tracking methods ignore calls while shutdown proceeds.
        if (sdkEnabled.getAndSet(false).not()) return

        // The lifecycle controller is told before the modules are torn down.
        lifecycleController.setEnabled(koin.get(), false)

        stopKoinModules()
    }

    override fun enableSDK() {
        if (sdkEnabled.getAndSet(true)) return
        lifecycleController.setEnabled(koin.get(), true)

        // The flag is already true here, so startInAppPurchaseTracking and startTracking below
        // pass their enabled checks.
        startKoinModules()
        val config: AirbridgeConfig = koin.get()

        if (config.isInAppPurchaseTrackingEnabled) {
            startInAppPurchaseTracking()
        }
        if (config.isAutoStartTrackingEnabled) {
            startTracking()
        } else {
            // Unlike init, enabling at runtime with auto-start off still prepares the tracker
            // without starting tracking.
            koin.get<AirbridgeTracker>().prepareWithoutTracking()
        }
    }

    /**
     * Returns null when no config is registered or it has no lifecycle integration.
     */
    fun getLifecycleIntegration(): AirbridgeLifecycleIntegration? =
        koin.getOrNull<AirbridgeConfig>()?.lifecycleIntegration

    override fun init(application: Application, config: AirbridgeConfig) {
        koin = startKoin {
            modules(
                module {
                    single<Application> { application }
                    single<Context> { application }
                },
                module {
                    single<AirbridgeConfig> { config }
                }
            )
        }.koin

        Logger.setLevel(config.logLevel)
        // The flag must be set before startKoinModules and the start calls, because each start
        // method returns early while it is false.
        sdkEnabled.set(config.isSdkEnabled)
        if (isSdkEnabled()) {
            startKoinModules()
            // In this branch the controller is set up after the module is loaded. In the disabled
            // branch it is set up with only the base container present.
            lifecycleController.setup(application, isSdkEnabled())

            if (config.isInAppPurchaseTrackingEnabled) {
                startInAppPurchaseTracking()
            }
            if (config.isAutoStartTrackingEnabled) {
                startTracking()
            }
        } else {
            lifecycleController.setup(application, isSdkEnabled())
        }
    }

    /**
     * Reports false whenever no AirbridgeTracker can be resolved, for example after disableSDK has
     * unloaded the module.
     */
    fun isInAppPurchaseTrackingStarted(): Boolean =
        koin.getOrNull<AirbridgeTracker>()?.isInAppPurchaseTracking() ?: false

    fun isSdkEnabled(): Boolean = sdkEnabled.get()

    /**
     * Like isInAppPurchaseTrackingStarted, this falls back to false when the tracker is not
     * loaded.
     */
    fun isTrackingStarted(): Boolean = koin.getOrNull<AirbridgeTracker>()?.isTracking() ?: false

    override fun startInAppPurchaseTracking() {
        if (!sdkEnabled.get()) return

        if (isInAppPurchaseTrackingStarted()) {
            Logger.log("Airbridge SDK already started in-app purchase tracking")
            return
        }

        koin.get<AirbridgeTracker>().startInAppPurchase()
    }

    override fun startTracking() {
        if (!sdkEnabled.get()) return

        if (isTrackingStarted()) {
            Logger.log("Airbridge SDK already started tracking")
            return
        }

        // The tracker starts before the controller, and stopTracking stops them in the same order.
        koin.get<AirbridgeTracker>().startTracking()
        koin.get<TrackingController>().start()
    }

    override fun stopInAppPurchaseTracking() {
        if (!sdkEnabled.get()) return

        if (!isInAppPurchaseTrackingStarted()) {
            Logger.log("Airbridge SDK already stopped in-app purchase tracking")
            return
        }

        // The early return above keeps stopInAppPurchase from being called when purchase tracking
        // is not running.
        koin.get<AirbridgeTracker>().stopInAppPurchase()
    }

    override fun stopTracking() {
        if (!sdkEnabled.get()) return

        if (!isTrackingStarted()) {
            Logger.log("Airbridge SDK already stopped tracking")
            return
        }

        koin.get<AirbridgeTracker>().stopTracking()
        koin.get<TrackingController>().stop()
    }
}
