/*
 * Keeps the process-wide state of one messaging connection in static fields and drives it through
 * either a ZeroMQ DEALER socket or, when ZMQOverWS is set, a WebSocketClient. setDefaults loads
 * settings from AppPreferences once, and restoreLocalStorage hands them to React Native as a map.
 * The connection is built in order: setContext creates the context, setSocket creates the socket
 * and its monitor, and the close methods undo these steps in reverse. receiveMonitor turns connect
 * events into a queued "hello" message, and getAuth coordinates the account, refresh and
 * client-credential HTTPS calls. Counters such as reconnectDemands are bumped under the class lock
 * for a polling loop elsewhere to act on.
 */
package com.fenririx.backgroundMode;

import android.app.Fragment;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.WritableMap;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import net.grandcentrix.tray.AppPreferences;

import okhttp3.CertificatePinner;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;
import org.zeromq.ZMQ;

/**
 * Extends Fragment, but every member is static, so all callers share one set of sockets, tokens
 * and settings for the whole process.
 */
public class ZMQInstance extends Fragment {
    /**
     * Android context kept for NetworkUtils when greetings builds the connection info; it is set
     * only through the one-argument setContext.
     */
    private static Context mContext;
    /**
     * Receives connection, message and token callbacks. closeContext, receiveMessage,
     * receiveMonitor and greetings call it without a null check, so it must be set before those
     * run. The token methods also use it when they get no Context.
     */
    public static onEventListener mListener;

    /**
     * Callbacks raised from this class; the token and account callbacks are used only when no
     * Context was given for writing to preferences.
     */
    public static interface onEventListener {
        public void onApiAccount(final int status);
        public void onClientCredentials(final String accessToken, final long expiresIn, final String refreshToken);
        public void onEditUpdateZone(final String identity, final String zone);
        public void onEditOpenState(final String identity, final int relay, final int deviceNumber, final int deviceType, final String bleFrame, final boolean status, final int reason);
        public void onGeoLocalisationState(final boolean state);
        public void onRelays(final String json);
        public void onMonitorEvent(final String status);
        public void onLoopReconnect();
        public void onBluetoothState(final boolean state);
        public void onBluetoothPermission(final boolean state);
        public void onMessage(final String message);
    }

    /**
     * Default value for each setting, filled once by setDefaults. Some keys differ from the
     * preference keys read later ("fcm_token" against "fcmtoken", "dont_disturb" against
     * "dontDisturb"), so match each default with its prefs key by hand.
     */
    public static Map<String, Object> _defaults_ = new HashMap<String, Object>();
    public static Map<String, Object> initProps = new HashMap<String, Object>();

    /**
     * Guards setDefaults so preferences are loaded only on the first call; later calls keep the
     * in-memory values.
     */
    public static boolean defaulted = false;

    /**
     * One context per socket kind, because setContext builds only the context that matches
     * socket_type.
     */
    public static ZMQ.Context ZMQcontextActivation = null;
    public static ZMQ.Context ZMQcontextCiphered = null;
    public static ZMQ.Socket ZMQsocketActivation  = null;
    public static ZMQ.Socket ZMQsocketCiphered  = null;
    /**
     * PAIR socket connected to the inproc monitor endpoint of whichever DEALER socket is live;
     * receiveMonitor reads connect and disconnect events from it.
     */
    public static ZMQ.Socket ZMQsocketMonitor  = null;
    public static boolean ZMQSocketMonitorAvailable  = false;
    public static WebSocketClient WSSocket  = null;
    /**
     * True while either transport has a socket; notificationReconnect ignores notifications while
     * it is false.
     */
    public static boolean socketAvailable = false;
    public static boolean contextAvailable = false;
    public static boolean socketActivationAvailable = false;
    public static boolean contextActivationAvailable = false;
    public static boolean socketCipheredAvailable = false;
    public static boolean contextCipheredAvailable = false;
    /**
     * Count of pending reconnect requests. notificationReconnect and the token methods raise it,
     * always while holding the ZMQInstance class lock.
     */
    public static int reconnectDemands = 0;
    public static boolean connectSocket = true;

    /**
     * Outgoing queue of {to, content} pairs; greetings adds hello messages with an empty "to",
     * which matches sendMessage skipping the address frame when "to" is empty.
     */
    public static ArrayList<String[]> messagesTosend = new ArrayList<>();
    public static ArrayList<String> earlyMessages = new ArrayList<>();
    /**
     * Raised by every setSocket call on either transport and never lowered here, so it counts
     * socket creations rather than open sockets.
     */
    public static int socketCount = 0;

    public static int socket_type = 0; // 1 => ciphered || 0 => activation

    // Core identity
    public static String Identity = UUID.randomUUID().toString();
    /**
     * Account fields filled from preferences in setDefaults. The ciphered hello message sends them
     * in its data block, and restoreLocalStorage returns them to JavaScript.
     */
    public static String Username = "", Aphone = "", Amail = "", Akey = "", Acode = "", sKey = "", Amodel = "", Astatus = "initial";
    public static boolean withoutSIP = true;
    public static boolean enableMainLibreFunctionApp = false;
    public static boolean backToForeground = true;
    public static boolean enableBandwidth = false;
    public static int mainlibreMode = 0, mainlibreActive = 0, mainlibreSensitivityOpen = 0, mainlibreSensitivityConnection = 0;
    public static boolean dontDisturb = false;
    public static int melody = 0;
    public static String AutoPreviewVideo = "";
    public static String DozeAsked = "";
    public static String sipDomain = "";
    public static String wsHost = "";
    public static String apiHost = "";
    public static boolean ZMQOverWS = false;
    public static boolean ZMQOverWSCheck = false;
    public static String access_token = "";
    public static long access_token_expires_in = 0L;
    public static String refresh_token = "";
    /**
     * Each *_retry counter is compared against its *_MAX in getAuth to stop calling the HTTP API
     * after 50 attempts. resetCounters sets them back to zero.
     */
    public static int api_account = 0, api_account_retry = 0, API_ACCOUNT_RETRY_MAX = 50;
    public static int access_token_retry = 0, ACCESS_TOKEN_RETRY_MAX = 50;
    public static int refresh_token_retry = 0, REFRESH_TOKEN_RETRY_MAX = 50;
    public static int ws_reconnect_retry = 0, WS_RECONNECT_RETRY_MAX = 50;
    public static String sipPwd = "";
    public static String fcm_token = "";
    public static String language = "";

    public static String ZMQHostActivation = "";
    public static String ZMQHostCiphered = "";
    public static String ZMQHost = "";

    /**
     * Written in single-quote, unquoted-key form, which the lenient org.json parser in greetings
     * accepts. It holds one default week type with seven empty day lists.
     */
    public static String weektypes = "[{name:'',active:false,default:true,data:[[],[],[],[],[],[],[]]}]";
    public static String alarms = "{}";

    /**
     * Boxed Boolean, so setDefaults can assign the cast map value directly.
     */
    public static Boolean inCall = false;

    /**
     * Different from the no-argument setContext: this one only stores the Android context used
     * when greetings builds the connection info.
     */
    public static void setContext(Context ctx) {
        mContext = ctx;
    }

