/*
 * Gives typed access to the views of the fragment_bldc_fan_settings layout: each public final
 * field holds one view that has an id, and the constructor sets it once. The static inflate
 * methods build the view tree from that layout and return its binding, while the bind methods wrap
 * a view tree that already exists. The overloads without a component argument fetch
 * DataBindingUtil's default component and pass it to the deprecated overloads, which are the only
 * ones that call into ViewDataBinding. Fields are ConstraintLayout containers, AppCompatImageView
 * icons, the app's own TextView and plain View items.
 */
package com.lorriro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.lorriro.R;
import com.lorriro.view.TextView;

public abstract class FragmentBldcFanSettingsBinding extends ViewDataBinding {
  public final ConstraintLayout alarmLayout;

  public final ConstraintLayout buzzerLayout;

  public final ConstraintLayout fragmentBdlcFanSettingsLayout;

  public final ConstraintLayout holidayModeLayout;

  public final AppCompatImageView ivFanSettingsBuzzer;

  public final AppCompatImageView ivFanSettingsBuzzerInfo;

  public final AppCompatImageView ivFanSettingsHolidayMode;

  public final AppCompatImageView ivFanSettingsHolidayModeInfo;

  public final AppCompatImageView ivFanSettingsScheduler;

  public final AppCompatImageView ivFanSettingsSchedulerInfo;

  public final AppCompatImageView ivFanSettingsSleep;

  public final AppCompatImageView ivFanSettingsSleepInfo;

  public final AppCompatImageView ivFanSettingsTimer;

  public final AppCompatImageView ivFanSettingsTimerInfo;

  /**
   * This and every other TextView field use the app's own TextView class rather than
   * android.widget.TextView, so the layout must declare that class for these ids.
   */
  public final TextView tvFanSettingsBuzzer;

  public final TextView tvFanSettingsBuzzerStatus;

  public final TextView tvFanSettingsFanTimerInfo;

  public final TextView tvFanSettingsHolidayMode;

  public final TextView tvFanSettingsHolidayModeDate;

  public final TextView tvFanSettingsHolidayModeStatus;

  public final TextView tvFanSettingsScheduler;

  public final TextView tvFanSettingsSchedulerStatus;

  public final TextView tvFanSettingsSleep;

  public final TextView tvFanSettingsSleepStatus;

  public final TextView tvFanSettingsSleeperInfo;

  public final TextView tvFanSettingsTimer;

  public final TextView tvFanSettingsTimerStatus;

  /**
   * The four View fields are typed as plain View, so only View methods can be called on them
   * without a cast.
   */
  public final View viewFanSettingsHolidayMode;

  public final View viewFanSettingsScheduler;

  public final View viewFanSettingsSleep;

  public final View viewFanSettingsTimer;

