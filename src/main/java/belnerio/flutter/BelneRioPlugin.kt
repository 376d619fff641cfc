/*
 * Bridges a Flutter app to a BelneRioUpdateAgent: Dart calls from two method channels reach one
 * handler, which stores settings in BelneRioConfig, creates the agent on "init" and forwards
 * update, download and install commands to it. Agent callbacks go back to Dart as maps on two
 * event channels, update results on one and download events on the other, with each Update
 * serialized to JSON by Gson. "init" must come before the agent-backed commands. Listener events
 * reach Dart only after Dart subscribes to the matching event stream, because each sink stays null
 * until then.
 */
package belnerio.flutter

import android.app.Application
import android.os.Build
import android.util.Log
import utils.Logger
import com.evrebex.myou.BelneRioConfig
import com.evrebex.myou.update.BelneRioDownloadListener
import com.evrebex.myou.update.BelneRioUpdateAgent
import com.evrebex.myou.update.BelneRioUpdateListener
import com.evrebex.myou.update.model.Update
import com.google.gson.Gson
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.io.File

/**
 * One instance both receives the engine lifecycle callbacks and handles every method call from
 * both method channels.
 */
class BelneRioPlugin : FlutterPlugin, MethodChannel.MethodCallHandler {
    private lateinit var messenger: BinaryMessenger
    private lateinit var application: Application

    private lateinit var platformChannel: MethodChannel
    private lateinit var updateChannel: MethodChannel
    /**
     * Null until "init" runs; every agent-backed command uses a safe call, so before "init" it
     * does nothing but still replies success.
     */
    private var updateAgent: BelneRioUpdateAgent? = null

    private lateinit var updateEventChannel: EventChannel
    /**
     * Assigned when Dart starts listening; until then, update events sent through the safe call
     * are dropped.
     */
    private var updateSink: EventChannel.EventSink? = null

    private lateinit var downloadEventChannel: EventChannel
    private var downloadSink: EventChannel.EventSink? = null

    private fun initUpdateAgent() {
        // The elvis keeps an existing agent, so a repeated "init" only refreshes BelneRioConfig,
        // and Logger.isEnabled() is read once, when the agent is first built.
        updateAgent ?: BelneRioUpdateAgent(application, Logger.isEnabled()).also {
            updateAgent = it
        }
    }



    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        messenger = flutterPluginBinding.binaryMessenger
        // The cast assumes the application context is an Application instance and throws
        // otherwise.
        application = flutterPluginBinding.applicationContext as Application

        platformChannel = MethodChannel(messenger, "method/com.evrebex.myou")
        updateChannel = MethodChannel(messenger, "method/com.evrebex.myou/update")
        // Both channels route to the same handler, so a method name has the same effect whichever
        // channel it arrives on.
        platformChannel.setMethodCallHandler(this)
        updateChannel.setMethodCallHandler(this)

