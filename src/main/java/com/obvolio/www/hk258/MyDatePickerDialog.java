/*
 * Date picker dialog that shows a caller-given title throughout, set here and reapplied in
 * onDateChanged.
 */
package com.obvolio.www.hk258;

import android.app.DatePickerDialog;
import android.content.Context;
import android.widget.DatePicker;

public class MyDatePickerDialog extends DatePickerDialog {
	private CharSequence title;

	public MyDatePickerDialog(Context context, DatePickerDialog.OnDateSetListener listener, int year, int monthOfYear, int dayOfMonth, CharSequence title) {
		super(context, listener, year, monthOfYear, dayOfMonth);
		this.title = title;
		this.setTitle(this.title);
		// With cancelling off, the back key or an outside touch cannot close it, so only the
		// dialog's buttons can.
		setCancelable(false);
	}

	@Override
	public void onDateChanged(DatePicker view, int year, int month, int day) {
		super.onDateChanged(view, year, month, day);
		// keep the custom title instead of the selected date
		setTitle(title);

	}
}