    /**
     * Counts a reconnect demand for a notification carrying token uuid, only while a socket
     * exists. The token must differ from the last one stored under "currentToken", and the stored
     * "onLoopReconnect" time must not be later than onloop. Storing the token first means a
     * repeated notification with the same uuid counts only once.
     */
    public static void notificationReconnect(AppPreferences prefs, String uuid, long onloop) {
        if (ZMQInstance.socketAvailable) {
            try {
                // Holds the class lock for the read, compare and store so two notifications cannot
                // both see the old token and both raise reconnectDemands.
                synchronized (ZMQInstance.class) {
                    long onLoopTimeStamp = prefs.getLong("onLoopReconnect", 0);
                    String currentToken = prefs.getString("currentToken", "");
                    if (!currentToken.equalsIgnoreCase(uuid) && onLoopTimeStamp <= onloop) {
                        prefs.put("currentToken", uuid);
                        ZMQInstance.reconnectDemands++;
                    }
                }
            } catch(Exception ignored) {}
        }
    }

    /**
     * Runs once per process. It first resets every field to a built-in default and then overrides
     * each field from AppPreferences. The host arguments become the defaults used when preferences
     * do not yet hold a value.
     */
    public static void setDefaults(
            final String zmq_host_activation,
            final String zmq_host_ciphered,
            final String zmq_host_pull_ciphered,
            final String sip_domain,
            final String ws_host,
            final String api_host,
            final AppPreferences prefs
    ) {
        if(ZMQInstance.defaulted) {
            return;
        }
        // Set before any work, so a preference read that fails partway still prevents a second
        // load.
        ZMQInstance.defaulted = true;
        _defaults_.put("fcm_token", "");
        _defaults_.put("username", "");
        _defaults_.put("acode", "");
        _defaults_.put("aphone", "");
        _defaults_.put("amail", "");
        _defaults_.put("akey", "");
        _defaults_.put("amodel", "");
        _defaults_.put("astatus", "initial");
        _defaults_.put("without_sip", true);
        _defaults_.put("enable_main_libre_function_app", false);
        _defaults_.put("back_to_foreground", true);
        _defaults_.put("enable_bandwidth", false);
        _defaults_.put("mainlibre_mode", 0);
        _defaults_.put("mainlibre_active", 0);
        _defaults_.put("mainlibre_sensitivity_open", 0);
        _defaults_.put("mainlibre_sensitivity_connection", 0);
        _defaults_.put("dont_disturb", false);
        _defaults_.put("melody", 0);
        _defaults_.put("identity", UUID.randomUUID().toString());
        _defaults_.put("sip_pwd", "");
        _defaults_.put("zmq_host_activation", zmq_host_activation);
        _defaults_.put("zmq_host_ciphered", zmq_host_ciphered);
        _defaults_.put("zmq_host_pull_ciphered", zmq_host_pull_ciphered);
        _defaults_.put("sip_domain", sip_domain);
        _defaults_.put("ws_host", ws_host);
        _defaults_.put("api_host", api_host);
        _defaults_.put("zmq_over_ws", false);
        _defaults_.put("zmq_over_ws_check", false);
        _defaults_.put("access_token", "");
        _defaults_.put("access_token_expires_in", 0L);
        _defaults_.put("refresh_token", "");
        _defaults_.put("api_account", 0);
        _defaults_.put("sKey", "");
        _defaults_.put("currentLanguage", "");
        _defaults_.put("socket_type", 0);
        _defaults_.put("weektypes", "[{name:'',active:false,default:true,data:[[],[],[],[],[],[],[]]}]");
        _defaults_.put("alarms", "{}");
        _defaults_.put("inCall", false);

        // Copies every default into its static field so that fields with no preference override
        // still hold a defined value after this call.
        ZMQInstance.Identity = _defaults_.get("identity").toString();
        ZMQInstance.Username = _defaults_.get("username").toString();
        ZMQInstance.Aphone = _defaults_.get("aphone").toString();
        ZMQInstance.Amail = _defaults_.get("amail").toString();
        ZMQInstance.Akey = _defaults_.get("akey").toString();
        ZMQInstance.Acode = _defaults_.get("acode").toString();
        ZMQInstance.sKey = _defaults_.get("sKey").toString();
        ZMQInstance.Amodel = _defaults_.get("amodel").toString();
        ZMQInstance.Astatus = _defaults_.get("astatus").toString();
        ZMQInstance.withoutSIP = (Boolean) _defaults_.get("without_sip");
        ZMQInstance.enableMainLibreFunctionApp = (Boolean) _defaults_.get("enable_main_libre_function_app");
        ZMQInstance.backToForeground = (Boolean) _defaults_.get("back_to_foreground");
        ZMQInstance.enableBandwidth = (Boolean) _defaults_.get("enable_bandwidth");
        ZMQInstance.mainlibreMode = (Integer) _defaults_.get("mainlibre_mode");
        ZMQInstance.mainlibreActive = (Integer) _defaults_.get("mainlibre_active");
        ZMQInstance.mainlibreSensitivityOpen = (Integer) _defaults_.get("mainlibre_sensitivity_open");
        ZMQInstance.mainlibreSensitivityConnection = (Integer) _defaults_.get("mainlibre_sensitivity_connection");
        ZMQInstance.dontDisturb = (Boolean) _defaults_.get("dont_disturb");
        ZMQInstance.melody = (Integer) _defaults_.get("melody");
        ZMQInstance.sipDomain = _defaults_.get("sip_domain").toString();
        ZMQInstance.wsHost = _defaults_.get("ws_host").toString();
        ZMQInstance.apiHost = _defaults_.get("api_host").toString();
        ZMQInstance.ZMQOverWS = (Boolean) _defaults_.get("zmq_over_ws");
        ZMQInstance.ZMQOverWSCheck = (Boolean) _defaults_.get("zmq_over_ws_check");
        ZMQInstance.access_token = _defaults_.get("access_token").toString();
        ZMQInstance.access_token_expires_in = (Long) _defaults_.get("access_token_expires_in");
        ZMQInstance.refresh_token = _defaults_.get("refresh_token").toString();
        ZMQInstance.api_account = (Integer) _defaults_.get("api_account");
        ZMQInstance.sipPwd = _defaults_.get("sip_pwd").toString();
        ZMQInstance.fcm_token = _defaults_.get("fcm_token").toString();
        ZMQInstance.language = _defaults_.get("currentLanguage").toString();
        ZMQInstance.ZMQHostActivation = _defaults_.get("zmq_host_activation").toString();
        ZMQInstance.ZMQHostCiphered = _defaults_.get("zmq_host_ciphered").toString();
        ZMQInstance.socket_type = (Integer) _defaults_.get("socket_type");
        ZMQInstance.weektypes = _defaults_.get("weektypes").toString();
        ZMQInstance.alarms = _defaults_.get("alarms").toString();
        ZMQInstance.inCall = (Boolean) _defaults_.get("inCall");

        // Reads the stored identity and writes it back. On the first run a new UUID is generated
        // and saved, so the DEALER routing identity and hello "sender" stay the same across
        // launches.
        String identity = prefs.getString("identity", UUID.randomUUID().toString());
        prefs.put("identity", identity);
        ZMQInstance.Identity = identity;
        ZMQInstance.fcm_token = prefs.getString("fcmtoken", _defaults_.get("fcm_token").toString());
        ZMQInstance.Username = prefs.getString("username", _defaults_.get("username").toString());
        ZMQInstance.Acode = prefs.getString("acode", _defaults_.get("acode").toString());
        ZMQInstance.Aphone = prefs.getString("aphone", _defaults_.get("aphone").toString());
        // Rewrites a ten-digit number starting with 06 or 07 to the 0033 prefix without its
        // leading zero. For example, "0612345678" becomes "0033" plus "612345678", which is
        // "0033612345678". The result is not written back to preferences, so the rewrite happens
        // on every load.
        if(ZMQInstance.Aphone.length() == 10 && (ZMQInstance.Aphone.substring(0, 2).equalsIgnoreCase("06") || ZMQInstance.Aphone.substring(0, 2).equalsIgnoreCase("07"))) {
            ZMQInstance.Aphone = "0033"+ZMQInstance.Aphone.substring(1, ZMQInstance.Aphone.length());
        }
        ZMQInstance.Amail = prefs.getString("amail", _defaults_.get("amail").toString());
        ZMQInstance.Akey = prefs.getString("akey", _defaults_.get("akey").toString());
        ZMQInstance.Amodel = prefs.getString("amodel", _defaults_.get("amodel").toString());
        ZMQInstance.Astatus = prefs.getString("astatus", _defaults_.get("astatus").toString());
        ZMQInstance.withoutSIP = prefs.getBoolean("without_sip", (Boolean) _defaults_.get("without_sip"));
        ZMQInstance.enableMainLibreFunctionApp = prefs.getBoolean("enableMainLibreFunctionApp", (Boolean) _defaults_.get("enable_main_libre_function_app"));
        ZMQInstance.backToForeground = prefs.getBoolean("back_to_foreground", (Boolean) _defaults_.get("back_to_foreground"));
        ZMQInstance.enableBandwidth = prefs.getBoolean("enable_bandwidth", (Boolean) _defaults_.get("enable_bandwidth"));
        ZMQInstance.mainlibreMode = prefs.getInt("mainlibre_mode", (Integer) _defaults_.get("mainlibre_mode"));
        ZMQInstance.mainlibreActive = prefs.getInt("mainlibre_active", (Integer) _defaults_.get("mainlibre_active"));
        ZMQInstance.mainlibreSensitivityOpen = prefs.getInt("mainlibre_sensitivity_open", (Integer) _defaults_.get("mainlibre_sensitivity_open"));
        ZMQInstance.mainlibreSensitivityConnection = prefs.getInt("mainlibre_sensitivity_connection", (Integer) _defaults_.get("mainlibre_sensitivity_connection"));
        ZMQInstance.dontDisturb = prefs.getBoolean("dontDisturb", (Boolean) _defaults_.get("dont_disturb"));
        ZMQInstance.melody = prefs.getInt("melody", (Integer) _defaults_.get("melody"));
        ZMQInstance.AutoPreviewVideo = prefs.getString("autoPreviewVideo", "");
        ZMQInstance.DozeAsked = prefs.getString("dozeAsked", "");
        ZMQInstance.sipPwd = prefs.getString("sip_pwd", _defaults_.get("sip_pwd").toString());
        ZMQInstance.ZMQHostActivation = prefs.getString("zmq_host_activation", _defaults_.get("zmq_host_activation").toString());
        ZMQInstance.ZMQHostCiphered = prefs.getString("zmq_host_ciphered", _defaults_.get("zmq_host_ciphered").toString());
        ZMQInstance.sKey = prefs.getString("sKey", _defaults_.get("sKey").toString());
        ZMQInstance.language = prefs.getString("currentLanguage", _defaults_.get("currentLanguage").toString());
        ZMQInstance.sipDomain = prefs.getString("sip_domain", _defaults_.get("sip_domain").toString());
        ZMQInstance.wsHost = prefs.getString("ws_host", _defaults_.get("ws_host").toString());
        ZMQInstance.apiHost = prefs.getString("api_host", _defaults_.get("api_host").toString());
        ZMQInstance.ZMQOverWS = prefs.getBoolean("zmq_over_ws", (Boolean) _defaults_.get("zmq_over_ws"));
        ZMQInstance.ZMQOverWSCheck = prefs.getBoolean("zmq_over_ws_check", (Boolean) _defaults_.get("zmq_over_ws_check"));

        // The in-memory token was reset to "" just above, so the stored token is adopted whenever
        // it is non-empty. The same pattern applies to the expiry, refresh token and api_account
        // below.
        String access_token_ls = prefs.getString("access_token", _defaults_.get("access_token").toString());
        if(ZMQInstance.access_token.equalsIgnoreCase("") && !ZMQInstance.access_token.equalsIgnoreCase(access_token_ls)) {
            ZMQInstance.access_token = access_token_ls;
        }
        long access_token_expires_in_ls = prefs.getLong("access_token_expires_in", (Long) _defaults_.get("access_token_expires_in"));
        if(ZMQInstance.access_token_expires_in == 0 && access_token_expires_in_ls != ZMQInstance.access_token_expires_in) {
            ZMQInstance.access_token_expires_in = access_token_expires_in_ls;
        }
        String refresh_token_ls = prefs.getString("refresh_token", _defaults_.get("refresh_token").toString());
        if(ZMQInstance.refresh_token.equalsIgnoreCase("") && !ZMQInstance.refresh_token.equalsIgnoreCase(refresh_token_ls)) {
            ZMQInstance.refresh_token = refresh_token_ls;
        }
        int api_account_ls = prefs.getInt("api_account", (Integer) _defaults_.get("api_account"));
        if(ZMQInstance.api_account == 0 && api_account_ls != ZMQInstance.api_account) {
            ZMQInstance.api_account = api_account_ls;
        }
        // socket_type is read last and decides which context and socket setContext and setSocket
        // build; 1 selects the ciphered path.
        ZMQInstance.socket_type = prefs.getInt("socket_type", (Integer) _defaults_.get("socket_type"));
    }

