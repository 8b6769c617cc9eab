/*
 * Connects app calls to the SDK manager: init starts SDK initialization and listens for status
 * changes, login either restores a cached session or runs an SDK login, and trackEvent sends,
 * queues or rejects each event depending on state. Every mutable field is guarded by lock, while
 * SDK calls run on a single-threaded coroutine scope outside the lock. Events queued while the SDK
 * is not ready or a login is pending are flushed when initialization succeeds or a login
 * completes. loginGeneration stamps each login request so that results from a superseded login are
 * discarded and the newest pending one is retried.
 */
package pulu.provider

import android.content.Context
import android.util.Log
import com.zalnelor.sdk.PuluSdkManager
import com.zalnelor.sdk.bean.InitStatus
import com.zalnelor.sdk.bean.ListenableValue
import identity.EqidProvider
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

object SdkBridge {
    /**
     * An event that has passed validation: a trimmed, non-empty id and parameters already
     * converted to strings.
     */
    private data class Event(
        val id: String,
        val parameters: Map<String, String>,
    )

    /**
     * generation is the loginGeneration value when login created the request; launchPendingLogin
     * compares it with the current pendingLogin to detect that a newer login replaced this one.
     */
    private data class LoginRequest(
        val partnerUserId: String,
        val userId: String,
        val generation: Long,
    )

    /**
     * AVAILABLE comes only from InitSucs with a valid pid, and UNAVAILABLE from InitSucs without
     * one. FAILED comes from InitErr or from a throwing init call. trackEvent queues events in
     * UNCONFIGURED, INITIALIZING and AVAILABLE, and rejects them in UNAVAILABLE and FAILED.
     */
    private enum class State {
        UNCONFIGURED,
        INITIALIZING,
        AVAILABLE,
        UNAVAILABLE,
        FAILED,
    }

    private const val LOG_TAG = "PuluSdkManager"
    private const val MAX_QUEUE_SIZE = 100
    /**
     * Passed as the safety window to CachedSession.isValidFor, both when loading a cached session
     * and when accepting a fresh login result.
     */
    private const val CACHE_SAFETY_WINDOW_SECONDS = 60L

    /**
     * Guards eventQueue and every var below; SDK calls are made after leaving it.
     */
    private val lock = Any()
    /**
     * SupervisorJob keeps one failing coroutine from cancelling the others. One at a time, so events
     * reach the SDK in the order they were submitted.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default.limitedParallelism(1))
    /**
     * Kept at most MAX_QUEUE_SIZE long by enqueueEvent; emptied by flushQueue and logout.
     */
    private val eventQueue = ArrayList<Event>()
    /**
     * One listener instance, added to the SDK status value at most once, as tracked by
     * listenerRegistered.
     */
    private val initListener = InitStatusListener()

    private var appContext: Context? = null
    private var sessionStorage: PuluSdkProvider? = null
    private var cacheStore: CacheStore? = null
    /**
     * In-memory session; loadCachedSession falls back to cacheStore when this is null.
     */
    private var cachedSession: CachedSession? = null
    private var pendingLogin: LoginRequest? = null
    /**
     * Partner id of the session in use; launchPendingLogin drops a pending request for this same
     * id instead of logging in again.
     */
    private var currentPartnerUserId: String? = null
    /**
     * Stops a second SDK login from starting while one runs; a request made meanwhile waits in
     * pendingLogin and is retried when the running one ends.
     */
    private var loginInFlight = false
    /**
     * Incremented by both login and logout, so a finished login whose generation no longer matches
     * pendingLogin is ignored.
     */
    private var loginGeneration = 0L
    private var listenerRegistered = false
    /**
     * Set when this object asks the SDK to initialize; reset on InitErr or a throwing init call so
     * that a later init can try again.
     */
    private var initStarted = false
    private var loginRequested = false
    /**
     * Between login and logout, loginRequested is true and loginReady becomes true once that login
     * has a valid session.
     */
    private var loginReady = false
    private var state = State.UNCONFIGURED

    // Events may be sent only once a requested login has completed.
    private fun isAvailable(): Boolean {
        return state == State.AVAILABLE && (!loginRequested || loginReady)
    }

    private fun log(message: String) {
    }

