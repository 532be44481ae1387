/*
 * Gives one class many unrelated roles, chosen by the constructor and recorded in `kind`, with
 * `target` holding whatever state that role needs. The roles are: forwarding binary messages and
 * handler registrations to a Dart dispatcher; answering Flutter method calls for system sounds,
 * haptics, system chrome, clipboard, sharing, navigation and stylus handwriting; running or
 * mapping data flows; converting user values into value protos along with field masks and field
 * transforms; rendering a loaded native ad into a template view; reporting the outcome of web-view
 * setup for signal collection; and checking package signing certificates. Each method casts
 * `target` to the type its role expects, so calling a method on an instance built for another role
 * fails at that cast. The parse methods share one pattern: each creates a ParseAccumulator with a
 * source code, recurses through parseData, which records mask paths and transforms in that
 * accumulator, and then packages the result as ParsedData.
 */
package app.platform

import activity.BackPressActivity

import adlog.AdLogger

import adsclient.ClientSettings

import adsruntime.AdsRuntime

import android.app.Activity
import android.app.ActivityManager
import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.os.Build
import android.util.Log
import android.util.Pair
import android.view.LayoutInflater
import android.view.SoundEffectConstants
import android.view.inputmethod.InputMethodManager

import appstate.Resumable

import channels.CallHandler
import channels.MessageHandler
import channels.Messenger
import channels.MethodCodecs
import channels.MethodInvocation
import channels.QueueOptions
import channels.ReplyCallback

import checks.Checks

import com.google.android.ads.nativetemplates.TemplateView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.common.internal.Preconditions
import com.google.android.gms.internal.ads.zzbix
import com.google.android.gms.internal.ads.zzcmx
import com.google.android.gms.internal.ads.zzhcc
import com.google.android.gms.internal.common.zzad
import com.google.android.gms.internal.common.zzah
import com.google.android.gms.internal.common.zzr
import com.google.firebase.firestore.FirebaseFirestore
import com.google.protobuf.Timestamp

import core.ParsedData

import dart.DartExecutorHost
import dart.DartMessageDispatcher

import embedding.ChannelBridge
import embedding.RendererListener
import embedding.RendererSlot
import embedding.ScribeHost
import embedding.TaskDescriptionFactory

import flow.DataFlow
import flow.FlowSink
import flow.PlatformChannelSupport

import flowimpl.CheckedSink

import geo.LatLngProto

import handlers.IndexedHandler
import handlers.IndexedTask

import imaging.DecodeRequest
import imaging.HeaderListener

import io.flutter.embedding.engine.renderer.FlutterRenderer
import io.flutter.plugin.platform.PlatformMessageHandler
import io.flutter.plugin.platform.SystemUiVisibilityListener

import java.io.IOException
import java.io.InputStream
import java.lang.ref.WeakReference
import java.lang.reflect.Method
import java.lang.reflect.Proxy
import java.nio.ByteBuffer
import java.util.Arrays
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong

import kotlin.coroutines.coroutineContext
import kotlin.jvm.internal.ClassReference

import layout.LayoutCallback

import local.LocalPersistence
import local.OverlayTask

import localization.LocalizationHelper

import mapping.ClassMapper
import mapping.ErrorPath

import metrics.Counter

import model.DatabaseIdentity
import model.DocumentData
import model.DocumentFieldPath
import model.Values

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import overlay.OverlayController

import platformtypes.SystemEnums

import queues.MessageQueue

import reporting.EventReporter

import scribe.ScribeChannel

import signals.InitializedWebView
import signals.SignalCollector

import sinks.MappingSink

import systemchannel.ClipboardFormat
import systemchannel.MethodResult
import systemchannel.SystemUiStyle

import templates.TemplateStyle

import text.Strings

import time.TimePoint

import transforms.ArrayRemoveTransform
import transforms.ArrayUnionTransform
import transforms.FieldMaskSet
import transforms.FieldTransformEntry
import transforms.IncrementTransform
import transforms.ServerTimestampTransform

import userdata.ArrayRemoveSentinel
import userdata.ArrayUnionSentinel
import userdata.BinaryBlob
import userdata.DeleteSentinel
import userdata.DocumentRef
import userdata.DoubleVector
import userdata.FieldPathSpec
import userdata.GeoLocation
import userdata.IncrementSentinel
import userdata.ParseAccumulator
import userdata.ParseScope
import userdata.SentinelValue
import userdata.ServerTimestampSentinel

import v4.PaidEventForwarder

import v5.ArrayValueProto
import v5.MapValueProto
import v5.ValueProto

import v6.NativeAdController

import widgets.ViewOwner

import windowext.ConsumerHandler
import windowext.ListenerSubscription

