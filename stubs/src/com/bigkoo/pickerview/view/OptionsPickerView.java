// Stand-in for com.contrarywind:Android-PickerView (not served): a dialog with three linked
// NumberPicker wheels; the second and third follow the first and second.
package com.bigkoo.pickerview.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import com.bigkoo.pickerview.builder.OptionsPickerBuilder;

import java.util.Collections;
import java.util.List;

public class OptionsPickerView<T> {
    private final OptionsPickerBuilder builder;
    private final NumberPicker[] wheels = new NumberPicker[3];
    private List<List<T>> options2;
    private List<List<List<T>>> options3;

    public OptionsPickerView(OptionsPickerBuilder builder) {
        this.builder = builder;
        for (int i = 0; i < wheels.length; i++) {
            NumberPicker wheel = new NumberPicker(builder.context);
            wheel.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
            // Text colour and size apply only on API 29 and up in this stub, because NumberPicker
            // gained those setters at that level; the library draws its own wheel view and applies
            // them on every level.
            if (Build.VERSION.SDK_INT >= 29) {
                wheel.setTextColor(builder.textColorCenter);
                wheel.setTextSize(builder.textSize * builder.context.getResources().getDisplayMetrics().scaledDensity);
            }
            wheels[i] = wheel;
        }
        wheels[0].setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                fill(wheels[1], at(options2, newVal));
                fill(wheels[2], at(at(options3, newVal), 0));
            }
        });
        wheels[1].setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                fill(wheels[2], at(at(options3, wheels[0].getValue()), newVal));
            }
        });
    }

    public void setPicker(List<T> options1, List<List<T>> options2, List<List<List<T>>> options3) {
        this.options2 = options2;
        this.options3 = options3;
        fill(wheels[0], options1);
        fill(wheels[1], at(options2, 0));
        fill(wheels[2], at(at(options3, 0), 0));
    }

    public void show() {
        LinearLayout layout = new LinearLayout(builder.context);
        layout.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        GradientDrawable divider = new GradientDrawable();
        divider.setColor(builder.dividerColor);
        divider.setSize(1, 1);
        layout.setDividerDrawable(divider);
        for (NumberPicker wheel : wheels) {
            layout.addView(wheel, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        }
        new AlertDialog.Builder(builder.context)
                .setTitle(builder.title)
                .setView(layout)
                .setNegativeButton("取消", null)
                .setPositiveButton("确定", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Reports the wheels' positions, 0 on an empty wheel.
                        builder.listener.onOptionsSelect(wheels[0].getValue(), wheels[1].getValue(),
                                wheels[2].getValue(), null);
                    }
                })
                .show();
    }

    private static <E> List<E> at(List<? extends List<E>> lists, int index) {
        if (lists == null || index >= lists.size() || lists.get(index) == null) {
            return Collections.emptyList();
        }
        return lists.get(index);
    }

    private static void fill(NumberPicker wheel, List<?> items) {
        String[] labels = new String[Math.max(items == null ? 0 : items.size(), 1)];
        labels[0] = "";
        for (int i = 0; items != null && i < items.size(); i++) {
            labels[i] = String.valueOf(items.get(i));
        }
        // Shrink the range before changing the labels, as NumberPicker checks their count.
        wheel.setDisplayedValues(null);
        wheel.setMinValue(0);
        wheel.setMaxValue(labels.length - 1);
        wheel.setDisplayedValues(labels);
        wheel.setValue(0);
    }
}
