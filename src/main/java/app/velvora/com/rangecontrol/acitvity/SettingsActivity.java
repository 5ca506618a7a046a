/*
 * Lets the user pick a province, city and county whose entry supplies the web app and tracking
 * server addresses, then opens H5Activity. If an app server was saved earlier, onCreate skips the
 * choice and goes straight there. Otherwise the division tree is downloaded, split into three
 * index-aligned lists and shown in a three-level picker. A pick is stored in selectDivistion,
 * which onSave writes to AppSetting.
 */
package app.velvora.com.rangecontrol.acitvity;

import android.annotation.TargetApi;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import app.velvora.com.rangecontrol.App;
import app.velvora.com.rangecontrol.R;
import app.velvora.com.rangecontrol.acitvity.Base.BaseActivity;
import app.velvora.com.rangecontrol.model.Division;
import app.velvora.com.rangecontrol.model.SmartCallBack;
import app.velvora.com.rangecontrol.utils.AppSetting;
import app.velvora.com.rangecontrol.utils.XUtil;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;
import com.bigkoo.pickerview.listener.OnOptionsSelectListener;
import com.bigkoo.pickerview.view.OptionsPickerView;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.xutils.view.annotation.ContentView;
import org.xutils.view.annotation.Event;
import org.xutils.view.annotation.ViewInject;

@ContentView(R.layout.activity_settings)
public class SettingsActivity extends BaseActivity {

    /**
     * The leaf chosen in the picker. It stays null until a pick is made, and while it is null
     * onSave starts nothing unless test mode is on.
     */
    Division selectDivistion;
    List<Division> provinces;
    /**
     * citis.get(i) holds the cities of provinces.get(i), and divisions.get(i).get(j) holds the
     * counties of that province's j-th city, so one set of picker indices addresses all three
     * lists.
     */
    private ArrayList<ArrayList<Division>> citis = new ArrayList<>();//储存城市的结构
    private ArrayList<ArrayList<ArrayList<Division>>> divisions = new ArrayList<>();//储存县城的结构


    @ViewInject(R.id.et_divition)
    TextView et_divition;

    @ViewInject(R.id.et_server)
    TextView et_server;

    @ViewInject(R.id.lbl_title)
    TextView lbl_title;

