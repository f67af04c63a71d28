/*
 * Sends a ring acknowledgement for an incoming call push and decides whether to bring the app
 * forward or tear down the call state. run() reads token, caller, callee and push_manager_identity
 * from the push map. If back_to_foreground is enabled, it starts ring_ack_dealer on its own
 * thread. That thread talks to the push manager over ZeroMQ or WebSocket and sets stopNotification
 * or ackNotification, while run() polls shared preferences and those flags to choose between
 * showing a full-screen notification and stopping MyFGService. Otherwise it fires a one-shot
 * acknowledgement over WebSocket or a ZeroMQ PUSH socket.
 */
package com.fenririx.backgroundMode;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.NotificationCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;

import io.socket.emitter.Emitter;

import java.nio.charset.Charset;
import java.util.Map;

import net.grandcentrix.tray.AppPreferences;

import org.json.JSONObject;
import org.zeromq.ZMQ;

/**
 * A Runnable built for one push payload; the instance keeps the payload, the preferences handle
 * and the two outcome flags that its worker threads share.
 */
public class notificationACK implements Runnable {

    /**
     * Set to true on a hangup event, on an unparsable reply, after ACK_TIMEOUT, or by run() when
     * no ack arrived in its wait window; every wait loop in this class ends once it is true.
     */
    private volatile Boolean stopNotification = false;
    /**
     * Set to true only when a ps_nse_ring_ack event is received; run() shows the foreground
     * notification only if this is true at the end of its wait.
     */
    private volatile Boolean ackNotification = false;

    /**
     * Push payload keyed by field name; every method reads its values with get(...).toString().
     */
    private Map<String, Object> notification = null;
    private Context context = null;
    /**
     * Cross-process preferences; besides settings, they hold one integer per call token (0
     * waiting, 2 hung up, and 1 checked by run()) plus currentToken and hangupToken.
     */
    private AppPreferences preferences = null;

    private Boolean sync = true;

    /**
     * Shared by ring_ack_push and ring_ack_dealer_zmq; run() takes only one of those paths, so a
     * single instance does not open both.
     */
    private ZMQ.Context ZMQcontextCiphered = null;
    private ZMQ.Socket ZMQsocketCiphered = null;

    /**
     * Milliseconds the dealer paths wait for an ack or hangup; the watchdog polls every 200 ms, so
     * stopNotification is set between about 30.0 and 30.2 s after it starts.
     */
    private int ACK_TIMEOUT = 30000;

    /**
     * Must run before run(), because run() and ring_ack_dealer fall back to
     * ZMQInstance.backToForeground and ZMQInstance.ZMQOverWS when the preferences hold no value.
     */
    public notificationACK(Map<String, Object> notification, Context context) {
        this.notification = notification;
        this.context = context;
        this.preferences = new AppPreferences(context);
        // Passes the hosts and SIP domain from string resources, plus the preferences, to
        // ZMQInstance.
        ZMQInstance.setDefaults(this.context.getString(R.string.zmq_host_activation), this.context.getString(R.string.zmq_host_ciphered), this.context.getString(R.string.zmq_host_pull_ciphered), this.context.getString(R.string.sip_domain), this.context.getString(R.string.ws_host), this.context.getString(R.string.api_host), this.preferences);
    }


