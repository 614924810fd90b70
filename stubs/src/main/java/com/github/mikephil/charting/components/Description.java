// Stand-in for the MPAndroidChart library (not served here): only the members this app calls.
package com.github.mikephil.charting.components;

/** The chart's description text. No text is set by this app, so only its on/off state is kept. */
public class Description extends ComponentBase {
}
