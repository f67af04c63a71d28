/*
 * Maintains a Socket.IO connection over the websocket transport, authenticated with a bearer token
 * kept in ZMQInstance, and hands incoming text to ZMQInstance.mListener. Construction resolves the
 * host and builds the socket, setSocket attaches listeners and connects, and sendMessage emits
 * only after onConnect has marked the client connected. The library's own reconnection is
 * disabled, so the disconnect and connect-error listeners reconnect by hand, bounded by
 * ws_reconnect_retry against WS_RECONNECT_RETRY_MAX. Tokens, account state and counters are shared
 * static ZMQInstance fields.
 */
package com.fenririx.backgroundMode;

import android.content.Context;
import android.os.Bundle;

import io.socket.client.IO;
import io.socket.client.Socket;
import io.socket.emitter.Emitter;

import java.util.Collections;
import java.util.UUID;

import net.grandcentrix.tray.AppPreferences;

import okhttp3.Dispatcher;

import org.json.JSONArray;
import org.json.JSONObject;

public class WebSocketClient {
    private String host;
    private Dispatcher dispatcher = new Dispatcher();

    public Boolean connected = false;
    /**
     * Time of the last successful connect, which onDisconnect uses to detect short-lived sessions.
     */
    public long connectedSince = System.currentTimeMillis();

    /**
     * In milliseconds. A server-side disconnect sooner than this after connecting gets a forced
     * token fetch instead of a reconnect.
     */
    public long WS_INACTIVITY_TIMEOUT = 10000;

    private Context ctx = null;

    /**
     * Random for each instance, and sent both as the analytics token and as the greeting once
     * connected.
     */
    public String seed = UUID.randomUUID().toString();

