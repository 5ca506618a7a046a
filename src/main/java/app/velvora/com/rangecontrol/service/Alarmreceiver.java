/*
 * Starts InspectService each time it receives a broadcast whose action is "arui.alarm.action"; any
 * other action is ignored.
 */
package app.velvora.com.rangecontrol.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * 定时唤醒，重新启动巡检服务
 */
public class Alarmreceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Calling equals on the constant keeps a null action from throwing.
        if ("arui.alarm.action".equals(intent.getAction())) {
            context.startService(new Intent(context, InspectService.class));
        }
    }
}