        updateEventChannel = EventChannel(messenger, "event/com.evrebex.myou/update")
        updateEventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, eventSink: EventChannel.EventSink) {
                updateSink = eventSink
            }

            // Cancelling leaves updateSink holding the last sink it received.
            override fun onCancel(arguments: Any?) {}
        })

        downloadEventChannel = EventChannel(messenger, "event/com.evrebex.myou/download")
        downloadEventChannel.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, eventSink: EventChannel.EventSink) {
                downloadSink = eventSink
            }

            override fun onCancel(arguments: Any?) {}
        })
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        platformChannel.setMethodCallHandler(null)
        updateChannel.setMethodCallHandler(null)

        // Both Dart streams are closed, but the sink fields keep their values.
        updateSink?.endOfStream()
        downloadSink?.endOfStream()

    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        // Set only for unknown methods, so the shared success reply after the when is not sent on
        // top of notImplemented.
        var methodNotImplemented = false
        when (call.method) {
            "init" -> {
                val arguments =
                    call.arguments as Map<*, *>? ?: mapOf<String, Any>()
                val appKey = arguments["appKey"] as String
                // The other three keys are optional, with an empty string or false used when they
                // are absent.
                val monitorAppKey = arguments["monitorAppKey"]?.let { it as String } ?: ""
                val deviceId = arguments["deviceId"]?.let { it as String } ?: ""
                val enableLog = arguments["enableLog"]?.let { it as Boolean } ?: false

                BelneRioConfig.setAppKey(appKey)
                BelneRioConfig.setMonitorAppKey(monitorAppKey)
                BelneRioConfig.setDeviceId(deviceId)
                BelneRioConfig.setLog(enableLog)

                initUpdateAgent()
            }
            "update" -> {
                updateAgent?.update()
            }
            "updateOnlyCheck" -> {
                updateAgent?.updateOnlyCheck()
            }
            "updateOnlyDownload" -> {
                updateAgent?.updateOnlyDownload()
            }
            "forceUpdate" -> {
                updateAgent?.forceUpdate()
            }
            "silentUpdate" -> {
                updateAgent?.silentUpdate()
            }
            "setUpdateOnlyWifi" -> {
                // This branch and the other setters expect the bare value as the call argument,
                // not a map.
                val onlyWifi = call.arguments as Boolean
                updateAgent?.setUpdateOnlyWifi(onlyWifi)
            }
            "setDownloadPath" -> {
                val downloadPath = call.arguments as String
                updateAgent?.setDownloadPath(downloadPath)
            }
            "setAndroidNDownloadPath" ->{
                val downloadPath = call.arguments as String
                // This is called on the class itself, so it works even before "init".
                BelneRioUpdateAgent.setAndroidNDownloadPath(downloadPath)
            }
            "setIgnoreVersion" -> {
                val version = call.arguments as Int
                updateAgent?.setIgnoreVersion(version)
            }
            "getIgnoreVersion" -> {
                // Replies null when no agent exists yet.
                result.success(updateAgent?.ignoreVersion)
                // the reply has been sent; a second one would be rejected
                return
            }
            "setUpdateListener" -> {
                updateAgent?.setUpdateListener(object : BelneRioUpdateListener() {
                    override fun onUpdateReturned(
                        updateStatus: Int,
                        update: Update?,
                    ) {
                        val map = mutableMapOf<String, Any?>()
                        map["updateStatus"] = updateStatus
                        // A null update is sent as the string "null", which is what Gson gives for
                        // null.
                        map["update"] = Gson().toJson(update)
                        updateSink?.success(map)
                    }

                    override fun onUpdateError(code: Int) {
                        // Only the code is sent, as a string, for example 7 becomes "7", with no
                        // message or details.
                        updateSink?.error(code.toString(), null, null)
                    }
                })
            }
            "setDownloadListener" -> {
                // shared by all progress events of this listener
                val progress = mutableMapOf<String, Any?>()
                updateAgent?.setDownloadListener(object : BelneRioDownloadListener {
                    // Each download event is a map whose "method" key names the callback, so Dart
                    // can tell the events apart on one stream.
                    override fun onShowUpdateDialog(update: Update?) {
                        val map = mutableMapOf<String, Any?>()
                        map["method"] = "onShowUpdateDialog"
                        map["update"] = Gson().toJson(update)
                        downloadSink?.success(map)
                    }

                    override fun onDownloadStart(update: Update?) {
                        val map = mutableMapOf<String, Any?>()
                        map["method"] = "onDownloadStart"
                        map["update"] = Gson().toJson(update)
                        downloadSink?.success(map)
                    }

                    // Progress events carry only "method" and "progress"; the update is not
                    // forwarded.
                    override fun onDownloadUpdate(downloadProgress: Int, update: Update?) {
                        progress["method"] = "onDownloadUpdate"
                        progress["progress"] = downloadProgress
                        downloadSink?.success(progress)
                    }

                    override fun onDownloadSuccess(downloadPath: String?, update: Update?) {
                        val map = mutableMapOf<String, Any?>()
                        map["method"] = "onDownloadSuccess"
                        map["file"] = downloadPath ?: ""
                        map["update"] = Gson().toJson(update)
                        downloadSink?.success(map)
                    }

                    override fun onDownloadFailed(
                        errorCode: Int,
                        errorMessage: String?,
                        update: Update?,
                    ) {
                        // The update JSON goes in the error details, and the message may be null.
                        downloadSink?.error(
                            errorCode.toString(),
                            errorMessage,
                            Gson().toJson(update)
                        )
                    }

                    override fun onReadyInstall(update: Update?) {
                        val map = mutableMapOf<String, Any?>()
                        map["method"] = "onReadyInstall"
                        map["update"] = Gson().toJson(update)
                        downloadSink?.success(map)
                    }

                    // All six values are forwarded as sent, except that a null string becomes "".
                    override fun basicTypes(
                        anInt: Int,
                        aLong: Long,
                        aBoolean: Boolean,
                        aFloat: Float,
                        aDouble: Double,
                        aString: String?,
                    ) {
                        val map = mutableMapOf<String, Any?>()
                        map["method"] = "basicTypes"
                        map["anInt"] = anInt
                        map["aLong"] = aLong
                        map["aBoolean"] = aBoolean
                        map["aFloat"] = aFloat
                        map["aDouble"] = aDouble
                        map["aString"] = aString ?: ""
                        downloadSink?.success(map)
                    }
                })
            }
            "startDownload" -> {
                val updateJson = call.arguments as String
                // Logs the raw JSON received from Dart before it is parsed.
                Log.d(TAG, "startDownload with update is : $updateJson")
                // Dart sends the update as a JSON string, for example one taken from an earlier
                // event, and it is turned back into an Update here.
                val update: Update? = Gson().fromJson(updateJson, Update::class.java)
                updateAgent?.startDownload(update)
            }
            "setDownloadAutoInstall" -> {
                val autoInstall = call.arguments as Boolean
                updateAgent?.setDownloadAutoInstall(autoInstall)
            }
            "startInstall" -> {
                val filePath = call.arguments as String
                // The path is wrapped without any existence check, and the file is then handed to
                // the agent.
                val file = File(filePath)
                updateAgent?.startInstall(file)
            }
            "clearCache" -> {
                updateAgent?.clearCache()
            }
            "getPlatformVersion" -> {
                result.success("Android ${Build.VERSION.RELEASE}")
                // the reply has been sent; a second one would be rejected
                return
            }
            else -> {
                methodNotImplemented = true
                result.notImplemented()
            }
        }
        // For example, "clearCache" replies success(null) even when no agent exists, while
        // "getIgnoreVersion" has already returned with its own reply.
        if (!methodNotImplemented) {
            result.success(null)
        }
    }

    companion object {
        private const val TAG = "MYouPlugin"
    }
}
