/*
 * Shows a 24-hour time picker preset to the current hour and minute, and reports the chosen time
 * to a listener as a zero-padded "HH:mm" string with an integer tag. newInstance stores the tag in
 * the fragment arguments, onCreate reads it back into pickerTag, and onTimeSet passes both values
 * on. setListener must be called before the user picks a time, or the choice is dropped.
 */
package com.welneto.maomao.common.ui;

import android.app.Dialog;
import android.app.TimePickerDialog;
import android.os.Bundle;
import android.widget.TimePicker;

import java.util.Calendar;

/**
 * 时间选择
 * 
 */
public class TimePickerFragment extends BaseDialogFragment implements TimePickerDialog.OnTimeSetListener{

	public static interface OnTimeChosenListener {
		void onTimeChosen(String time, int tag);
	}
	
	public static TimePickerFragment newInstance(int timePickerTag) {
		TimePickerFragment fragment = new TimePickerFragment();
		Bundle bundle = new Bundle();
		bundle.putInt("time_picker_tag", timePickerTag);
		fragment.setArguments(bundle);
		return fragment;
	}
	
	private OnTimeChosenListener listener;
	/**
	 * Integer.MIN_VALUE remains only when the fragment has no arguments at all; arguments that
	 * lack the key give -1 instead.
	 */
	private int pickerTag = Integer.MIN_VALUE;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle bundle = getArguments();
		if (bundle != null) {
			pickerTag = bundle.getInt("time_picker_tag", -1);
		}
	}
	
	public void setListener(OnTimeChosenListener listener) {
		this.listener = listener;
	}

	/**
	 * 创建并返回一个Dialog
	 */
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// 使用当前时间作为时间选择器中的默认时间
		final Calendar c = Calendar.getInstance();
		//获取24小时制的小时信息
		int hour = c.get(Calendar.HOUR_OF_DAY);
		int minute = c.get(Calendar.MINUTE);
		//创建一个新的TimePickerDialog实例，并返回
		return new TimePickerDialog(getActivity(), this, hour, minute, true);
	}

	/**
	 * 将所选时间回调给监听器
	 */
	@Override
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		// For example, hour 9 and minute 5 become "09:05"; Locale.US keeps the digits ASCII
		// whatever the device locale is.
		String time = String.format(java.util.Locale.US, "%02d:%02d", hourOfDay, minute);
		if(listener != null){
			listener.onTimeChosen(time, pickerTag);
		}
	}
	
}
