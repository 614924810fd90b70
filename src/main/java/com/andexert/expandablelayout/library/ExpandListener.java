/*
 * Callback contract for an ExpandableLayout, reporting when an expand or collapse starts and when
 * it finishes.
 */
package com.andexert.expandablelayout.library;

public interface ExpandListener {
    void onExpanded(ExpandableLayout expandableLayout);
    void onCollapsed(ExpandableLayout expandableLayout);
    void onStartExpanding(ExpandableLayout expandableLayout);
    void onStartCollapsing(ExpandableLayout expandableLayout);
}
