package app.bridge

import android.content.ComponentName
import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.database.Cursor
import android.os.BaseBundle
import android.os.Bundle
import android.os.Looper
import android.util.Log
import android.util.SparseIntArray
import android.view.KeyEvent
import androidx.lifecycle.G_2
import androidx.lifecycle.I_2
import androidx.lifecycle.x_2
import androidx.work.impl.WorkDatabase
import androidx.work.impl.WorkDatabase_Impl
import app.callback.UnaryFunction
import app.net2.ResultMapper
import body.RequestBodies
import callbacks.ResizeCallback
import channels.ConfigEntry
import channels.KeyChannel
import channels.PlatformViewHandler
import channels.ResizeRequest
import channels.TouchEvent
import com.google.android.datatransport.cct.CctBackendFactory
import com.google.android.datatransport.runtime.backends.TransportBackendDiscovery
import com.google.android.gms.internal.measurement.J1_2
import com.google.android.gms.internal.measurement.l2_2
import connection.HttpCall
import connection.Streams
import core.KeyValuePair
import crash.CrashEventSink
import crashreport.CrashController
import crashreport.ResourceUtils
import events.EventReceiver
import events.UdpSocketHolder
import executor.MainThreadExecutor
import executor.TaskExecutorHolder
import future.SettableResult
import httpclient.HttpClient
import httpclient.HttpClientBuilder
import httpclient.HttpResponse
import httpclient.ResponseBody
import httpclient.UrlBuilder
import httpclient.WebUrl
import httputil.HttpUtil
import id.flutter.sdk.model.RemoteConfig
import id.flutter.sdk.model.Settings
import id.flutter.sdk.model.TelemetryInputModel
import id.flutter.sdk.model.TelemetryPingData
import id.flutter.sdk.model.TelemetryPingInputModel
import interceptors.SdkInterceptor
import io.flutter.plugin.platform.i_2
import io.flutter.plugin.platform.k_2
import io.flutter.plugin.platform.l_2
import io.flutter.view.h_2
import json.JsonAdapterFactory
import keys.AppLogger
import kotlinx.coroutines.withContext
import layout.DefaultPolicy
import media.MediaTypeParser
import messages.BinaryHandler
import messages.MessageChannel
import messages.MessageCodec
import messages.MessageHandler
import messages.ReplyHandler
import messaging.MessageReply
import net.DescriptorMapper
import net.HttpRequest
import persistence.FileStore
import persistence.ReportPersistence
import platformview.ViewCreationRequest
import registry.AppSettings
import request.RequestBuilder
import room.RoomQuery
import sdkcore.FetchSettingsBlock
import sdkcore.StackTraceTrimmer
import sdkcore.StreamSettingsReader
import serializer.SuspendMarker
import signatures.MethodSignature
import signatures.SignatureBuilder
import signatures.TypeInfo
import streams.CoroutineContext
import streams.MediaTypeHolder
import support.CreationExtras
import support.HandlerTask
import taskflow.PendingTask
import taskflow.TaskContinuation
import taskflow.TaskResult
import tasks.RetryTask
import text.MessageFormat
import textinput.CharacterCombiner
import trimming.TrimmingStrategy
import websocket.SocketExtensions
import websocket.WebSocketSession
import wire.CodedWriter
import wire.ExtendableMessage
import wire.FieldDescriptor
import wire.FieldSet
import wire.FieldType
import wire.NestedMessage
import work.ResultStatus
import work.SuccessResult
import work.TaskResultEvent
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.io.RandomAccessFile
import java.lang.reflect.InvocationTargetException
import java.nio.ByteBuffer
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.util.Arrays
import java.util.Collections
import java.util.Objects
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.locks.ReentrantLock

/**
 * Holds two untyped slots whose meaning depends on the constructor used; every method casts them
 * back, so each method only works on an instance built for it.
 */
