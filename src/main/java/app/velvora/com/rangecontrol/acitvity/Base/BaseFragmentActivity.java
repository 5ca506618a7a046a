/*
 * Base class for FragmentActivity screens, mirroring the other base activities. onCreate prepares
 * the progress dialog that subclasses show and dismiss, then injects the annotated layout, views
 * and click handlers; onResume registers the activity with App.
 */
package app.velvora.com.rangecontrol.acitvity.Base;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import app.velvora.com.rangecontrol.App;
import app.velvora.com.rangecontrol.R;

import org.xutils.x;

public class BaseFragmentActivity extends FragmentActivity {
    protected Dialog dialog = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dialog =new Dialog(this,R.style.progress_dialog);
        dialog.setContentView(R.layout.view_dialog_process);
        dialog.setCancelable(true);
        // The transparent window background leaves only the view_dialog_process layout visible.
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        x.view().inject(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        App.getInstance().setTopActivity(this);
    }
}
