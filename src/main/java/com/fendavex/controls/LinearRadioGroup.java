package com.fendavex.controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;

/**
 * A LinearLayout that keeps one choice among the RadioButtons nested at any depth in its rows,
 * as a RadioGroup does for direct children only.
 */
public class LinearRadioGroup extends LinearLayout implements CompoundButton.OnCheckedChangeListener {

	public LinearRadioGroup(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		visit(this, null);
	}

	@Override
	public void onCheckedChanged(CompoundButton button, boolean isChecked) {
		if (isChecked) {
			visit(this, button);
		}
	}

	/**
	 * With no checked button, hooks every RadioButton; otherwise unchecks all but that one.
	 */
	private void visit(ViewGroup group, CompoundButton checked) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof RadioButton) {
				if (checked == null) {
					((RadioButton) child).setOnCheckedChangeListener(this);
				} else if (child != checked) {
					((RadioButton) child).setChecked(false);
				}
			} else if (child instanceof ViewGroup) {
				visit((ViewGroup) child, checked);
			}
		}
	}
}