    /**
     * Builds the React Native map of current settings. Some keys differ from both the preference
     * keys and the _defaults_ keys, for example "withoutSIP" and "language".
     */
    public static WritableMap restoreLocalStorage() {
        final WritableMap args = Arguments.createMap();
        args.putString("identity", ZMQInstance.Identity);
        args.putString("fcm_token", ZMQInstance.fcm_token);
        args.putString("username", ZMQInstance.Username);
        args.putString("acode", ZMQInstance.Acode);
        args.putString("aphone", ZMQInstance.Aphone);
        args.putString("amail", ZMQInstance.Amail);
        args.putString("akey", ZMQInstance.Akey);
        args.putString("amodel", ZMQInstance.Amodel);
        args.putString("astatus", ZMQInstance.Astatus);
        args.putBoolean("withoutSIP", ZMQInstance.withoutSIP);
        args.putBoolean("enableMainLibreFunctionApp", ZMQInstance.enableMainLibreFunctionApp);
        args.putBoolean("backToForeground", ZMQInstance.backToForeground);
        args.putBoolean("enableBandwidth", ZMQInstance.enableBandwidth);
        args.putInt("mainlibre_mode", ZMQInstance.mainlibreMode);
        args.putInt("mainlibre_active", ZMQInstance.mainlibreActive);
        args.putInt("mainlibre_sensitivity_open", ZMQInstance.mainlibreSensitivityOpen);
        args.putInt("mainlibre_sensitivity_connection", ZMQInstance.mainlibreSensitivityConnection);
        args.putBoolean("dontDisturb", ZMQInstance.dontDisturb);
        args.putInt("melody", ZMQInstance.melody);
        // autoPreviewVideo and dozeAsked are added only when non-empty, so JavaScript sees the key
        // as missing rather than as an empty string.
        if(!ZMQInstance.AutoPreviewVideo.equalsIgnoreCase("")) {
            args.putString("autoPreviewVideo", ZMQInstance.AutoPreviewVideo);
        }
        if(!ZMQInstance.DozeAsked.equalsIgnoreCase("")) {
            args.putString("dozeAsked", ZMQInstance.DozeAsked);
        }
        args.putString("sip_pwd", ZMQInstance.sipPwd);
        args.putString("zmq_host_activation", ZMQInstance.ZMQHostActivation);
        args.putString("zmq_host_ciphered", ZMQInstance.ZMQHostCiphered);
        args.putString("sKey", ZMQInstance.sKey);
        args.putString("language", ZMQInstance.language);
        args.putString("sip_domain", ZMQInstance.sipDomain);
        args.putString("ws_host", ZMQInstance.wsHost);
        args.putString("api_host", ZMQInstance.apiHost);
        args.putBoolean("ZMQOverWS", ZMQInstance.ZMQOverWS);
        args.putBoolean("ZMQOverWSCheck", ZMQInstance.ZMQOverWSCheck);
        args.putString("access_token", ZMQInstance.access_token);
        // Sent as a string because a millisecond timestamp does not fit the 32-bit putInt, and a
        // string keeps the full long value.
        args.putString("access_token_expires_in", String.valueOf(ZMQInstance.access_token_expires_in));
        args.putString("refresh_token", ZMQInstance.refresh_token);
        args.putInt("api_account", ZMQInstance.api_account);
        args.putInt("socket_type", ZMQInstance.socket_type);
        return args;
    }

