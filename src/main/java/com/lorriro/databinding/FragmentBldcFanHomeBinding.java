/*
 * Gives typed access to the id-carrying views of fragment_bldc_fan_home and static factories that
 * inflate or attach a binding for that layout. Overloads without a component pass
 * DataBindingUtil.getDefaultComponent() to variants that call ViewDataBinding.inflateInternal or
 * bind with R.layout.fragment_bldc_fan_home. A concrete subclass resolves the nine views and
 * passes them to the protected constructor, which keeps each in a final field.
 */
package com.lorriro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.cardview.widget.CardView;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;

import com.lorriro.R;
import com.lorriro.view.NonSwipeViewPager;
import com.lorriro.view.TabLayout;
import com.lorriro.view.TextView;

public abstract class FragmentBldcFanHomeBinding extends ViewDataBinding {

  @NonNull
  public final TextView alertWarning;

  @NonNull
  public final TextView alertWarningDesc;

  @NonNull
  public final TextView alertWarningDescnew;

  @NonNull
  public final FrameLayout fl;

  /**
   * fragmentBldcFanHome is a RelativeLayout inside the layout; the root itself is a LinearLayout
   * reached through getRoot().
   */
  @NonNull
  public final RelativeLayout fragmentBldcFanHome;

  /**
   * pager is a com.lorriro.view.NonSwipeViewPager and tabLayout a com.lorriro.view.TabLayout, so
   * casts and assignments must use those types.
   */
  @NonNull
  public final NonSwipeViewPager pager;

  @NonNull
  public final TabLayout tabLayout;

  @NonNull
  public final CardView warningContainer;

  @NonNull
  public final ImageView warningIcon;

  /**
   * The three alertWarning TextViews share a type and arrive in field-name order, so swapping two
   * of them still compiles but binds the wrong view to a field.
   */
  protected FragmentBldcFanHomeBinding(Object _bindingComponent, View _root, int _localFieldCount,
      TextView alertWarning, TextView alertWarningDesc, TextView alertWarningDescnew, FrameLayout fl,
      RelativeLayout fragmentBldcFanHome, NonSwipeViewPager pager, TabLayout tabLayout,
      CardView warningContainer, ImageView warningIcon) {
    super(_bindingComponent, _root, _localFieldCount);
    this.alertWarning = alertWarning;
    this.alertWarningDesc = alertWarningDesc;
    this.alertWarningDescnew = alertWarningDescnew;
    this.fl = fl;
    this.fragmentBldcFanHome = fragmentBldcFanHome;
    this.pager = pager;
    this.tabLayout = tabLayout;
    this.warningContainer = warningContainer;
    this.warningIcon = warningIcon;
  }

  @NonNull
  public static FragmentBldcFanHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentBldcFanHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<FragmentBldcFanHomeBinding>inflateInternal(inflater, R.layout.fragment_bldc_fan_home, root, attachToRoot, component);
  }

  @NonNull
  public static FragmentBldcFanHomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static FragmentBldcFanHomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // With a null root and attachToRoot false the returned root is not attached to any container.
    return ViewDataBinding.<FragmentBldcFanHomeBinding>inflateInternal(inflater, R.layout.fragment_bldc_fan_home, null, false, component);
  }

  public static FragmentBldcFanHomeBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static FragmentBldcFanHomeBinding bind(@NonNull View view, @Nullable Object component) {
    return (FragmentBldcFanHomeBinding)bind(component, view, R.layout.fragment_bldc_fan_home);
  }
}