    /**
     * Turned on by five taps on the title and never turned off. While on, onSave opens a fixed
     * demo page and saves nothing.
     */
    private boolean isTest = false;
    private int times = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A non-blank saved app server means settings exist, so the tracking address is rebuilt
        // from storage and the picker is skipped.
        if(AppSetting.getAppSetting(this).APPSERVER.get()!=null && AppSetting.getAppSetting(this).APPSERVER.get().trim().length() > 0) {
            App.REMOTEADD = new InetSocketAddress(AppSetting.getAppSetting(this).TRACKSERVER.get(), AppSetting.getAppSetting(this).TRACKPORT.get());
            Intent intent = new Intent(SettingsActivity.this, H5Activity.class);
            // With a saved account the URL is the app server plus the home path; otherwise it is
            // the app server plus the login path.
            if(AppSetting.getAppSetting(this).ACCOUNT.get() != null && AppSetting.getAppSetting(this).ACCOUNT.get().trim().length() > 0) {
                intent.putExtra("url", AppSetting.getAppSetting(SettingsActivity.this).APPSERVER.get() + AppSetting.getAppSetting(this).APPHOME.get());
            }else{
                intent.putExtra("url", AppSetting.getAppSetting(SettingsActivity.this).APPSERVER.get() + AppSetting.getAppSetting(this).APPLOGIN.get());
            }
            startActivity(intent);
            this.finish();
        }else{
            initProvinces();
        }
    }


    @Event(value = R.id.btn_save,type = View.OnClickListener.class)
    private void onSave(View v){
        Intent intent = new Intent(SettingsActivity.this, H5Activity.class);
        if(isTest){
            intent.putExtra("url",  "http://demo.example/");
            startActivity(intent);

        }else{
            if(selectDivistion!=null){
                // The chosen leaf's fields are persisted, so a non-blank appServer makes the next
                // onCreate skip the picker.
                AppSetting.getAppSetting(SettingsActivity.this).APPSERVER.set(selectDivistion.getAppServer());
                AppSetting.getAppSetting(SettingsActivity.this).APPHOME.set(selectDivistion.getAppHome());
                AppSetting.getAppSetting(SettingsActivity.this).APPLOGIN.set(selectDivistion.getAppLogin());
                try{
                    // A port that is not an integer, for example empty text, throws here; the
                    // catch skips the set, so AppSetting keeps whatever port it held before.
                    AppSetting.getAppSetting(SettingsActivity.this).TRACKPORT.set(Integer.parseInt(selectDivistion.getTrackPort()));
                }catch(Exception e){}

                AppSetting.getAppSetting(SettingsActivity.this).TRACKSERVER.set(selectDivistion.getTrackServer());

                // The address is rebuilt from the just-saved settings, not from the leaf, so a
                // rejected port leaves the old port in App.REMOTEADD.
                App.REMOTEADD = new InetSocketAddress(AppSetting.getAppSetting(this).TRACKSERVER.get(), AppSetting.getAppSetting(this).TRACKPORT.get());
                intent.putExtra("url",  AppSetting.getAppSetting(SettingsActivity.this).APPSERVER.get() + AppSetting.getAppSetting(SettingsActivity.this).APPLOGIN.get());
                startActivity(intent);
            }
        }
    }

    @Event(value = R.id.btn_change,type = View.OnClickListener.class)
    private void onChangeServer(View v){
        showPickerView();
    }

    @Event(value = R.id.lbl_title,type = View.OnClickListener.class)
    private void onTest(View v){
        // Counts taps on the title. The fifth tap and every later one set test mode and show the
        // toast again.
        times++;
        if(times >= 5){
            isTest = true;
            Toast.makeText(this,"开启测试模式",Toast.LENGTH_LONG).show();
        }
    }

    private void initProvinces() {
        TextView tv_loadingmsg = dialog.findViewById(R.id.id_tv_loadingmsg);
        tv_loadingmsg.setText("正在加载数据");
        dialog.show();
        //加载服务地址信息
        XUtil.Get("http://config.example/divisions.json",null, new SmartCallBack<List<Division>>() {
            @Override
            @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
            public void onSuccess(List<Division> result) {
                super.onSuccess(result);
                if (result != null) {
                    provinces = result;
                    initJsonData();
                }
            }

            @Override
            public void onError(Throwable ex, boolean isOnCallback) {
                super.onError(ex, isOnCallback);
            }

            @Override
            public void onFinished() {
                // onFinished follows both success and failure, so the picker opens either way;
                // after a failure, provinces is still null.
                super.onFinished();
                dialog.dismiss();
                showPickerView();
            }
        });

    }

    private void initJsonData() {
        for (Division p : provinces) {
            // These casts need the parsed child lists to be ArrayList instances; otherwise a
            // ClassCastException is thrown.
            citis.add((ArrayList<Division>) p.getChildren());
            ArrayList<ArrayList<Division>> cityAreaList = new ArrayList<>();//该省的城市列表（第二级）
            // For province i this collects each city's county list in order, then appends them at
            // divisions index i, matching citis index i.
            for (Division ci : p.getChildren()) {
                ArrayList<Division> city_AreaList = (ArrayList<Division>) ci.getChildren();
                cityAreaList.add(city_AreaList);//添加该城市所有地区数据
            }
            divisions.add(cityAreaList);//添加该省所有地区数据
        }
    }

    private void showPickerView() {// 弹出选择器

        OptionsPickerView pvOptions = new OptionsPickerBuilder(SettingsActivity.this, new OnOptionsSelectListener() {

            @Override
            public void onOptionsSelect(int options1, int option2, int options3, View v) {
                //返回的分别是三个级别的选中位置
                if (provinces == null || provinces.isEmpty()) return;
                // Indices 0, 1, 2 give provinces[0], its city 1 and that city's county 2.
                // Division.toString returns the name, so the text reads as three names joined by
                // hyphens.
                String tx = provinces.get(options1) + "-" + citis.get(options1).get(option2) + "-" + divisions.get(options1).get(option2).get(options3);
                et_divition.setText(tx);

                et_server.setText(divisions.get(options1).get(option2).get(options3).getAppServer());

                selectDivistion = divisions.get(options1).get(option2).get(options3);
            }
        })

                .setTitleText("城市选择")
                .setDividerColor(Color.BLACK)
                .setTextColorCenter(Color.BLACK) //设置选中项文字颜色
                .setContentTextSize(20)
                .build();

        pvOptions.setPicker(provinces, citis, divisions);//三级选择器
        pvOptions.show();
    }
}
