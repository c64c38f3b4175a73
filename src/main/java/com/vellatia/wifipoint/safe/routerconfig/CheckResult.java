/*
 * Outcome of one check: passed marks a successful page read and parse, and enabled holds what that
 * parse found.
 */
package com.vellatia.wifipoint.safe.routerconfig;

public class CheckResult {
    public boolean passed = false;

    public boolean enabled = false;
}
