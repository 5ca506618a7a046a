/*
 * Sends an asynchronous GET through xUtils. Each map entry is added as a query parameter, and the
 * Cancelable is returned so the caller can abort the request; results arrive on the callback.
 */
package app.velvora.com.rangecontrol.utils;

import java.util.Map;

import org.xutils.common.Callback;
import org.xutils.http.RequestParams;
import org.xutils.x;

public class XUtil {
    /**
     * GET请求，map中的键值作为查询参数
     */
    public static <T> Callback.Cancelable Get(String url, Map<String, String> map, Callback.CommonCallback<T> callback) {
        RequestParams params = new RequestParams(url);
        // A null map sends the bare URL. An empty map has the same effect.
        if (map != null) {
            for (Map.Entry<String, String> entry : map.entrySet()) {
                params.addQueryStringParameter(entry.getKey(), entry.getValue());
            }
        }
        // Returns at once; x.http() runs the request and calls the callback later.
        return x.http().get(params, callback);
    }
}