    /**
     * Creates a ZeroMQ context with one I/O thread for the current socket_type and marks it
     * available. It does nothing in WebSocket mode, where no ZeroMQ objects are used. It must run
     * before setSocket and setMonitorSocket, which take their sockets from this context.
     */
    public static void setContext() {
        if(ZMQInstance.ZMQOverWS) {
            return;
        }
        if(ZMQInstance.socket_type == 1) {
            ZMQInstance.ZMQcontextCiphered = ZMQ.context(1);
            ZMQInstance.contextCipheredAvailable = true;
        }
        else {
            ZMQInstance.ZMQcontextActivation = ZMQ.context(1);
            ZMQInstance.contextActivationAvailable = true;
        }
        // contextAvailable is the flag setMonitorSocket checks; the per-kind flags tell the close
        // methods which context to terminate.
        ZMQInstance.contextAvailable = true;
    }

    /**
     * Terminates the context only when exactly one kind is marked available. It always reports
     * "disconnected" to the listener and clears contextAvailable. ZeroMQ term waits for all
     * sockets in the context to close, so closeSocket and closeMonitorSocket should run first;
     * linger 0 on those sockets keeps the wait short.
     */
    public static void closeContext() {
        if(ZMQInstance.contextCipheredAvailable && !ZMQInstance.contextActivationAvailable) {
            ZMQInstance.ZMQcontextCiphered.term();
            ZMQInstance.contextCipheredAvailable = false;
        }
        else if(!ZMQInstance.contextCipheredAvailable && ZMQInstance.contextActivationAvailable) {
            ZMQInstance.ZMQcontextActivation.term();
            ZMQInstance.contextActivationAvailable = false;
        }
        mListener.onMonitorEvent("disconnected");
        ZMQInstance.contextAvailable = false;
    }

    /**
     * Creates the PAIR socket that reads monitor events. It must live in the same context as the
     * monitored DEALER, because inproc endpoints only connect within one context.
     */
    public static void setMonitorSocket() {
        if(ZMQInstance.ZMQOverWS) {
            return;
        }
        if(ZMQInstance.contextAvailable) {

            // When both context flags are set, the ciphered context wins.
            if (ZMQInstance.contextCipheredAvailable) {
                ZMQInstance.ZMQsocketMonitor = ZMQInstance.ZMQcontextCiphered.socket(ZMQ.PAIR);
            } else if (ZMQInstance.contextActivationAvailable) {
                ZMQInstance.ZMQsocketMonitor = ZMQInstance.ZMQcontextActivation.socket(ZMQ.PAIR);
            }

            // A 50 ms receive timeout lets receiveMonitor return quickly when no event is waiting;
            // linger 0 lets close return at once.
            ZMQInstance.ZMQsocketMonitor.setReceiveTimeOut(50);
            ZMQInstance.ZMQsocketMonitor.setLinger(0);
            // Connects to the endpoint that setSocket binds through monitor(), so monitor() must
            // already have run.
            ZMQInstance.ZMQsocketMonitor.connect("inproc://monitor.dealer");
            ZMQInstance.ZMQSocketMonitorAvailable = true;
        }
    }

    /**
     * Closes the monitor socket only if one was created, so calling it twice is harmless.
     */
    public static void closeMonitorSocket() {
        if(ZMQInstance.ZMQSocketMonitorAvailable) {
            ZMQInstance.ZMQsocketMonitor.close();
            ZMQInstance.ZMQSocketMonitorAvailable = false;
        }
    }

