/*
 * Declares an empty data type with no fields, constructors or behaviour.
 */
package com.fenririx.backgroundMode.mainlibre.data_structure;

public class Device {
}
