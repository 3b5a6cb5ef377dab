// Stand-in for the airpush SDK's app wall: shows no ads and reaches no server. A started wall is
// reported to its listener as shown and then closed at once.
package com.mwidxae.mkzbrxc28456;

import android.app.Activity;

public class ApSmartWall {
	AdCallbackListener listener;

	public ApSmartWall(Activity activity, AdCallbackListener listener) {
		this.listener = listener;
	}

	public void startSmartWallAd() {
		listener.onSmartWallAdShowing();
		listener.onSmartWallAdClosed();
	}
}
