/*
 * Stand-in for OnToggledListener of the angads25 toggle library (com.github.angads25.toggle), which the registry
 * does not serve: called when the user flips a switch.
 */
package com.github.angads25.toggle.interfaces;

import com.github.angads25.toggle.model.ToggleableView;

public interface OnToggledListener {

    void onSwitched(ToggleableView toggleableView, boolean isOn);
}