    /**
     * Can be called more than once: storage, the cache store and the listener are created only the
     * first time. The SDK init call is made only when the SDK reports neither success nor work in
     * progress and no earlier call from here is pending.
     */
    fun init(context: Context) {
        val providerContext = context.applicationContext
        EqidProvider.init(providerContext)
        log("initialize requested: pid=YOUR_PULU_PID")
        scope.launch {
            val manager = PuluSdkManager.getInstance()
            val initValue = manager.initValue
            val statusToApply: InitStatus?
            val sessionProvider: PuluSdkProvider
            val shouldInitialize: Boolean

            synchronized(lock) {
                appContext = providerContext
                val storage = sessionStorage ?: PuluSdkProvider(providerContext).also {
                    sessionStorage = it
                }
                sessionProvider = storage
                if (cacheStore == null) {
                    cacheStore = CacheStore(providerContext)
                }
                if (!listenerRegistered) {
                    initValue.addListener(initListener)
                    listenerRegistered = true
                }

                // A status that is already success or in progress is applied below instead of
                // starting another initialization.
                val status = initValue.data
                val alreadyReady = status is InitStatus.InitSucs
                val alreadyInitializing = status is InitStatus.Initing
                shouldInitialize = !alreadyReady && !alreadyInitializing && !initStarted
                if (shouldInitialize) {
                    state = State.INITIALIZING
                    initStarted = true
                }
                statusToApply = status.takeIf { alreadyReady || alreadyInitializing }
            }

            // Applied outside the lock because onInitStatus takes the lock itself and may go on to
            // launch a login and flush the queue.
            if (statusToApply is InitStatus.InitSucs) {
                onInitStatus(statusToApply)
            } else if (statusToApply is InitStatus.Initing) {
                synchronized(lock) {
                    state = State.INITIALIZING
                    log("initialize already in progress")
                }
            } else if (shouldInitialize) {
                try {
                    manager.init(sessionProvider, sessionProvider)
                    log("initialize call submitted")
                } catch (t: Throwable) {
                    // Resetting initStarted lets a later init call retry, and FAILED makes
                    // trackEvent reject events until a new status arrives.
                    synchronized(lock) {
                        initStarted = false
                        state = State.FAILED
                    }
                    logError("initialize call failed", t)
                }
            }
        }
    }

    /**
     * Each call bumps loginGeneration and clears loginReady, so events queue until this login is
     * ready. For example, "  abc  " is trimmed to "abc", while a blank id returns with no state
     * change.
     */
    fun login(partnerUserId: String, userId: String?) {
        val normalizedPartnerUserId = partnerUserId.trim()
        if (normalizedPartnerUserId.isEmpty()) {
            log("login rejected: empty partner user id")
            return
        }
        log("login requested: partnerUserId=${normalizedPartnerUserId.maskId()}")
        // A null userId becomes an empty string in the login attach data.
        val normalizedUserId = userId?.trim().orEmpty()

        var cacheHit: CachedSession? = null
        synchronized(lock) {
            loginGeneration += 1L
            loginRequested = true
            loginReady = false
            pendingLogin = null

            // A cache hit makes the login ready at once, with no SDK call.
            cacheHit = loadCachedSession(normalizedPartnerUserId)
            if (cacheHit != null) {
                currentPartnerUserId = normalizedPartnerUserId
                loginReady = true
            } else {
                // On a miss, the stale session is cleared from memory, the store and
                // sessionStorage; this also nulls currentPartnerUserId so launchPendingLogin will
                // not skip the new request.
                clearCache()
                pendingLogin = LoginRequest(
                    partnerUserId = normalizedPartnerUserId,
                    userId = normalizedUserId,
                    generation = loginGeneration,
                )
            }
        }

        if (cacheHit == null) {
            log("login cache miss or expired: partnerUserId=${normalizedPartnerUserId.maskId()}")
            // If the SDK is not AVAILABLE yet, launchPendingLogin returns at once and onInitStatus
            // picks the request up after a successful init.
            launchPendingLogin()
        } else {
            log("login cache hit: partnerUserId=${normalizedPartnerUserId.maskId()}")
            flushQueue()
        }
    }

    /**
     * Bumping loginGeneration makes any running login's result be ignored, and queued events are
     * discarded rather than sent.
     */
    fun logout() {
        log("logout requested")
        synchronized(lock) {
            loginGeneration += 1L
            loginRequested = false
            loginReady = false
            pendingLogin = null
            loginInFlight = false
            eventQueue.clear()
            clearCache()
        }
    }