  /**
   * Parameters follow the fields' name order, with uppercase sorting before lowercase, so
   * tvFanSettingsSleepStatus comes before tvFanSettingsSleeperInfo. A subclass must pass views in
   * exactly this order: swapped arguments of the same type still compile but point fields at the
   * wrong views.
   */
  protected FragmentBldcFanSettingsBinding(Object _bindingComponent, View _root, int _localFieldCount,
      ConstraintLayout alarmLayout, ConstraintLayout buzzerLayout,
      ConstraintLayout fragmentBdlcFanSettingsLayout, ConstraintLayout holidayModeLayout,
      AppCompatImageView ivFanSettingsBuzzer, AppCompatImageView ivFanSettingsBuzzerInfo,
      AppCompatImageView ivFanSettingsHolidayMode, AppCompatImageView ivFanSettingsHolidayModeInfo,
      AppCompatImageView ivFanSettingsScheduler, AppCompatImageView ivFanSettingsSchedulerInfo,
      AppCompatImageView ivFanSettingsSleep, AppCompatImageView ivFanSettingsSleepInfo,
      AppCompatImageView ivFanSettingsTimer, AppCompatImageView ivFanSettingsTimerInfo,
      TextView tvFanSettingsBuzzer, TextView tvFanSettingsBuzzerStatus,
      TextView tvFanSettingsFanTimerInfo, TextView tvFanSettingsHolidayMode,
      TextView tvFanSettingsHolidayModeDate, TextView tvFanSettingsHolidayModeStatus,
      TextView tvFanSettingsScheduler, TextView tvFanSettingsSchedulerStatus,
      TextView tvFanSettingsSleep, TextView tvFanSettingsSleepStatus,
      TextView tvFanSettingsSleeperInfo, TextView tvFanSettingsTimer,
      TextView tvFanSettingsTimerStatus, View viewFanSettingsHolidayMode,
      View viewFanSettingsScheduler, View viewFanSettingsSleep, View viewFanSettingsTimer) {
    // _localFieldCount sizes the listener array ViewDataBinding keeps for observable fields the
    // subclass watches.
    super(_bindingComponent, _root, _localFieldCount);
    this.alarmLayout = alarmLayout;
    this.buzzerLayout = buzzerLayout;
    this.fragmentBdlcFanSettingsLayout = fragmentBdlcFanSettingsLayout;
    this.holidayModeLayout = holidayModeLayout;
    this.ivFanSettingsBuzzer = ivFanSettingsBuzzer;
    this.ivFanSettingsBuzzerInfo = ivFanSettingsBuzzerInfo;
    this.ivFanSettingsHolidayMode = ivFanSettingsHolidayMode;
    this.ivFanSettingsHolidayModeInfo = ivFanSettingsHolidayModeInfo;
    this.ivFanSettingsScheduler = ivFanSettingsScheduler;
    this.ivFanSettingsSchedulerInfo = ivFanSettingsSchedulerInfo;
    this.ivFanSettingsSleep = ivFanSettingsSleep;
    this.ivFanSettingsSleepInfo = ivFanSettingsSleepInfo;
    this.ivFanSettingsTimer = ivFanSettingsTimer;
    this.ivFanSettingsTimerInfo = ivFanSettingsTimerInfo;
    this.tvFanSettingsBuzzer = tvFanSettingsBuzzer;
    this.tvFanSettingsBuzzerStatus = tvFanSettingsBuzzerStatus;
    this.tvFanSettingsFanTimerInfo = tvFanSettingsFanTimerInfo;
    this.tvFanSettingsHolidayMode = tvFanSettingsHolidayMode;
    this.tvFanSettingsHolidayModeDate = tvFanSettingsHolidayModeDate;
    this.tvFanSettingsHolidayModeStatus = tvFanSettingsHolidayModeStatus;
    this.tvFanSettingsScheduler = tvFanSettingsScheduler;
    this.tvFanSettingsSchedulerStatus = tvFanSettingsSchedulerStatus;
    this.tvFanSettingsSleep = tvFanSettingsSleep;
    this.tvFanSettingsSleepStatus = tvFanSettingsSleepStatus;
    this.tvFanSettingsSleeperInfo = tvFanSettingsSleeperInfo;
    this.tvFanSettingsTimer = tvFanSettingsTimer;
    this.tvFanSettingsTimerStatus = tvFanSettingsTimerStatus;
    this.viewFanSettingsHolidayMode = viewFanSettingsHolidayMode;
    this.viewFanSettingsScheduler = viewFanSettingsScheduler;
    this.viewFanSettingsSleep = viewFanSettingsSleep;
    this.viewFanSettingsTimer = viewFanSettingsTimer;
  }

  /**
   * Inflates the layout and adds it to root when attachToRoot is true and root is non-null; with
   * attachToRoot false, root only supplies layout parameters. The component used is whatever
   * default DataBindingUtil holds, which is null unless one was set.
   */
  public static FragmentBldcFanSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentBldcFanSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    // inflateInternal inflates R.layout.fragment_bldc_fan_settings through DataBindingUtil, which
    // builds the binding for the new root; the type argument relies on that binding being this
    // class.
    return ViewDataBinding.<FragmentBldcFanSettingsBinding>inflateInternal(inflater, R.layout.fragment_bldc_fan_settings, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentBldcFanSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // Delegates with no parent, so the returned root has no layout parameters from a parent until
    // it is added somewhere.
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  @NonNull
  public static FragmentBldcFanSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    return ViewDataBinding.<FragmentBldcFanSettingsBinding>inflateInternal(inflater, R.layout.fragment_bldc_fan_settings, null, false, component);
  }

  public static FragmentBldcFanSettingsBinding bind(@NonNull View view) {
    // Wraps an existing view tree of this layout, using the current default component.
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentBldcFanSettingsBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The library picks the binding class from the layout id, which is what lets the downcast hold
    // for a view of this layout.
    return (FragmentBldcFanSettingsBinding)bind(component, view, R.layout.fragment_bldc_fan_settings);
  }
}
