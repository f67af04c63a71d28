/*
 * Resource id for a drawable referenced by this package's code.
 */
package com.fenririx.backgroundMode;

public final class R$drawable {
    public static final int ic_launcher_foreground = 0x7f070082;
}