    /**
     * Does nothing unless all four required keys are present and non-empty; any other payload is
     * ignored silently.
     */
    public void run() {
        if (this.notification.containsKey("token") && this.notification.containsKey("caller") && this.notification.containsKey("callee") && this.notification.containsKey("push_manager_identity")) {
            String token = this.notification.get("token").toString();
            String caller = this.notification.get("caller").toString();
            String callee = this.notification.get("callee").toString();
            String push_manager_identity = this.notification.get("push_manager_identity").toString();
            // Preference values win; the ZMQInstance fields are only the defaults used when no
            // value is stored.
            Boolean backToForeground = this.preferences.getBoolean("back_to_foreground", ZMQInstance.backToForeground);
            Boolean ZMQOverWS = this.preferences.getBoolean("zmq_over_ws", ZMQInstance.ZMQOverWS);
            long onLoopReconnect = this.preferences.getLong("onLoopReconnect", 0);
            // Per-token status stored under the token string itself; 0 when no status has been
            // written yet.
            int tokenStatus = this.preferences.getInt(token, 0);
            if (token.equalsIgnoreCase("") || caller.equalsIgnoreCase("") || callee.equalsIgnoreCase("") || push_manager_identity.equalsIgnoreCase("")) {
                return;
            }
            // A token different from currentToken means a new call, so
            // ZMQInstance.notificationReconnect is called with the stored onLoopReconnect value
            // before any acknowledgement is sent.
            if (!this.preferences.getString("currentToken", "").equalsIgnoreCase(token)) {
                ZMQInstance.notificationReconnect(this.preferences, token, onLoopReconnect);
            }

            if (backToForeground) {
                // The dealer thread sends nse_ps_ring_ack and, on replies, sets ackNotification,
                // stopNotification or a token status of 2, which the wait loop below observes.
                new Thread(new ring_ack_dealer()).start();
                // Skipped only when the token status is already 1 and the dealer thread has not
                // yet set either flag; in that case run() returns without notifying or stopping
                // anything.
                if (tokenStatus != 1 || ackNotification || stopNotification) {
                    // Resets the status to 0 so that only a fresh write during this call, such as
                    // the dealer's 2 on hangup, ends the wait early.
                    this.preferences.put(token, 0);
                    int loop = 0;
                    int waitLimit = 100;
                    // Waits at most 100 rounds of 100 ms, about 10 s, and leaves early on any
                    // non-zero status or when either flag is set; for example, an ack after 3 s
                    // ends the loop at roughly round 30.
                    while (tokenStatus == 0 && loop++ < waitLimit && !ackNotification && !stopNotification) {
                        try {
                            Thread.sleep(100);
                        } catch (Exception e) {
                        }
                        // Re-reads the status from preferences, using the last seen value as the
                        // fallback, because the dealer thread writes it from another thread.
                        tokenStatus = this.preferences.getInt(token, tokenStatus);
                    }
                    // Anything other than a received ack counts as a stop: a timeout, a hangup or
                    // a parse error all lead to the teardown branch. Setting the flag here also
                    // ends the dealer's receive loop.
                    stopNotification = stopNotification || !ackNotification;
                    if (!stopNotification) {
                        if (backToForeground) {
                            WritableMap data = Arguments.createMap();
                            String defaultTitle = null;
                            String defaultMessage = null;
                            // Picks built-in title and message strings by the stored language
                            // code; an empty or unknown code uses the default resources.
                            switch (this.preferences.getString("currentLanguage", "")) {
                                case "en":
                                    defaultTitle = this.context.getString(R.string.board_call_title_en);
                                    defaultMessage = this.context.getString(R.string.board_call_message_en);
                                    break;
                                case "fr":
                                    defaultTitle = this.context.getString(R.string.board_call_title_fr);
                                    defaultMessage = this.context.getString(R.string.board_call_message_fr);
                                    break;
                                case "nl":
                                    defaultTitle = this.context.getString(R.string.board_call_title_nl);
                                    defaultMessage = this.context.getString(R.string.board_call_message_nl);
                                    break;
                                default:
                                    defaultTitle = this.context.getString(R.string.board_call_title);
                                    defaultMessage = this.context.getString(R.string.board_call_message);
                                    break;
                            }
                            // Stored board_call_title and board_call_message override the language
                            // defaults.
                            data.putString("title", this.preferences.getString("board_call_title", defaultTitle));
                            data.putString("message", this.preferences.getString("board_call_message", defaultMessage));
                            this.backToForeground(data);
                        }
                    } else {
                        // Mark as hangup
                        this.preferences.put("hangupToken", this.preferences.getString("currentToken", "52b5f7de-0e10-4e58-8bfc-da7e7c2137a6"));
                        // Mark as no communication
                        this.preferences.put("currentToken", "");
                        // Stop the service
                        Intent serviceIntent = new Intent(this.context, MyFGService.class);
                        // Ends MyFGService by sending it the STOP_SERVICE action instead of
                        // calling stopService, so the service handles its own shutdown.
                        serviceIntent.setAction("STOP_SERVICE");
                        // Runs after hangupToken and currentToken are updated, so the service sees
                        // the call as ended when it handles the action.
                        this.context.startService(serviceIntent);

                        // Broadcast to stop the foreground service
                        Intent stopForegroundIntent = new Intent("STOP_FOREGROUND_SERVICE");
                        // A separate broadcast to any receiver registered for
                        // STOP_FOREGROUND_SERVICE.
                        this.context.sendBroadcast(stopForegroundIntent);
                    }
                }
            } else {
                // ring ack
                if (ZMQOverWS) {
                    // When back_to_foreground is off, only a one-shot ack is sent; no reply is
                    // awaited and no notification is shown.
                    this.ring_ack_ws();
                } else {
                    this.ring_ack_push();
                }
            }
        }
    }

