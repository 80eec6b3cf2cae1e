package com.android.ctcf.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckBox;

/**
 * On/off switch; a tap toggles it and reports the change to its OnCheckedChangeListener.
 */
public class SwitchButton extends CheckBox {

	/**
	 * Only a constructor with attributes exists, so the switch can be made from layout XML only.
	 */
	public SwitchButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
