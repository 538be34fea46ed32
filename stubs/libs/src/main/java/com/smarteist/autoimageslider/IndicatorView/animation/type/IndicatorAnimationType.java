/*
 * Stand-in for IndicatorAnimationType of the auto image slider library (com.smarteist.autoimageslider), which the
 * registry does not serve: the indicator style a SliderView is given (the stand-in's dots change at once).
 */
package com.smarteist.autoimageslider.IndicatorView.animation.type;

public enum IndicatorAnimationType {
    WORM
}
