/*
 * Stand-in for the BoomMenu library (not served by any registry): the sub buttons' shape: round.
 */
package com.nightonke.boommenu.b;

public enum b_2 {
    CIRCLE
}
