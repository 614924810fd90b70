/*
 * Concrete binding for fragment_bldc_fan_home: the constructor finds the nine id-carrying views
 * once, hands them to the base class and records itself on the root. With nothing bound from
 * variables or observables, the only state is a dirty flag that invalidateAll sets,
 * executeBindings clears and hasPendingBindings tests.
 */
package com.lorriro.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.lorriro.R;

public class FragmentBldcFanHomeBindingImpl extends FragmentBldcFanHomeBinding {

    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Slots 1 to 9 are listed here and slot 0 is the root, giving the 10 passed to
        // mapBindings. For example R.id.alertWarningDesc goes to slot 8 and becomes the second
        // constructor argument.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.fragment_bldc_fan_home, 1);
        sViewsWithIds.put(R.id.tabLayout, 2);
        sViewsWithIds.put(R.id.fl, 3);
        sViewsWithIds.put(R.id.warningContainer, 4);
        sViewsWithIds.put(R.id.warningIcon, 5);
        sViewsWithIds.put(R.id.alertWarning, 6);
        sViewsWithIds.put(R.id.alertWarningDescnew, 7);
        sViewsWithIds.put(R.id.alertWarningDesc, 8);
        sViewsWithIds.put(R.id.pager, 9);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;

    public FragmentBldcFanHomeBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 10, sIncludes, sViewsWithIds));
    }
    private FragmentBldcFanHomeBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (com.lorriro.view.TextView) bindings[6]
            , (com.lorriro.view.TextView) bindings[8]
            , (com.lorriro.view.TextView) bindings[7]
            , (android.widget.FrameLayout) bindings[3]
            , (android.widget.RelativeLayout) bindings[1]
            , (com.lorriro.view.NonSwipeViewPager) bindings[9]
            , (com.lorriro.view.TabLayout) bindings[2]
            , (androidx.cardview.widget.CardView) bindings[4]
            , (android.widget.ImageView) bindings[5]
            );
        // Slot 0 is the root LinearLayout, kept only in this class.
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        // setRootTag records this binding on root after the root's own tag is cleared.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Replaces the field's all-ones starting value, so a fresh binding reports pending
                // bindings either way.
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Both arguments are ignored; true is returned for every variableId.
        return variableSet;
    }

    @Override
    protected void executeBindings() {
        synchronized(this) {
            // Clears the flag without touching any view.
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
