/*
 * Maps layout resource ids to data binding classes for five layouts. getDataBinder turns an
 * R.layout id into a small local id through INTERNAL_LAYOUT_ID_LOOKUP, checks the root view's tag
 * against the expected tag string, and builds the matching binding. getLayoutId works the other
 * way, from a tag string to an R.layout id. convertBrIdToString turns a binding variable id into
 * its name. collectDependencies adds the base adapters mapper so that it is also consulted.
 */
package com.lorriro;

import android.util.SparseArray;
import android.util.SparseIntArray;
import android.view.View;

import androidx.databinding.DataBinderMapper;
import androidx.databinding.DataBindingComponent;
import androidx.databinding.ViewDataBinding;

import com.lorriro.databinding.ActivityScheduleFanListBindingImpl;
import com.lorriro.databinding.FragmentBldcFanControlBindingImpl;
import com.lorriro.databinding.FragmentBldcFanHomeBindingImpl;
import com.lorriro.databinding.FragmentBldcFanSettingsBindingImpl;
import com.lorriro.databinding.FragmentSolarCalculatorBindingImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DataBinderMapperImpl extends DataBinderMapper {
  /**
   * Local ids start at 1 because SparseIntArray.get returns 0 for a missing key, so 0 means the
   * layout is not one of these five.
   */
  private static final int LAYOUT_ACTIVITYSCHEDULEFANLIST = 1;

  private static final int LAYOUT_FRAGMENTBLDCFANCONTROL = 2;

  private static final int LAYOUT_FRAGMENTBLDCFANHOME = 3;

  private static final int LAYOUT_FRAGMENTBLDCFANSETTINGS = 4;

  private static final int LAYOUT_FRAGMENTSOLARCALCULATOR = 5;

  /**
   * Sized for the five layouts and filled once in the static block below.
   */
  private static final SparseIntArray INTERNAL_LAYOUT_ID_LOOKUP = new SparseIntArray(5);

  static {
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.lorriro.R.layout.activity_schedule_fan_list, LAYOUT_ACTIVITYSCHEDULEFANLIST);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.lorriro.R.layout.fragment_bldc_fan_control, LAYOUT_FRAGMENTBLDCFANCONTROL);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.lorriro.R.layout.fragment_bldc_fan_home, LAYOUT_FRAGMENTBLDCFANHOME);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.lorriro.R.layout.fragment_bldc_fan_settings, LAYOUT_FRAGMENTBLDCFANSETTINGS);
    INTERNAL_LAYOUT_ID_LOOKUP.put(com.lorriro.R.layout.fragment_solar_calculator, LAYOUT_FRAGMENTSOLARCALCULATOR);
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View view, int layoutId) {
    // For R.layout.fragment_bldc_fan_home this yields 3. For any layout not listed it yields 0,
    // the check below fails and the method returns null.
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // A missing tag is an error here rather than a null result, because the tag is what confirms
      // which layout was inflated.
      final Object tag = view.getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
      switch(localizedLayoutId) {
        case  LAYOUT_ACTIVITYSCHEDULEFANLIST: {
          // Only the _0 tag is accepted for each layout; any other tag for a known layout throws
          // IllegalArgumentException naming the tag received.
          if ("layout/activity_schedule_fan_list_0".equals(tag)) {
            return new ActivityScheduleFanListBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for activity_schedule_fan_list is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTBLDCFANCONTROL: {
          if ("layout/fragment_bldc_fan_control_0".equals(tag)) {
            return new FragmentBldcFanControlBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_bldc_fan_control is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTBLDCFANHOME: {
          if ("layout/fragment_bldc_fan_home_0".equals(tag)) {
            return new FragmentBldcFanHomeBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_bldc_fan_home is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTBLDCFANSETTINGS: {
          if ("layout/fragment_bldc_fan_settings_0".equals(tag)) {
            return new FragmentBldcFanSettingsBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_bldc_fan_settings is invalid. Received: " + tag);
        }
        case  LAYOUT_FRAGMENTSOLARCALCULATOR: {
          if ("layout/fragment_solar_calculator_0".equals(tag)) {
            return new FragmentSolarCalculatorBindingImpl(component, view);
          }
          throw new IllegalArgumentException("The tag for fragment_solar_calculator is invalid. Received: " + tag);
        }
      }
    }
    return null;
  }

  @Override
  public ViewDataBinding getDataBinder(DataBindingComponent component, View[] views, int layoutId) {
    // A null or empty array yields null before any lookup.
    if(views == null || views.length == 0) {
      return null;
    }
    int localizedLayoutId = INTERNAL_LAYOUT_ID_LOOKUP.get(layoutId);
    if(localizedLayoutId > 0) {
      // Only the first view's tag is checked; after that check, null is returned for every layout
      // id, since none of the five is built from an array here.
      final Object tag = views[0].getTag();
      if(tag == null) {
        throw new RuntimeException("view must have a tag");
      }
    }
    return null;
  }

  @Override
  public int getLayoutId(String tag) {
    // A null tag maps to 0, the same value returned for an unknown tag.
    if (tag == null) {
      return 0;
    }
    // For example, "layout/fragment_solar_calculator_0" gives R.layout.fragment_solar_calculator;
    // the Integer is unboxed only after the null check.
    Integer tmpVal = InnerLayoutIdLookup.sKeys.get(tag);
    return tmpVal == null ? 0 : tmpVal;
  }

  @Override
  public String convertBrIdToString(int localId) {
    // Only id 0 is known, mapping to "_all"; any other id gives null from SparseArray.get.
    String tmpVal = InnerBrLookup.sKeys.get(localId);
    return tmpVal;
  }

  @Override
  public List<DataBinderMapper> collectDependencies() {
    ArrayList<DataBinderMapper> result = new ArrayList<DataBinderMapper>(1);
    // The base adapters mapper covers layouts and ids this mapper does not know.
    result.add(new androidx.databinding.library.baseAdapters.DataBinderMapperImpl());
    return result;
  }

  /**
   * Nested holders keep these tables apart from the layout table, and each is filled once when its
   * class is first used.
   */
  private static class InnerBrLookup {
    static final SparseArray<String> sKeys = new SparseArray<String>(1);

    static {
      sKeys.put(0, "_all");
    }
  }

  private static class InnerLayoutIdLookup {
    /**
     * Keys are the same tag strings getDataBinder checks, so both tables must be changed together
     * when a layout is added or renamed.
     */
    static final HashMap<String, Integer> sKeys = new HashMap<String, Integer>(5);

    static {
      sKeys.put("layout/activity_schedule_fan_list_0", com.lorriro.R.layout.activity_schedule_fan_list);
      sKeys.put("layout/fragment_bldc_fan_control_0", com.lorriro.R.layout.fragment_bldc_fan_control);
      sKeys.put("layout/fragment_bldc_fan_home_0", com.lorriro.R.layout.fragment_bldc_fan_home);
      sKeys.put("layout/fragment_bldc_fan_settings_0", com.lorriro.R.layout.fragment_bldc_fan_settings);
      sKeys.put("layout/fragment_solar_calculator_0", com.lorriro.R.layout.fragment_solar_calculator);
    }
  }
}
