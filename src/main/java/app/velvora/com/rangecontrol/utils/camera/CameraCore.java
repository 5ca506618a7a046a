/*
 * Holds the request code that tags the camera activity, and the interface through which a photo's
 * path or a failure message is reported.
 */
package app.velvora.com.rangecontrol.utils.camera;

/**
 * 拍照请求码与结果回调
 */
public class CameraCore {
    public static final int REQUEST_TAKE_PHOTO = 1001;

    public interface CameraResult {
        void onSuccess(String filePath);

        void onFail(String error);
    }
}
