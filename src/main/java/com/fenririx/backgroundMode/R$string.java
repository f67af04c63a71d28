/*
 * Integer ids of string resources, passed to Context.getString to read the text. WebSocketClient
 * uses ws_host as the fallback host when neither ZMQInstance nor stored preferences supply one.
 */
package com.fenririx.backgroundMode;

public final class R$string {
    public static final int api_host = 0x7f0f001d;
    public static final int board_call_message = 0x7f0f0020;
    /**
     * Each board_ entry has a base id plus three suffixed variants, each kept as a separate
     * resource.
     */
    public static final int board_call_message_en = 0x7f0f0021;
    public static final int board_call_message_fr = 0x7f0f0022;
    public static final int board_call_message_nl = 0x7f0f0023;
    public static final int board_call_title = 0x7f0f0024;
    public static final int board_call_title_en = 0x7f0f0025;
    public static final int board_call_title_fr = 0x7f0f0026;
    public static final int board_call_title_nl = 0x7f0f0027;
    public static final int board_hangup = 0x7f0f0028;
    public static final int board_hangup_en = 0x7f0f0029;
    public static final int board_hangup_fr = 0x7f0f002a;
    public static final int board_hangup_nl = 0x7f0f002b;
    public static final int sip_domain = 0x7f0f00c6;
    public static final int ws_host = 0x7f0f00d5;
    public static final int zmq_host_activation = 0x7f0f00d6;
    public static final int zmq_host_ciphered = 0x7f0f00d7;
    public static final int zmq_host_pull_ciphered = 0x7f0f00d8;
}
