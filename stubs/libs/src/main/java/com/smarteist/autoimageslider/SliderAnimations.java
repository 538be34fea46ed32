/*
 * Stand-in for SliderAnimations of the auto image slider library (com.smarteist.autoimageslider), which the registry
 * does not serve: the page transform a SliderView is given (the stand-in's pages slide plainly).
 */
package com.smarteist.autoimageslider;

public enum SliderAnimations {
    SIMPLETRANSFORMATION
}