    /**
     * Opens a WebSocketClient and sends a ring ack once it connects; replies are ignored because
     * the first listener is empty.
     */
    public void ring_ack_ws() {
        WebSocketClient WSSocket = new WebSocketClient(this.context);
        
        boolean withoutSip = this.preferences.getBoolean("without_sip", false);

        String caller = this.notification.get("caller").toString();
        String callee = this.notification.get("callee").toString();
        String remoteIdentity;
        String push_manager_identity = this.notification.get("push_manager_identity").toString();
        String token = this.notification.get("token").toString();
        // repeat is read with no containsKey check, unlike the four fields that run() checks.
        String repeat = this.notification.get("repeat").toString();

        if (token.equalsIgnoreCase("") || caller.equalsIgnoreCase("") || callee.equalsIgnoreCase("") || push_manager_identity.equalsIgnoreCase("")) {
            return;
        }
        
        long timestamp = System.currentTimeMillis();
        String message;

        Bundle data = new Bundle();

        data.putLong("timestamp", System.currentTimeMillis());
        data.putString("token", token);
        data.putString("caller", caller);
        data.putString("callee", callee);
        data.putString("repeat", repeat);
        data.putString("pattern", "push");
        data.putString("workspace", "native");
        // Logged before the socket is set up; the connect listener logs the same event name again
        // once the socket connects.
        Analytics.setEvent("ws_nse_connect", data);

        // without_sip selects the event and the recipient. sp_ps_ring_ack goes to
        // push_manager_identity and carries caller as remoteIdentity in the body, while
        // sp_brd_ring_ack goes straight to caller.
        if (withoutSip) {
            message = "{\"header\":{\"event\":\"sp_ps_ring_ack\"," + "\"sender\":\"" + callee + "\",\"timestamp\":" + timestamp + "}," + "\"body\":{\"remoteIdentity\":\"" + caller + "\",\"repeat\":\"" + repeat + "\",\"token\":\"" + token + "\"}}";
            remoteIdentity = push_manager_identity;
        } else {
            message = "{\"header\":{\"event\":\"sp_brd_ring_ack\"," + "\"sender\":\"" + callee + "\",\"timestamp\":" + timestamp + "}," + "\"body\":{\"repeat\":\"" + repeat + "\",\"token\":\"" + token + "\"}}";
            remoteIdentity = caller;
        }

        // Four listeners, in order: incoming message, connect, disconnect and error, matching the
        // ws_nse_* events each logs.
        WSSocket.setSocket(new Emitter.Listener() {
            @Override
            public void call(final Object... args) {
            }
        }, new Emitter.Listener() {
            @Override
            public void call(final Object... args) {
                WSSocket.connected = true;
                WSSocket.connectedSince = System.currentTimeMillis();

                Bundle data = new Bundle();

                data.putLong("timestamp", System.currentTimeMillis());
                data.putString("token", token);
                data.putString("caller", caller);
                data.putString("callee", callee);
                data.putString("repeat", repeat);
                data.putString("pattern", "push");
                data.putString("workspace", "native");
                Analytics.setEvent("ws_nse_connect", data);

                // The message is built before connecting and only sent here, so nothing goes out
                // until the socket is up.
                WSSocket.sendMessage(callee, remoteIdentity, message, true, true);
            }
        }, new Emitter.Listener() {
            @Override
            public void call(final Object... args) {
                String reason = args[0].toString();

                Bundle data = new Bundle();

                data.putLong("timestamp", System.currentTimeMillis());
                data.putString("token", token);
                data.putString("caller", caller);
                data.putString("callee", callee);
                data.putString("repeat", repeat);
                data.putString("pattern", "push");
                data.putString("workspace", "native");
                Analytics.setEvent("ws_nse_disconnect", data);

                // Asks for a new access token only on a server-initiated disconnect that happens
                // within WS_INACTIVITY_TIMEOUT of connectedSince; other reasons, or older
                // connections, are only logged.
                if (reason.equalsIgnoreCase("io server disconnect")) {
                    if (System.currentTimeMillis() - WSSocket.connectedSince < WSSocket.WS_INACTIVITY_TIMEOUT) {
                        WSSocket.getAccessToken(true);
                    }
                }
            }
        }, new Emitter.Listener() {
            @Override
            public void call(final Object... args) {
                String reason = args[0].toString();

                Bundle data = new Bundle();

                data.putLong("timestamp", System.currentTimeMillis());
                data.putString("token", token);
                data.putString("caller", caller);
                data.putString("callee", callee);
                data.putString("repeat", repeat);
                data.putString("pattern", "push");
                data.putString("workspace", "native");
                Analytics.setEvent("ws_nse_error", data);
            }
        });
    }

