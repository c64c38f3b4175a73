/*
 * Stand-in for the AgentWeb X5 library (not served by any registry): its toast helper.
 */
package com.just.agentwebX5;

import android.content.Context;
import android.widget.Toast;

public class f {
    public static void a(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
}
