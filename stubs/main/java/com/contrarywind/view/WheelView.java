/*
 * Stand-in for Android-PickerView's WheelView (com.contrarywind), which the registries here do not
 * serve: only the divider type that MainActivity names. The stand-in picker draws its wheel with
 * NumberPicker, whose dividers already fill its width.
 */
package com.contrarywind.view;

public class WheelView {

    public enum DividerType {
        FILL
    }
}
