/*
 * Exposes each view with an id in the fragment_solar_calculator layout as a public final field,
 * assigned once in the constructor. The fields are EditText inputs with TextInputLayout wrappers,
 * a RadioGroup with two radio buttons, a button, CardViews, ImageViews, TextViews and Guidelines.
 * Callers get an instance through inflate, which builds the tree from the layout, or through bind,
 * which wraps a tree that already exists. The overloads without a component fill in
 * DataBindingUtil's default component before reaching ViewDataBinding.
 */
package com.lorriro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.lorriro.R;
import com.lorriro.ui.fan.views.RadioButton;
import com.lorriro.view.AppCompatButton;
import com.lorriro.view.EditText;
import com.lorriro.view.TextInputLayout;
import com.lorriro.view.TextView;

/**
 * Holds one final reference per view with an id in the fragment_solar_calculator layout. Several
 * fields use the app's own view classes from com.lorriro.view and com.lorriro.ui.fan.views. The
 * layout must declare those same classes, or the casts fail when the binding is built.
 */
public abstract class FragmentSolarCalculatorBinding extends ViewDataBinding {
  /**
   * btnSubmit uses the app's AppCompatButton rather than the androidx class of the same name.
   */
  public final AppCompatButton btnSubmit;

  public final CardView cvAnnual;

  public final CardView cvApproxCost;

  public final CardView cvArea;

  /**
   * cvCards is a ConstraintLayout, unlike the other cv fields, which are CardViews; code that
   * treats it as a CardView will not compile.
   */
  public final ConstraintLayout cvCards;

  public final CardView cvRecom;

  public final CardView cvRecomSolution;

  public final CardView cvSavings;

  /**
   * The four EditText fields use the app's EditText rather than android.widget.EditText.
   */
  public final EditText etBill;

  public final EditText etPhase;

  public final EditText etState;

  public final EditText etUnit;

  /**
   * Guidelines are invisible anchors for ConstraintLayout constraints. Moving one at runtime means
   * changing its constraint parameters, for example with Guideline.setGuidelinePercent.
   */
  public final Guideline guidelineAnnualHor;

  public final Guideline guidelineAnnualVert0;

  public final Guideline guidelineApproxHor0;

  public final Guideline guidelineApproxVert0;

  public final Guideline guidelineAreaCapVert;

  public final Guideline guidelineRecomCapVert;

  public final Guideline guidelineRecomSolVert;

  public final Guideline guidelineSavingsVert;

  public final Guideline guidelineVrCenter;

  public final ImageView ivArea;

  public final ImageView ivCO2;

  public final ImageView ivPrice;

  public final ImageView ivROI;

  public final ImageView ivRecomCapacity;

  public final ImageView ivRecomSolution;

  public final ImageView ivSavings;

  public final ImageView ivTree;

  /**
   * This is the app's RadioButton from com.lorriro.ui.fan.views, not android.widget.RadioButton.
   */
  public final RadioButton rbMonthlyBill;

  /**
   * Same app RadioButton type as rbMonthlyBill.
   */
  public final RadioButton rbMonthlyUnits;

  /**
   * The platform RadioGroup works with view ids: getCheckedRadioButtonId returns -1 when no button
   * is checked.
   */
  public final RadioGroup rgAmountType;

  /**
   * The four TextInputLayout fields use the app's class, not the Material library class of that
   * name.
   */
  public final TextInputLayout tilBill;

  public final TextInputLayout tilPhase;

  public final TextInputLayout tilState;

  public final TextInputLayout tilUnit;

  /**
   * Every TextView field from here on uses the app's TextView class.
   */
  public final TextView tvAnnual;

  public final TextView tvApproxCost;

  public final TextView tvArea;

  public final TextView tvAreaDesc;

  public final TextView tvAreaValue;

  public final TextView tvBillSaved;

  public final TextView tvBillSavedHidden;

  public final TextView tvBrochure;

  public final TextView tvCO2;

  public final TextView tvCO2Value;

  public final TextView tvEnquire;

  public final TextView tvIdealSystemCap;

  public final TextView tvPrice;

  public final TextView tvPriceValue;

  public final TextView tvROI;

  public final TextView tvROIValue;

  public final TextView tvRecomCapacity;

  public final TextView tvRecomCapacityValue;

  public final TextView tvRecomSolution;

  public final TextView tvRecomSolutionValue;

  public final TextView tvSTC;

  public final TextView tvSavings;

  public final TextView tvSavingsValue;

  public final TextView tvTree;

  public final TextView tvTreeValue;