    /**
     * The token that the current socket's Authorization header was built from, which is handed to
     * getAuth.
     */
    private String socket_access_token = ZMQInstance.access_token;
    private Emitter.Listener onMessage = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            String msg = (String) args[0];
            ZMQInstance.mListener.onMessage(msg);
        }
    };
    private Emitter.Listener onConnect = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            // Sets the flag that sendMessage requires and restarts the session clock that
            // onDisconnect reads.
            connected = true;
            connectedSince = System.currentTimeMillis();
            ZMQInstance.mListener.onMonitorEvent("connected");

            Bundle params = new Bundle();
            params.putLong("timestamp", System.currentTimeMillis());
            params.putString("token", seed);
            params.putString("workspace", "native");
            Analytics.setEvent("ws_main_connect", params);

            // greet the server right away with this client's seed
            ZMQInstance.greetings(seed);
        }
    };
    private Emitter.Listener onDisconnect = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            String msg = args[0].toString();
            connected = false;
            ZMQInstance.mListener.onMonitorEvent("disconnected");

            Bundle params = new Bundle();
            params.putLong("timestamp", System.currentTimeMillis());
            params.putString("workspace", "native");
            Analytics.setEvent("ws_main_disconnect", params);

            // Example: a connect at t=0 and a server drop at t=4000 ms give 4000 < 10000. The
            // retry count then rises, the token retry counter resets, a token is fetched by force,
            // and no reconnect happens here.
            if (msg.equalsIgnoreCase("io server disconnect")) {
                if ((System.currentTimeMillis() - connectedSince) < WS_INACTIVITY_TIMEOUT) {
                    ZMQInstance.ws_reconnect_retry += 1;

                    ZMQInstance.access_token_retry = 0;
                    getAccessToken(true);

                    return;
                }
            }
            // Any other drop reconnects only while the shared retry count is at most the maximum.
            // Closing first gives connect a fresh start.
            if (ZMQInstance.ws_reconnect_retry <= ZMQInstance.WS_RECONNECT_RETRY_MAX) {
                ZMQInstance.resetCounters();
                try {
                    mSocket.close();
                    mSocket.connect();
                } catch (Exception e) {
                }
            }
        }
    };
    private Emitter.Listener onConnectError = new Emitter.Listener() {
        @Override
        public void call(final Object... args) {
            String msg = args[0].toString();

            Bundle params = new Bundle();
            params.putLong("timestamp", System.currentTimeMillis());
            params.putString("workspace", "native");
            Analytics.setEvent("ws_main_error", params);

            // Each error counts a retry, and reconnects stop once the count exceeds the maximum.
            ZMQInstance.ws_reconnect_retry += 1;
            if (ZMQInstance.ws_reconnect_retry > ZMQInstance.WS_RECONNECT_RETRY_MAX) return;

            // The 500 ms wait and the reconnect run on their own thread, so the error callback
            // returns at once.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(500);
                        mSocket.close();
                        mSocket.connect();
                    } catch (Exception e) {
                    }
                }
            }).start();
        }
    };

    public WebSocketClient() {
        init(ZMQInstance.wsHost);
    }

    /**
     * With no host in ZMQInstance, this uses the stored ws_host preference, which falls back to
     * the bundled ws_host string.
     */
    public WebSocketClient(Context context) {
        ZMQInstance.resetCounters();
        ctx = context;
        String host = ZMQInstance.wsHost;
        if (host.equalsIgnoreCase(""))
            host = (new AppPreferences(context)).getString(
                    "ws_host", context.getString(R.string.ws_host)
            );

        init(host);
    }

    private void init(String host) {
        this.host = host;

        try {
            // On the first build mSocket is null, so this check always passes. A token is fetched
            // only if needToGetToken holds, and a failed fetch leaves mSocket null.
            if (isNotAllowedToConnect()) {
                if (!getAccessToken(false)) {
                    return;
                }
            }

            // Built-in reconnection is off, which leaves reconnects to the listeners. The header
            // carries the token current at build time, which is recorded in socket_access_token.
            IO.Options options = IO.Options.builder()
                    .setTransports(new String[]{"websocket"})
                    .setReconnection(false)
                    .setForceNew(false)

                    .setReconnectionAttempts(Integer.MAX_VALUE)
                    .setReconnectionDelay(1000)
                    .setReconnectionDelayMax(1000)
                    .setRandomizationFactor(0.01)

                    .setTimeout(3000)
                    .setPath("/waQxY3uRqZFiOQ/")

                    .setExtraHeaders(
                            Collections.singletonMap("Authorization", Collections.singletonList("Bearer " + ZMQInstance.access_token))
                    )

                    .build();
            socket_access_token = ZMQInstance.access_token;
            mSocket = IO.socket(host, options);
        } catch (Exception e) {

        }


    }

    /**
     * Attaches the built-in listeners and connects. A missing socket is built after a successful
     * token check, and then the method re-runs to attach to it. A failed token check, or a socket
     * that cannot be built, returns without connecting.
     */
    public void setSocket() {

        if (isNotAllowedToConnect()) {
            if (!getAccessToken(false)) {
                return;
            }

            if (mSocket == null) {
                init(this.host);
                if (mSocket != null) setSocket();

                return;
            }
        }

        mSocket.on("message", onMessage);
        mSocket.on("connect", onConnect);
        mSocket.on("disconnect", onDisconnect);
        mSocket.on("connect_error", onConnectError);

        // Makes no connect once the shared retry count exceeds WS_RECONNECT_RETRY_MAX.
        if (ZMQInstance.ws_reconnect_retry <= ZMQInstance.WS_RECONNECT_RETRY_MAX) {
            mSocket.connect();
        }
    }

    private boolean isNotAllowedToConnect() {
        return mSocket == null || needToGetToken();
    }

    /**
     * True when a credential is empty, the account id is 0 or -1, or the token expires within 60
     * s. For example, an expiry at now+30000 gives now-30000 < now, so renewal is due.
     */
    private boolean needToGetToken() {
        return ZMQInstance.access_token.equalsIgnoreCase("")
                || ZMQInstance.refresh_token.equalsIgnoreCase("")
                || ZMQInstance.api_account == 0
                || ZMQInstance.api_account == -1
                || ZMQInstance.access_token_expires_in - 60000 < System.currentTimeMillis();
    }

    /**
     * force skips the freshness check. Otherwise a fresh token returns true without calling
     * getAuth, and getAuth's result is passed through.
     */
    public boolean getAccessToken(boolean force) {
        if (force || needToGetToken()) {
            return ZMQInstance.getAuth(ZMQInstance.Identity, ZMQInstance.fcm_token, ctx, socket_access_token, force);
        }

        return true;
    }

    /**
     * Follows the same flow as setSocket() but with caller-supplied listeners, so the built-in
     * reconnect and analytics handling is not installed.
     */
    public void setSocket(Emitter.Listener onMessage, Emitter.Listener onConnect, Emitter.Listener onDisconnect, Emitter.Listener onConnectError) {

        if (isNotAllowedToConnect()) {
            if (!getAccessToken(false)) {
                return;
            }

            if (mSocket == null) {
                init(this.host);
                if (mSocket != null) setSocket(onMessage, onConnect, onDisconnect, onConnectError);

                return;
            }
        }

        mSocket.on("message", onMessage);
        mSocket.on("connect", onConnect);
        mSocket.on("disconnect", onDisconnect);
        mSocket.on("connect_error", onConnectError);

        if (ZMQInstance.ws_reconnect_retry <= ZMQInstance.WS_RECONNECT_RETRY_MAX) {
            mSocket.connect();
        }
    }

    public void finalize() throws Throwable {
        closeSocket();
    }

    /**
     * Listeners are removed before close, so the disconnect raised by closing cannot start
     * onDisconnect's reconnect. The dispatcher's executor is shut down on both paths.
     */
    public void closeSocket() {
        try {
            if (mSocket != null) {
                mSocket.off("message");
                mSocket.off("connect");
                mSocket.off("disconnect");
                mSocket.off("connect_error");
                mSocket.close();

                mSocket = null;
            }
            dispatcher.executorService().shutdown();
        } catch (Exception e) {
            mSocket = null;
            dispatcher.executorService().shutdown();
        }
    }

    private Socket mSocket;

    /**
     * Returns false without sending when not connected, and also resets the shared counters unless
     * the message is a greeting. Otherwise it renews the token if needed, emits {identity,
     * socket_type, message: [to, message]}, and returns true unless building or emitting
     * throws.
     */
    public Boolean sendMessage(String identity, String to, String message, Boolean ciphered, Boolean close) {
        if (!connected) {
            if (!message.contains("hello")) {
                ZMQInstance.resetCounters();
            }
            return false;
        }

        if (isNotAllowedToConnect()) {
            if (!getAccessToken(false)) {
                return false;
            }

            if (isNotAllowedToConnect()) {
                return false;
            }
        }

        try {
            mSocket.connect();
            JSONObject params = new JSONObject();
            params.put("identity", identity);
            params.put("socket_type", ciphered);

            JSONArray messages = new JSONArray();

            messages.put(to);
            messages.put(message);
            params.put("message", messages);

            mSocket.emit("message", params);

            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
