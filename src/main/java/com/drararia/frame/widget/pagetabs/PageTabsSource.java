package com.drararia.frame.widget.pagetabs;

/**
 * Marks a pager adapter whose page titles serve as tab labels.
 */
public interface PageTabsSource {
}
