package com.lorriro.view;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.formatter.IndexAxisValueFormatter;
import com.github.mikephil.charting.renderer.XAxisRenderer;
import com.github.mikephil.charting.utils.Transformer;
import com.github.mikephil.charting.utils.ViewPortHandler;

/**
 * X axis renderer whose labels come from the given day labels (by the whole part of each label
 * position) instead of the axis' own formatter. The screens build a new one whenever the labels
 * change.
 */
public class XaxisRenderer extends XAxisRenderer {

    private final IndexAxisValueFormatter labelFormatter;

    public XaxisRenderer(ViewPortHandler viewPortHandler, XAxis xAxis, Transformer trans, IndexAxisValueFormatter labelFormatter) {
        super(viewPortHandler, xAxis, trans);
        this.labelFormatter = labelFormatter;
    }

    @Override
    protected String getFormattedLabel(float value) {
        return labelFormatter.getFormattedValue(value, mXAxis);
    }
}
