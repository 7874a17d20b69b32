/*
 * Shows a dialog with a single NumberPicker fixed to MIN_VALUE..MAX_VALUE (0 to 100) and persists
 * the chosen integer. onCreateDialogView creates a fresh picker each time, and onBindDialogView
 * then sets its range and the current value. onDialogClosed stores the picked number only on a
 * positive close that the change listener accepts. onSetInitialValue either restores the stored
 * int or applies the XML default, falling back to 0 in both paths.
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

public class NumberPickerPreference extends DialogPreference {
    private NumberPicker picker;
    private int value;
    public static final int MIN_VALUE = 0 , MAX_VALUE = 100;

    public NumberPickerPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public NumberPickerPreference(Context context, AttributeSet attrs, int defStyleAttr) {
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
        picker.setMinValue(MIN_VALUE);
        picker.setMaxValue(MAX_VALUE);
        picker.setValue(getValue());
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        if (positiveResult) {
            int newValue = picker.getValue();
            if (callChangeListener(newValue)) {
                setValue(newValue);
            }
        }
    }

    @Override
    protected Object onGetDefaultValue(TypedArray a, int index) {
        // Reads the android:defaultValue attribute as an int, using MIN_VALUE when it is absent.
        return a.getInt(index, MIN_VALUE);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        setValue(restoreValue ? getPersistedInt(MIN_VALUE) : (Integer) defaultValue);
    }

    public void setValue(int value) {
        this.value = value;
        // persistInt writes under this preference's key, so the value survives restarts and
        // onSetInitialValue can read it back.
        persistInt(this.value);
    }

    public int getValue() {
        return this.value;
    }

}
