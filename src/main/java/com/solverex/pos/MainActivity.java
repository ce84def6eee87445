/*
 * Declares an Android activity whose whole behavior is inherited unchanged from Capacitor's
 * BridgeActivity.
 */
package com.solverex.pos;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
}