    /**
     * Sends one ring ack through a CURVE-encrypted ZeroMQ PUSH socket and closes it; it never
     * waits for a reply.
     */
    public void ring_ack_push() {
        String sKey = this.preferences.getString("sKey", "");
        String zmqHost = this.preferences.getString("zmq_host_pull_ciphered", "");
        
        boolean withoutSip = this.preferences.getBoolean("without_sip", false);

        String caller = this.notification.get("caller").toString();
        String callee = this.notification.get("callee").toString();
        String push_manager_identity = this.notification.get("push_manager_identity").toString();
        String token = this.notification.get("token").toString();
        String repeat = this.notification.get("repeat").toString();

        if (token.equalsIgnoreCase("") || caller.equalsIgnoreCase("") || callee.equalsIgnoreCase("") || push_manager_identity.equalsIgnoreCase("")) {
            return;
        }
        // Without a stored server key or pull host no socket is created; the call returns before
        // anything is logged.
        if (sKey.equalsIgnoreCase("") || zmqHost.equalsIgnoreCase("")) {
            return;
        }
        
        long timestamp = System.currentTimeMillis();
        String message = "";

        Bundle data = new Bundle();
        // A new context and socket per call, stored in the shared fields.
        this.ZMQcontextCiphered = ZMQ.context(1);
        this.ZMQsocketCiphered = this.ZMQcontextCiphered.socket(ZMQ.PUSH);

        Charset charset = Charset.forName("UTF-8");
        // A fresh client key pair per call; only the server key comes from preferences, as Z85
        // text encoded to UTF-8 bytes.
        ZMQ.Curve.KeyPair keypair = ZMQ.Curve.generateKeyPair();
        
        byte[] publicKey = keypair.publicKey.getBytes(charset);
        byte[] secretKey = keypair.secretKey.getBytes(charset);
        byte[] serverKey = sKey.getBytes(charset);
        
        this.ZMQsocketCiphered.setCurvePublicKey(publicKey);
        this.ZMQsocketCiphered.setCurveSecretKey(secretKey);
        this.ZMQsocketCiphered.setCurveServerKey(serverKey);

        this.ZMQsocketCiphered.setTCPKeepAlive(1);
        this.ZMQsocketCiphered.setTCPKeepAliveIdle(60);
        this.ZMQsocketCiphered.setTCPKeepAliveInterval(60);

        // The 100 ms receive timeout is never used, since this method only sends; a send blocks
        // for at most 1 s.
        this.ZMQsocketCiphered.setReceiveTimeOut(100);
        this.ZMQsocketCiphered.setSendTimeOut(1000);

        // After close(), unsent messages are kept for up to 1000 ms, which lets the single send
        // below be flushed even though close() follows at once.
        this.ZMQsocketCiphered.setLinger(1000);

        data.putLong("timestamp", System.currentTimeMillis());
        data.putString("token", token);
        data.putString("caller", caller);
        data.putString("callee", callee);
        data.putString("repeat", repeat);
        data.putString("pattern", "push");
        data.putString("workspace", "native");
        Analytics.setEvent("zmq_nse_connect", data);

        // ZeroMQ connects in the background, so the send below can be queued before the TCP or
        // CURVE handshake has finished.
        this.ZMQsocketCiphered.connect(zmqHost);
        if (withoutSip) {
            // Wraps the ack in an envelope whose zmq_to_id names the final recipient; the event
            // and recipient follow the same without_sip rule as ring_ack_ws.
            message = "{\"zmq_to_id\":\"" + push_manager_identity
                + "\",\"message\":{\"header\":{\"event\":\"sp_ps_ring_ack\"," + "\"sender\":\"" + callee + "\",\"timestamp\":" + timestamp + "}," + "\"body\":{\"remoteIdentity\":\"" + caller + "\",\"repeat\":\"" + repeat + "\",\"token\":\"" + token + "\"}}}";
        } else {
            message = "{\"zmq_to_id\":\"" + caller
                + "\",\"message\":{\"header\":{\"event\":\"sp_brd_ring_ack\"," + "\"sender\":\"" + callee + "\",\"timestamp\":" + timestamp + "}," + "\"body\":{\"repeat\":\"" + repeat + "\",\"token\":\"" + token + "\"}}}";
        }

        // Sent as one frame using the platform default charset, unlike the keys, which are encoded
        // as explicit UTF-8.
        this.ZMQsocketCiphered.send(message.getBytes(), 0);

        // Bye bye
        this.ZMQsocketCiphered.close();

        // Reuses the connect Bundle, so zmq_nse_close carries the same call fields with a new
        // timestamp.
        data.putLong("timestamp", System.currentTimeMillis());
        Analytics.setEvent("zmq_nse_close", data);
    }