    /**
     * Creates the live socket for the current transport and kind. In WebSocket mode it only
     * creates and opens a WebSocketClient. In ZeroMQ mode it needs setContext to have built the
     * matching context.
     */
    public static void setSocket() {
        ZMQInstance.socketCount++;
        if(ZMQInstance.ZMQOverWS) {
            ZMQInstance.WSSocket = new WebSocketClient();
            ZMQInstance.WSSocket.setSocket();
            ZMQInstance.socketAvailable = true;
            return;
        }
        // Ciphered path: a DEALER socket secured with CURVE, where the client side gets a new key
        // pair on every call and the server key comes from sKey.
        if (ZMQInstance.socket_type == 1) {
            ZMQInstance.ZMQsocketCiphered = ZMQInstance.ZMQcontextCiphered.socket(ZMQ.DEALER);
            ZMQInstance.ZMQsocketCiphered.setIdentity(ZMQInstance.Identity.getBytes());
            Charset CHARSET = Charset.forName("UTF-8");
            // The generated keys and sKey are text strings turned into UTF-8 bytes, so sKey must
            // be stored in the same text form the generated keys use.
            ZMQ.Curve.KeyPair keyPair = ZMQ.Curve.generateKeyPair();
            byte[] publicKey = keyPair.publicKey.getBytes(CHARSET);
            byte[] secretKey = keyPair.secretKey.getBytes(CHARSET);
            byte[] serverKey = ZMQInstance.sKey.getBytes(CHARSET);
            ZMQInstance.ZMQsocketCiphered.setCurvePublicKey(publicKey);
            ZMQInstance.ZMQsocketCiphered.setCurveSecretKey(secretKey);
            ZMQInstance.ZMQsocketCiphered.setCurveServerKey(serverKey);
            // TCP keepalive probes start after 60 s idle and repeat every 60 s, so a dropped link
            // surfaces as a monitor event while the socket is quiet.
            ZMQInstance.ZMQsocketCiphered.setTCPKeepAlive(1);
            ZMQInstance.ZMQsocketCiphered.setTCPKeepAliveIdle(60);
            ZMQInstance.ZMQsocketCiphered.setTCPKeepAliveInterval(60);
            // A 50 ms receive timeout keeps receiveMessage polling loops responsive. A send blocks
            // at most 500 ms here, against 1000 ms on the activation socket.
            ZMQInstance.ZMQsocketCiphered.setReceiveTimeOut(50);
            ZMQInstance.ZMQsocketCiphered.setSendTimeOut(500);
            ZMQInstance.ZMQsocketCiphered.setLinger(0);
            ZMQInstance.socketCipheredAvailable = true;
            // The order is required. monitor() binds the inproc endpoint, then setMonitorSocket
            // connects to it, and only then does connect start, so the CONNECTED event is not
            // lost.
            ZMQInstance.ZMQsocketCiphered.monitor("inproc://monitor.dealer", ZMQ.EVENT_ALL);
            ZMQInstance.setMonitorSocket();
            // ZMQHost records which endpoint the live socket is using.
            ZMQInstance.ZMQHost = ZMQInstance.ZMQHostCiphered;
            ZMQInstance.ZMQsocketCiphered.connect(ZMQInstance.ZMQHost);
        }
        else {
            // Activation path: the same DEALER setup without CURVE keys and with a longer send
            // timeout.
            ZMQInstance.ZMQsocketActivation = ZMQInstance.ZMQcontextActivation.socket(ZMQ.DEALER);
            ZMQInstance.ZMQsocketActivation.setIdentity(ZMQInstance.Identity.getBytes());
            ZMQInstance.ZMQsocketActivation.setTCPKeepAlive(1);
            ZMQInstance.ZMQsocketActivation.setTCPKeepAliveIdle(60);
            ZMQInstance.ZMQsocketActivation.setTCPKeepAliveInterval(60);
            ZMQInstance.ZMQsocketActivation.setReceiveTimeOut(50);
            ZMQInstance.ZMQsocketActivation.setSendTimeOut(1000);
            ZMQInstance.ZMQsocketActivation.setLinger(0);
            ZMQInstance.socketActivationAvailable = true;
            ZMQInstance.ZMQsocketActivation.monitor("inproc://monitor.dealer", ZMQ.EVENT_ALL);
            ZMQInstance.setMonitorSocket();
            ZMQInstance.ZMQHost = ZMQInstance.ZMQHostActivation;
            ZMQInstance.ZMQsocketActivation.connect(ZMQInstance.ZMQHost);
        }
        // Set only after connect has been started on the ZeroMQ path; the WebSocket path sets it
        // earlier and returns.
        ZMQInstance.socketAvailable = true;
    }

    /**
     * Closes whichever socket is live. After the WebSocket branch, control still falls through to
     * the ZeroMQ checks, which close a ZeroMQ socket only if exactly one kind is marked available.
     * socketAvailable always ends false.
     */
    public static void closeSocket() {
        if(ZMQInstance.ZMQOverWS) {
            if(ZMQInstance.WSSocket != null) {
                ZMQInstance.WSSocket.closeSocket();
            }
            ZMQInstance.WSSocket = null;
            ZMQInstance.socketAvailable = false;
        }
        if(ZMQInstance.socketCipheredAvailable && !ZMQInstance.socketActivationAvailable) {
            ZMQInstance.ZMQsocketCiphered.close();
            ZMQInstance.socketCipheredAvailable = false;
        }
        else if(!ZMQInstance.socketCipheredAvailable && ZMQInstance.socketActivationAvailable) {
            ZMQInstance.ZMQsocketActivation.close();
            ZMQInstance.socketActivationAvailable = false;
        }
        ZMQInstance.socketAvailable = false;
    }

    /**
     * Sends content to an optional address. In WebSocket mode the client's own result is returned.
     * In ZeroMQ mode the result is true once both frames are handed to send.
     */
    public static Boolean sendMessage(String to, String content) {
        // WSSocket is used without a null check, so setSocket must have run in WebSocket mode
        // first.
        if(ZMQInstance.ZMQOverWS) {
            return ZMQInstance.WSSocket.sendMessage(
                    ZMQInstance.Identity,
                    to,
                    content,
                    ZMQInstance.socket_type == 1,
                    false
            );
        }
        // A non-empty "to" goes first as its own frame with SNDMORE, so the peer receives an
        // address frame followed by the content frame. With an empty "to" only the content frame
        // is sent.
        if (!to.equalsIgnoreCase("")) {
            ZMQInstance.sendMessageMore(to);
        }
        // Sent with flag 0, which ends the multipart message started by sendMessageMore.
        ZMQInstance.sendMessageBase(content);
        return true;
    }

    /**
     * Sends one final frame on the socket that matches socket_type, encoded with the platform
     * default charset.
     */
    public static void sendMessageBase (String message) {
        if(ZMQInstance.socket_type == 1) {
            ZMQInstance.ZMQsocketCiphered.send(message.getBytes(), 0);
        } else {
            ZMQInstance.ZMQsocketActivation.send(message.getBytes(), 0);
        }
    }

    /**
     * Sends a frame marked SNDMORE, so it only reaches the peer together with the next frame sent
     * without that flag.
     */
    public static void sendMessageMore (String message) {
        if(ZMQInstance.socket_type == 1) {
            ZMQInstance.ZMQsocketCiphered.send(message.getBytes(), ZMQ.SNDMORE);
        } else {
            ZMQInstance.ZMQsocketActivation.send(message.getBytes(), ZMQ.SNDMORE);
        }
    }

    /**
     * Forwards to the listener; greetings calls this before building each hello.
     */
    public static void loopReconnect() {
        mListener.onLoopReconnect();
    }

