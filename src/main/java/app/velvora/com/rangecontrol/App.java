package app.velvora.com.rangecontrol;

import android.app.Activity;
import android.app.Application;

import app.velvora.com.rangecontrol.model.Position;

import java.net.InetSocketAddress;
import java.text.SimpleDateFormat;

import org.xutils.x;

public class App extends Application {
    private static App instance;
    /**
     * Track server the heartbeat is sent to; set from TRACKSERVER and TRACKPORT.
     */
    public static InetSocketAddress REMOTEADD;
    /**
     * Latest recorded position, read by the heartbeat.
     */
    public static Position POSITION;
    public static final SimpleDateFormat FORMATTER = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    private Activity topActivity;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        x.Ext.init(this);
    }

    public void setTopActivity(Activity topActivity) {
        this.topActivity = topActivity;
    }
}