    /**
     * Returns true when the event was sent or queued. Returns false for a blank id, an unsupported
     * parameter, or an UNAVAILABLE or FAILED SDK.
     */
    fun trackEvent(eventId: String, parameters: Map<String, Any?>): Boolean {
        val normalizedEventId = eventId.trim()
        if (normalizedEventId.isEmpty()) {
            log("event rejected: empty event id")
            return false
        }
        val safeParameters = parameters.toStringParameters()
        if (safeParameters == null) {
            log("event rejected: unsupported parameters, eventId=$normalizedEventId")
            return false
        }
        val event = Event(id = normalizedEventId, parameters = safeParameters)

        val acceptedForSend: Boolean
        val reason: String
        synchronized(lock) {
            when {
                isAvailable() -> {
                    acceptedForSend = true
                    reason = "sending"
                }
                // Reaching here with AVAILABLE means a login was requested but is not ready yet.
                state == State.AVAILABLE || state == State.UNCONFIGURED || state == State.INITIALIZING -> {
                    enqueueEvent(event)
                    acceptedForSend = false
                    reason = "queued"
                }
                else -> {
                    acceptedForSend = false
                    reason = "rejected: SDK unavailable"
                }
            }
        }

        when {
            acceptedForSend -> {
                log("event accepted: $reason eventId=$normalizedEventId")
                submitEvent(event)
            }
            reason == "queued" -> {
                log("event queued: eventId=$normalizedEventId, queueSize=${eventQueue.size}")
            }
            else -> {
                log("event rejected: SDK unavailable, eventId=$normalizedEventId")
            }
        }
        return acceptedForSend || reason == "queued"
    }

    // Drops the oldest event once the queue is full.
    private fun enqueueEvent(event: Event) {
        // With 100 events queued, the 101st removes index 0 before being added, so the size stays
        // at 100.
        if (eventQueue.size >= MAX_QUEUE_SIZE) eventQueue.removeAt(0)
        eventQueue.add(event)
    }

    /**
     * Takes a copy and clears the queue inside the lock, then submits outside it, so each event is
     * queued or sent but not both.
     */
    private fun flushQueue() {
        val events = synchronized(lock) {
            if (!isAvailable() || eventQueue.isEmpty()) return
            eventQueue.toList().also { eventQueue.clear() }
        }
        log("flushing events: count=${events.size}")
        events.forEach(::submitEvent)
    }

    private fun submitEvent(event: Event) {
        // Without a context stored by init, the event is dropped.
        val context = synchronized(lock) { appContext } ?: return
        scope.launch {
            try {
                // A null trackTool makes the call a no-op rather than an error.
                PuluSdkManager.getInstance().trackTool?.track(context, event.id, event.parameters)
                log("event submitted: eventId=${event.id}")
            } catch (t: Throwable) {
                logError("event SDK call failed: eventId=${event.id}", t)
            }
        }
    }

    /**
     * Reached from the status listener and from init when the SDK already reports success.
     */
    private fun onInitStatus(status: InitStatus) {
        log("initialize status: ${status.javaClass.simpleName}")
        val available: Boolean
        synchronized(lock) {
            state = when (status) {
                is InitStatus.InitSucs ->
                    if (status.initResult.isPidValid) State.AVAILABLE else State.UNAVAILABLE
                is InitStatus.InitErr -> State.FAILED
                is InitStatus.Initing -> State.INITIALIZING
                else -> State.UNCONFIGURED
            }
            // Only an error resets initStarted; an invalid pid leaves it set, so init will not
            // start the SDK again.
            if (status is InitStatus.InitErr) initStarted = false
            available = state == State.AVAILABLE
        }
        if (available) {
            log("initialize success: SDK available")
            // The pending login is launched before flushing; flushQueue sends only when no login
            // is requested or it is already ready, as after a cache hit.
            launchPendingLogin()
            flushQueue()
        } else {
            log("initialize unavailable: status=$status")
        }
    }

