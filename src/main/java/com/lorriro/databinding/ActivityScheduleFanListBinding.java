/*
 * Gives typed access to the views in the activity_schedule_fan_list layout that carry an id, plus
 * static factories that produce a binding for that layout. Each inflate overload without a
 * component argument passes DataBindingUtil.getDefaultComponent() to its deprecated twin. That
 * twin hands R.layout.activity_schedule_fan_list to ViewDataBinding.inflateInternal, and bind does
 * the same for a view that is already inflated. The concrete subclass resolves each view and
 * passes it to the protected constructor, which stores it in a final field that is never
 * reassigned.
 */
package com.lorriro.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.databinding.DataBindingUtil;
import androidx.databinding.ViewDataBinding;
import androidx.recyclerview.widget.RecyclerView;

import com.lorriro.R;
import com.lorriro.view.AppCompatButton;
import com.lorriro.view.TextView;

public abstract class ActivityScheduleFanListBinding extends ViewDataBinding {

  @NonNull
  public final ImageView actionAmazon;

  @NonNull
  public final ImageView actionGHome;

  @NonNull
  public final LinearLayout assistantLayout;

  /**
   * btDone and btnAddSchedule are com.lorriro.view.AppCompatButton, so code that casts or assigns
   * them must use that type rather than the androidx one.
   */
  @NonNull
  public final AppCompatButton btDone;

  @NonNull
  public final AppCompatButton btnAddSchedule;

  @NonNull
  public final ImageView edit;

  /**
   * footer is held only as a plain View, so anything beyond View methods needs a cast.
   */
  @NonNull
  public final View footer;

  @NonNull
  public final RelativeLayout include;

  @NonNull
  public final FrameLayout ivBack;

  @NonNull
  public final ImageView logo;

  @NonNull
  public final ImageView refresh;

  @NonNull
  public final RecyclerView rvListScheduler;

  @NonNull
  public final ImageView status;

  @NonNull
  public final TextView toolbarTitle;

  @NonNull
  public final TextView tvNoSchedules;

  /**
   * Views arrive in field-name order, and several neighbours share a type, so a caller that swaps
   * two ImageView arguments still compiles but wires the wrong view to a field. _localFieldCount
   * is the number of observable fields the base class tracks.
   */
  protected ActivityScheduleFanListBinding(Object _bindingComponent, View _root,
      int _localFieldCount, ImageView actionAmazon, ImageView actionGHome,
      LinearLayout assistantLayout, AppCompatButton btDone, AppCompatButton btnAddSchedule,
      ImageView edit, View footer, RelativeLayout include, FrameLayout ivBack, ImageView logo,
      ImageView refresh, RecyclerView rvListScheduler, ImageView status, TextView toolbarTitle,
      TextView tvNoSchedules) {
    super(_bindingComponent, _root, _localFieldCount);
    this.actionAmazon = actionAmazon;
    this.actionGHome = actionGHome;
    this.assistantLayout = assistantLayout;
    this.btDone = btDone;
    this.btnAddSchedule = btnAddSchedule;
    this.edit = edit;
    this.footer = footer;
    this.include = include;
    this.ivBack = ivBack;
    this.logo = logo;
    this.refresh = refresh;
    this.rvListScheduler = rvListScheduler;
    this.status = status;
    this.toolbarTitle = toolbarTitle;
    this.tvNoSchedules = tvNoSchedules;
  }

  @NonNull
  public static ActivityScheduleFanListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityScheduleFanListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup root, boolean attachToRoot, @Nullable Object component) {
    return ViewDataBinding.<ActivityScheduleFanListBinding>inflateInternal(inflater, R.layout.activity_schedule_fan_list, root, attachToRoot, component);
  }

  @NonNull
  public static ActivityScheduleFanListBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }

  @NonNull
  @Deprecated
  public static ActivityScheduleFanListBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable Object component) {
    // A null parent with attachToRoot false means the root comes back unattached and no parent
    // layout params are applied; the caller must add getRoot() to a container itself.
    return ViewDataBinding.<ActivityScheduleFanListBinding>inflateInternal(inflater, R.layout.activity_schedule_fan_list, null, false, component);
  }

  public static ActivityScheduleFanListBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }

  @Deprecated
  public static ActivityScheduleFanListBinding bind(@NonNull View view,
      @Nullable Object component) {
    // The cast relies on the binding found for this layout id being this class or a subclass.
    return (ActivityScheduleFanListBinding)bind(component, view, R.layout.activity_schedule_fan_list);
  }
}
