/*
 * Starts the system camera so it writes its photo into a caller-chosen file, then converts the
 * activity result into a CameraResult call. getPhoto2Camera must come first, because it stores the
 * path that onResult later reports. The owning activity has to forward its onActivityResult
 * arguments to onResult.
 */
package app.velvora.com.rangecontrol.utils.camera;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * 调用系统相机拍照，照片写入给定文件（经FileProvider授权），结果交给CameraResult
 */
public class CameraProxy {
    private final CameraCore.CameraResult result;
    private final Activity activity;
    /**
     * Set by getPhoto2Camera and reported on success, because the camera's returned Intent is not
     * read.
     */
    private String photoPath;

    public CameraProxy(CameraCore.CameraResult result, Activity activity) {
        this.result = result;
        this.activity = activity;
    }

    public void getPhoto2Camera(String path) {
        photoPath = path;
        // The authority is the package name plus ".fileprovider", which has to match a provider
        // declared for the app. Otherwise getUriForFile throws IllegalArgumentException.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", new File(path));
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // These grants let the camera app write the photo into the content URI it was given.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, CameraCore.REQUEST_TAKE_PHOTO);
    }

    public void onResult(int requestCode, int resultCode, Intent data) {
        // Results for other request codes return silently, so the activity can pass every result
        // through here.
        if (requestCode != CameraCore.REQUEST_TAKE_PHOTO) {
            return;
        }
        if (resultCode == Activity.RESULT_OK) {
            result.onSuccess(photoPath);
        } else {
            // Any code other than RESULT_OK, including a cancel, is reported as a failure with
            // this message.
            result.onFail("拍照已取消");
        }
    }
}
