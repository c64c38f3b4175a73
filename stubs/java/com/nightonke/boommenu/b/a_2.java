/*
 * Stand-in for the BoomMenu library (not served by any registry): the way the sub buttons fly out; the stand-in shows them at once.
 */
package com.nightonke.boommenu.b;

public enum a_2 {
    PARABOLA
}