    /**
     * Inner class so that it reads and writes the outer instance's preferences, notification and
     * outcome flags, which run() watches.
     */
    public class ring_ack_dealer implements Runnable {
        public void run() {
            // Picks the transport at thread start from zmq_over_ws, with ZMQInstance.ZMQOverWS as
            // the default.
            if (!preferences.getBoolean("zmq_over_ws", ZMQInstance.ZMQOverWS)) {
                this.ring_ack_dealer_zmq();
            } else {
                this.ring_ack_dealer_ws();
            }
        }

        /**
         * Sends nse_ps_ring_ack through a DEALER socket and then blocks this thread until an ack,
         * a hangup, a parse error or the ACK_TIMEOUT watchdog sets a flag.
         */
        private void ring_ack_dealer_zmq() {
            Bundle data = new Bundle();
            
            String sKey = preferences.getString("sKey", "");
            String zmqHost = preferences.getString("zmq_host_ciphered", "");

            String caller = notification.get("caller").toString();
            String callee = notification.get("callee").toString();
            String push_manager_identity = notification.get("push_manager_identity").toString();
            String token = notification.get("token").toString();
            String repeat = notification.get("repeat").toString();
            
            long timestamp = System.currentTimeMillis();
            String message = "";

            ZMQcontextCiphered = ZMQ.context(1);
            // DEALER instead of PUSH because this path also receives replies from the push manager
            // on the same socket.
            ZMQsocketCiphered = ZMQcontextCiphered.socket(ZMQ.DEALER);
            // The socket identity is the call token, so the remote router can address replies to
            // this call; the message sender field uses the same token.
            ZMQsocketCiphered.setIdentity(token.getBytes());

            Charset charset = Charset.forName("UTF-8");
            ZMQ.Curve.KeyPair keypair = ZMQ.Curve.generateKeyPair();
            
            byte[] publicKey = keypair.publicKey.getBytes(charset);
            byte[] secretKey = keypair.secretKey.getBytes(charset);
            byte[] serverKey = sKey.getBytes(charset);
            
            ZMQsocketCiphered.setCurvePublicKey(publicKey);
            ZMQsocketCiphered.setCurveSecretKey(secretKey);
            ZMQsocketCiphered.setCurveServerKey(serverKey);

            ZMQsocketCiphered.setTCPKeepAlive(1);
            ZMQsocketCiphered.setTCPKeepAliveIdle(60);
            ZMQsocketCiphered.setTCPKeepAliveInterval(60);


            ZMQsocketCiphered.setReceiveTimeOut(100);
            ZMQsocketCiphered.setSendTimeOut(1000);


            ZMQsocketCiphered.setLinger(1000);
            
            data.putLong("timestamp", System.currentTimeMillis());
            data.putString("token", token);
            data.putString("caller", caller);
            data.putString("callee", callee);
            data.putString("repeat", repeat);
            data.putString("pattern", "dealer");
            data.putBoolean("stop", stopNotification);
            data.putBoolean("ack", ackNotification);
            data.putString("workspace", "native");
            Analytics.setEvent("zmq_nse_connect", data);

            // Uses zmq_host_ciphered, a different host key from ring_ack_push's
            // zmq_host_pull_ciphered.
            ZMQsocketCiphered.connect(zmqHost);
            message = "{\"header\":{\"event\":\"nse_ps_ring_ack\"," + "\"sender\":\"" + token + "\",\"timestamp\":" + timestamp + "}," + "\"body\":{\"remoteIdentity\":\"" + caller + "\",\"identity\":\"" + callee + "\",\"repeat\":\"" + repeat + "\",\"token\":\"" + token + "\"}}";

            // Two-frame message: the first frame names push_manager_identity as the target, and
            // SNDMORE keeps it joined to the JSON frame that follows.
            ZMQsocketCiphered.send(push_manager_identity.getBytes(), ZMQ.SNDMORE);
            ZMQsocketCiphered.send(message.getBytes(), 0);

            data.putLong("timestamp", System.currentTimeMillis());
            data.putBoolean("stop", stopNotification);
            data.putBoolean("ack", ackNotification);
            Analytics.setEvent("zmq_nse_wait", data);

            // Watchdog thread: the receive loop below has no deadline of its own, so this thread
            // ends it by setting stopNotification after ACK_TIMEOUT.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        long start = System.currentTimeMillis();
                        while (!stopNotification && !ackNotification) {
                            Thread.sleep(200);
                            // Example: with start at t, the check at t+30 200 ms is the first one
                            // over 30 000, so the stop flag is set there.
                            if (System.currentTimeMillis() - start > ACK_TIMEOUT) {
                                stopNotification = true;
                                break;
                            }
                        }
                    } catch (Exception error) {}
                }
            }).start();
            
            // Each recvStr waits at most 100 ms because of the receive timeout, so a flag set by
            // the watchdog or by run() is seen within about one timeout.
            while (!stopNotification && !ackNotification) {
                // Returns null on timeout; null and empty strings are skipped without touching the
                // flags.
                String str = ZMQsocketCiphered.recvStr();
                if ((str != null) && (!str.equalsIgnoreCase(""))) {
                    
                    try {
                        JSONObject infoMessage = new JSONObject(str);
                        if (infoMessage.has("header")) {
                            JSONObject header = infoMessage.getJSONObject("header");
                            if (header.has("event")) {
                                // Event names are compared ignoring case; any other event, or a
                                // message with no header or event, is ignored and the loop goes
                                // on.
                                if (header.getString("event").equalsIgnoreCase("ps_nse_hangup_call")) {

                                    data.putLong("timestamp", System.currentTimeMillis());
                                    Analytics.setEvent("ps_nse_hangup_call", data);

                                    stopNotification = true;
                                    // Status 2 for this token ends run()'s polling loop early, and
                                    // run() then takes the teardown branch because no ack was set.
                                    preferences.put(token, 2);
                                } else if (header.getString("event").equalsIgnoreCase("ps_nse_ring_ack")) {

                                    data.putLong("timestamp", System.currentTimeMillis());
                                    Analytics.setEvent("ps_nse_ring_ack", data);

                                    ackNotification = true;
                                }
                            }
                        }
                    } catch (Exception error) {
                        // Any unparsable or malformed reply ends the wait as a stop, not as an
                        // ack.
                        stopNotification = true;
                    }
                }
            }

            data.putLong("timestamp", System.currentTimeMillis());
            data.putBoolean("stop", stopNotification);
            data.putBoolean("ack", ackNotification);
            Analytics.setEvent("zmq_nse_close", data);

            // The context is left open; only the socket is closed, after the close event is
            // logged.
            ZMQsocketCiphered.close();

            data.putLong("timestamp", System.currentTimeMillis());
            data.putBoolean("stop", stopNotification);
            data.putBoolean("ack", ackNotification);
            Analytics.setEvent("zmq_nse_term", data);
        }

        /**
         * WebSocket form of the dealer: the same nse_ps_ring_ack message, with replies handled in
         * the message listener rather than in a blocking loop, so this method returns at once.
         */
        private void ring_ack_dealer_ws() {
            String caller = notification.get("caller").toString();
            String callee = notification.get("callee").toString();
            String push_manager_identity = notification.get("push_manager_identity").toString();
            String token = notification.get("token").toString();
            String repeat = notification.get("repeat").toString();
            
            long timestamp = System.currentTimeMillis();

            WebSocketClient WSSocket = new WebSocketClient(context);

            String message = "{\"header\":{\"event\":\"nse_ps_ring_ack\"," + "\"sender\":\"" + token + "\",\"timestamp\":" + timestamp + "}," + "\"body\":{\"remoteIdentity\":\"" + caller + "\",\"identity\":\"" + callee + "\",\"repeat\":\"" + repeat + "\",\"token\":\"" + token + "\"}}";
            
            // The message listener sets the same flags as the ZeroMQ loop and closes the socket as
            // soon as either flag is set.
            WSSocket.setSocket(new Emitter.Listener() {
                @Override
                public void call(final Object... args) {
                    Bundle data = new Bundle();

                    data.putString("token", token);
                    data.putString("caller", caller);
                    data.putString("callee", callee);
                    data.putString("repeat", repeat);
                    data.putString("pattern", "dealer");
                    data.putBoolean("stop", stopNotification);
                    data.putBoolean("ack", ackNotification);
                    data.putString("workspace", "native");

                    // Cast to String, not toString(), so a non-string payload raises
                    // ClassCastException outside the try, which does not set stopNotification.
                    String str = (String) args[0];
                    if ((str != null) && (!str.equalsIgnoreCase(""))) {
                        try {
                            JSONObject infoMessage = new JSONObject(str);
                            if (infoMessage.has("header")) {
                                JSONObject header = infoMessage.getJSONObject("header");
                                if (header.has("event")) {
                                    if (header.getString("event").equalsIgnoreCase("ps_nse_hangup_call")) {

                                        data.putLong("timestamp", System.currentTimeMillis());
                                        Analytics.setEvent("ps_nse_hangup_call", data);

                                        stopNotification = true;
                                        preferences.put(token, 2);
                                    } else if (header.getString("event").equalsIgnoreCase("ps_nse_ring_ack")) {

                                        data.putLong("timestamp", System.currentTimeMillis());
                                        Analytics.setEvent("ps_nse_ring_ack", data);

                                        ackNotification = true;
                                    }
                                }
                            }
                        } catch (Exception error) {
                            stopNotification = true;
                        }
                    }

                    // Disconnect
                    if (stopNotification || ackNotification) {
                        WSSocket.closeSocket();
                    }
                }
            }, new Emitter.Listener() {
                @Override
                public void call(final Object... args) {
                    WSSocket.connected = true;
                    WSSocket.connectedSince = System.currentTimeMillis();

                    Bundle data = new Bundle();

                    data.putLong("timestamp", System.currentTimeMillis());
                    data.putString("token", token);
                    data.putString("caller", caller);
                    data.putString("callee", callee);
                    data.putString("repeat", repeat);
                    data.putString("pattern", "dealer");
                    data.putBoolean("stop", stopNotification);
                    data.putBoolean("ack", ackNotification);
                    data.putString("workspace", "native");
                    Analytics.setEvent("ws_nse_connect", data);

                    // Sent from the connect listener with the token as sender and
                    // push_manager_identity as recipient, matching the ZeroMQ dealer's first
                    // frame.
                    WSSocket.sendMessage(token, push_manager_identity, message, true, false);
                }
            }, new Emitter.Listener() {
                 @Override
                public void call(final Object... args) {
                    String reason = args[0].toString();

                    Bundle data = new Bundle();

                    data.putLong("timestamp", System.currentTimeMillis());
                    data.putString("token", token);
                    data.putString("caller", caller);
                    data.putString("callee", callee);
                    data.putString("repeat", repeat);
                    data.putString("pattern", "dealer");
                    data.putBoolean("stop", stopNotification);
                    data.putBoolean("ack", ackNotification);
                    data.putString("workspace", "native");
                    Analytics.setEvent("ws_nse_disconnect", data);

                    // Only reconnect within WS_INACTIVITY_TIMEOUT of the last successful connection
                    if (reason.equalsIgnoreCase("io server disconnect")) {
                        if (System.currentTimeMillis() - WSSocket.connectedSince < WSSocket.WS_INACTIVITY_TIMEOUT) {
                            WSSocket.getAccessToken(true);
                        }
                    }
                }
            }, new Emitter.Listener() {
                @Override
                public void call(final Object... args) {
                    String reason = args[0].toString();

                    Bundle data = new Bundle();

                    data.putLong("timestamp", System.currentTimeMillis());
                    data.putString("token", token);
                    data.putString("caller", caller);
                    data.putString("callee", callee);
                    data.putString("repeat", repeat);
                    data.putString("pattern", "dealer");
                    data.putBoolean("stop", stopNotification);
                    data.putBoolean("ack", ackNotification);
                    data.putString("workspace", "native");
                    Analytics.setEvent("ws_nse_error", data);
                }
            });

            // Watchdog for the WebSocket path; it closes the socket itself because nothing else
            // closes it on timeout.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        long start = System.currentTimeMillis();
                        while (!stopNotification && !ackNotification) {
                            Thread.sleep(200);
                            if (System.currentTimeMillis() - start > ACK_TIMEOUT) {
                                // Closes before setting the flag, so run() sees the stop only
                                // after the socket has been asked to close.
                                WSSocket.closeSocket();
                                stopNotification = true;
                                break;
                            }
                        }
                    } catch (Exception error) {
                        WSSocket.closeSocket();
                    }
                }
            }).start();

        }
    }

    /**
     * Shows a high-priority full-screen call notification that opens the launcher activity, and
     * logs a back_to_foreground event; nothing happens unless data has both title and message.
     */
    public void backToForeground(final ReadableMap data){

        if (data.hasKey("title") && data.hasKey("message")) {
            String title = data.getString("title");
            String message = data.getString("message");

            // The notification is built only below Android 8.0; on newer versions only the
            // analytics event below is logged.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                // Create an intent to launch the main activity
                final Intent fullScreenIntent = new Intent(this.context, this.getMainActivityClass(this.context));
                fullScreenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
    
                Resources resources = this.context.getResources();
                String packageName = this.context.getPackageName();
                
                // Get the icon resource ID dynamically
                int resId = resources.getIdentifier("ic_notification", "mipmap", packageName);
    
                // Set a default icon if the custom one is not found
                if (resId == 0) {
                    resId = android.R.drawable.ic_dialog_info;  // Default Android icon
                }
    
                // Request code 0 with FLAG_IMMUTABLE; other PendingIntents for the same activity
                // with request code 0 match this one.
                PendingIntent fullScreenPendingIntent = PendingIntent.getActivity(this.context, 0, fullScreenIntent, PendingIntent.FLAG_IMMUTABLE);
    
                // Build the notification
                NotificationCompat.Builder builder = new NotificationCompat.Builder(this.context, "portaphone-call-channel-id")
                    .setSmallIcon(resId)
                    .setContentTitle(title)  // Notification title
                    .setContentText(message)  // Notification text
                    .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                    .setPriority(NotificationCompat.PRIORITY_HIGH)
                    .setAutoCancel(false)  // Notification will not be dismissed when clicked
                    .setContentIntent(fullScreenPendingIntent)  // Intent when the notification is clicked
                    .setFullScreenIntent(fullScreenPendingIntent, true);  // Open activity in full-screen mode
    
                // Add additional settings for Android 5.0+ compatibility
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    // Set the notification category to call
                    builder.setCategory(NotificationCompat.CATEGORY_CALL);

                    // Set the notification large icon
                    Bitmap largeIcon = BitmapFactory.decodeResource(resources, resources.getIdentifier("ic_launcher", "mipmap", packageName));
                    builder.setLargeIcon(largeIcon);
                }

                // Get the NotificationManager
                NotificationManager notificationManager = (NotificationManager) this.context.getSystemService(Context.NOTIFICATION_SERVICE);
    
                // Ensure the notification channel exists (no-op below Android 8.0)
                this.checkOrCreateChannel(notificationManager);
    
                // Show the notification
                notificationManager.notify(0, builder.build());  // ID is set to 0 here
            }

            // Logged whenever title and message are present, whatever the SDK level, with type nse
            // to mark this path.
            Bundle eventData = new Bundle();
            eventData.putLong("timestamp", System.currentTimeMillis());
            eventData.putString("type", "nse");
            eventData.putString("workspace", "native");
            Analytics.setEvent("back_to_foreground", eventData);

        }
    }

    /**
     * Finds the class of the package's launcher activity by name, so the intent targets it without
     * a compile-time reference.
     */
    private Class getMainActivityClass(Context context) {
        String packageName = context.getPackageName();
        Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        // The class name comes from the launch intent's component; Class.forName returns null
        // below only if that class cannot be loaded.
        String className = launchIntent.getComponent().getClassName();
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    /**
     * Static, so after one successful creation every instance in the process skips channel setup.
     */
    private static boolean channelCreated = false;
    /**
     * Creates the portaphone-call-channel-id channel used by the builder above; it returns early
     * below Android 8.0, once the channel is created, or when there is no NotificationManager.
     */
    private void checkOrCreateChannel(NotificationManager notificationManager){
        // Create notification channel for Android 8.0 and above (API level 26)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }

        // Checked before the manager null check, so a null manager leaves the flag false and a
        // later call tries again.
        if (channelCreated) { 
            return;
        }

        if (notificationManager == null) {  
            return;
        }

        Bundle data = new Bundle();

        // Defaults to IMPORTANCE_HIGH; an importance string matching one of the lower-cased names
        // below replaces it, and any other string keeps HIGH.
        int notificationImportance = NotificationManager.IMPORTANCE_HIGH;

        String importance = data.getString("importance");
        if(importance != null){
            switch (importance.toLowerCase()){
                case "unspecified":
                    notificationImportance = NotificationManager.IMPORTANCE_UNSPECIFIED;
                    break;
                case "none":
                    notificationImportance = NotificationManager.IMPORTANCE_NONE;
                    break;
                case "min":
                    notificationImportance = NotificationManager.IMPORTANCE_MIN;
                    break;
                case "low":
                    notificationImportance = NotificationManager.IMPORTANCE_LOW;
                    break;
                case "default":
                    notificationImportance = NotificationManager.IMPORTANCE_DEFAULT;
                    break;
                case "high":
                    notificationImportance = NotificationManager.IMPORTANCE_HIGH;
                    break;
                case "max":
                    notificationImportance = NotificationManager.IMPORTANCE_MAX;
                    break;
            }
        }

        // The channel ID must match the one passed to NotificationCompat.Builder, or the
        // notification would post to a channel that does not exist.
        NotificationChannel channel = new NotificationChannel("portaphone-call-channel-id", "Call Channel", notificationImportance);
        channel.setDescription("Call Channel");
        channel.enableLights(true);
        channel.enableVibration(true);

        notificationManager.createNotificationChannel(channel);
        // Set only after createNotificationChannel returns; if it throws, the flag stays false.
        channelCreated = true;
    }
    
}
