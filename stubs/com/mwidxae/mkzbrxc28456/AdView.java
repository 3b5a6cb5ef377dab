// Stand-in for the airpush SDK's banner view: shows no ads and reaches no server.
package com.mwidxae.mkzbrxc28456;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
	public AdCallbackListener.MraidCallbackListener adListener;

	public AdView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setAdListener(AdCallbackListener.MraidCallbackListener listener) {
		adListener = listener;
	}
}
