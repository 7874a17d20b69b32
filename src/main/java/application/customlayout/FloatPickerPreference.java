/*
 * Shows a dialog holding a single NumberPicker and persists the chosen integer as this
 * preference's value. The two-argument constructor reads max and defaultValue from the XML
 * attributes and fixes min at 1. onCreateDialogView builds the picker, and onBindDialogView then
 * applies the range and the current value to it. onDialogClosed saves the picked number only when
 * the dialog is confirmed and the change listener accepts it. The starting value comes from
 * onSetInitialValue, either restored from storage or taken from the XML default.
 */
package application.customlayout;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.NumberPicker;

public class FloatPickerPreference extends DialogPreference {
    private NumberPicker picker;
    private int value;
    /**
     * Range bounds for the picker; only the two-argument constructor sets them, and the
     * three-argument one leaves all three at 0.
     */
    private int min,max,defaultValue;

    public FloatPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // obtainStyledAttributes needs the attribute IDs in ascending order: max comes before
        // defaultValue.
        TypedArray a = context.obtainStyledAttributes( attrs,new int[] { android.R.attr.max, android.R.attr.defaultValue }  );
        defaultValue = a.getInt(1, 0);
        min = 1;
        // Without an android:max attribute the range tops out at the XML default, so defaultValue
        // 5 gives a picker of 1..5.
        max = a.getInt(0, defaultValue);
    }

    public FloatPickerPreference(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected View onCreateDialogView() {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;

        picker = new NumberPicker(getContext());
        picker.setLayoutParams(params);

        FrameLayout dialogView = new FrameLayout(getContext());
        dialogView.addView(picker);

        return dialogView;
    }

    @Override
    protected void onBindDialogView(View v) {
        super.onBindDialogView(v);
        picker.setMinValue(min);
        picker.setMaxValue(max);
        picker.setValue(getValue());
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            int newValue = picker.getValue();
            // The listener may reject the number, in which case nothing is stored.
            if (callChangeListener(newValue)) {
                setValue(newValue);
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        return a.getInt(index, min);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        setValue(restoreValue ? getPersistedInt(min) : (Integer) defaultValue);
    }

    public void setValue(int value) {
        this.value = value;
        persistInt(this.value);
    }

    public int getValue() {
        return this.value;
    }
}
