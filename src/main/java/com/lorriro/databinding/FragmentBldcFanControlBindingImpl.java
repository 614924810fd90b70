/*
 * Concrete binding for fragment_bldc_fan_control that finds each id-carrying view once at
 * construction, passes them to the base class and records itself on the root. No variables or
 * observables are bound, so the work reduces to a dirty flag. invalidateAll sets it and requests a
 * rebind, executeBindings clears it, and hasPendingBindings reports whether it is still set, each
 * under a lock on the instance.
 */
package com.lorriro.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.lorriro.R;

public class FragmentBldcFanControlBindingImpl extends FragmentBldcFanControlBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Slot numbers here differ from the base constructor's argument order. For example
        // R.id.knobView goes to slot 17 and becomes the fourteenth argument, while
        // R.id.knobView_reverse goes to slot 16 and becomes the fifteenth.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.fragment_bdlc_fan_control, 1);
        sViewsWithIds.put(R.id.tvUserManual, 2);
        sViewsWithIds.put(R.id.ivFanIcon, 3);
        sViewsWithIds.put(R.id.info, 4);
        sViewsWithIds.put(R.id.fan_control_innerParent, 5);
        sViewsWithIds.put(R.id.btn_fan_control_power, 6);
        sViewsWithIds.put(R.id.tv_fan_power_status, 7);
        sViewsWithIds.put(R.id.btn_fan_led_buzzer_control, 8);
        sViewsWithIds.put(R.id.btn_fan_breeze_control, 9);
        sViewsWithIds.put(R.id.btn_fan_sleep_control, 10);
        sViewsWithIds.put(R.id.btn_fan_eco_control, 11);
        sViewsWithIds.put(R.id.btn_fan_mop_control, 12);
        sViewsWithIds.put(R.id.fan_center_reverse_knob, 13);
        sViewsWithIds.put(R.id.tv_fan_control_modes, 14);
        sViewsWithIds.put(R.id.knob_relativeView, 15);
        sViewsWithIds.put(R.id.knobView_reverse, 16);
        sViewsWithIds.put(R.id.knobView, 17);
        sViewsWithIds.put(R.id.btn_fan_boost_control, 18);
        sViewsWithIds.put(R.id.tv_speed, 19);
        sViewsWithIds.put(R.id.tv_min, 20);
        sViewsWithIds.put(R.id.tv_max, 21);
        sViewsWithIds.put(R.id.lineBelow, 22);
    }
    // views
    @NonNull
    private final android.widget.RelativeLayout mboundView0;

    public FragmentBldcFanControlBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 23 slots: slot 0 for the root plus slots 1 to 22 from the table above.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 23, sIncludes, sViewsWithIds));
    }
    private FragmentBldcFanControlBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (androidx.appcompat.widget.AppCompatButton) bindings[18]
            , (androidx.appcompat.widget.AppCompatButton) bindings[9]
            , (androidx.appcompat.widget.AppCompatImageButton) bindings[6]
            , (androidx.appcompat.widget.AppCompatButton) bindings[11]
            , (androidx.appcompat.widget.AppCompatButton) bindings[8]
            , (androidx.appcompat.widget.AppCompatButton) bindings[12]
            , (androidx.appcompat.widget.AppCompatButton) bindings[10]
            , (androidx.appcompat.widget.AppCompatButton) bindings[13]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[5]
            , (android.widget.LinearLayout) bindings[1]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[4]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[3]
            , (android.widget.RelativeLayout) bindings[15]
            , (com.lorriro.view.Knob3) bindings[17]
            , (com.lorriro.view.Knob3) bindings[16]
            , (android.view.View) bindings[22]
            , (com.lorriro.view.TextView) bindings[14]
            , (com.lorriro.view.TextView) bindings[7]
            , (com.lorriro.view.TextView) bindings[21]
            , (com.lorriro.view.TextView) bindings[20]
            , (com.lorriro.view.TextView) bindings[19]
            , (com.lorriro.view.TextView) bindings[2]
            );
        // Slot 0 is the root RelativeLayout; it has no public field, and its tag is cleared before
        // setRootTag records this binding on root.
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // invalidateAll replaces the all-ones initial flag with 1 and schedules executeBindings
        // through requestRebind.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Non-zero means executeBindings has not run since construction or the last
            // invalidateAll.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // No observable fields are registered, so a change is never reported as needing a rebind.
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        // Ignores both arguments and returns true for every variableId.
        boolean variableSet = true;
        return variableSet;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Clearing the flag is the whole rebind; no view is written.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
