/*
 * Gives typed access to the id-carrying views of fragment_bldc_fan_control and static factories
 * that produce or attach a binding for that layout. The inflate overloads without a component pass
 * DataBindingUtil.getDefaultComponent() to variants that call ViewDataBinding.inflateInternal with
 * R.layout.fragment_bldc_fan_control, and bind does the same for an inflated view. A concrete
 * subclass resolves the 22 views and passes them to the protected constructor, which keeps each in
 * a final field.
 */
package com.lorriro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.lorriro.R;
import com.lorriro.view.Knob3;
import com.lorriro.view.TextView;

/**
 * Holds direct references to the views in fragment_bldc_fan_control that carry an id. The buttons
 * here are androidx AppCompat types, not the com.lorriro.view buttons used in the schedule list
 * binding. Casts elsewhere must use the same types.
 */
public abstract class FragmentBldcFanControlBinding extends ViewDataBinding {

  @NonNull
  public final AppCompatButton btnFanBoostControl;

  @NonNull
  public final AppCompatButton btnFanBreezeControl;

  /**
   * btnFanControlPower is an AppCompatImageButton, unlike the other btnFan fields, so it has no
   * setText.
   */
  @NonNull
  public final AppCompatImageButton btnFanControlPower;

  @NonNull
  public final AppCompatButton btnFanEcoControl;

  @NonNull
  public final AppCompatButton btnFanLedBuzzerControl;

  @NonNull
  public final AppCompatButton btnFanMopControl;

  @NonNull
  public final AppCompatButton btnFanSleepControl;

  /**
   * Held as an AppCompatButton, not a Knob3 like knobView and knobViewReverse, so Knob3 calls do
   * not apply to it.
   */
  @NonNull
  public final AppCompatButton fanCenterReverseKnob;

  @NonNull
  public final ConstraintLayout fanControlInnerParent;

  /**
   * fragmentBdlcFanControl is a LinearLayout inside the layout, not the root; the root is a
   * RelativeLayout reached through getRoot().
   */
  @NonNull
  public final LinearLayout fragmentBdlcFanControl;

  @NonNull
  public final AppCompatImageView info;

  @NonNull
  public final AppCompatImageView ivFanIcon;

  @NonNull
  public final RelativeLayout knobRelativeView;

  @NonNull
  public final Knob3 knobView;

  @NonNull
  public final Knob3 knobViewReverse;

  @NonNull
  public final View lineBelow;

  /**
   * The six TextView fields are com.lorriro.view.TextView, not android.widget.TextView.
   */
  @NonNull
  public final TextView tvFanControlModes;

  @NonNull
  public final TextView tvFanPowerStatus;

  @NonNull
  public final TextView tvMax;

  @NonNull
  public final TextView tvMin;

  @NonNull
  public final TextView tvSpeed;

  @NonNull
  public final TextView tvUserManual;

  /**
   * Views arrive in field-name order; seven AppCompatButton, two Knob3 and six TextView parameters
   * share types, so a swapped pair still compiles but attaches the wrong view to a field.
   * _localFieldCount is the number of observable fields the base class tracks.
   */
  protected FragmentBldcFanControlBinding(Object _bindingComponent, View _root,
      int _localFieldCount, AppCompatButton btnFanBoostControl, AppCompatButton btnFanBreezeControl,
      AppCompatImageButton btnFanControlPower, AppCompatButton btnFanEcoControl,
      AppCompatButton btnFanLedBuzzerControl, AppCompatButton btnFanMopControl,
      AppCompatButton btnFanSleepControl, AppCompatButton fanCenterReverseKnob,
      ConstraintLayout fanControlInnerParent, LinearLayout fragmentBdlcFanControl,
      AppCompatImageView info, AppCompatImageView ivFanIcon, RelativeLayout knobRelativeView,
      Knob3 knobView, Knob3 knobViewReverse, View lineBelow, TextView tvFanControlModes,
      TextView tvFanPowerStatus, TextView tvMax, TextView tvMin, TextView tvSpeed,
      TextView tvUserManual) {
    super(_bindingComponent, _root, _localFieldCount);
    this.btnFanBoostControl = btnFanBoostControl;
    this.btnFanBreezeControl = btnFanBreezeControl;
    this.btnFanControlPower = btnFanControlPower;
    this.btnFanEcoControl = btnFanEcoControl;
    this.btnFanLedBuzzerControl = btnFanLedBuzzerControl;
    this.btnFanMopControl = btnFanMopControl;
    this.btnFanSleepControl = btnFanSleepControl;
    this.fanCenterReverseKnob = fanCenterReverseKnob;
    this.fanControlInnerParent = fanControlInnerParent;
    this.fragmentBdlcFanControl = fragmentBdlcFanControl;
    this.info = info;
    this.ivFanIcon = ivFanIcon;
    this.knobRelativeView = knobRelativeView;
    this.knobView = knobView;
    this.knobViewReverse = knobViewReverse;
    this.lineBelow = lineBelow;
    this.tvFanControlModes = tvFanControlModes;
    this.tvFanPowerStatus = tvFanPowerStatus;
    this.tvMax = tvMax;
    this.tvMin = tvMin;
    this.tvSpeed = tvSpeed;
    this.tvUserManual = tvUserManual;
  }

  @NonNull
  public static FragmentBldcFanControlBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentBldcFanControlBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates fragment_bldc_fan_control, adds it to root only when attachToRoot
    // is true, and returns the binding for the inflated views.
    return ViewDataBinding.<FragmentBldcFanControlBinding>inflateInternal(inflater, R.layout.fragment_bldc_fan_control, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentBldcFanControlBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentBldcFanControlBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // Passing a null root and false means the view is not attached and gets no parent layout
    // params; the caller adds getRoot() to a container.
    return ViewDataBinding.<FragmentBldcFanControlBinding>inflateInternal(inflater, R.layout.fragment_bldc_fan_control, null, false, component);
  }

  public static FragmentBldcFanControlBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentBldcFanControlBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The cast assumes the view was inflated from fragment_bldc_fan_control, whose binding is this
    // class or a subclass.
    return (FragmentBldcFanControlBinding)bind(component, view, R.layout.fragment_bldc_fan_control);
  }
}