    /**
     * Builds a "hello" message for the connection token uuid and queues it in messagesTosend
     * rather than sending it. Holding the class lock keeps this in step with the reconnectDemands
     * updates made elsewhere.
     */
    public static void greetings(String uuid) {
        // Taken before the lock, so the header timestamp marks when greetings was called, even if
        // it then waited for the lock.
        final long onloop = System.currentTimeMillis();
        synchronized (ZMQInstance.class) {
            ZMQInstance.loopReconnect();
            // Offset in seconds for the current instant, so daylight saving time is included. For
            // example, an offset of 3,600,000 ms becomes 3600.
            final int zoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
            String info = "";
            // The version is added as a leading-comma JSON fragment so it splices into the body
            // after "type"; when VERSION_NAME is missing the body has no version key.
            if(ReactNativeNBackgroundModePackage.MainBuildConfig.containsKey("VERSION_NAME")) {
                info = ",\"version\":\""+ReactNativeNBackgroundModePackage.MainBuildConfig.get("VERSION_NAME").toString()+"\"";
            }

            // Merges every default or active week type into seven day lists. For example, a
            // default type holding [a] for day 0 and an active type holding [b] for day 0 give day
            // 0 = [a, b].
            final JSONArray merged = new JSONArray();
            try {
                for(int m = 0; m < 7; m++) {
                    merged.put(m, new JSONArray());
                }
                // Any parse or shape error, such as data with more than seven days, is swallowed,
                // and merged keeps whatever was appended up to that point.
                final JSONArray weektypesArray = new JSONArray(ZMQInstance.weektypes);
                for(int i = 0; i < weektypesArray.length(); i++) {
                    final JSONObject weekType = weektypesArray.getJSONObject(i);
                    final Boolean _default = weekType.getBoolean("default");
                    final Boolean active = weekType.getBoolean("active");
                    if (_default || active) {
                        if (weekType.has("data")) {
                            final JSONArray data = weekType.getJSONArray("data");
                            for(int j = 0; j < data.length(); j++) {
                                final JSONArray day = data.getJSONArray(j);
                                final JSONArray mergedDay = merged.getJSONArray(j);
                                for(int k = 0; k < day.length(); k++) {
                                    final JSONObject jsdata = day.getJSONObject(k);
                                    mergedDay.put(jsdata);
                                }
                                // Puts the same array back at index j; mergedDay was already
                                // changed in place.
                                merged.put(j, mergedDay);
                            }
                        }
                    }
                }
            } catch (Exception ignored) {}

            // A leading-comma fragment added after "weektypes" inside the data object.
            final String connectionInfo = ",\"connectionInfo\":\""+NetworkUtils.getConnectionType(ZMQInstance.mContext)+"\"";

            // The ciphered hello also carries the account fields; the activation hello carries
            // only device and settings data. Both use an empty "to", so they go out as a single
            // frame.
            if (ZMQInstance.socket_type == 1) {
                ZMQInstance.messagesTosend.add(new String[]{"", "{\"header\":{\"event\":\"hello\",\"sender\":\"" + ZMQInstance.Identity + "\",\"timestamp\":" + onloop + "},\"body\":{\"token\":\"" + uuid + "\",\"type\":0" + info + ",\"data\":{\"username\":\"" + ZMQInstance.Username + "\",\"phone\":\"" + ZMQInstance.Aphone + "\",\"email\":\"" + ZMQInstance.Amail + "\",\"akey\":\"" + ZMQInstance.Akey + "\",\"code\":\"" + ZMQInstance.Acode + "\",\"fcm_token\":\"" + ZMQInstance.fcm_token + "\",\"without_sip\":" + (ZMQInstance.withoutSIP ? "true" : "false") + ",\"os_version\":\"" + Build.VERSION.RELEASE + "\",\"language\":\"" + Locale.getDefault().toString() + "\",\"timezone\":" + zoneOffset + ",\"weektypes\":" + merged.toString() + connectionInfo + "}}}"});
            } else {
                ZMQInstance.messagesTosend.add(new String[]{"", "{\"header\":{\"event\":\"hello\",\"sender\":\"" + ZMQInstance.Identity + "\",\"timestamp\":" + onloop + "},\"body\":{\"token\":\"" + uuid + "\",\"type\":0" + info + ",\"data\":{\"fcm_token\":\"" + ZMQInstance.fcm_token + "\",\"without_sip\":" + (ZMQInstance.withoutSIP ? "true" : "false") + ",\"os_version\":\"" + Build.VERSION.RELEASE + "\",\"language\":\"" + Locale.getDefault().toString() + "\",\"timezone\":" + zoneOffset + ",\"weektypes\":" + merged.toString() + connectionInfo + "}}}"});
            }
        }
    }

