// Stand-in for the app wall SDK's controller: shows no ads and reaches no server; it only keeps
// whether it was asked to load or destroy.
package com.nvfxfnrpnruhzonbm;

import android.app.Activity;

public class AdController {
	public boolean isLoaded, isDestroyed;

	public AdController(Activity activity, String appId) {
	}

	public void loadAd() {
		isLoaded = true;
	}

	public void destroyAd() {
		isDestroyed = true;
	}
}