// One class serving several roles; `kind` selects the role and `target` holds its state.
class PlatformHandler :
    RendererListener, Messenger, Counter, OverlayTask, DataFlow, CallHandler, zzcmx, Resumable,
    NativeAd.OnNativeAdLoadedListener, zzhcc<Any?> {

    /**
     * Picks which branch runs in onMethodCall (11 means the system channel and every other value
     * means the stylus channel) and in collect (9, 15 or anything else); it is fixed once the
     * constructor finishes.
     */
    @JvmField
    val kind: Int

    /**
     * Role state; its runtime type must match what the called method casts it to. takeStream is
     * the only member here that clears it after construction.
     */
    @JvmField
    var target: Any? = null

    /**
     * Kind 5 leaves target null, 7 gets an ArrayList with initial capacity 20, and 17 gets a
     * ConcurrentHashMap. Every other kind gets an AtomicLong, which is what increment needs; for
     * example PlatformHandler(3) can count but cannot run any method that casts target to another
     * type.
     */
    constructor(kind: Int) {
        this.kind = kind
        when (kind) {
            5 -> {}
            7 -> target = ArrayList<Any?>(20)
            17 -> target = ConcurrentHashMap<Any?, Any?>()
            else -> target = AtomicLong()
        }
    }

    /**
     * Uses kind 0 and keeps the application context rather than the passed one, so the instance
     * held by getInstance does not keep an Activity or other short-lived context alive.
     */
    constructor(context: Context) {
        kind = 0
        target = context.applicationContext
    }

    /**
     * Lets the caller pair any target with any kind, so the caller must match them; for example
     * onMethodCall with kind 11 needs a PlatformChannelSupport here, and parseData on scalar
     * values needs a DatabaseIdentity.
     */
    constructor(target: Any?, kind: Int) {
        this.kind = kind
        this.target = target
    }

    /**
     * Uses kind 10 and registers a PlatformChannelSupport that wraps this instance on the JSON
     * channel "flutter/keyboard". Target stays null, and the bridge object is not kept after its
     * handler is set.
     */
    constructor(messenger: Messenger) {
        kind = 10
        val keyboardHandler = PlatformChannelSupport(this)
        ChannelBridge(messenger, "flutter/keyboard", MethodCodecs.json)
            .setMethodCallHandler(keyboardHandler)
    }

    /**
     * Uses kind 13 and registers IndexedHandler(this, 12) on the JSON channel
     * "flutter/spellcheck"; target stays null.
     */
    constructor(executor: DartExecutorHost) {
        kind = 13
        val spellCheckHandler = IndexedHandler(this, 12)
        ChannelBridge(executor, "flutter/spellcheck", MethodCodecs.json)
            .setMethodCallHandler(spellCheckHandler)
    }

    /**
     * Holds the controller weakly so that this listener does not keep it alive. onNativeAdLoaded
     * checks the reference and drops the ad if the controller has been collected.
     */
    constructor(controller: NativeAdController) {
        kind = 21
        target = WeakReference(controller)
    }

    /**
     * Uses kind 9; collect later runs this block against a checked wrapper of its sink.
     */
    constructor(block: suspend (FlowSink) -> Unit) {
        kind = 9
        target = block
    }

    /**
     * Target must be a LocalPersistence. The work runs inside a transaction labelled "build
     * overlays", as an IndexedTask bound to this instance with index 12.
     */
    override fun run() {
        (target as LocalPersistence).runTransaction("build overlays", IndexedTask(this, 12))
    }

    /**
     * Target must be a ViewOwner; the refresh goes to its current controller.
     */
    fun refreshController() {
        (target as ViewOwner).controller.refresh()
    }

    /**
     * This overload has no reply, so it forwards a null reply callback to the dispatcher.
     */
    override fun send(channel: String, message: ByteBuffer?) {
        (target as DartMessageDispatcher).send(channel, message, null)
    }

    override fun send(channel: String, message: ByteBuffer?, reply: ReplyCallback?) {
        (target as DartMessageDispatcher).send(channel, message, reply)
    }

    /**
     * Forwards a null queue, so the dispatcher decides where the handler runs.
     */
    override fun setMessageHandler(channel: String, handler: MessageHandler?) {
        (target as DartMessageDispatcher).setMessageHandler(channel, handler, null)
    }

    /**
     * Creates the queue through the wrapped DartMessageDispatcher, which the three-argument
     * setMessageHandler can later accept.
     */
    override fun makeBackgroundTaskQueue(options: QueueOptions): MessageQueue {
        return (target as DartMessageDispatcher).makeBackgroundTaskQueue(options)
    }

    override fun setMessageHandler(channel: String, handler: MessageHandler?, queue: MessageQueue?) {
        (target as DartMessageDispatcher).setMessageHandler(channel, handler, queue)
    }

    /**
     * Target must be a RendererSlot; attaching stores the renderer there, replacing any earlier
     * one.
     */
    override fun attachRenderer(renderer: FlutterRenderer?) {
        (target as RendererSlot).renderer = renderer
    }

    /**
     * Clears the slot instead of removing it, so a later attachRenderer can fill it again.
     */
    override fun detachRenderer() {
        (target as RendererSlot).renderer = null
    }

    /**
     * Kind 11 serves the system platform channel through a PlatformChannelSupport target. Any
     * other kind serves the stylus handwriting channel through a ScribeChannel target. Every
     * branch reports its outcome through result, except the early returns taken when no handler or
     * host is set.
     */
    override fun onMethodCall(call: MethodInvocation, result: MethodResult) {
        when (kind) {

            11 -> {
                val systemChannelHandler = target as PlatformChannelSupport
                // With no handler installed the call returns before touching result, so no reply
                // at all is sent for it.
                if (systemChannelHandler.handler == null) {
                    return
                }
                val method = call.method
                val args = call.arguments
                // This outer try catches JSONException from branches that do not catch it
                // themselves, such as Clipboard.setData when "text" is missing, and reports it
                // with a "JSON error: " prefix.
                try {
                    when (method) {
                        "SystemSound.play" -> {
                            try {
                                // SystemEnums.soundType throws NoSuchFieldException for an unknown
                                // name, which is answered with an error. Only sound type 1 plays
                                // the click effect; any other known type still gets success
                                // without making a sound.
                                val soundType =
                                    SystemEnums.soundType(args as String)
                                val manager =
                                    (systemChannelHandler.handler as PlatformMessageHandler)
                                        .plugin
                                if (soundType == 1) {
                                    manager.activity.window.decorView
                                        .playSoundEffect(SoundEffectConstants.CLICK)
                                }
                                result.success(null)
                            } catch (exception: NoSuchFieldException) {
                                result.error(null, "error", exception.message)
                            }
                            return
                        }

                        "HapticFeedback.vibrate" -> {
                            try {
                                // An unknown haptic name throws NoSuchFieldException and the
                                // caller gets an error; a known one is passed to the handler
                                // before success is sent.
                                val feedbackType =
                                    SystemEnums.hapticType(args as String)
                                (systemChannelHandler.handler as PlatformMessageHandler)
                                    .vibrateHapticFeedback(feedbackType)
                                result.success(null)
                            } catch (exception: NoSuchFieldException) {
                                result.error(null, "error", exception.message)
                            }
                            return
                        }

                        "SystemChrome.setPreferredOrientations" -> {
                            try {
                                // The arguments must be a JSON array, which decodeOrientations
                                // reduces to the single orientation value that the Activity
                                // accepts.
                                val orientationArgs =
                                    args as JSONArray
                                val flutterRequestedOrientation: Int =
                                    PlatformChannelSupport.decodeOrientations(
                                        systemChannelHandler,
                                        orientationArgs
                                    )
                                val wm =
                                    (systemChannelHandler.handler as PlatformMessageHandler)
                                        .plugin
                                wm.activity.requestedOrientation =
                                    flutterRequestedOrientation
                                result.success(null)
                            } catch (exception: JSONException) {
                                result.error(null, "error", exception.message)
                            } catch (exception: NoSuchFieldException) {
                                result.error(null, "error", exception.message)
                            }
                            return
                        }

                        "SystemChrome.setApplicationSwitcherDescription" -> {
                            try {
                                val description =
                                    args as JSONObject
                                // A non-zero color gets its top eight bits set, which is the alpha
                                // byte of an Android color int, so for example 0x2196F3 becomes
                                // 0xFF2196F3 and is shown fully opaque. A value of 0 is left as 0.
                                var color = description.getInt("primaryColor")
                                if (color != 0) {
                                    color = color or -0x1000000
                                }
                                val label = description.getString("label")
                                val activity: Activity =
                                    (systemChannelHandler.handler as PlatformMessageHandler)
                                        .plugin.activity
                                // Below API 28 this uses the deprecated TaskDescription
                                // constructor with no icon; from API 28 on, TaskDescriptionFactory
                                // builds the description from the same color and label.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
                                    @Suppress("DEPRECATION") val taskDescription =
                                        ActivityManager.TaskDescription(
                                            label,
                                            null,
                                            color
                                        )
                                    activity.setTaskDescription(taskDescription)
                                } else {
                                    activity.setTaskDescription(TaskDescriptionFactory.create(color, label))
                                }
                                result.success(null)
                            } catch (exception: JSONException) {
                                result.error(null, "error", exception.message)
                            }
                            return
                        }

                        "SystemChrome.setEnabledSystemUIMode" -> {
                            try {
                                // The mode arrives as a single string; decodeUiMode throws
                                // JSONException or NoSuchFieldException for input it cannot map,
                                // and both cases are answered with an error.
                                val encodedPreferredMode =
                                    args as String
                                val flutterSystemUiOverlay: Int =
                                    PlatformChannelSupport.decodeUiMode(
                                        systemChannelHandler,
                                        encodedPreferredMode
                                    )
                                (systemChannelHandler.handler as PlatformMessageHandler)
                                    .showSystemUiMode(flutterSystemUiOverlay)
                                result.success(null)
                            } catch (exception: JSONException) {
                                result.error(null, "error", exception.message)
                            } catch (exception: NoSuchFieldException) {
                                result.error(null, "error", exception.message)
                            }
                            return
                        }

                        "SystemChrome.setEnabledSystemUIOverlays" -> {
                            try {
                                val overlaysToShow =
                                    args as JSONArray
                                // Each overlay name in the array is decoded into the configuration
                                // passed to showSystemOverlays; a name that cannot be decoded
                                // makes the call fail with an error.
                                val configuredOverlays =
                                    PlatformChannelSupport.decodeOverlays(
                                        systemChannelHandler,
                                        overlaysToShow
                                    )
                                (systemChannelHandler.handler as PlatformMessageHandler)
                                    .showSystemOverlays(configuredOverlays)
                                result.success(null)
                            } catch (exception: JSONException) {
                                result.error(null, "error", exception.message)
                            } catch (exception: NoSuchFieldException) {
                                result.error(null, "error", exception.message)
                            }
                            return
                        }

                        "SystemChrome.restoreSystemUIOverlays" -> {
                            (systemChannelHandler.handler as PlatformMessageHandler)
                                .plugin.updateSystemUiOverlays()
                            // Restoring takes no arguments; the plugin re-applies its stored
                            // overlay state and the call always reports success.
                            result.success(null)
                            return
                        }

                        "SystemChrome.setSystemUIOverlayStyle" -> {
                            try {
                                val message =
                                    args as JSONObject
                                // The JSON style object is decoded into a SystemUiStyle before it
                                // is handed to the plugin, so a malformed field fails before any
                                // style is applied.
                                val overlayStyle: SystemUiStyle =
                                    PlatformChannelSupport.decodeOverlayStyle(
                                        systemChannelHandler,
                                        message
                                    )
                                (systemChannelHandler.handler as PlatformMessageHandler)
                                    .plugin.setSystemChromeSystemUIOverlayStyle(overlayStyle)
                                result.success(null)
                            } catch (exception: JSONException) {
                                result.error(null, "error", exception.message)
                            } catch (exception: NoSuchFieldException) {
                                result.error(null, "error", exception.message)
                            }
                            return
                        }

                        "SystemChrome.setSystemUIChangeListener" -> {
                            // Installs a new visibility listener on the window's decor view on
                            // every call, and that listener replaces whichever one the view held
                            // before.
                            val manager =
                                (systemChannelHandler.handler as PlatformMessageHandler)
                                    .plugin
                            val window = manager.activity.window
                            val rootView = window.decorView
                            rootView.setOnSystemUiVisibilityChangeListener(
                                SystemUiVisibilityListener(
                                    manager,
                                    rootView
                                )
                            )
                            result.success(null)
                            return
                        }

                        "Clipboard.getData" -> {
                            // A null format name leaves format null, and the handler receives that
                            // null. A name that ClipboardFormat cannot map is answered with an
                            // error that quotes the name, and the clipboard is not read.
                            val contentFormatName =
                                args as String?
                            var format: ClipboardFormat? = null
                            if (contentFormatName != null) {
                                try {
                                    format =
                                        ClipboardFormat.fromValue(contentFormatName)
                                } catch (exception: NoSuchFieldException) {
                                    result.error(
                                        null,
                                        "error",
                                        "No such clipboard content format: $contentFormatName"
                                    )
                                    return
                                }
                            }
                            val clip =
                                (systemChannelHandler.handler as PlatformMessageHandler)
                                    .getClipboardData(format)
                            // Text found on the clipboard is wrapped as {"text": ...}; when
                            // nothing is found the reply is a plain null rather than an empty
                            // object.
                            if (clip != null) {
                                val response = JSONObject()
                                response.put("text", clip)
                                result.success(response)
                            } else {
                                result.success(null)
                            }
                            return
                        }

                        "Clipboard.setData" -> {
                            val clipboardData =
                                args as JSONObject
                            // getString throws JSONException when "text" is missing, and the outer
                            // catch turns that into a "JSON error" reply.
                            val text = clipboardData.getString("text")
                            val clipboard =
                                (systemChannelHandler.handler as PlatformMessageHandler)
                                    .plugin
                                    .activity
                                    .getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            // Puts the text on the clipboard as a plain-text clip, replacing
                            // whatever primary clip was there.
                            val clip = ClipData.newPlainText("text label?", text)
                            clipboard.setPrimaryClip(clip)
                            result.success(null)
                            return
                        }

                        "Clipboard.hasStrings" -> {
                            val plugin =
                                (systemChannelHandler.handler as PlatformMessageHandler)
                                    .plugin
                            val cm =
                                plugin.activity
                                    .getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                            var hasStrings = false
                            if (cm.hasPrimaryClip()) {
                                val clipDescription: ClipDescription? = cm.primaryClipDescription
                                if (clipDescription != null) {
                                    hasStrings = clipDescription.hasMimeType("text/*")
                                }
                            }
                            val response = JSONObject()
                            response.put("value", hasStrings)
                            result.success(response)
                            return
                        }

                        "Share.invoke" -> {
                            val shareText = args as String
                            val manager =
                                (systemChannelHandler.handler as PlatformMessageHandler)
                                    .plugin
                            // Sends the string as plain text through a system chooser with no
                            // title, and reports success once the chooser has been started.
                            val shareIntent = Intent()
                            shareIntent.action = Intent.ACTION_SEND
                            shareIntent.type = "text/plain"
                            shareIntent.putExtra(
                                Intent.EXTRA_TEXT,
                                shareText
                            )
                            manager.activity.startActivity(
                                Intent.createChooser(shareIntent, null)
                            )
                            result.success(null)
                            return
                        }

                        "SystemNavigator.pop" -> {
                            val manager =
                                (systemChannelHandler.handler as PlatformMessageHandler)
                                    .plugin
                            val activity: Activity = manager.activity
                            // An Activity of type BackPressActivity goes through its back
                            // dispatcher, so any registered back callbacks run first. Any other
                            // Activity is finished directly.
                            if (activity is BackPressActivity) {
                                activity.backDispatcher().onBackPressed()
                            } else {
                                activity.finish()
                            }
                            result.success(null)
                            return
                        }

                        "SystemNavigator.setFrameworkHandlesBack" -> {
                            // The argument must be a Boolean, otherwise the cast throws.
                            val frameworkHandlesBack =
                                args as Boolean
                            val manager =
                                (systemChannelHandler.handler as PlatformMessageHandler)
                                    .plugin
                            // Without a delegate the flag is not forwarded, yet the call still
                            // replies with success.
                            manager.platformPluginDelegate
                                ?.setFrameworkHandlesBack(frameworkHandlesBack)
                            result.success(null)
                            return
                        }

                        else -> {}
                    }
                    // Reached only when the method name matches none of the branches above,
                    // because each branch returns on its own.
                    result.notImplemented()
                } catch (exception: JSONException) {
                    result.error(
                        null,
                        "error",
                        "JSON error: " + exception.message
                    )
                }
            }

            else -> {
                // Every kind other than 11 lands here and needs a ScribeChannel target. A null
                // host drops the call without any reply, as the system branch does.
                val scribeHandler: ScribeHost? =
                    (target as ScribeChannel).host
                if (scribeHandler == null) {
                    return
                }
                val method = call.method
                if (method == "Scribe.isFeatureAvailable") {
                    try {
                        // Gives true only on API 34 or higher when the input method manager
                        // reports stylus handwriting available. Below 34 it answers false, whereas
                        // Scribe.isStylusHandwritingAvailable answers an error there.
                        var isStylusHandwritingAvailable = true
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                            if (!scribeHandler.inputMethodManager.isStylusHandwritingAvailable) {
                                isStylusHandwritingAvailable = false
                            }
                        } else {
                            isStylusHandwritingAvailable = false
                        }
                        result.success(isStylusHandwritingAvailable)
                    } catch (exception: IllegalStateException) {
                        result.error(
                            null,
                            "error",
                            exception.message
                        )
                    }
                } else if (method == "Scribe.startStylusHandwriting") {
                    // Below API 33 the call is refused with an error. From 33 on, handwriting
                    // starts on the host's view, and an IllegalStateException from the input
                    // method manager is passed back as an error.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                        result.error(null, "error", "Requires API level 33 or higher.")
                    } else {
                        try {
                            scribeHandler.inputMethodManager.startStylusHandwriting(
                                scribeHandler.view
                            )
                            result.success(null)
                        } catch (exception: IllegalStateException) {
                            result.error(
                                null,
                                "error",
                                exception.message
                            )
                        }
                    }
                } else if (method == "Scribe.isStylusHandwritingAvailable") {
                    // Below API 34 this answers an error rather than false.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        result.error(null, "error", "Requires API level 34 or higher.")
                    } else {
                        try {
                            val imm: InputMethodManager =
                                scribeHandler.inputMethodManager
                            val isAvailable: Boolean = imm.isStylusHandwritingAvailable
                            result.success(isAvailable)
                        } catch (exception: IllegalStateException) {
                            result.error(
                                null,
                                "error",
                                exception.message
                            )
                        }
                    }
                } else {
                    // Any other method name on this channel, or a scribe-prefixed name not handled
                    // above, gets notImplemented.
                    result.notImplemented()
                }
            }
        }
    }

    @Suppress("UNCHECKED_CAST")
    override suspend fun collect(sink: FlowSink) {
        // Kind 9 runs the stored suspend block. Kind 15 collects from a ScribeHost target through
        // MappingSink mode 0. Every other kind collects from a DataFlow target through MappingSink
        // mode 1.
        when (kind) {
            9 -> {
                // Runs the stored block against a checked sink and always releases it afterwards.
                val checkedSink = CheckedSink(sink, coroutineContext)
                try {
                    (target as suspend (FlowSink) -> Unit).invoke(checkedSink)
                } finally {
                    checkedSink.releaseIntercepted()
                }
            }

            // The downstream sink is not handed over directly; MappingSink sits between the source
            // and it, and the mode argument differs between this branch and the next.
            15 -> (target as ScribeHost).collect(MappingSink(sink, 0))

            else -> (target as DataFlow).collect(MappingSink(sink, 1))
        }
    }

    /**
     * Looks up a string resource by name, optionally in another locale, and returns null when no
     * resource has that name. For example, name "title" with localeName "fr" reads the French
     * variant if one exists, otherwise the default one.
     */
    fun getLocalizedString(name: String, localeName: String?): String? {
        val context = (target as LocalizationHelper).context
        val rebasedContext = if (localeName != null) {
            val loc = LocalizationHelper.localeFromString(localeName)
            // Copies the configuration so that setting the locale does not change the original
            // context's configuration.
            val conf = Configuration(context.resources.configuration)
            conf.setLocale(loc)
            context.createConfigurationContext(conf)
        } else {
            context
        }
        // The package name comes from the original context, so the lookup is done in the same
        // package in both cases.
        val pkgName = context.packageName
        val resId: Int = rebasedContext.resources.getIdentifier(name, "string", pkgName)
        // getIdentifier returns 0 for an unknown name, which becomes null here instead of a
        // resource exception.
        return if (resId != 0) rebasedContext.resources.getString(resId) else null
    }

    /**
     * Target must be the AtomicLong the kind-only constructor creates. getAndAdd is atomic, so
     * concurrent calls each add exactly one.
     */
    override fun increment() {
        (target as AtomicLong).getAndAdd(1L)
    }

    override fun onResume() {
    }

    /**
     * Hands the stream over once: the first call returns it and clears target, so a second call
     * returns null. Target must be an InputStream or null.
     */
    fun takeStream(): InputStream? {
        val inputStream = target as InputStream?

        target = null
        return inputStream
    }

    /**
     * ImageDecoder exists only from API 28. HeaderListener(this) receives the header callback
     * before the bitmap is decoded, and any IOException is logged and turned into a null result.
     */
    fun decodeImage(
        byteBuffer: ByteBuffer,
        request: DecodeRequest
    ): Bitmap? {
        val source = ImageDecoder.createSource(byteBuffer)
        try {
            return ImageDecoder.decodeBitmap(source, HeaderListener(this))
        } catch (exception: IOException) {
            Log.e("FlutterImageDecoderImplDefault", "Failed to decode image", exception)
            return null
        }
    }

    /**
     * Called when setting up the signal web view fails. It reports the error, sends an "sgf" event
     * that carries the error message and the current retry count, and may retry. A retry happens
     * only when the flag read with zzlp is true and the collector is not yet initialized. The
     * count before increment must be below the zzlq limit, so with a limit of 3, attempts with
     * counts 0, 1 and 2 retry and the fourth failure does not.
     */
    override fun zza(error: Throwable) {
        AdsRuntime.instance.errorReporter.zzh(error, "SignalGeneratorImpl.initializeWebViewForSignalCollection")
        val collector = target as SignalCollector
        // "sgi_rn" carries the retry count read before any increment below, so the first failure
        // reports 0.
        val pairs = arrayOf<Pair<String, String?>>(
            Pair("sgf_reason", error.message),
            Pair("se", "query_g"),
            Pair("ad_format", "BANNER"),
            Pair("rtype", Integer.toString(6)),
            Pair("scar", "true"),
            Pair("sgi_rn", Integer.toString(collector.retryCount.get()))
        )
        EventReporter.report(collector.context, "sgf", *pairs)
        AdLogger.error("Failed to initialize webview for loading SDKCore. ", error)
        val settings = ClientSettings.instance
        // The flag is checked before the initialized state, and the flags value is cast to
        // Boolean, so a non-Boolean value throws here.
        if (settings.flags.zzd(zzbix.zzlp) as Boolean && !collector.initialized.get()) {
            val attempt = collector.retryCount.getAndIncrement()
            if (attempt < (settings.flags.zzd(zzbix.zzlq) as Int)) {
                collector.initializeWebView()
            }
        }
    }

    /**
     * Ignores all four arguments; it only calls zzI on the controller's web view when one is
     * present.
     */
    override fun zza(flag: Boolean, code: Int, first: String?, second: String?) {
        (target as OverlayController).webView?.zzI()
    }

    /**
     * Success callback for the same setup. The "sgs" event is sent and the collector marked
     * initialized only while the zzlp flag is true, and that mark is what stops later failures in
     * zza from retrying.
     */
    override fun zzb(result: Any?) {
        result as InitializedWebView?
        AdLogger.info("Initialized webview successfully for SDKCore.")
        if (ClientSettings.instance.flags.zzd(zzbix.zzlp) as Boolean) {
            val collector = target as SignalCollector
            val pairs = arrayOf<Pair<String, String?>>(
                Pair("se", "query_g"),
                Pair("ad_format", "BANNER"),
                Pair("rtype", Integer.toString(6)),
                Pair("scar", "true"),
                Pair("sgi_rn", Integer.toString(collector.retryCount.get()))
            )
            EventReporter.report(collector.context, "sgs", *pairs)
            collector.initialized.set(true)
        }
    }

    override fun onNativeAdLoaded(ad: NativeAd) {
        // A cleared reference drops the ad without rendering it and without notifying the manager.
        if ((target as WeakReference<*>).get() != null) {
            val configuration = (target as WeakReference<*>).get() as NativeAdController
            val manager = configuration.manager
            val builder = configuration.templateStyle

            // Render ad.
            val inflater = configuration.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            // Inflates the layout of the configured template type with no parent, so the view gets
            // no layout params from a root.
            val template = inflater.inflate(builder.templateType.layoutId, null /* root */) as TemplateView

            val tertiaryStyle = builder.tertiaryTextStyle
            val secondaryStyle = builder.secondaryTextStyle
            val primaryStyle = builder.primaryTextStyle
            val callToActionStyle = builder.callToActionStyle

            // Starts from a fresh TemplateStyle and copies only non-null settings, so any option
            // the controller leaves unset keeps the TemplateStyle default.
            var adBuilder = TemplateStyle()
            builder.mainBackgroundColor?.let {
                adBuilder.mainBackgroundColor = it
            }

            // Each of the four text styles follows the same mapping: the background is copied as
            // is, the text color through its color value, the font style through typeface(), and
            // size() only when it is non-null.
            callToActionStyle?.let {
                it.backgroundColor?.let {
                    adBuilder.callToActionBackground = it
                }

                it.textColor?.let {
                    adBuilder.callToActionTextColor = it.color
                }

                it.fontStyle?.let {
                    adBuilder.callToActionTypeface = it.typeface()
                }

                it.size()?.let {
                    adBuilder.callToActionTextSize = it
                }
            }

            primaryStyle?.let {
                it.backgroundColor?.let {
                    adBuilder.primaryBackground = it
                }

                it.textColor?.let {
                    adBuilder.primaryTextColor = it.color
                }

                it.fontStyle?.let {
                    adBuilder.primaryTypeface = it.typeface()
                }

                it.size()?.let {
                    adBuilder.primaryTextSize = it
                }
            }

            secondaryStyle?.let {
                it.backgroundColor?.let {
                    adBuilder.secondaryBackground = it
                }

                it.textColor?.let {
                    adBuilder.secondaryTextColor = it.color
                }

                it.fontStyle?.let {
                    adBuilder.secondaryTypeface = it.typeface()
                }

                it.size()?.let {
                    adBuilder.secondaryTextSize = it
                }
            }

            tertiaryStyle?.let {
                it.backgroundColor?.let {
                    adBuilder.tertiaryBackground = it
                }

                it.textColor?.let {
                    adBuilder.tertiaryTextColor = it.color
                }

                it.fontStyle?.let {
                    adBuilder.tertiaryTypeface = it.typeface()
                }

                it.size()?.let {
                    adBuilder.tertiaryTextSize = it
                }
            }

            // The order matters: styles are applied before the ad is bound, the view is stored on
            // the controller before binding, and the manager is told last, so by then the template
            // view and the paid-event forwarder are both in place.
            template.setStyles(adBuilder)
            configuration.templateView = template
            template.setNativeAd(ad)
            ad.setOnPaidEventListener(
                PaidEventForwarder(
                    manager,
                    configuration
                )
            )
            // Reports the load under the controller's ad id together with the ad's response info.
            manager.onAdLoaded(configuration.adId, ad.responseInfo)
        }
    }

    /**
     * Parses sentinel operands with source 4 and no path, marking each element as an array
     * element. A sentinel element is therefore rejected, since it either fails the write check or
     * hits the "inside arrays" error, and a nested list fails with "Nested arrays are not
     * supported".
     */
    fun parseArrayElements(list: List<*>): ArrayList<Any?> {
        val accumulator = ParseAccumulator(4)
        val parsed = ArrayList<Any?>(list.size)
        for (i in 0 until list.size) {
            val element = list[i]
            parsed.add(
                parseFieldData(element, ParseScope(accumulator, null, true))
            )
        }
        return parsed
    }

    /**
     * Registers a window layout listener through reflection with the class loader held in target.
     * A dynamic proxy implementing Consumer, with ConsumerHandler forwarding to the callback, is
     * passed to the component's addWindowLayoutInfoListener(Activity, Consumer). The returned
     * subscription keeps the remove method, the component and this same proxy, so removal passes
     * the identical consumer object that was added.
     */
    fun addWindowLayoutListener(
        component: Any,
        kClass: ClassReference,
        activity: Activity,
        callback: LayoutCallback
    ): ListenerSubscription {
        val loader = target as ClassLoader
        val windowLayoutInfoConsumerClz = loader.loadClass("java.util.function.Consumer")
        val consumer = Proxy.newProxyInstance(
            loader,
            arrayOf<Class<*>>(windowLayoutInfoConsumerClz),
            ConsumerHandler(kClass, callback)
        )
        val clz = component.javaClass
        val consumerClz = loader.loadClass("java.util.function.Consumer")
        // getMethod throws NoSuchMethodException when the component has no public method with this
        // exact signature, and in that case nothing is registered.
        val addListenerMethod =
            clz.getMethod("addWindowLayoutInfoListener", Activity::class.java, consumerClz)
        addListenerMethod.invoke(component, activity, consumer)

        val consumerClazz = loader.loadClass("java.util.function.Consumer")
        val removeListenerMethod: Method =
            component.javaClass.getMethod("removeWindowLayoutInfoListener", consumerClazz)
        return ListenerSubscription(removeListenerMethod, component, consumer)
    }

    /**
     * First turns the input into plain maps, lists and scalars with ClassMapper, reporting
     * conversion errors from the root path, and then parses the result in the given scope.
     */
    fun parseFieldData(input: Any?, scope: ParseScope): ValueProto? {
        val castedData = ClassMapper.toPlainTypes(input, ErrorPath.root)
        return parseData(castedData, scope)
    }

    /**
     * Source 1 with no field mask in the result; the transforms are handed out as a read-only view
     * of the accumulator's list.
     */
    fun parseSetData(input: Any): ParsedData {
        val accumulator = ParseAccumulator(1)
        val parsed = parseDocumentData(input, accumulator.rootContext())
        return ParsedData(parsed, null, Collections.unmodifiableList(accumulator.fieldTransforms))
    }

    /**
     * With no mask, the field mask is every path that parseData recorded. With a mask, each masked
     * path must be a prefix of some parsed path or transform path, or an IllegalArgumentException
     * is thrown. Only transforms under a masked path are kept. For example, data {a: {b: 1}, c:
     * serverTimestamp} with mask [a] keeps a.b and drops the transform on c, while mask [d]
     * throws.
     */
    fun parseMergeData(input: Any, mask: FieldMaskSet?): ParsedData {
        val accumulator = ParseAccumulator(2)
        val fieldMaskPaths = accumulator.fieldMask
        val fieldTransforms = accumulator.fieldTransforms
        val updateData = parseDocumentData(input, accumulator.rootContext())
        if (mask != null) {
            val masksToApply = mask.fields
            for (maskEntry in masksToApply) {
                // Every mask entry must be a DocumentFieldPath, otherwise this cast throws.
                val fieldPath = maskEntry as DocumentFieldPath
                var found = false
                for (containedPath in fieldMaskPaths) {
                    if (fieldPath.isPrefixOf(containedPath)) {
                        found = true
                    }
                }
                for (containedTransform in fieldTransforms) {
                    if (fieldPath.isPrefixOf(containedTransform.fieldPath)) {
                        found = true
                    }
                }
                if (!found) {
                    throw IllegalArgumentException(
                        "Field '"
                                + fieldPath.canonical()
                                + "' is specified in your field mask but not in your input data."
                    )
                }
            }

            // Only keep field transforms that were specified in the mask.
            val filteredTransforms = mutableListOf<FieldTransformEntry>()
            for (fieldTransform in fieldTransforms) {
                for (fieldPath in masksToApply) {
                    if ((fieldPath as DocumentFieldPath).isPrefixOf(fieldTransform.fieldPath)) {
                        // The break stops one transform from being added twice when two masked
                        // paths, such as a and a.b, both cover it.
                        filteredTransforms.add(fieldTransform)
                        break
                    }
                }
            }
            return ParsedData(
                updateData,
                mask,
                Collections.unmodifiableList(filteredTransforms)
            )
        } else {
            return ParsedData(
                updateData,
                FieldMaskSet(fieldMaskPaths),
                Collections.unmodifiableList(fieldTransforms)
            )
        }
    }

    fun parseQueryValue(input: Any?, allowArrays: Boolean): ValueProto? {
        // Source 5 lets lists nest inside lists, while source 4 rejects that. Both checks are hard
        // assertions: a null result or any recorded transform fails instead of returning.
        val accumulator = ParseAccumulator(if (allowArrays) 5 else 4)
        val updateData = parseFieldData(input, accumulator.rootContext())
        Checks.hardAssert("Parsed data should not be null.", updateData != null)
        Checks.hardAssert(
            "Field transforms should have been disallowed.",
            accumulator.fieldTransforms.isEmpty()
        )
        return updateData
    }

    fun parseUpdateData(data: Map<*, *>): ParsedData {
        val accumulator = ParseAccumulator(3)
        val path = accumulator.rootContext()
        val updateData = DocumentData()
        // Keys are dotted paths, so "a.b" addresses field b inside map a, and they must be Strings
        // or the cast throws.
        for (entry in data.entries) {
            val key = FieldPathSpec.fromDotted(entry.key as String).internalPath
            val value = entry.value
            // Add it to the field mask, but don't add anything to updateData.
            if (value is DeleteSentinel) {
                path.addToMask(key)
                continue
            }

            val parsedValue = parseFieldData(value, path.child(key))
            // A sentinel such as serverTimestamp parses to null after recording its transform, so
            // it gets neither a mask entry nor a value here.
            if (parsedValue != null) {
                path.addToMask(key)
                updateData.set(key, parsedValue)
            }
        }

        val fieldMask = FieldMaskSet(accumulator.fieldMask)
        val fieldTransforms = Collections.unmodifiableList(accumulator.fieldTransforms)
        return ParsedData(updateData, fieldMask, fieldTransforms)
    }

    /**
     * Checks run in a fixed order: maps, then sentinels, then mask recording, then lists, then
     * scalars and other types. Because of that order, maps and sentinels never add their own path
     * to the mask.
     */
    fun parseData(input: Any?, scope: ParseScope): ValueProto? {
        val accumulator = scope.accumulator
        val path = scope.path

        if (input is Map<*, *>) {
            // An empty map has no children to record, so its own path becomes the mask leaf. For
            // example, {a: {}} puts a in the mask and stores an empty map value.
            if (input.isEmpty()) {
                if (path != null && !path.isEmpty()) {
                    scope.addToMask(path)
                }
                val builder = ValueProto.newBuilder()
                builder.setMapValue(MapValueProto.defaultInstance())
                return builder.build()
            }
            val mapBuilder = MapValueProto.newBuilder()
            for (entry in input.entries) {
                // A non-String key such as 1 throws "Non-String Map key (1) is not allowed".
                if (entry.key !is String) {
                    throw scope.error(
                        String.format(
                            "Non-String Map key (%s) is not allowed",
                            entry.key
                        )
                    )
                }
                val key = entry.key as String
                val value = entry.value
                // Inside arrays the path is null and stays null for children, so nothing under an
                // array element adds mask entries or accepts sentinels.
                val newPath = if (path == null) null else path.child(key)
                val newContext = ParseScope(accumulator, newPath, false)
                newContext.validateSegment(key)
                val parsedEntry = parseData(value, newContext)
                // Entries that parse to null, meaning sentinels, are left out of the map so that
                // only their transform stays.
                if (parsedEntry != null) {
                    mapBuilder.putField(key, parsedEntry)
                }
            }
            val builder = ValueProto.newBuilder()
            builder.setMapBuilder(mapBuilder)
            return builder.build()
        }

        // Sentinels become field transforms or mask entries instead of values.
        if (input is SentinelValue) {
            // Sentinels fail first outside set() and update() and then inside arrays, before the
            // type-specific checks below.
            if (!scope.isWrite()) {
                throw scope.error(input.methodName() + "() can only be used with set() and update()")
            }
            if (path == null) {
                throw scope.error(input.methodName() + "() is not currently supported inside arrays")
            }
            // Delete is allowed only with source 2, the merge source, where its path is masked.
            // With source 3, update, reaching here means the delete is nested, because
            // parseUpdateData handles top-level deletes itself. Every other source is an error.
            if (input is DeleteSentinel) {
                val source = accumulator.dataSource
                if (source == 2) {
                    scope.addToMask(path)
                    return null
                }
                if (source == 3) {
                    Checks.hardAssert(
                        "FieldValue.delete() at the top level should have already been handled.",
                        path.segments.size > 0
                    )
                    throw scope.error("FieldValue.delete() can only appear at the top level of your update data")
                }
                throw scope.error("FieldValue.delete() can only be used with update() and set() with SetOptions.merge()")
            }
            if (input is ServerTimestampSentinel) {
                // The transform is recorded at the sentinel's path and no value is stored, because
                // the server fills the field.
                scope.addTransform(path, ServerTimestampTransform.instance)
                return null
            }
            if (input is ArrayUnionSentinel) {
                // The union and remove operands are parsed in a separate accumulator, so their
                // contents add nothing to this document's mask.
                val elements = parseArrayElements(input.elements)
                scope.addTransform(path, ArrayUnionTransform(elements))
                return null
            }
            if (input is ArrayRemoveSentinel) {
                val elements = parseArrayElements(input.elements)
                scope.addTransform(path, ArrayRemoveTransform(elements))
                return null
            }
            // Checks.fail is followed by a throw so that this branch never falls through to the
            // increment code.
            if (input !is IncrementSentinel) {
                Checks.fail("Unknown FieldValue type: %s", input.javaClass.name)
                throw NullPointerException()
            }
            // The increment operand is parsed as a query value without nested arrays, so it must
            // be a plain value; a sentinel operand is rejected there.
            val operand = parseQueryValue(input.operand, false)
            scope.addTransform(path, IncrementTransform(operand))
            return null
        }

        // Every non-map, non-sentinel value at a known path becomes a mask leaf. For example, {a:
        // {b: 1, c: "x"}} records a.b and a.c but not a.
        if (path != null) {
            scope.addToMask(path)
        }

        if (input is List<*>) {
            // A list directly inside another array element is rejected unless the source is 5.
            if (scope.arrayElement && accumulator.dataSource != 5) {
                throw scope.error("Nested arrays are not supported")
            }
            val arrayBuilder = ArrayValueProto.newBuilder()
            for (element in input) {
                var parsedElement = parseData(element, ParseScope(accumulator, null, true))
                // A null element result is stored as an explicit null value so that element
                // positions stay aligned with the input list.
                if (parsedElement == null) {
                    val nullBuilder = ValueProto.newBuilder()
                    nullBuilder.copyOnWrite()
                    ValueProto.setNull(nullBuilder.instance)
                    parsedElement = nullBuilder.build()
                }
                arrayBuilder.copyOnWrite()
                ArrayValueProto.addValue(arrayBuilder.instance, parsedElement)
            }
            val builder = ValueProto.newBuilder()
            builder.setArrayBuilder(arrayBuilder)
            return builder.build()
        }

        // Target must be a DatabaseIdentity, but only values that get this far need it; maps,
        // lists and sentinels never read it.
        val databaseId = target as DatabaseIdentity
        val databaseName = databaseId.databaseName
        val projectId = databaseId.projectId

        if (input == null) {
            val builder = ValueProto.newBuilder()
            builder.copyOnWrite()
            ValueProto.setNull(builder.instance)
            return builder.build()
        } else if (input is Int) {
            val builder = ValueProto.newBuilder()
            builder.setInteger(input.toLong())
            return builder.build()
        } else if (input is Long) {
            val builder = ValueProto.newBuilder()
            builder.setInteger(input)
            return builder.build()
        } else if (input is Float) {
            val builder = ValueProto.newBuilder()
            builder.setDouble(input.toDouble())
            return builder.build()
        } else if (input is Double) {
            val builder = ValueProto.newBuilder()
            builder.setDouble(input)
            return builder.build()
        } else if (input is Boolean) {
            val builder = ValueProto.newBuilder()
            builder.copyOnWrite()
            ValueProto.setBoolean(builder.instance, input)
            return builder.build()
        } else if (input is String) {
            val builder = ValueProto.newBuilder()
            builder.setString(input)
            return builder.build()
        } else if (input is Date) {
            // A Date becomes a TimePoint first, so both paths share the microsecond truncation in
            // toTimestampValue.
            return toTimestampValue(TimePoint(input))
        } else if (input is TimePoint) {
            return toTimestampValue(input)
        } else if (input is GeoLocation) {
            val builder = ValueProto.newBuilder()
            val latLngBuilder = LatLngProto.newBuilder()
            val latitude = input.latitude
            latLngBuilder.copyOnWrite()
            LatLngProto.setLatitude(latLngBuilder.instance, latitude)
            val longitude = input.longitude
            latLngBuilder.copyOnWrite()
            LatLngProto.setLongitude(latLngBuilder.instance, longitude)
            builder.copyOnWrite()
            ValueProto.setGeoPoint(builder.instance, latLngBuilder.build())
            return builder.build()
        } else if (input is BinaryBlob) {
            val builder = ValueProto.newBuilder()
            val bytes = input.bytes
            builder.copyOnWrite()
            ValueProto.setBytes(builder.instance, bytes)
            return builder.build()
        } else if (input is DocumentRef) {
            val firestore: FirebaseFirestore? = input.firestore
            // A reference with no database attached skips the check. One from a different database
            // throws with both project/database pairs in the message.
            if (firestore != null) {
                val otherDBName = firestore.databaseId
                if (!otherDBName.equals(databaseId)) {
                    throw scope.error(
                        Strings.builderOf(
                            "Document reference is for database ",
                            otherDBName.projectId,
                            "/",
                            otherDBName.databaseName,
                            " but should be for database "
                        ).append(projectId).append("/").append(databaseName).toString()
                    )
                }
            }
            val builder = ValueProto.newBuilder()
            val resourceName = input.path()
            // Builds the full name from this handler's database. For example, project p1, database
            // db1 and path users/u1 give projects/p1/databases/db1/documents/users/u1.
            val referenceValue: String =
                Strings.builderOf("projects/", projectId, "/databases/", databaseName, "/documents/")
                    .append(resourceName).toString()
            builder.copyOnWrite()
            ValueProto.setReference(referenceValue, builder.instance)
            return builder.build()
        } else if (input is DoubleVector) {
            // A vector is stored as a map with "__type__" set to the vector marker and "value" set
            // to its numbers. The numbers are copied into a list and parsed as an array in the
            // current scope.
            val mapBuilder = MapValueProto.newBuilder()
            mapBuilder.putField("__type__", Values.vectorType)
            val values = input.values
            val elements = ArrayList<Any?>(values.size)
            var i = 0
            while (i < values.size) {
                elements.add(i, values[i])
                ++i
            }
            mapBuilder.putField("value", parseData(elements, scope))
            val builder = ValueProto.newBuilder()
            builder.setMapBuilder(mapBuilder)
            return builder.build()
        } else if (!input.javaClass.isArray) {
            throw scope.error("Unsupported type: " + input.javaClass.name)
        } else {
            throw scope.error("Arrays are not supported; use a List instead")
        }
    }

    fun parseDocumentData(input: Any, scope: ParseScope): DocumentData? {
        // Array input is rejected before conversion. For other input, a result that is not a map
        // also throws, so for example the string "hello" fails with "...but it was of type:
        // java.lang.String".
        if (!input.javaClass.isArray) {
            val result =
                parseData(
                    ClassMapper.toPlainTypes(
                        input,
                        ErrorPath.root
                    ), scope
                )
            // Only a map result becomes a DocumentData. Anything else, like an array input,
            // throws IllegalArgumentException.
            if (result!!.typeCode() == ValueProto.MAP) {
                return DocumentData(result)
            }
            throw IllegalArgumentException(
                ("Invalid data. Data must be a Map<String, Object> "
                        + "or a suitable POJO object, but it was of type: "
                        + input.javaClass.name)
            )
        }
        throw IllegalArgumentException(
            ("Invalid data. Data must be a Map<String, Object> "
                    + "or a suitable POJO object, but it was an array")
        )
    }

    companion object {
        /**
         * Shared instance that getInstance creates on first use; it is assigned only under the
         * class lock there.
         */
        @JvmField
        var instance: PlatformHandler? = null

        /**
         * Returns null when the package has no signatures or does not have exactly one. Otherwise
         * it wraps that one signature as a RawCertificate and returns the first candidate that
         * equals it, or null if none match.
         */
        @JvmStatic
        fun findCertificate(info: PackageInfo, vararg certificates: CertificateData): CertificateData? {
            val signatures = info.signatures
            if (signatures != null) {
                if (signatures.size != 1) {
                    Log.w("GoogleSignatureVerifier", "Package has more than one signature.")
                    return null
                }
                val certificate = RawCertificate(signatures[0].toByteArray())
                for (index in certificates.indices) {
                    if (certificates[index].equals(certificate)) {
                        return certificates[index]
                    }
                }
            }
            return null
        }

        @JvmStatic
        fun getInstance(context: Context): PlatformHandler? {
            Preconditions.checkNotNull(context)
            // The lock is taken on every call, not only the first. The first call also gives
            // CertificateRegistry the application context if it has none yet, and only logs a
            // warning if it already has one.
            synchronized(PlatformHandler::class.java) {
                if (instance == null) {
                    synchronized(CertificateRegistry::class.java) {
                        if (CertificateRegistry.appContext == null) {
                            CertificateRegistry.appContext = context.applicationContext
                        } else {
                            Log.w("GoogleCertificates", "GoogleCertificates has been initialized already")
                        }
                    }
                    instance = PlatformHandler(context)
                }
            }
            // Later calls return the existing instance whatever context they pass.
            return instance
        }

        // Timestamps are stored with microsecond precision.
        @JvmStatic
        fun toTimestampValue(timePoint: TimePoint): ValueProto {
            // Integer division drops the sub-microsecond digits, so for example 123456789
            // nanoseconds become 123456000.
            val nanos = timePoint.nanos / 1000 * 1000
            val builder = ValueProto.newBuilder()
            val timestampBuilder = Timestamp.newBuilder()
            timestampBuilder.setSeconds(timePoint.seconds)
            timestampBuilder.setNanos(nanos)
            builder.setTimestampBuilder(timestampBuilder)
            return builder.build()
        }

        // Checks the package's signing certificate history against the known digests.
        @JvmStatic
        fun isGoogleSigned(info: PackageInfo?, includeAllKeys: Boolean): Boolean {
            if (info != null) {
                var includeAll = includeAllKeys
                // For the two listed package names, includeAll stays true only if the application
                // info has at least one bit of the mask 0x81 set. For any other package the
                // caller's value is used unchanged.
                if (includeAll && ("com.android.vending" == info.packageName
                            || "com.google.android.gms" == info.packageName)
                ) {
                    val applicationInfo = info.applicationInfo
                    if (applicationInfo == null || (applicationInfo.flags and 0x81) == 0) {
                        includeAll = false
                    } else {
                        includeAll = true
                    }
                }
                try {
                    // The extended digest set is used only when includeAll survived the check
                    // above.
                    val knownDigests: zzah<*> =
                        if (includeAll) KnownCertificates.extendedDigests else KnownCertificates.defaultDigests
                    val sdkInt = Build.VERSION.SDK_INT
                    val certificateHistory: zzah<*>
                    // Below API 28 the history is the single signing signature. No signature, or
                    // more than one, gives an empty history, which leads to the exception and the
                    // fallback below.
                    if (sdkInt < Build.VERSION_CODES.P) {
                        @Suppress("DEPRECATION") val signatures = info.signatures
                        var bytes: ByteArray? = null
                        if (signatures != null && signatures.size == 1) {
                            bytes = signatures[0].toByteArray()
                        }
                        if (bytes != null) {
                            certificateHistory = zzah.zzk(bytes)
                        } else {
                            certificateHistory = zzah.zzj()
                        }
                    } else {
                        zzr.zza(sdkInt >= Build.VERSION_CODES.P)
                        val signingInfo = info.signingInfo
                        // Multiple signers, or no certificate history, also give an empty history
                        // and the same fallback.
                        if (signingInfo != null && !signingInfo.hasMultipleSigners()
                            && signingInfo.signingCertificateHistory != null
                        ) {
                            val historyBuilder = zzad()
                            val signingCertificateHistory = signingInfo.signingCertificateHistory
                            for (signature in signingCertificateHistory) {
                                historyBuilder.zzb(signature.toByteArray())
                            }
                            certificateHistory = historyBuilder.zzd()
                        } else {
                            certificateHistory = zzah.zzj()
                        }
                    }
                    if (certificateHistory.isEmpty()) {
                        throw IllegalArgumentException("Unable to obtain package certificate history.")
                    }
                    // Returns true on the first byte-for-byte match between any history entry and
                    // any known digest, so the order of entries does not change the outcome.
                    val list: List<*> = certificateHistory.zzh()
                    val size = list.size
                    var index = 0
                    while (index < size) {
                        val bytes = list[index] as ByteArray
                        val iterator = knownDigests.listIterator(0)
                        while (iterator.hasNext()) {
                            if (Arrays.equals(bytes, iterator.next() as ByteArray)) {
                                return true
                            }
                        }
                        index++
                    }
                    return false
                } catch (exception: IllegalArgumentException) {
                    Log.i("GoogleSignatureVerifier", "package info is not set correctly")
                    val match = if (includeAll) {
                        findCertificate(info, *KnownCertificates.certificates)
                    } else {
                        findCertificate(info, KnownCertificates.certificates[0])
                    }
                    if (match == null) {
                        return false
                    }
                }
                // Reached only from the fallback when findCertificate returned a match.
                return true
            }
            // A null package info is never treated as signed.
            return false
        }
    }
}