class ServiceHub : ResultStatus, i_2, PlatformViewHandler, TaskContinuation, MediaTypeHolder, SuspendMarker,
    TrimmingStrategy, BinaryHandler, ReplyHandler {
    var first: Any? = null
    var second: Any? = null

    constructor()

    constructor(settings: AppSettings, className: String) {
        second = settings
        first = className
    }

    /**
     * The kind code picks which pair of objects fills the slots; any code not listed builds the
     * task-result pair and publishes the initial state at once.
     */
    constructor(kind: Int) {
        when (kind) {
            8 -> {
                first = LinkedHashMap<Any?, Any?>()
                second = LinkedHashMap<Any?, Any?>()
            }
            13 -> {
                val clientBuilder = HttpClientBuilder()
                val interceptor = SdkInterceptor()
                clientBuilder.interceptors.add(interceptor)
                first = HttpClient(clientBuilder)
                second = JsonAdapterFactory(AppSettings(27))
            }
            21 -> {
                val policy = DefaultPolicy.DEFAULT
                first = SparseIntArray()
                second = policy
            }
            25 -> {
                first = ReentrantLock()
                second = LinkedHashMap<Any?, Any?>()
            }
            else -> {
                first = x_2()
                second = SettableResult()
                // Publishes the initial state right away, so the settable result and the live
                // value start out agreeing.
                onTaskResult(ResultStatus.INITIAL_STATE)
            }
        }
    }

    /**
     * Argument order is the reverse of the slot order: the first parameter goes into second.
     */
    constructor(secondValue: Any?, firstValue: Any?) {
        this.first = firstValue
        this.second = secondValue
    }

    /**
     * The flag only selects this overload; it is never read.
     */
    constructor(firstValue: Any?, secondValue: Any?, flag: Boolean) {
        first = firstValue
        second = secondValue
    }

    constructor(store: QueryStore, factory: I_2, defaultCreationExtras: CreationExtras) {
        first = factory
        second = defaultCreationExtras
    }

    /**
     * Unity is checked first; when the Unity version resource is present, Flutter detection is
     * skipped.
     */
    constructor(holder: ContextHolder) {
        val context = holder.context as Context
        val resourceId = ResourceUtils.getResourceId("com.google.firebase.crashlytics.unity_version", "string", context)
        if (resourceId != 0) {
            first = "Unity"
            second = context.resources.getString(resourceId)
            Log.isLoggable("FirebaseCrashlytics", Log.VERBOSE)
        } else {
            // Flutter is recognised only by being able to open this asset; any IOException while
            // opening it leaves both slots null.
            if (context.assets != null) {
                try {
                    val stream: InputStream? = context.assets.open("flutter_assets/NOTICES.Z")
                    if (stream != null) {
                        stream.close()
                    }
                } catch (e: IOException) {
                    first = null
                    second = null
                    return
                }
                first = "Flutter"
                second = null
                Log.isLoggable("FirebaseCrashlytics", Log.VERBOSE)
            } else {
                first = null
                second = null
            }
        }
    }

    /**
     * Starts second at the first extension entry, or leaves it null when there are none, so
     * writeFieldsUpTo can begin without a separate priming step.
     */
    constructor(message: ExtendableMessage) {
        val iterator = message.extensions.fields.entrySet().iterator()
        this.first = iterator
        if (iterator.hasNext()) {
            this.second = iterator.next()
        }
    }

    /**
     * The swap happens under the live value's lock, so only the one call that moves it out of the
     * initial state posts the task to the main thread.
     */
    fun onTaskResult(state: J1_2) {
        val liveData = first as x_2
        var wasInitial = false
        synchronized(liveData.a) {
            wasInitial = liveData.d === x_2.i
            liveData.d = state
        }
        if (wasInitial) {
            val executorHolder = TaskExecutorHolder.getInstance()
            val task: HandlerTask = liveData.h
            val mainExecutor = executorHolder.delegate
            // Double-checked creation: the unlocked check skips the lock once the handler exists,
            // and the locked check stops two threads from both creating one.
            if (mainExecutor.mainHandler == null) {
                synchronized(mainExecutor.lock) {
                    if (mainExecutor.mainHandler == null) {
                        mainExecutor.mainHandler = MainThreadExecutor.createHandler(Looper.getMainLooper())
                    }
                }
            }
            mainExecutor.mainHandler.post(task)
        }
        // Only success and error events complete the settable result; any other state just updates
        // the live value.
        if (state is SuccessResult) {
            (second as SettableResult).set(state)
            return
        }
        if (state is TaskResultEvent) {
            (second as SettableResult).setException(state.error)
        }
    }

    /**
     * Grows the int table so that index is a valid slot, and fills new slots with -1. For example,
     * with no table and index 3 the size is max(3, 10) + 1 = 11; a size-10 table asked for index
     * 25 doubles to 20, then 40.
     */
    fun ensureCapacity(index: Int) {
        val array = first as IntArray?
        if (array == null) {
            first = IntArray(Math.max(index, 10) + 1)
            Arrays.fill(first as IntArray, -1)
        } else if (index >= array.size) {
            var length = array.size
            // Doubling runs until length passes index, so the new size is always greater than
            // index.
            while (length <= index) {
                length *= 2
            }
            first = IntArray(length)
            System.arraycopy(array, 0, first as IntArray, 0, array.size)
            val grown = first as IntArray
            Arrays.fill(grown, array.size, grown.size, -1)
        }
    }

    /**
     * Opens count empty (-1) slots at index by shifting later entries right. For example, index 2
     * and count 3 move the entry at 2 to 5, and every holder at position 2 or later also moves up
     * by 3.
     */
    fun insertGap(index: Int, count: Int) {
        val array = first as IntArray?
        if (array != null && index < array.size) {
            val end = index + count
            // The table must reach index + count before the shift so the copy has room.
            ensureCapacity(end)
            val current = first as IntArray
            // Entries that would pass the old end are dropped by the copy length; only size -
            // index - count of them are kept.
            System.arraycopy(current, index, current, end, current.size - index - count)
            Arrays.fill(current, index, end, -1)
            val holders = second as ArrayList<*>?
            if (holders != null) {
                // Walks the list from the end so changing positions never skips a holder.
                for (position in holders.size - 1 downTo 0) {
                    val holder = holders[position] as UdpSocketHolder
                    val start = holder.position
                    if (start >= index) {
                        holder.position = start + count
                    }
                }
            }
        }
    }

    /**
     * Deletes count slots starting at index by shifting later entries left and filling the vacated
     * tail with -1. Holders inside [index, index + count) are dropped, and later ones move down by
     * count.
     */
    fun removeRange(index: Int, count: Int) {
        val array = first as IntArray?
        if (array != null && index < array.size) {
            val end = index + count
            ensureCapacity(end)
            val current = first as IntArray
            System.arraycopy(current, end, current, index, current.size - index - count)
            Arrays.fill(current, current.size - count, current.size, -1)
            val holders = second as ArrayList<*>?
            if (holders != null) {
                // Walks backwards because removeAt shifts later elements down; a forward walk
                // would skip the one after each removal.
                for (position in holders.size - 1 downTo 0) {
                    val holder = holders[position] as UdpSocketHolder
                    val start = holder.position
                    if (start >= index) {
                        if (start < end) {
                            holders.removeAt(position)
                        } else {
                            holder.position = start - count
                        }
                    }
                }
            }
        }
    }

    /**
     * Releases the lock before closing its channel. An I/O error is logged and swallowed, so
     * callers never see a failure here.
     */
    fun releaseCrossProcessLock() {
        try {
            (second as FileLock).release()
            (first as FileChannel).close()
        } catch (e: IOException) {
            Log.e("CrossProcessLock", "encountered error while releasing, ignoring", e)
        }
    }

    /**
     * Writes extension fields in iterator order until it reaches one whose number is not below
     * limit. That entry stays in second, so the next call with a higher limit resumes from it.
     */
    fun writeFieldsUpTo(limit: Int, writer: CodedWriter) {
        val iterator = first as Iterator<*>
        while (true) {
            val entry = second as MutableMap.MutableEntry<*, *>?
            if (entry != null && (entry.key as FieldDescriptor).number < limit) {
                val key = entry.key as FieldDescriptor
                val value = entry.value
                val fieldType = key.type
                val number = key.number
                // Repeated fields are written as one tag per element, never packed.
                if (key.isRepeated) {
                    for (element in value as List<*>) {
                        // Groups are framed by a start-group tag (wire type 3) and an end-group
                        // tag (wire type 4) with the same field number, instead of a length
                        // prefix.
                        if (fieldType === FieldType.GROUP) {
                            val message = element as NestedMessage
                            writer.writeTag(number, 3)
                            message.writeTo(writer)
                            writer.writeTag(number, 4)
                        } else {
                            writer.writeTag(number, fieldType.wireType)
                            FieldSet.writeElement(writer, fieldType, element)
                        }
                    }
                } else if (fieldType === FieldType.GROUP) {
                    val message = value as NestedMessage
                    writer.writeTag(number, 3)
                    message.writeTo(writer)
                    writer.writeTag(number, 4)
                } else {
                    writer.writeTag(number, fieldType.wireType)
                    FieldSet.writeElement(writer, fieldType, value)
                }
                // Advance before looping so the limit check runs on the next entry; second becomes
                // null at the end.
                if (iterator.hasNext()) {
                    second = iterator.next()
                } else {
                    second = null
                }
            } else {
                return
            }
        }
    }

    /**
     * Only ACTION_DOWN (0) and ACTION_UP (1) are forwarded; any other action is reported as
     * unhandled straight away.
     */
    override fun sendKeyEvent(event: KeyEvent, callback: AppLogger) {
        val action = event.action
        if (action != KeyEvent.ACTION_DOWN) {
            if (action != KeyEvent.ACTION_UP) {
                callback.onHandled(false)
                return
            }
        }
        // Runs for both down and up, so combining characters are fed every key event in order.
        val character = (second as CharacterCombiner).combine(event.unicodeChar)
        val type = if (action == KeyEvent.ACTION_DOWN) 0 else 1
        val keyChannel = first as KeyChannel
        val reply = RetryTask(20, callback)
        val channel = keyChannel.channel as MessageChannel
        val map = HashMap<String, Any?>()
        map.put("type", if (type != 0) "keyup" else "keydown")
        map.put("keymap", "android")
        map.put("flags", event.flags)
        // plainCodePoint is the character with no meta keys applied, while codePoint reflects the
        // current meta state.
        map.put("plainCodePoint", event.getUnicodeChar(0))
        map.put("codePoint", event.unicodeChar)
        map.put("keyCode", event.keyCode)
        map.put("scanCode", event.scanCode)
        map.put("metaState", event.metaState)
        map.put("character", character.toString())
        map.put("source", event.source)
        map.put("deviceId", event.deviceId)
        map.put("repeatCount", event.repeatCount)
        channel.send(map, RetryTask(21, reply))
    }

    fun createViewModel(modelClass: Class<*>, key: String): G_2 {
        throw NullPointerException()
    }

    /**
     * The backend map is built once from service metadata and cached in second. An empty result is
     * cached too, so a missing PackageManager or missing metadata is not retried.
     */
    fun getBackendFactory(backendName: String): CctBackendFactory? {
        if (second as Map<*, *>? == null) {
            val context = first as Context
            var bundle: BaseBundle?
            try {
                val packageManager: PackageManager? = context.packageManager
                if (packageManager == null) {
                    Log.w("BackendRegistry", "Context has no PackageManager.")
                    bundle = null
                } else {
                    // Without GET_META_DATA, metaData would be null.
                    val serviceInfo: ServiceInfo? = packageManager.getServiceInfo(
                        ComponentName(context, TransportBackendDiscovery::class.java), PackageManager.GET_META_DATA
                    )
                    if (serviceInfo != null) {
                        bundle = serviceInfo.metaData
                    } else {
                        Log.w("BackendRegistry", "TransportBackendDiscovery has no service info.")
                        bundle = null
                    }
                }
            } catch (e: PackageManager.NameNotFoundException) {
                Log.w("BackendRegistry", "Application info not found.")
                bundle = null
            }
            val backends: Map<String, String>
            if (bundle == null) {
                Log.w("BackendRegistry", "Could not retrieve metadata, returning empty list of transport backends.")
                backends = Collections.emptyMap()
            } else {
                val found = HashMap<String, String>()
                for (key in bundle.keySet()) {
                    val value = bundle.get(key)
                    // Only string values under keys starting with "backend:" count. The value is a
                    // comma list of backend names, each mapped to the key with its 8-character
                    // prefix removed. For example, "backend:a.B" = "x, y" maps x and y both to
                    // a.B.
                    if (value is String && key.startsWith("backend:")) {
                        val names = value.split(",")
                        for (part in names) {
                            val trimmed = part.trim()
                            // Blank names between commas, such as in "x,,y", are skipped.
                            if (trimmed.isNotEmpty()) {
                                found[trimmed] = key.substring(8)
                            }
                        }
                    }
                }
                backends = found
            }
            second = backends
        }
        // An unknown backend name yields null rather than an error.
        val className = (second as Map<*, *>)[backendName] as String? ?: return null
        try {
            // The class must extend CctBackendFactory and have a no-argument constructor; any
            // reflection failure is logged and gives null.
            return Class.forName(className).asSubclass(CctBackendFactory::class.java)
                .getDeclaredConstructor().newInstance()
        } catch (e: ClassNotFoundException) {
            Log.w("BackendRegistry", "Class " + className + " is not found.", e)
        } catch (e: IllegalAccessException) {
            Log.w("BackendRegistry", "Could not instantiate " + className + ".", e)
        } catch (e: InstantiationException) {
            Log.w("BackendRegistry", "Could not instantiate " + className + ".", e)
        } catch (e: NoSuchMethodException) {
            Log.w("BackendRegistry", "Could not instantiate " + className, e)
        } catch (e: InvocationTargetException) {
            Log.w("BackendRegistry", "Could not instantiate " + className, e)
        }
        return null
    }

    /**
     * A null prerequisiteId is bound as SQL NULL, which matches no row under "=", so the result is
     * then empty.
     */
    fun getDependentWorkIds(prerequisiteId: String?): ArrayList<String?> {
        val database: WorkDatabase = first as WorkDatabase_Impl
        val query = RoomQuery.acquire(1, "SELECT work_spec_id FROM dependency WHERE prerequisite_id=?")
        if (prerequisiteId == null) {
            query.bindNull(1)
        } else {
            query.bindString(1, prerequisiteId)
        }
        database.b()
        val cursor: Cursor = QueryStore.query(database, query, false)
        // The cursor is closed and the query released in finally, so both are freed even when
        // reading a row throws.
        try {
            val ids = ArrayList<String?>(cursor.count)
            while (cursor.moveToNext()) {
                // NULL work_spec_id values are kept as null entries instead of being skipped.
                ids.add(if (cursor.isNull(0)) null else cursor.getString(0))
            }
            return ids
        } finally {
            cursor.close()
            query.release()
        }
    }

    override fun setEnabled(enabled: Boolean) {
        (((first as l_2).u.b) as l_2).q = enabled
    }

    override fun b(bridge: h_2) {
        (first as l_2).h.a = bridge
        (second as k_2).f.a = bridge
    }

    override fun p() {
        (first as l_2).p()
        (second as k_2).p()
    }

    /**
     * Each view event first calls e(id) on the k_2 slot with the view id, then forwards to the l_2
     * side; the same order is kept in the handlers below.
     */
    override fun onMessageChannelEvent(event: TouchEvent) {
        (second as k_2).e(event.viewId)
        (first as l_2).u.k(event)
    }

    override fun onPlatformMessage(request: ResizeRequest, callback: ResizeCallback) {
        (second as k_2).e(request.viewId)
        (first as l_2).u.g(request, callback)
    }

    override fun removeFromQueue(reply: Any?) {
        val holder = second as ConfigQueueHolder
        val queue = holder.queue as ConcurrentLinkedQueue<Any?>
        val entry = first as ConfigEntry
        queue.remove(entry)
        if ((holder.queue as ConcurrentLinkedQueue<*>).isEmpty()) {
            return
        }
        Log.e("SettingsChannel", "The queue becomes empty after removing config generation " + entry.generation)
    }

    override fun onUnsupportedEvent(request: ViewCreationRequest): Long {
        (first as l_2).u.j(request)
        throw NullPointerException()
    }

    override fun onEventSink(request: ViewCreationRequest) {
        (first as l_2).u.q(request)
        throw NullPointerException()
    }

    override fun onScrollEvent(x: Int, y: Int) {
        (second as k_2).e(x)
        (first as l_2).u.c(x, y)
    }

    override fun e(id: Int) {
        (second as k_2).e(id)
        (first as l_2).e(id)
    }

    override fun onAnimationChange(id: Int, x: Double, y: Double) {
        (second as k_2).e(id)
        (first as l_2).u.n(id, x, y)
    }

    override fun onFocusChange(id: Int) {
        (second as k_2).e(id)
        (first as l_2).u.r(id)
    }

    override fun onLayoutChange(id: Int) {
        (second as k_2).e(id)
        (first as l_2).u.s(id)
    }

    override fun m(id: Int): Boolean {
        (second as k_2).e(id)
        return (first as l_2).m(id)
    }

    /**
     * A RuntimeException from decoding or handling is logged and answered with a null reply, so
     * the sender is never left waiting.
     */
    override fun handleBinaryMessage(buffer: ByteBuffer, reply: MessageReply) {
        val channel = second as MessageChannel
        try {
            (first as MessageHandler).onMessage(
                (channel.codec as MessageCodec).decodeMessage(buffer),
                ProxyConfig2(this, reply, 29, false)
            )
        } catch (e: RuntimeException) {
            Log.e("BasicMessageChannel#" + channel.name, "Failed to handle message", e)
            reply.reply(null)
        }
    }

    /**
     * When collection is turned off, stored session files and every report directory are cleared,
     * and the unsent-reports source is completed before returning.
     */
    override fun handleCollectionToggle(value: Any?): TaskResult {
        val enabled = value as Boolean
        val controller = second as CrashController
        if (!enabled) {
            Log.isLoggable("FirebaseCrashlytics", Log.VERBOSE)
            val fileStore = controller.fileStore
            val filter = CrashController.FILE_FILTER
            // safeList treats a null listFiles result, such as from a missing directory, as an
            // empty list.
            for (file in FileStore.safeList((fileStore.sessionsDir as File).listFiles(filter))) {
                (file as File).delete()
            }
            val reportStore = (controller.coordinator.persistence as ReportPersistence).fileStore
            ReportPersistence.deleteFiles(FileStore.safeList((reportStore.reportsDir as File).listFiles()))
            ReportPersistence.deleteFiles(FileStore.safeList((reportStore.priorityReportsDir as File).listFiles()))
            ReportPersistence.deleteFiles(FileStore.safeList((reportStore.nativeReportsDir as File).listFiles()))
            controller.unsentReportsSource.trySetResult(null)
            return l2_2.t(null)
        }
        Log.isLoggable("FirebaseCrashlytics", Log.DEBUG)
        val arbiter = controller.arbiter
        if (!enabled) {
            throw IllegalStateException("An invalid data collection token was used.")
        }
        arbiter.tokenSource.trySetResult(null)
        return (first as PendingTask).continueWith(controller.worker.executor, ResultMapper(18, this))
    }

    /**
     * Traces of 1024 frames or fewer are returned unchanged; longer ones go through the
     * strategies, with the trimmer in second as the final fallback.
     */
    override fun trimStackTrace(elements: Array<StackTraceElement>): Array<StackTraceElement> {
        if (elements.size <= 1024) {
            return elements
        }
        val strategies = first as Array<TrimmingStrategy>
        var trimmed = elements
        for (index in 0..0) {
            val strategy = strategies[index]
            if (trimmed.size <= 1024) {
                break
            }
            trimmed = strategy.trimStackTrace(elements)
        }
        if (trimmed.size > 1024) {
            return (second as StackTraceTrimmer).trimStackTrace(trimmed)
        }
        return trimmed
    }

    /**
     * Building or executing the request and reading the response are wrapped separately; a failure
     * in either becomes Result.failure with the exception message and is never thrown.
     */
    fun sendPing(model: TelemetryPingInputModel): Result<TelemetryPingData> {
        val adapters = second as JsonAdapterFactory
        val response: HttpResponse = try {
            val requestJson = adapters.adapter(TelemetryPingInputModel::class.java).toJson(model)
            val baseUrl = decodeTelemetryEndpointKey()
            val urlBuilder = UrlBuilder()
            urlBuilder.parse(null, baseUrl)
            val pingUrlBuilder = urlBuilder.build().newBuilder()
            pingUrlBuilder.addPathSegments("telemetry/ping")
            pingUrlBuilder.addQueryParameter("source", "sdk")
            val url = pingUrlBuilder.build()
            val requestBuilder = RequestBuilder()
            requestBuilder.url = url
            requestBuilder.method("POST", RequestBodies.create(requestJson, MediaTypeParser.parse("application/json")))
            val httpRequest = requestBuilder.build()
            val client = first as HttpClient
            HttpCall(client, httpRequest, false).execute()
        } catch (e: Exception) {
            return Result.failure(Exception("Exception occurred: " + e.message))
        }
        return try {
            // use closes the response on every path, including parse failures.
            response.use {
                val code: Int = response.code
                // Only 2xx codes count as success; the body must also be present and parse to a
                // non-null value.
                if (code in 200..<300) {
                    val responseBody: ResponseBody? = response.body
                    if (responseBody != null) {
                        val payload = responseBody.string()
                        val data = adapters.adapter(TelemetryPingData::class.java).fromJson(payload) as TelemetryPingData?
                        if (data != null) Result.success(data) else Result.failure(Exception("Invalid response"))
                    } else {
                        Result.failure(Exception("Null response body"))
                    }
                } else {
                    Result.failure(Exception("Failed to fetch config: " + response.message))
                }
            }
        } catch (e: Exception) {
            Result.failure(Exception("Exception occurred: " + e.message))
        }
    }

    /**
     * Same request flow as sendPing, but success needs only a 2xx code; the body is not read.
     */
    fun sendTelemetry(source: String, model: TelemetryInputModel): Result<Unit> {
        val adapters = second as JsonAdapterFactory
        val response: HttpResponse = try {
            val requestJson = adapters.adapter(TelemetryInputModel::class.java).toJson(model)
            val baseUrl = decodeTelemetryKey()
            val urlBuilder = UrlBuilder()
            urlBuilder.parse(null, baseUrl)
            val telemetryUrlBuilder = urlBuilder.build().newBuilder()
            telemetryUrlBuilder.addPathSegments("telemetry")
            telemetryUrlBuilder.addQueryParameter("source", source)
            val url = telemetryUrlBuilder.build()
            val requestBuilder = RequestBuilder()
            requestBuilder.url = url
            requestBuilder.method("POST", RequestBodies.create(requestJson, MediaTypeParser.parse("application/json")))
            val httpRequest = requestBuilder.build()
            val client = first as HttpClient
            HttpCall(client, httpRequest, false).execute()
        } catch (e: Exception) {
            return Result.failure(Exception("Exception occurred: " + e.message))
        }
        return try {
            response.use {
                val code: Int = response.code
                if (code in 200..<300) Result.success(Unit)
                else Result.failure(Exception("Failed to send telemetry: " + response.message))
            }
        } catch (e: Exception) {
            Result.failure(Exception("Exception occurred: " + e.message))
        }
    }

    /**
     * Any failure while reading or casting falls back to the settings held in second, which may be
     * null.
     */
    override suspend fun readSettingsSuspend(stream: FileInputStream): Settings? {
        val result: Any?
        try {
            val context = this.first as kotlin.coroutines.CoroutineContext
            val reader = StreamSettingsReader(stream, null)
            result = withContext(context, reader)
        } catch (e: Exception) {
            return this.second as Settings?
        }
        try {
            return result as Settings?
        } catch (e: Exception) {
            return this.second as Settings?
        }
    }

    /**
     * Errors from the fetch block are dropped, so the caller cannot tell whether the fetch
     * happened.
     */
    suspend fun fetchSettingsSuspend(settings: Settings, target: CoroutineContext) {
        try {
            val context = this.first as kotlin.coroutines.CoroutineContext
            val block = FetchSettingsBlock(target, settings, null)
            withContext(context, block)
        } catch (e: Exception) {
        }
    }

    override suspend fun fetchSettings(value: Any?, target: CoroutineContext): Any? {
        return this.fetchSettingsSuspend(value as Settings, target)
    }

    override fun getSettings(): Any? {
        return this.second as Settings?
    }

    /**
     * The block fills the builder first; the key is "internalName.name(params)return" and maps to
     * the type info of the return value and of each parameter, in order. Registering the same key
     * again replaces the earlier entry.
     */
    fun registerMethodSignature(name: String, block: UnaryFunction) {
        val signatures = (second as AppSettings).entries as LinkedHashMap<String, Any?>
        val builder = SignatureBuilder(this, name)
        block.invoke(builder)
        val internalName = first as String
        val parameters = builder.parameters
        val parameterTypes = ArrayList<Any?>(parameters.size)
        for (pair in parameters as ArrayList<KeyValuePair?>) {
            parameterTypes.add((pair as KeyValuePair).first as String?)
        }
        val returnType = builder.returnType.first as String
        // A return type longer than one character is treated as a class name and wrapped with "L"
        // and ';'; a single character is used as a primitive descriptor as it stands.
        val descriptor = "${name}(${parameterTypes.joinToString("", transform = DescriptorMapper.INSTANCE)})" +
            if (returnType.length > 1) MessageFormat.wrap(';', "L", returnType) else returnType
        val key = "${internalName}.${descriptor}"
        val returnInfo = builder.returnType.second as TypeInfo
        val parameterInfos = ArrayList<Any?>(parameters.size)
        for (pair in parameters as ArrayList<KeyValuePair?>) {
            parameterInfos.add((pair as KeyValuePair).second as TypeInfo?)
        }
        signatures.put(key, MethodSignature(returnInfo, parameterInfos))
    }

    /**
     * The API token is sent as the uid query parameter; failures follow the same Result rules as
     * sendPing.
     */
    fun fetchRemoteConfig(apiToken: String, map: Map<Any?, Any?>): Result<RemoteConfig> {
        val adapters = second as JsonAdapterFactory
        val response: HttpResponse = try {
            val requestJson = adapters.mapAdapter(Map::class.java).toJson(map)
            val baseUrl = decodeConfigEndpoint()
            val urlBuilder = UrlBuilder()
            urlBuilder.parse(null, baseUrl)
            val configUrlBuilder = urlBuilder.build().newBuilder()
            configUrlBuilder.addPathSegments("sdk/config")
            configUrlBuilder.addQueryParameter("uid", apiToken)
            val url = configUrlBuilder.build()
            val requestBuilder = RequestBuilder()
            requestBuilder.url = url
            requestBuilder.method("POST", RequestBodies.create(requestJson, MediaTypeParser.parse("application/json")))
            val httpRequest = requestBuilder.build()
            val client = first as HttpClient
            HttpCall(client, httpRequest, false).execute()
        } catch (e: Exception) {
            return Result.failure(Exception("Exception occurred: " + e.message))
        }
        return try {
            response.use {
                val code: Int = response.code
                if (code in 200..<300) {
                    val responseBody: ResponseBody? = response.body
                    if (responseBody != null) {
                        val payload = responseBody.string()
                        val config = adapters.adapter(RemoteConfig::class.java).fromJson(payload) as RemoteConfig?
                        if (config != null) Result.success(config) else Result.failure(Exception("Invalid response"))
                    } else {
                        Result.failure(Exception("Null response body"))
                    }
                } else {
                    Result.failure(Exception("Failed to fetch config: " + response.message))
                }
            }
        } catch (e: Exception) {
            Result.failure(Exception("Exception occurred: " + e.message))
        }
    }

    /**
     * Bundles without a name are ignored; missing params become an empty Bundle.
     */
    fun dispatchCustomEvent(bundle: Bundle) {
        val sink: CrashEventSink?
        Objects.toString(bundle)
        Log.isLoggable("FirebaseCrashlytics", Log.VERBOSE)

        val eventName = bundle.getString("name")
        if (eventName != null) {
            val params = bundle.getBundle("params") ?: Bundle()
            // Events whose params mark origin "_o" as "clx" go to the sink in first, all others to
            // second; a null sink drops the event.
            if ("clx".equals(params.getString("_o"))) {
                sink = first as ProxyServer?
            } else {
                sink = second as EventReceiver?
            }
            sink?.onEvent(eventName, params)
        }
    }

    /**
     * If the upgrade check or stream creation fails, the session is failed, the response closed
     * and the exchange completed, and nothing else runs.
     */
    fun handleWebSocketHandshake(call: HttpCall, response: HttpResponse) {
        val exchange = response.exchange
        val socketStreams: Streams
        socketStreams = try {
            (first as WebSocketSession).checkUpgrade(response, exchange)
            exchange.newStreams()
        } catch (e: IOException) {
            (first as WebSocketSession).fail(e, response)
            HttpUtil.closeQuietly(response)
            if (exchange != null) {
                exchange.complete(true, true, null as IOException?)
            }
            return
        }

        val headers = response.headers
        val countHeaders = headers.size()
        var receivedDeflateExtension = false
        var clientMaxWindowBits: Int? = null
        var clientNoContextTakeover = false
        var serverMaxWindowBits: Int? = null
        var serverNoContextTakeover = false
        var unknownValues = false

        for (i in 0 until countHeaders) {
            if (!headers.name(i).equals("Sec-WebSocket-Extensions", ignoreCase = true)) {
                continue
            }
            val headerValue: String = headers.value(i)
            var pos = 0
            while (pos < headerValue.length) {
                // Each comma-separated extension is split at ';'; the text before the first ';' is
                // the extension name and the rest holds its parameters.
                val commaOffset: Int = HttpUtil.findDelimiter(headerValue, ',', pos, 0, 4)
                val semicolonOffset: Int = HttpUtil.delimiterOffset(headerValue, ';', pos, commaOffset)
                val extensionName: String = HttpUtil.trimSubstring(pos, semicolonOffset, headerValue)

                pos = semicolonOffset + 1
                if (extensionName.equals("permessage-deflate", ignoreCase = true)) {
                    // A second permessage-deflate offer counts as unexpected.
                    if (receivedDeflateExtension) {
                        unknownValues = true
                    }

                    while (pos < commaOffset) {
                        val parameterEnd: Int = HttpUtil.delimiterOffset(headerValue, ';', pos, commaOffset)
                        val equalsOffset: Int = HttpUtil.delimiterOffset(headerValue, '=', pos, parameterEnd)
                        val parameterName: String = HttpUtil.trimSubstring(pos, equalsOffset, headerValue)
                        var parameterValue: String? = null
                        if (equalsOffset < parameterEnd) {
                            val parameterValueBegin = equalsOffset + 1
                            parameterValue = HttpUtil.trimSubstring(parameterValueBegin, parameterEnd, headerValue)
                            // Quoted parameter values have their surrounding quotes removed, so
                            // "10" in quotes parses the same as 10.
                            if (parameterValue.length >= 2 && parameterValue.startsWith("\"", false) && parameterValue.endsWith("\"")) {
                                parameterValue = parameterValue.substring(1, parameterValue.length - 1)
                            }
                        }

                        pos = parameterEnd + 1
                        if (parameterName.equals("client_max_window_bits", ignoreCase = true)) {
                            if (clientMaxWindowBits != null) {
                                unknownValues = true
                            }
                            // A value that is missing or not an integer leaves the field null and
                            // falls through to mark the header as unexpected.
                            clientMaxWindowBits = if (parameterValue != null) parameterValue.toIntOrNull() else null
                            if (clientMaxWindowBits != null) {
                                continue
                            }
                        } else if (parameterName.equals("client_no_context_takeover", ignoreCase = true)) {
                            if (clientNoContextTakeover) {
                                unknownValues = true
                            }
                            // The no-context-takeover flags must appear without a value; giving
                            // one counts as unexpected.
                            if (parameterValue != null) {
                                unknownValues = true
                            }
                            clientNoContextTakeover = true
                            continue
                        } else if (parameterName.equals("server_max_window_bits", ignoreCase = true)) {
                            if (serverMaxWindowBits != null) {
                                unknownValues = true
                            }
                            serverMaxWindowBits = if (parameterValue != null) parameterValue.toIntOrNull() else null
                            if (serverMaxWindowBits != null) {
                                continue
                            }
                        } else if (parameterName.equals("server_no_context_takeover", ignoreCase = true)) {
                            if (serverNoContextTakeover) {
                                unknownValues = true
                            }
                            if (parameterValue != null) {
                                unknownValues = true
                            }
                            serverNoContextTakeover = true
                            continue
                        }
                        // Any parameter not handled above marks the header as unexpected.
                        unknownValues = true
                    }
                    receivedDeflateExtension = true
                } else {
                    unknownValues = true
                }
            }
        }
        val extensions = SocketExtensions(receivedDeflateExtension, clientMaxWindowBits, clientNoContextTakeover, serverMaxWindowBits, serverNoContextTakeover, unknownValues)
        (first as WebSocketSession).extensions = extensions

        // Fail the socket when the negotiated extension parameters can't be honoured
        run {
            // The socket stays open only when nothing unexpected was seen, no client window size
            // was requested, and any server window size is between 8 and 15. For example,
            // "permessage-deflate; server_max_window_bits=10" is accepted, while
            // server_max_window_bits=16 closes the socket.
            if (!unknownValues && clientMaxWindowBits == null) {
                if (serverMaxWindowBits == null) {
                    return@run
                }
                val range = 8..15
                val bits: Int = serverMaxWindowBits
                if (8 <= bits && bits <= range.last) {
                    return@run
                }
            }
            val session = first as WebSocketSession
            synchronized(session) {
                session.pendingQueue.clear()
                // Close code 1010 is the WebSocket code for a missing or unacceptable extension;
                // queued messages are dropped first so they are not sent.
                session.close(1010, "unexpected Sec-WebSocket-Extensions in response header")
            }
        }
        try {
            // The stream name uses the redacted URL so query details do not show up in thread
            // names.
            val streamsName = HttpUtil.CLIENT_NAME + " WebSocket " + ((this.second as HttpRequest).url as WebUrl).redacted()
            (first as WebSocketSession).initStreams(streamsName, socketStreams)
            val session = first as WebSocketSession
            session.listener.onOpen(session, response)
            (first as WebSocketSession).readLoop()
        } catch (e: Exception) {
            (first as WebSocketSession).fail(e, null)
        }
    }

    companion object {
        @JvmStatic
        fun acquireCrossProcessLock(context: Context?): ServiceHub? {
            var lock: FileLock? = null
            var channel: FileChannel? = null
            var exception: Throwable? = null

            fun releaseAndCloseQuietly() {
                val heldLock = lock
                if (heldLock != null) {
                    try {
                        heldLock.release()
                    } catch (e: IOException) {
                    }
                }

                val openChannel = channel
                if (openChannel != null) {
                    try {
                        openChannel.close()
                    } catch (e: IOException) {
                    }
                }
            }
            try {
                val file = File(context!!.filesDir, "generatefid.lock")
                val openedChannel = RandomAccessFile(file, "rw").channel
                channel = openedChannel
                val acquiredLock = openedChannel.lock()
                lock = acquiredLock
                return ServiceHub(openedChannel, acquiredLock, false)
            } catch (e: IOException) {
                exception = e
            } catch (e: Error) {
                exception = e
            } catch (e: OverlappingFileLockException) {
                exception = e
            }
            Log.e("CrossProcessLock", "encountered error while creating and acquiring the lock, ignoring", exception)
            releaseAndCloseQuietly()
            return null
        }

        // Each decoder turns an encoded byte table back into a string constant
        private fun decodeSecondaryKey(): String {
            val encoded: ByteArray = byteArrayOf(
                96, -63, 57, 31, -96, -49, 5, 121, 30, 120, -16, -4, -82, 66, -126, 5, -23, 22,
                17, -18, 73, -53, 84, -63, 62, 31, -61, -49, 2, 121, 39, 120, -73, -4, 105,
                66, -69, 5, -37, 22, 9, -18, 62, -53, 99, -63, 51, 31, -64, -49, 16, 121,
                36, 120, -75, -4, -88, 66, -61, 5, -36, 22, 28, -18, 61, -53, 96, -63
            )

            val key = ByteArray(34)

            for (i in key.indices) {
                val lead = encoded[i * 2].toInt() and 0xFF
                // Masking with 0xFF keeps the offset and the subtraction in 0..255, so wrap-around
                // matches byte arithmetic.
                val offset = (i * 23 + 0xB7) and 0xFF
                val shifted = (lead - offset) and 0xFF

                val trail = encoded[i * 2 + 1].toInt() and 0xFF
                val decoded = trail xor shifted

                key[i] = decoded.toByte()
            }

            return String(key, Charsets.UTF_8)
        }

        private fun decodeTertiaryKey(): String {
            val encoded: ByteArray = byteArrayOf(
                -16, 113, -112, -18, -124, 27, 5, -95, 110, 104, -98, 22, 57, -121,
                65, -66, 85, -29, -96, -60, -74, -52, 21, -121, 80, 113, 7, -18,
                -66, 27, 107, -95, -48, 104, 72, 22, -23, -121, -6, -66, -42, -29,
                24, -60, 36, -52, -124, -121, -45, 113, 123, -18, 101, 27, -22, -95,
                85, 104, -110, 22, 103, -121, 105, -66, -125, -29, -120, -60, -13, -52,
                -68, -121, 75, 113, -46, -18, -19, 27, 84, -95, -54, 104, 48, 22
            )

            val key = ByteArray(42)

            for (i in key.indices) {
                val lead = encoded[i * 2].toInt() and 0xFF
                val offset = (i * 31 + 0xD7) and 0xFF
                val shifted = (lead - offset) and 0xFF

                val trail = encoded[i * 2 + 1].toInt() and 0xFF
                val decoded = trail xor shifted

                key[i] = decoded.toByte()
            }

            return String(key, Charsets.UTF_8)
        }

        private fun decodeTelemetryEndpointKey(): String {
            val encoded: ByteArray = byteArrayOf(
                -21, -64, 73, 117, 58, -103, -2, -36, -126, 88, 54, -32, 57, -9,
                41, -20, -128, 116, -126, 98, 77, -79, -4, -84, -93, 78, -14,
                1, -127, -111, 60, -64, -85, 117, -112, -103, 76, -36, -51,
                88, 48, -32, 45, -9, 58, -20, 16, 116, -68, 98, -98, -79,
                -122, -84
            )

            val key = ByteArray(27)

            for (i in key.indices) {
                val lead = encoded[i * 2].toInt() and 0xFF
                val offset = (67 + i * 5) and 0xFF
                val shifted = (lead - offset) and 0xFF

                val trail = encoded[i * 2 + 1].toInt() and 0xFF
                val decoded = trail xor shifted
                key[i] = decoded.toByte()
            }

            return String(key, Charsets.UTF_8)
        }

        private fun decodeConfigEndpoint(): String {
            val encoded: ByteArray = byteArrayOf(
                -55, 61, -64, 89, -76, 118, 113, -48, -27, -122, -120, 67, -114, 79,
                -104, 100, -74, 43, -26, 43, 44, -21, 40, 113, -121, -11, 93, 57,
                122, 61, 124, 89, 127, 118, 52, -48, -105, -122, -15, 67, 6, 79,
                17, 100, 108, 43, 66, 43, -28, -21, -103, 113, 50, -11
            )

            val key = ByteArray(27)

            for (i in key.indices) {
                val lead = encoded[i * 2].toInt() and 0xFF
                val offset = (116 + i * 31) and 0xFF
                val shifted = (lead - offset) and 0xFF

                val trail = encoded[i * 2 + 1].toInt() and 0xFF
                val decoded = trail xor shifted

                key[i] = decoded.toByte()
            }

            return String(key, Charsets.UTF_8)
        }

        private fun decodeQuaternaryKey(): String {
            val encoded = byteArrayOf(
                124, -79, 99, -43, 38, 49, 121, 9, 45, 125, 41, -47,
                31, -19, -83, 30, -11, 57, 105, -50, -106, -34, -47, -79,
                -57, -43, 85, 49, -63, 9, -115, 125, 73, -47, 58, -19,
                65, 30, 70, 57, -71, -50, -23, -34, -20, -79, 39, -43,
                -33, 49, 39, 9, 27, 125, -119, -47, -97, -19, -110,
                30, -93, 57, 15, -50
            )

            val key = ByteArray(32)

            for (i in key.indices) {
                val lead = encoded[i * 2].toInt() and 0xFF
                val offset = (163 + i * 31) and 0xFF
                val shifted = (lead - offset) and 0xFF

                val trail = encoded[i * 2 + 1].toInt() and 0xFF
                val decoded = trail xor shifted

                key[i] = decoded.toByte()
            }

            return String(key, Charsets.UTF_8)
        }

        private fun decodeTelemetryKey(): String {
            val encoded: ByteArray = byteArrayOf(
                91, 54, 115, 31, 77, 78, 82, 68, 87, 93, 76, 34, -67, 81, 121,
                0, 76, -106, -90, 54, -31, 31, -42, 78, -81, 68, -66, 93, -30,
                34, -31, 81, 26, 0, -81, -106, 8, 54, 58, 31, 0, 78, 22,
                68, 39, 93, 6, 34, 55, 81, 127, 0, 22, -106
            )

            val key = ByteArray(27)

            for (i in key.indices) {
                val lead = encoded[i * 2].toInt() and 0xFF
                val offset = (253 + i * 11) and 0xFF
                val shifted = (lead - offset) and 0xFF

                val trail = encoded[i * 2 + 1].toInt() and 0xFF
                val decoded = trail xor shifted
                key[i] = decoded.toByte()
            }

            return String(key, Charsets.UTF_8)
        }

        private fun decodeExtraKey(): String {
            val encoded: ByteArray = byteArrayOf(
                -104, -18, 27, -98, -12, -48, 44, -51, -36, 61, 51, -68, -81,
                -52, -59, -11, 115, 12, -79, -2, -45, -18, 87, -98, 42,
                -48, 99, -51, -41, 61, -63, -68, -81, -52, -94, -11, -81,
                12, -11, -2, 28, -18, -119, -98, 123, -48, -119, -51, 82,
                61, -24, -68, -9, -52, -15, -11, -12, 12, 101, -2, 59,
                -18, -60, -98, -15, -48, -52, -51, 63, 61, -30, -68, 19,
                -52, 40, -11, 23, 12, 102, -2, -121, -18, -13, -98
            )
            val key = ByteArray(42)
            for (i in key.indices) {
                val lead = encoded[i * 2].toInt() and 0xFF
                val offset = (18 + i * 31) and 0xFF
                val shifted = (lead - offset) and 0xFF

                val trail = encoded[i * 2 + 1].toInt() and 0xFF
                val decoded = trail xor shifted
                key[i] = decoded.toByte()
            }

            return String(key, Charsets.UTF_8)
        }

        private fun decodeBackupKey(): String {
            val encoded: ByteArray = byteArrayOf(
                -122, -9, -38, -102, -51, -88, -46, -84, 89, 45, -59,
                -1, 72, 108, -95, -72, -20, -72, -74, -44, -85, -9, 18,
                -102, -1, -88, 7, -84, 48, 45, -49, -1, 68, 108, 8,
                -72, 28, -72, 2, -44, -46, -9, 56, -102, 28, -88, 41,
                -84, -89, 45, -16, -1, -120, 108, 69, -72, 61, -72, 114,
                -44, 27, -9, 119, -102, 14, -88, 102, -84, -80, 45, 102,
                -1, -96, 108, 118, -72, -124, -72, 91, -44, 51, -9, -94,
                -102
            )

            val key = ByteArray(42)
            for (i in key.indices) {
                val lead = encoded[i * 2].toInt() and 0xFF
                val offset = (231 + i * 5) and 0xFF
                val shifted = (lead - offset) and 0xFF

                val trail = encoded[i * 2 + 1].toInt() and 0xFF
                val decoded = trail xor shifted
                key[i] = decoded.toByte()
            }

            return String(key, Charsets.UTF_8)
        }

        private fun decodeFinalKey(): String {
            val encoded: ByteArray = byteArrayOf(
                -38, -110, -113, -36, 96, 6, -17, -118, 72, 63, 3,
                58, -20, -51, 56, 8, 114, 42, 11, -115, -2, -95,
                -122, 119, 89, 66, -126, 38, -5, -51, 84, 110, 53,
                -110, 20, -36, -35, 6, 12, -118, -54, 63, -67, 58,
                30, -51, -89, 8, -47, 42, 113, -115, 98, -95, -11,
                119, -40, 66, -62, 38, -108, -51, -58, 110, -70, -110,
                -124, -36, 66, 6, -62, -118, 54, 63
            )

            val key = ByteArray(37)
            for (i in key.indices) {
                val lead = encoded[i * 2].toInt() and 0xFF
                val offset = (224 + i * 7) and 0xFF
                val shifted = (lead - offset) and 0xFF

                val trail = encoded[i * 2 + 1].toInt() and 0xFF
                val decoded = trail xor shifted
                key[i] = decoded.toByte()
            }

            return String(key, Charsets.UTF_8)
        }
    }
}
