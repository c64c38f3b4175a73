/*
 * Stand-in for the BoomMenu library (not served by any registry): where the sub
 * buttons sit: three round ones, here in a column above the button.
 */
package com.nightonke.boommenu.b;

public enum f {
    CIRCLE_3_1
}
