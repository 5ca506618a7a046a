/*
 * Callback base with empty bodies for all four methods, so subclasses override only what they need
 * and their super calls do nothing.
 */
package app.velvora.com.rangecontrol.model;

import org.xutils.common.Callback;

public class SmartCallBack<ResultType> implements Callback.CommonCallback<ResultType>{


    @Override
    public void onSuccess(ResultType result) {

    }

    @Override
    public void onError(Throwable ex, boolean isOnCallback) {

    }

    @Override
    public void onCancelled(CancelledException cex) {

    }

    @Override
    public void onFinished() {

    }
}
