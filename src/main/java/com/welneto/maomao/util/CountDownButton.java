/*
 * Countdown that disables a Button and shows the whole seconds left on each tick, then shows the
 * re-request text and enables the button again when done. Its callbacks touch the view directly,
 * so it has to be created and started on the UI thread.
 */
package com.welneto.maomao.util;

import android.app.Activity;
import android.widget.Button;

import com.welneto.maomao.R;

public class CountDownButton extends CountDown {
	private Activity activity;
	private Button button;
	public CountDownButton(Activity activity, long millisInFuture,
			long countDownInterval, Button button) {
		super(millisInFuture, countDownInterval);
		this.activity = activity;
		this.button = button;
	}

	@Override
	public void onTick(long millisUntilFinished) {
		button.setEnabled(false);
		// Integer division rounds down, so 2999 ms shows as 2.
		button.setText(activity.getString(R.string.counting_down, millisUntilFinished/1000));
	}

	@Override
	public void onFinish() {
		button.setText(activity.getString(R.string.btn_re_request_auth_code));
		button.setEnabled(true);
	}
}