  /**
   * Parameters follow the fields' name order, with uppercase sorting before lowercase, so ivROI
   * comes before ivRecomCapacity. Swapping two arguments of the same type still compiles but binds
   * fields to the wrong views.
   */
  protected FragmentSolarCalculatorBinding(Object _bindingComponent, View _root,
      int _localFieldCount, AppCompatButton btnSubmit, CardView cvAnnual, CardView cvApproxCost,
      CardView cvArea, ConstraintLayout cvCards, CardView cvRecom, CardView cvRecomSolution,
      CardView cvSavings, EditText etBill, EditText etPhase, EditText etState, EditText etUnit,
      Guideline guidelineAnnualHor, Guideline guidelineAnnualVert0,
      Guideline guidelineApproxHor0, Guideline guidelineApproxVert0,
      Guideline guidelineAreaCapVert, Guideline guidelineRecomCapVert,
      Guideline guidelineRecomSolVert, Guideline guidelineSavingsVert,
      Guideline guidelineVrCenter, ImageView ivArea, ImageView ivCO2, ImageView ivPrice,
      ImageView ivROI, ImageView ivRecomCapacity, ImageView ivRecomSolution, ImageView ivSavings,
      ImageView ivTree, RadioButton rbMonthlyBill, RadioButton rbMonthlyUnits,
      RadioGroup rgAmountType, TextInputLayout tilBill, TextInputLayout tilPhase,
      TextInputLayout tilState, TextInputLayout tilUnit, TextView tvAnnual, TextView tvApproxCost,
      TextView tvArea, TextView tvAreaDesc, TextView tvAreaValue, TextView tvBillSaved,
      TextView tvBillSavedHidden, TextView tvBrochure, TextView tvCO2, TextView tvCO2Value,
      TextView tvEnquire, TextView tvIdealSystemCap, TextView tvPrice, TextView tvPriceValue,
      TextView tvROI, TextView tvROIValue, TextView tvRecomCapacity, TextView tvRecomCapacityValue,
      TextView tvRecomSolution, TextView tvRecomSolutionValue, TextView tvSTC, TextView tvSavings,
      TextView tvSavingsValue, TextView tvTree, TextView tvTreeValue) {
    // _localFieldCount sizes the listener array ViewDataBinding keeps for observable fields the
    // subclass watches.
    super(_bindingComponent, _root, _localFieldCount);
    this.btnSubmit = btnSubmit;
    this.cvAnnual = cvAnnual;
    this.cvApproxCost = cvApproxCost;
    this.cvArea = cvArea;
    this.cvCards = cvCards;
    this.cvRecom = cvRecom;
    this.cvRecomSolution = cvRecomSolution;
    this.cvSavings = cvSavings;
    this.etBill = etBill;
    this.etPhase = etPhase;
    this.etState = etState;
    this.etUnit = etUnit;
    this.guidelineAnnualHor = guidelineAnnualHor;
    this.guidelineAnnualVert0 = guidelineAnnualVert0;
    this.guidelineApproxHor0 = guidelineApproxHor0;
    this.guidelineApproxVert0 = guidelineApproxVert0;
    this.guidelineAreaCapVert = guidelineAreaCapVert;
    this.guidelineRecomCapVert = guidelineRecomCapVert;
    this.guidelineRecomSolVert = guidelineRecomSolVert;
    this.guidelineSavingsVert = guidelineSavingsVert;
    this.guidelineVrCenter = guidelineVrCenter;
    this.ivArea = ivArea;
    this.ivCO2 = ivCO2;
    this.ivPrice = ivPrice;
    this.ivROI = ivROI;
    this.ivRecomCapacity = ivRecomCapacity;
    this.ivRecomSolution = ivRecomSolution;
    this.ivSavings = ivSavings;
    this.ivTree = ivTree;
    this.rbMonthlyBill = rbMonthlyBill;
    this.rbMonthlyUnits = rbMonthlyUnits;
    this.rgAmountType = rgAmountType;
    this.tilBill = tilBill;
    this.tilPhase = tilPhase;
    this.tilState = tilState;
    this.tilUnit = tilUnit;
    this.tvAnnual = tvAnnual;
    this.tvApproxCost = tvApproxCost;
    this.tvArea = tvArea;
    this.tvAreaDesc = tvAreaDesc;
    this.tvAreaValue = tvAreaValue;
    this.tvBillSaved = tvBillSaved;
    this.tvBillSavedHidden = tvBillSavedHidden;
    this.tvBrochure = tvBrochure;
    this.tvCO2 = tvCO2;
    this.tvCO2Value = tvCO2Value;
    this.tvEnquire = tvEnquire;
    this.tvIdealSystemCap = tvIdealSystemCap;
    this.tvPrice = tvPrice;
    this.tvPriceValue = tvPriceValue;
    this.tvROI = tvROI;
    this.tvROIValue = tvROIValue;
    this.tvRecomCapacity = tvRecomCapacity;
    this.tvRecomCapacityValue = tvRecomCapacityValue;
    this.tvRecomSolution = tvRecomSolution;
    this.tvRecomSolutionValue = tvRecomSolutionValue;
    this.tvSTC = tvSTC;
    this.tvSavings = tvSavings;
    this.tvSavingsValue = tvSavingsValue;
    this.tvTree = tvTree;
    this.tvTreeValue = tvTreeValue;
  }

  @NonNull
  public static FragmentSolarCalculatorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    // Uses DataBindingUtil's current default component, which is null unless one was set; root and
    // attachToRoot behave as in LayoutInflater.inflate.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentSolarCalculatorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // Inflates R.layout.fragment_solar_calculator and returns the binding the library builds for
    // its root.
    return ViewDataBinding.<FragmentSolarCalculatorBinding>inflateInternal(inflater, R.layout.fragment_solar_calculator, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentSolarCalculatorBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes no parent, so the tree is inflated unattached and without layout parameters from a
    // parent.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentSolarCalculatorBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With a null root, attachToRoot must be false, since there is no parent to attach to.
    return ViewDataBinding.<FragmentSolarCalculatorBinding>inflateInternal(inflater, R.layout.fragment_solar_calculator, null, false, component);
  }

  public static FragmentSolarCalculatorBinding bind(@NonNull View view) {
    // Wraps an existing view tree of this layout using the default component.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentSolarCalculatorBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The library picks the binding class from the layout id, which is what lets the downcast hold
    // for a view of this layout.
    return (FragmentSolarCalculatorBinding)bind(component, view, R.layout.fragment_solar_calculator);
  }
}
