/*
 * Turns the controller's screen-share socket events into ScreenShareBus calls and answers each
 * session's WebRTC offer. Every socket callback is re-posted to the handler, so peers, factory and
 * egl are only touched on that thread, and release posts its teardown there too. The factory and
 * EGL context are built on the first offer and shared by all sessions. Each session id maps to one
 * peer connection, made on its first offer and disposed on its end event, and local candidates and
 * answers go back over the same socket tagged with that id.
 */
package com.eltavo.player.remote

import android.content.Context
import android.os.Handler
import com.eltavo.player.util.DebugLog
import io.socket.client.Socket
import org.json.JSONObject
import org.webrtc.AddIceObserver
import org.webrtc.DataChannel
import org.webrtc.DefaultVideoDecoderFactory
import org.webrtc.DefaultVideoEncoderFactory
import org.webrtc.EglBase
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpTransceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.VideoTrack

/**
 * Service side of screen share: routes the controller's `screen-share-*`
 * events to [ScreenShareBus] on [handler], and receives each share's video
 * over WebRTC (one receive-only peer connection per session, answering the
 * controller's offer).
 */
class ScreenShareReceiver(
    private val context: Context,
    private val socket: Socket,
    private val handler: Handler
) {

    /**
     * Made together with the factory in factory(); its context feeds the video decoder and is
     * handed to the overlay with each track, and release frees it last.
     */
    private var egl: EglBase? = null
    /**
     * Null until the first offer; kept so PeerConnectionFactory.initialize and the factory build
     * happen once.
     */
    private var factory: PeerConnectionFactory? = null
    // Touched on the handler's thread only.
    private val peers = HashMap<String, PeerConnection>()

    /**
     * Adds listeners rather than replacing them, so it is called once, and before the socket
     * connects.
     */
    fun register() {
        // A start without session_id is dropped by ScreenShareProtocol.start and never reaches the
        // overlay.
        on(EV_START) { d -> ScreenShareProtocol.start(d)?.let { s -> bus { it.onShareStart(s) } } }
        on(EV_END) { d ->
            val id = ScreenShareProtocol.sessionId(d) ?: return@on
            // The overlay unhooks its renderer before the track goes with the connection.
            bus { it.onShareEnd(id) }
            // An end for an id with no connection still reaches the bus; only the dispose is
            // skipped.
            peers.remove(id)?.dispose()
        }
        // Forwarded even with empty data: an unknown layout becomes NONE, a missing code hides the
        // code block.
        on(EV_LAYOUT) { d -> bus { it.onLayout(ScreenShareProtocol.layout(d)) } }
        on(EV_CODE) { d -> bus { it.onCode(ScreenShareProtocol.code(d)) } }
        // A later offer for the same session reuses its connection.
        on(EV_OFFER) { d ->
            val id = ScreenShareProtocol.sessionId(d) ?: return@on
            offer(id, d.optString("sdp"))
        }
        // Candidates for a session with no connection yet (before its offer) or any more (after
        // its end) are dropped, not queued.
        on(EV_ICE) { d ->
            val pc = ScreenShareProtocol.sessionId(d)?.let { peers[it] } ?: return@on
            val c = IceCandidate(d.optString("sdp_mid"), d.optInt("sdp_mline_index"), d.optString("candidate"))
            // Only a failed add is logged.
            pc.addIceCandidate(c, object : AddIceObserver {
                override fun onAddSuccess() {}
                override fun onAddFailure(error: String) { DebugLog.w(TAG, "ice: $error") }
            })
        }
    }

    /**
     * The listeners come off at once on the calling thread, but the WebRTC teardown is posted, so
     * it runs after any event blocks already queued; connections go before the factory, and the
     * factory before EGL.
     */
    fun release() {
        for (ev in EVENTS) socket.off(ev)
        handler.post {
            peers.values.forEach { it.dispose() }
            peers.clear()
            factory?.dispose()
            factory = null
            egl?.release()
            egl = null
        }
    }

    /** Runs [block] on the handler's thread with the event's data (an empty object when none). */
    private fun on(event: String, block: (JSONObject) -> Unit) {
        socket.on(event) { args ->
            val data = args.firstOrNull() as? JSONObject ?: JSONObject()
            // Socket callbacks arrive off the handler's thread; posting keeps peers
            // single-threaded.
            handler.post { block(data) }
        }
    }

    /**
     * With no listener attached the event is dropped, not kept for a later one.
     */
    private fun bus(call: (ScreenShareBus.Listener) -> Unit) {
        ScreenShareBus.listener?.let(call)
    }

    private fun factory(): PeerConnectionFactory {
        factory?.let { return it }
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(context.applicationContext)
                .createInitializationOptions()
        )
        val e = EglBase.create().also { egl = it }
        return PeerConnectionFactory.builder()
            .setVideoDecoderFactory(DefaultVideoDecoderFactory(e.eglBaseContext))
            .setVideoEncoderFactory(DefaultVideoEncoderFactory(e.eglBaseContext, true, true))
            .createPeerConnectionFactory()
            .also { factory = it }
    }

    /** Sets the controller's offer on the session's connection (made on the first) and sends the answer. */
    private fun offer(sessionId: String, sdp: String) {
        // Reuses the session's connection, or builds one; it is stored only when non-null, and a
        // null or a throw leaves the offer unanswered.
        val pc = peers[sessionId] ?: try {
            peer(sessionId)
        } catch (t: Throwable) { // WebRTC can't be set up here (e.g. its native library won't load)
            DebugLog.w(TAG, "$sessionId: no WebRTC, offer left unanswered: $t")
            null
        }?.also { peers[sessionId] = it } ?: return
        // Each step starts from the previous one's success: remote offer set, answer created, then
        // the answer emitted right after setLocalDescription is called, without waiting for that
        // to succeed.
        pc.setRemoteDescription(object : Sdp("remote") {
            override fun onSetSuccess() {
                pc.createAnswer(object : Sdp("answer") {
                    override fun onCreateSuccess(answer: SessionDescription) {
                        pc.setLocalDescription(Sdp("local"), answer)
                        socket.emit(EV_ANSWER, JSONObject()
                            .put("session_id", sessionId)
                            .put("sdp", answer.description))
                    }
                }, MediaConstraints())
            }
        }, SessionDescription(SessionDescription.Type.OFFER, sdp))
    }

    private fun peer(sessionId: String): PeerConnection? {
        // No ICE servers are given, so no STUN or TURN is used.
        val config = PeerConnection.RTCConfiguration(emptyList()).apply {
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
        }
        return factory().createPeerConnection(config, object : PeerConnection.Observer {
            // Each local candidate is sent as soon as it is gathered, under the field names the
            // EV_ICE handler reads.
            override fun onIceCandidate(c: IceCandidate) {
                socket.emit(EV_ICE, JSONObject()
                    .put("session_id", sessionId)
                    .put("candidate", c.sdp)
                    .put("sdp_mid", c.sdpMid)
                    .put("sdp_mline_index", c.sdpMLineIndex))
            }

            // Comes from a WebRTC thread, hence the post; audio tracks are ignored.
            override fun onTrack(transceiver: RtpTransceiver) {
                val track = transceiver.receiver.track() as? VideoTrack ?: return
                // Once release has cleared egl, no further track is announced.
                val ctx = egl?.eglBaseContext ?: return
                handler.post { bus { it.onShareTrack(sessionId, track, ctx) } }
            }

            override fun onSignalingChange(s: PeerConnection.SignalingState) {}
            override fun onIceConnectionChange(s: PeerConnection.IceConnectionState) {
                DebugLog.i(TAG, "$sessionId ice $s")
            }
            override fun onIceConnectionReceivingChange(receiving: Boolean) {}
            override fun onIceGatheringChange(s: PeerConnection.IceGatheringState) {}
            override fun onIceCandidatesRemoved(cs: Array<out IceCandidate>) {}
            override fun onAddStream(stream: MediaStream) {}
            override fun onRemoveStream(stream: MediaStream) {}
            override fun onDataChannel(dc: DataChannel) {}
            override fun onRenegotiationNeeded() {}
        })
    }

    /** Logs a failed step of the offer/answer exchange. */
    private open class Sdp(private val step: String) : SdpObserver {
        override fun onCreateSuccess(desc: SessionDescription) {}
        override fun onSetSuccess() {}
        override fun onCreateFailure(error: String) { DebugLog.w(TAG, "$step: $error") }
        override fun onSetFailure(error: String) { DebugLog.w(TAG, "$step: $error") }
    }

    companion object {
        const val TAG = "st-share-rx"
        const val EV_START = "screen-share-start"
        const val EV_END = "screen-share-end"
        const val EV_LAYOUT = "screen-share-layout"
        const val EV_CODE = "screen-share-code"
        const val EV_OFFER = "screen-share-offer"
        const val EV_ANSWER = "screen-share-answer"
        const val EV_ICE = "screen-share-ice"
        /**
         * EV_ANSWER is left out: it is only emitted, never listened to.
         */
        private val EVENTS = listOf(EV_START, EV_END, EV_LAYOUT, EV_CODE, EV_OFFER, EV_ICE)
    }
}