    /**
     * Blocks for up to the 50 ms receive timeout on the live socket, passes the text to the
     * listener and returns it, or returns "" when nothing arrived. In WebSocket mode it only
     * sleeps for the same 50 ms and returns "", so a polling loop keeps the same pace.
     */
    public static String receiveMessage() {
        if(ZMQInstance.ZMQOverWS) {
            try {
                Thread.sleep(50);
            } catch(InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
            return "";
        }
        if (ZMQInstance.socket_type == 1) {
            final byte[] frame = ZMQInstance.ZMQsocketCiphered.recv(0);
            if (frame == null) return "";
            final String content = new String(frame);
            mListener.onMessage(content);
            return content;
        } else {
            final byte[] frame = ZMQInstance.ZMQsocketActivation.recv(0);
            if (frame == null) return "";
            final String content = new String(frame);
            mListener.onMessage(content);
            return content;
        }
    }

    /**
     * Reads one monitor event. A connect raises "connected", logs an analytics event and queues a
     * hello. A disconnect raises "disconnected". Every other event type, or no event within the
     * receive timeout, returns "".
     */
    public static String receiveMonitor() {
        if(ZMQInstance.ZMQOverWS) {
            return "";
        }
        String state = "";
        final ZMQ.Event monitorEvent = ZMQ.Event.recv(ZMQInstance.ZMQsocketMonitor);
        if (monitorEvent == null) return state;
        final int event = monitorEvent.getEvent();
        if(event == ZMQ.EVENT_CONNECTED) {
            state = "connected";
            // One new token is shared by the analytics bundle and the hello message, so the two
            // records can be matched.
            final String uuid = UUID.randomUUID().toString();
            mListener.onMonitorEvent("connected");
            final Bundle bundle = new Bundle();
            bundle.putLong("timestamp", System.currentTimeMillis());
            bundle.putString("token", uuid);
            bundle.putString("workspace", "native");
            Analytics.setEvent("zmq_main_connect", bundle);
            ZMQInstance.greetings(uuid);
        }
        else if(event == ZMQ.EVENT_DISCONNECTED) {
            state = "disconnected";
            mListener.onMonitorEvent("disconnected");
            final Bundle bundle = new Bundle();
            bundle.putLong("timestamp", System.currentTimeMillis());
            bundle.putString("workspace", "native");
            Analytics.setEvent("zmq_main_disconnect", bundle);
        }
        return state;
    }

    /**
     * Zeroes every retry counter, so the *_MAX limits in getAuth allow the full number of attempts
     * again. ws_reconnect_retry is only declared and reset in this class.
     */
    public static void resetCounters() {
        ZMQInstance.access_token_retry = 0;
        ZMQInstance.refresh_token_retry = 0;
        ZMQInstance.api_account_retry = 0;
        ZMQInstance.ws_reconnect_retry = 0;
    }

    /**
     * Returns the certificate pin for one of three known API hosts, or "" for any other host.
     * getUrlHost must keep the same three hosts in the same order so the pin and host name match.
     */
    public static String getLocalPublicPinningKey(String api_host) {
        if (api_host.equals("https://zmq.server.example:3003/oauth2")) {
            return "sha256/jNqSlpjiwQrsaYMVmCx7VlNdq163mapjwiWeZGJvZGY=";
        } else if (api_host.equals("https://zmq01.server.example:3003/oauth2")) {
            return "sha256/0lD7cmf2CPzDGiquYu+STRTURS/RW9OUHrBEXCpwGCw=";
        } else if (api_host.equals("https://zmq02.server.example:3003/oauth2")) {
            return "sha256/ltlXc+UGFhuK5g1FXi6ZZAhNRM75GOBRONHPf3JEVx0=";
        }
        return "";
    }

    /**
     * Returns the bare host name used as the CertificatePinner pattern for the same three API
     * hosts, or "" for any other.
     */
    public static String getUrlHost(String api_host) {
        if (api_host.equals("https://zmq.server.example:3003/oauth2")) {
            return "zmq.server.example";
        } else if (api_host.equals("https://zmq01.server.example:3003/oauth2")) {
            return "zmq01.server.example";
        } else if (api_host.equals("https://zmq02.server.example:3003/oauth2")) {
            return "zmq02.server.example";
        }
        return "";
    }

    /**
     * Registers this device with PUT <apiHost>/create. api_account becomes 1 on success and -1 on
     * failure. The status is written to preferences when ctx is given, otherwise it goes to the
     * listener.
     */
    public static boolean createAccountAPI(String id, String pwd, Context ctx) {
        // Raised before any check, so early returns also count toward API_ACCOUNT_RETRY_MAX in
        // getAuth.
        ZMQInstance.api_account_retry++;
        // Fills an empty apiHost from preferences. If it is still empty, the method returns false
        // without recording -1 or logging an event.
        if(ZMQInstance.apiHost.equalsIgnoreCase("") && ctx != null) {
            final AppPreferences prefs = new AppPreferences(ctx);
            ZMQInstance.apiHost = prefs.getString("api_host", "");
            if(ZMQInstance.apiHost.equalsIgnoreCase("")) return false;
        }
        final String api_host = ZMQInstance.apiHost;
        final String urlStr = ZMQInstance.getUrlHost(api_host);
        final String sha256 = ZMQInstance.getLocalPublicPinningKey(api_host);

        final String url = api_host + "/create";
        // The client pins the certificate for the host that belongs to apiHost, so the request is
        // sent only to a server presenting that key.
        final OkHttpClient client = new OkHttpClient.Builder()
                .certificatePinner(new CertificatePinner.Builder().add(urlStr, sha256).build())
                .build();

        final RequestBody body = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"),
                "{\"platform\":\"android\", \"identity\":\""+id+"\", \"token\": \""+pwd+"\"}");

        final Request request = new Request.Builder()
                .url(url)
                .put(body)
                .build();

        // Any network error, missing body or parse error ends in the catch below and falls through
        // to the failure path.
        try(Response response = client.newCall(request).execute()) {
            final String responseBody = response.body().string();
            if(responseBody != null && !responseBody.equalsIgnoreCase("")) {
                try {
                    final JSONObject result = new JSONObject(responseBody);
                    // Any JSON response without an "error" key counts as success.
                    if (!result.has("error")) {
                        ZMQInstance.api_account = 1;
                        // With no Context the status goes to the listener, so mListener must be
                        // set in that case.
                        if(ctx != null) {
                            final AppPreferences prefs = new AppPreferences(ctx);
                            prefs.put("api_account", ZMQInstance.api_account);
                        } else {
                            mListener.onApiAccount(ZMQInstance.api_account);
                        }
                        final Bundle bundle = new Bundle();
                        bundle.putLong("timestamp", System.currentTimeMillis());
                        bundle.putString("workspace", "native");
                        bundle.putBoolean("status", true);
                        Analytics.setEvent("api_create_account", bundle);
                        Log.i("createAccountAPI", "Account created successfully!");
                        return true;
                    }
                } catch (Exception e) {
                    // Turns any parse error into a generic exception that the outer catch logs.
                    throw new Exception("Bad response");
                }
            }
        } catch (Exception e) {
            Log.e("createAccountAPI", "Exception: " + e.getMessage());
        }
        // Reached on every failure: an empty body, an "error" key or an exception.
        final Bundle bundle = new Bundle();
        bundle.putLong("timestamp", System.currentTimeMillis());
        bundle.putString("workspace", "native");
        bundle.putBoolean("status", false);
        Analytics.setEvent("api_create_account", bundle);
        ZMQInstance.api_account = -1;
        if(ctx != null) {
            final AppPreferences prefs = new AppPreferences(ctx);
            prefs.put("api_account", ZMQInstance.api_account);
        } else {
            mListener.onApiAccount(ZMQInstance.api_account);
        }
        return false;
    }

