/*
 * Binds the solar calculator fragment's layout to typed view references and has no data variables
 * to keep in sync. The static table maps 61 view ids to slots 1 to 61 of a 62-slot bindings array,
 * and slot 0 holds the root ConstraintLayout. The private constructor casts each slot to its
 * widget type and passes them to the superclass in the order that constructor's parameters expect.
 * The only mutable state is mDirtyFlags, read and written while synchronized on this:
 * invalidateAll sets it, hasPendingBindings tests it, and executeBindings clears it.
 */
package com.lorriro.databinding;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.ViewDataBinding;

import com.lorriro.R;

/**
 * Concrete binding for the solar calculator fragment: it finds the views once, and because it has
 * no variables and no observed fields, each rebind only clears the dirty flags.
 */
public class FragmentSolarCalculatorBindingImpl extends FragmentSolarCalculatorBinding  {

    /**
     * No included layouts are mapped for this layout, so mapBindings receives null here.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Maps each view id to its index in the bindings array that mapBindings fills. For example,
     * R.id.btnSubmit maps to 12, so bindings[12] is the view later cast to AppCompatButton.
     */
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Indices run from 1 to 61 without gaps because index 0 is kept for the root view. A new
        // view id needs the next free index and a matching cast in the private constructor.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.tilState, 1);
        sViewsWithIds.put(R.id.etState, 2);
        sViewsWithIds.put(R.id.tilPhase, 3);
        sViewsWithIds.put(R.id.etPhase, 4);
        sViewsWithIds.put(R.id.rgAmountType, 5);
        sViewsWithIds.put(R.id.rbMonthlyBill, 6);
        sViewsWithIds.put(R.id.rbMonthlyUnits, 7);
        sViewsWithIds.put(R.id.tilBill, 8);
        sViewsWithIds.put(R.id.etBill, 9);
        sViewsWithIds.put(R.id.tilUnit, 10);
        sViewsWithIds.put(R.id.etUnit, 11);
        sViewsWithIds.put(R.id.btnSubmit, 12);
        sViewsWithIds.put(R.id.cvCards, 13);
        sViewsWithIds.put(R.id.cvRecom, 14);
        sViewsWithIds.put(R.id.tvRecomCapacity, 15);
        sViewsWithIds.put(R.id.tvBillSavedHidden, 16);
        sViewsWithIds.put(R.id.ivRecomCapacity, 17);
        sViewsWithIds.put(R.id.tvRecomCapacityValue, 18);
        sViewsWithIds.put(R.id.tvIdealSystemCap, 19);
        sViewsWithIds.put(R.id.guidelineRecomCapVert, 20);
        sViewsWithIds.put(R.id.cvRecomSolution, 21);
        sViewsWithIds.put(R.id.tvRecomSolution, 22);
        sViewsWithIds.put(R.id.tvBillSaved, 23);
        sViewsWithIds.put(R.id.ivRecomSolution, 24);
        sViewsWithIds.put(R.id.tvRecomSolutionValue, 25);
        sViewsWithIds.put(R.id.tvEnquire, 26);
        sViewsWithIds.put(R.id.tvBrochure, 27);
        sViewsWithIds.put(R.id.guidelineRecomSolVert, 28);
        sViewsWithIds.put(R.id.cvApproxCost, 29);
        sViewsWithIds.put(R.id.tvApproxCost, 30);
        sViewsWithIds.put(R.id.ivPrice, 31);
        sViewsWithIds.put(R.id.tvPrice, 32);
        sViewsWithIds.put(R.id.tvPriceValue, 33);
        sViewsWithIds.put(R.id.ivROI, 34);
        sViewsWithIds.put(R.id.tvROI, 35);
        sViewsWithIds.put(R.id.tvROIValue, 36);
        sViewsWithIds.put(R.id.guidelineApproxVert0, 37);
        sViewsWithIds.put(R.id.guidelineApproxHor0, 38);
        sViewsWithIds.put(R.id.cvAnnual, 39);
        sViewsWithIds.put(R.id.tvAnnual, 40);
        sViewsWithIds.put(R.id.ivCO2, 41);
        sViewsWithIds.put(R.id.tvCO2, 42);
        sViewsWithIds.put(R.id.tvCO2Value, 43);
        sViewsWithIds.put(R.id.ivTree, 44);
        sViewsWithIds.put(R.id.tvTree, 45);
        sViewsWithIds.put(R.id.tvTreeValue, 46);
        sViewsWithIds.put(R.id.guidelineAnnualVert0, 47);
        sViewsWithIds.put(R.id.guidelineAnnualHor, 48);
        sViewsWithIds.put(R.id.cvSavings, 49);
        sViewsWithIds.put(R.id.tvSavings, 50);
        sViewsWithIds.put(R.id.ivSavings, 51);
        sViewsWithIds.put(R.id.tvSTC, 52);
        sViewsWithIds.put(R.id.tvSavingsValue, 53);
        sViewsWithIds.put(R.id.guidelineSavingsVert, 54);
        sViewsWithIds.put(R.id.cvArea, 55);
        sViewsWithIds.put(R.id.tvArea, 56);
        sViewsWithIds.put(R.id.ivArea, 57);
        sViewsWithIds.put(R.id.tvAreaValue, 58);
        sViewsWithIds.put(R.id.tvAreaDesc, 59);
        sViewsWithIds.put(R.id.guidelineAreaCapVert, 60);
        sViewsWithIds.put(R.id.guidelineVrCenter, 61);
    }
    // views
    @NonNull
    private final androidx.constraintlayout.widget.ConstraintLayout mboundView0;

    /**
     * The 62 passed to mapBindings is the array size: 61 mapped ids plus the root at slot 0.
     * Adding an id to sViewsWithIds without raising this count would leave that id's slot outside
     * the array.
     */
    public FragmentSolarCalculatorBindingImpl(@Nullable androidx.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 62, sIncludes, sViewsWithIds));
    }
    /**
     * The order of the casts below must follow the superclass constructor's parameter order, not
     * the slot order. The index in each cast must equal that view's entry in sViewsWithIds, or a
     * view is passed as the wrong widget or the cast fails. The 0 after root is the count of
     * locally observed fields, and this class has none.
     */
    private FragmentSolarCalculatorBindingImpl(androidx.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 0
            , (com.lorriro.view.AppCompatButton) bindings[12]
            , (androidx.cardview.widget.CardView) bindings[39]
            , (androidx.cardview.widget.CardView) bindings[29]
            , (androidx.cardview.widget.CardView) bindings[55]
            , (androidx.constraintlayout.widget.ConstraintLayout) bindings[13]
            , (androidx.cardview.widget.CardView) bindings[14]
            , (androidx.cardview.widget.CardView) bindings[21]
            , (androidx.cardview.widget.CardView) bindings[49]
            , (com.lorriro.view.EditText) bindings[9]
            , (com.lorriro.view.EditText) bindings[4]
            , (com.lorriro.view.EditText) bindings[2]
            , (com.lorriro.view.EditText) bindings[11]
            , (androidx.constraintlayout.widget.Guideline) bindings[48]
            , (androidx.constraintlayout.widget.Guideline) bindings[47]
            , (androidx.constraintlayout.widget.Guideline) bindings[38]
            , (androidx.constraintlayout.widget.Guideline) bindings[37]
            , (androidx.constraintlayout.widget.Guideline) bindings[60]
            , (androidx.constraintlayout.widget.Guideline) bindings[20]
            , (androidx.constraintlayout.widget.Guideline) bindings[28]
            , (androidx.constraintlayout.widget.Guideline) bindings[54]
            , (androidx.constraintlayout.widget.Guideline) bindings[61]
            , (android.widget.ImageView) bindings[57]
            , (android.widget.ImageView) bindings[41]
            , (android.widget.ImageView) bindings[31]
            , (android.widget.ImageView) bindings[34]
            , (android.widget.ImageView) bindings[17]
            , (android.widget.ImageView) bindings[24]
            , (android.widget.ImageView) bindings[51]
            , (android.widget.ImageView) bindings[44]
            , (com.lorriro.ui.fan.views.RadioButton) bindings[6]
            , (com.lorriro.ui.fan.views.RadioButton) bindings[7]
            , (android.widget.RadioGroup) bindings[5]
            , (com.lorriro.view.TextInputLayout) bindings[8]
            , (com.lorriro.view.TextInputLayout) bindings[3]
            , (com.lorriro.view.TextInputLayout) bindings[1]
            , (com.lorriro.view.TextInputLayout) bindings[10]
            , (com.lorriro.view.TextView) bindings[40]
            , (com.lorriro.view.TextView) bindings[30]
            , (com.lorriro.view.TextView) bindings[56]
            , (com.lorriro.view.TextView) bindings[59]
            , (com.lorriro.view.TextView) bindings[58]
            , (com.lorriro.view.TextView) bindings[23]
            , (com.lorriro.view.TextView) bindings[16]
            , (com.lorriro.view.TextView) bindings[27]
            , (com.lorriro.view.TextView) bindings[42]
            , (com.lorriro.view.TextView) bindings[43]
            , (com.lorriro.view.TextView) bindings[26]
            , (com.lorriro.view.TextView) bindings[19]
            , (com.lorriro.view.TextView) bindings[32]
            , (com.lorriro.view.TextView) bindings[33]
            , (com.lorriro.view.TextView) bindings[35]
            , (com.lorriro.view.TextView) bindings[36]
            , (com.lorriro.view.TextView) bindings[15]
            , (com.lorriro.view.TextView) bindings[18]
            , (com.lorriro.view.TextView) bindings[22]
            , (com.lorriro.view.TextView) bindings[25]
            , (com.lorriro.view.TextView) bindings[52]
            , (com.lorriro.view.TextView) bindings[50]
            , (com.lorriro.view.TextView) bindings[53]
            , (com.lorriro.view.TextView) bindings[45]
            , (com.lorriro.view.TextView) bindings[46]
            );
        // The root layout is kept here rather than passed to the superclass. Clearing its tag and
        // then calling setRootTag ties the root view to this binding object.
        this.mboundView0 = (androidx.constraintlayout.widget.ConstraintLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        // Marks the binding dirty at once, so the first frame runs executeBindings even though no
        // variable has been set.
        invalidateAll();
    }

    /**
     * Sets the flags to 1 while holding the lock, then calls requestRebind after leaving it, so
     * the scheduled rebind is not queued while the lock is held.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x1L;
        }
        requestRebind();
    }

    /**
     * Returns true from the time invalidateAll sets the flags until executeBindings resets them to
     * 0. The field itself starts with every bit set, but the constructor's invalidateAll replaces
     * that value with 1.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The layout declares no binding variables, so this returns true for any id and ignores the
     * value passed in.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
            return variableSet;
    }

    /**
     * No observable fields are registered, so a field change never marks this binding dirty.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        return false;
    }


    /**
     * There are no expressions to evaluate. The only work is resetting the dirty flags under the
     * lock so that hasPendingBindings reports false afterwards.
     */
    @Override
    protected void executeBindings() {
        synchronized(this) {
            mDirtyFlags = 0;
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
