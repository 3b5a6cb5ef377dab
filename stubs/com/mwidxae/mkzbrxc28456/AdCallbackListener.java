// Stand-in for the airpush SDK's callback interfaces: shows no ads and reaches no server.
package com.mwidxae.mkzbrxc28456;

public interface AdCallbackListener {
	void onAdError(String message);
	void onSDKIntegrationError(String message);
	void onSmartWallAdClosed();
	void onSmartWallAdShowing();
	void onAdClickListener();

	interface MraidCallbackListener {
		void onAdExpandedListner();
		void onAdLoadedListener();
		void onAdLoadingListener();
		void onCloseListener();
		void onErrorListener(String message);
	}
}