    /**
     * Starts at most one SDK login for the current pendingLogin, and only while state is
     * AVAILABLE.
     */
    private fun launchPendingLogin() {
        val request = synchronized(lock) {
            if (state != State.AVAILABLE || loginInFlight) return
            val pending = pendingLogin ?: return
            if (currentPartnerUserId == pending.partnerUserId) {
                pendingLogin = null
                return
            }
            loginInFlight = true
            pending
        }

        scope.launch {
            // The attach JSON carries the eqid, the caller's user id and a fixed service type.
            val attach = JSONObject(
                mapOf(
                    "eqid" to EqidProvider.Companion.eqid(),
                    "id" to request.userId,
                    "service_type" to "yuebao",
                ),
            ).toString()
            // A thrown exception and a null loginTool both leave result null.
            val result = runCatching {
                PuluSdkManager.getInstance().loginTool?.login(request.partnerUserId, attach)
            }.getOrElse {
                logError("login SDK call failed: partnerUserId=${request.partnerUserId.maskId()}", it)
                null
            }
            if (result == null) {
                log("login failed: partnerUserId=${request.partnerUserId.maskId()}")
            }

            var success = false
            var shouldRetry = false
            synchronized(lock) {
                loginInFlight = false
                val active = pendingLogin
                when {
                    // A newer login replaced this one while it was running.
                    active?.generation != request.generation -> shouldRetry = active != null
                    // A failed login keeps pendingLogin, so a later successful init status
                    // launches it again.
                    result == null -> Unit
                    else -> {
                        val session = CachedSession(
                            partnerUserId = request.partnerUserId,
                            userId = result.userId.toString(),
                            benefitType = result.benefitType,
                            expireTime = result.expireTime,
                        )
                        // The session is kept only if isValidFor accepts it for this partner id at
                        // the current time with the 60 second window.
                        if (session.isValidFor(request.partnerUserId, currentTimeSeconds(), CACHE_SAFETY_WINDOW_SECONDS)) {
                            cachedSession = session
                            currentPartnerUserId = request.partnerUserId
                            loginReady = true
                            pendingLogin = null
                            cacheStore?.save(session)
                            sessionStorage?.setUser(session.userId, session.benefitType)
                            success = true
                            log(
                                "login success: partnerUserId=${request.partnerUserId.maskId()}, " +
                                    "expireTime=${session.expireTime}, benefitType=${session.benefitType}",
                            )
                        } else {
                            log("login result expired or invalid: partnerUserId=${request.partnerUserId.maskId()}")
                            // Clears any cached session while keeping pendingLogin, so the request
                            // stays eligible for a retry.
                            clearCache()
                        }
                    }
                }
            }
            // Runs outside the lock because launchPendingLogin and flushQueue both take it
            // themselves.
            if (shouldRetry) launchPendingLogin() else if (success) flushQueue()
        }
    }

    /**
     * Callers hold lock; clears the in-memory session, the partner id, the stored user in
     * sessionStorage and the persisted cache together.
     */
    private fun clearCache() {
        cachedSession = null
        currentPartnerUserId = null
        sessionStorage?.resetUserId()
        cacheStore?.clear()
    }

    private fun loadCachedSession(partnerUserId: String): CachedSession? {
        // Memory first, then the persisted store; a valid session is then kept in memory and
        // pushed to sessionStorage.
        val session = cachedSession ?: cacheStore?.load()
        if (session == null || !session.isValidFor(partnerUserId, currentTimeSeconds(), CACHE_SAFETY_WINDOW_SECONDS)) {
            if (session != null) {
                log("cache expired or account mismatch: partnerUserId=${partnerUserId.maskId()}")
                clearCache()
            } else {
                log("cache empty: partnerUserId=${partnerUserId.maskId()}")
            }
            return null
        }
        cachedSession = session
        sessionStorage?.setUser(session.userId, session.benefitType)
        return session
    }

    private fun currentTimeSeconds(): Long = System.currentTimeMillis() / 1000L

    /**
     * Rejects the whole map if any key is blank or any value is not a String, Number or Boolean,
     * including null. For example, {"n": 3, "ok": true} becomes {"n": "3", "ok": "true"}, while
     * {"x": null} gives null. LinkedHashMap keeps the caller's key order.
     */
    private fun Map<String, Any?>.toStringParameters(): Map<String, String>? {
        val result = LinkedHashMap<String, String>(size)
        for ((key, value) in this) {
            if (key.trim().isEmpty()) return null
            val converted = when (value) {
                is String -> value
                is Number, is Boolean -> value.toString()
                else -> return null
            }
            result[key] = converted
        }
        return result
    }

    /**
     * "abcdef" becomes "a***f"; any id of two characters or fewer becomes "**".
     */
    private fun String.maskId(): String {
        if (length <= 2) return "**"
        return take(1) + "***" + takeLast(1)
    }

    private fun logError(message: String, throwable: Throwable) {
        Log.e(LOG_TAG, message, throwable)
    }

    /**
     * Forwards each non-null status to onInitStatus; null values are ignored.
     */
    private class InitStatusListener : ListenableValue.IValueListener<InitStatus> {
        override fun onValueChanged(old: InitStatus?, value: InitStatus?) {
            value?.let(SdkBridge::onInitStatus)
        }
    }
}