    /**
     * Makes sure a valid access token exists, running one flow at a time under the WebSocketClient
     * class lock. access_token_cp is the caller's copy of the token; if the token has changed
     * since then, another caller already renewed it, so this returns true. Steps run in order:
     * create the account, try a refresh, then fall back to client credentials.
     */
    public static boolean getAuth(String client_id, String client_secret, Context ctx, String access_token_cp, Boolean force) {
        synchronized (WebSocketClient.class) {
            if (!ZMQInstance.access_token.equalsIgnoreCase(access_token_cp)) {
                // This access token already changed skip!
                return true;
            }
            // Account creation runs only when api_account is not 1, retries remain and both
            // credentials are non-empty. A failed attempt ends the call with false.
            if (ZMQInstance.api_account != 1 && ZMQInstance.api_account_retry < ZMQInstance.API_ACCOUNT_RETRY_MAX && !client_id.equalsIgnoreCase("") && !client_secret.equalsIgnoreCase("") && !ZMQInstance.createAccountAPI(client_id, client_secret, ctx)) {
                return false;
            }
            // Refreshes when the token expires within 60 s. For example, expires_in = now + 30,000
            // gives now - 30,000 < now, so it refreshes, while now + 120,000 does not. An empty
            // token or refresh token skips this step, and a failed refresh falls through to client
            // credentials.
            if (ZMQInstance.refresh_token_retry < ZMQInstance.REFRESH_TOKEN_RETRY_MAX && ZMQInstance.access_token_expires_in - 60000 < System.currentTimeMillis() && !ZMQInstance.access_token.equalsIgnoreCase("") && !ZMQInstance.refresh_token.equalsIgnoreCase("") && ZMQInstance.refreshTokenAPI(client_id, client_secret, ctx)) {
                return true;
            }
            // Requests new credentials when the token is close to expiry or force is set. At first
            // start expires_in is 0, so this runs. If retries are used up, the method still
            // returns true.
            if (ZMQInstance.access_token_retry < ZMQInstance.ACCESS_TOKEN_RETRY_MAX && (ZMQInstance.access_token_expires_in - 60000 < System.currentTimeMillis() || force) && !ZMQInstance.clientCredentialsAPI(client_id, client_secret, ctx)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Gets a new token set with the client_credentials grant at POST <apiHost>/token. On success
     * it stores the tokens, persists them or passes them to the listener, and returns true. Every
     * failure records a reconnect demand and returns false.
     */
    public static boolean clientCredentialsAPI(String client_id, String client_secret, Context ctx) {
        if(ZMQInstance.apiHost.equalsIgnoreCase("") && ctx != null) {
            final AppPreferences prefs = new AppPreferences(ctx);
            ZMQInstance.apiHost = prefs.getString("api_host", "");
            if(ZMQInstance.apiHost.equalsIgnoreCase("")) return false;
        }
        final String api_host = ZMQInstance.apiHost;
        final String urlStr = ZMQInstance.getUrlHost(api_host);
        final String sha256 = ZMQInstance.getLocalPublicPinningKey(api_host);

        final String url = api_host + "/token";
        final OkHttpClient client = new OkHttpClient.Builder()
                .certificatePinner(new CertificatePinner.Builder().add(urlStr, sha256).build())
                .build();

        final RequestBody body = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"),
                "{\"grant_type\":\"client_credentials\", \"client_id\":\""+client_id+"\", \"client_secret\": \""+client_secret+"\", \"scopes\": [\"app-1\"]}");

        final Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();

        try(Response response = client.newCall(request).execute()) {
            // Raised only after a response arrives; an exception thrown by execute() skips it, so
            // network failures do not count toward ACCESS_TOKEN_RETRY_MAX.
            ZMQInstance.access_token_retry++;
            final String responseBody = response.body().string();
            if(responseBody != null && !responseBody.equalsIgnoreCase("")) {
                try {
                    final JSONObject result = new JSONObject(responseBody);
                    // Success needs all three fields; a body lacking any of them is handled like a
                    // failure.
                    if (result.has("access_token") && result.has("refresh_token") && result.has("expires_in")) {
                        final String access_token_new = result.getString("access_token");
                        // expires_in is in seconds and becomes an absolute deadline in
                        // milliseconds. For example, 3600 gives now + 3,600,000.
                        final long expires_in_new = System.currentTimeMillis() +  result.getLong("expires_in")*1000;
                        final String refresh_token_new = result.getString("refresh_token");
                        // Only a token different from the current one records a reconnect demand,
                        // so the connection can be rebuilt with the new token.
                        if(!ZMQInstance.access_token.equalsIgnoreCase(access_token_new)) {
                            synchronized (ZMQInstance.class) {
                                ZMQInstance.reconnectDemands++;
                            }
                        }
                        ZMQInstance.access_token = access_token_new;
                        ZMQInstance.access_token_expires_in = expires_in_new;
                        ZMQInstance.refresh_token = refresh_token_new;
                        // With a Context the three values go to preferences; without one the
                        // listener gets them, so mListener must be set.
                        if(ctx != null) {
                            final AppPreferences prefs = new AppPreferences(ctx);
                            prefs.put("access_token", ZMQInstance.access_token);
                            prefs.put("access_token_expires_in", ZMQInstance.access_token_expires_in);
                            prefs.put("refresh_token", ZMQInstance.refresh_token);
                        } else {
                            mListener.onClientCredentials(access_token_new, expires_in_new, refresh_token_new);
                        }
                        final Bundle bundle = new Bundle();
                        bundle.putLong("timestamp", System.currentTimeMillis());
                        bundle.putString("workspace", "native");
                        bundle.putBoolean("status", true);
                        Analytics.setEvent("api_refresh_token", bundle);
                        return true;
                    }
                } catch (Exception e) {
                    throw new Exception("Bad response");
                }
            }
        } catch (Exception e) {
            Log.e("clientCredentialsAPI", "Exception: " + e.getMessage());
        }
        // Failure also records a reconnect demand under the class lock.
        synchronized (ZMQInstance.class) {
            ZMQInstance.reconnectDemands++;
        }
        final Bundle bundle = new Bundle();
        bundle.putLong("timestamp", System.currentTimeMillis());
        bundle.putString("workspace", "native");
        bundle.putBoolean("status", false);
        Analytics.setEvent("api_refresh_token", bundle);
        return false;
    }

    /**
     * Renews the tokens with the refresh_token grant, sending the current refresh token. Storage,
     * listener use, retry counting and reconnect demands work the same way as in
     * clientCredentialsAPI.
     */
    public static boolean refreshTokenAPI(String client_id, String client_secret, Context ctx) {
        if(ZMQInstance.apiHost.equalsIgnoreCase("") && ctx != null) {
            final AppPreferences prefs = new AppPreferences(ctx);
            ZMQInstance.apiHost = prefs.getString("api_host", "");
            if(ZMQInstance.apiHost.equalsIgnoreCase("")) return false;
        }
        final String api_host = ZMQInstance.apiHost;
        final String urlStr = ZMQInstance.getUrlHost(api_host);
        final String sha256 = ZMQInstance.getLocalPublicPinningKey(api_host);

        final String url = api_host + "/token";
        final OkHttpClient client = new OkHttpClient.Builder()
                .certificatePinner(new CertificatePinner.Builder().add(urlStr, sha256).build())
                .build();

        final RequestBody body = RequestBody.create(
                MediaType.parse("application/json; charset=utf-8"),
                "{\"grant_type\":\"refresh_token\", \"client_id\":\""+client_id+"\", \"client_secret\": \""+client_secret+"\", \"refresh_token\": \""+ZMQInstance.refresh_token+"\"}");

        final Request request = new Request.Builder()
                .url(url)
                .post(body)
                .build();

        try(Response response = client.newCall(request).execute()) {
            // Like clientCredentialsAPI, the counter rises only when a response arrives.
            ZMQInstance.refresh_token_retry++;
            final String responseBody = response.body().string();
            if(responseBody != null && !responseBody.equalsIgnoreCase("")) {
                try {
                    final JSONObject result = new JSONObject(responseBody);
                    if (result.has("access_token") && result.has("refresh_token") && result.has("expires_in")) {
                        final String access_token_new = result.getString("access_token");
                        // Seconds are turned into an absolute millisecond deadline; this value is
                        // what getAuth compares against the current time minus 60 s.
                        final long expires_in_new = System.currentTimeMillis() +  result.getLong("expires_in")*1000;
                        final String refresh_token_new = result.getString("refresh_token");
                        if(!ZMQInstance.access_token.equalsIgnoreCase(access_token_new)) {
                            synchronized (ZMQInstance.class) {
                                ZMQInstance.reconnectDemands++;
                            }
                        }
                        ZMQInstance.access_token = access_token_new;
                        ZMQInstance.access_token_expires_in = expires_in_new;
                        ZMQInstance.refresh_token = refresh_token_new;
                        if(ctx != null) {
                            final AppPreferences prefs = new AppPreferences(ctx);
                            prefs.put("access_token", ZMQInstance.access_token);
                            prefs.put("access_token_expires_in", ZMQInstance.access_token_expires_in);
                            prefs.put("refresh_token", ZMQInstance.refresh_token);
                        } else {
                            mListener.onClientCredentials(access_token_new, expires_in_new, refresh_token_new);
                        }
                        final Bundle bundle = new Bundle();
                        bundle.putLong("timestamp", System.currentTimeMillis());
                        bundle.putString("workspace", "native");
                        bundle.putBoolean("status", true);
                        Analytics.setEvent("api_access_token", bundle);
                        return true;
                    }
                } catch (Exception e) {
                    throw new Exception("Bad response");
                }
            }
        } catch (Exception e) {
            Log.e("refreshTokenAPI", "Exception: " + e.getMessage());
        }
        // A failed refresh records a reconnect demand here before getAuth falls back to client
        // credentials.
        synchronized (ZMQInstance.class) {
            ZMQInstance.reconnectDemands++;
        }
        final Bundle bundle = new Bundle();
        bundle.putLong("timestamp", System.currentTimeMillis());
        bundle.putString("workspace", "native");
        bundle.putBoolean("status", false);
        Analytics.setEvent("api_access_token", bundle);
        return false;
    }
}
