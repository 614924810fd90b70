/*
 * Concrete binding for fragment_bldc_fan_settings that holds views but binds no variables or
 * expressions. A static table maps each view id to a slot; mapBindings walks the inflated tree
 * once and fills a 32-slot array, and the private constructor casts those slots into the
 * superclass fields. The dirty-flag word drives the library's rebind cycle: invalidateAll marks it
 * and requests a rebind, the library later calls executeBindings, which clears it, and
 * hasPendingBindings reports whether that has happened yet.
 */
package com.lorriro.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.lorriro.R;

public class FragmentBldcFanSettingsBindingImpl extends FragmentBldcFanSettingsBinding {

    /**
     * Null, so mapBindings builds no nested bindings for included layouts.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Maps a view id to its slot in the bindings array. Slot 0 is not listed because it holds
        // the root view, which the constructor reads separately; ids fill slots 1 to 31.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.fragment_bdlc_fan_settings_layout, 1);
        sViewsWithIds.put(R.id.iv_fan_settings_scheduler, 2);
        sViewsWithIds.put(R.id.iv_fan_settings_scheduler_info, 3);
        sViewsWithIds.put(R.id.tv_fan_settings_scheduler, 4);
        sViewsWithIds.put(R.id.tv_fan_settings_scheduler_status, 5);
        sViewsWithIds.put(R.id.view_fan_settings_scheduler, 6);
        sViewsWithIds.put(R.id.iv_fan_settings_timer, 7);
        sViewsWithIds.put(R.id.iv_fan_settings_timer_info, 8);
        sViewsWithIds.put(R.id.tv_fan_settings_fan_timer_info, 9);
        sViewsWithIds.put(R.id.tv_fan_settings_timer, 10);
        sViewsWithIds.put(R.id.tv_fan_settings_timer_status, 11);
        sViewsWithIds.put(R.id.view_fan_settings_timer, 12);
        // Example: alarm_layout lands in slot 13, the constructor passes bindings[13] as its first
        // view argument, and the superclass stores it in alarmLayout.
        sViewsWithIds.put(R.id.alarm_layout, 13);
        sViewsWithIds.put(R.id.iv_fan_settings_sleep, 14);
        sViewsWithIds.put(R.id.iv_fan_settings_sleep_info, 15);
        sViewsWithIds.put(R.id.tv_fan_settings_sleep, 16);
        sViewsWithIds.put(R.id.tv_fan_settings_sleep_status, 17);
        sViewsWithIds.put(R.id.tv_fan_settings_sleeper_info, 18);
        sViewsWithIds.put(R.id.view_fan_settings_sleep, 19);
        sViewsWithIds.put(R.id.holiday_mode_layout, 20);
        sViewsWithIds.put(R.id.iv_fan_settings_holidayMode, 21);
        sViewsWithIds.put(R.id.iv_fan_settings_holidayMode_info, 22);
        sViewsWithIds.put(R.id.tv_fan_settings_holidayMode, 23);
        sViewsWithIds.put(R.id.tv_fan_settings_holidayMode_status, 24);
        sViewsWithIds.put(R.id.tv_fan_settings_holidayMode_Date, 25);
        sViewsWithIds.put(R.id.view_fan_settings_holidayMode, 26);
        sViewsWithIds.put(R.id.buzzer_layout, 27);
        sViewsWithIds.put(R.id.iv_fan_settings_buzzer, 28);
        sViewsWithIds.put(R.id.iv_fan_settings_buzzer_info, 29);
        sViewsWithIds.put(R.id.tv_fan_settings_buzzer, 30);
        sViewsWithIds.put(R.id.tv_fan_settings_buzzer_status, 31);
    }
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;
    /**
     * Bit 0x1 marks that a binding pass is due; -1L sets every bit until the constructor's
     * invalidateAll call narrows it to 0x1.
     */
    private long mDirtyFlags = -1L;

    public FragmentBldcFanSettingsBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // 32 is the array length: slot 0 for the root plus the 31 ids in sViewsWithIds. A view
        // whose id is not in the table is not captured.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 32, sIncludes, sViewsWithIds));
    }
    private FragmentBldcFanSettingsBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Passes 0 observable local fields, which matches onFieldChange never reporting a change.
        // Each cast must match the view class in the layout, or construction throws
        // ClassCastException.
        super(bindingComponent, root, 0
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[13]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[27]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[1]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[20]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[28]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[29]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[21]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[22]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[2]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[3]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[14]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[15]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[7]
            , (androidx.appcompat.widget.AppCompatImageView) bindings[8]
            , (com.lorriro.view.TextView) bindings[30]
            , (com.lorriro.view.TextView) bindings[31]
            , (com.lorriro.view.TextView) bindings[9]
            , (com.lorriro.view.TextView) bindings[23]
            , (com.lorriro.view.TextView) bindings[25]
            , (com.lorriro.view.TextView) bindings[24]
            , (com.lorriro.view.TextView) bindings[4]
            , (com.lorriro.view.TextView) bindings[5]
            , (com.lorriro.view.TextView) bindings[16]
            , (com.lorriro.view.TextView) bindings[17]
            , (com.lorriro.view.TextView) bindings[18]
            , (com.lorriro.view.TextView) bindings[10]
            , (com.lorriro.view.TextView) bindings[11]
            , (android.view.View) bindings[26]
            , (android.view.View) bindings[6]
            , (android.view.View) bindings[19]
            , (android.view.View) bindings[12]
            );
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        // Clearing the root's tag keeps it from being read as a layout tag again; setRootTag then
        // stores this binding on the root so the library can find it from the view.
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Schedules the first binding pass, so hasPendingBindings stays true until it runs.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        // The lock keeps reads and writes of mDirtyFlags consistent across threads; requestRebind
        // is called after it is released, so the lock is not held while the pass is scheduled.
        synchronized(this) {
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Any nonzero flag means a pass is pending; there are no nested bindings whose pending
            // state would also need checking.
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
            // Accepts every variableId and ignores the value: nothing is stored and no rebind is
            // requested.
            return true;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // With no observable fields registered, no change can require a rebind.
        return false;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Only clears the flags; with no expressions, a binding pass sets no view property.
            mDirtyFlags = 0;
        }
    }
}
