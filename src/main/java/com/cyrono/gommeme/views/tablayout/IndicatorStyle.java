/*
 * Names the indicator styles; DACHSHUND is the only one declared.
 */
package com.cyrono.gommeme.views.tablayout;

public enum IndicatorStyle {

    DACHSHUND
    ;
}
