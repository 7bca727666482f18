package net.gree.reward.sdk;

import android.content.Context;

/**
 * Stand-in for the GREE Ads Reward SDK (install-reward advertising), which no registry here
 * serves. It does nothing: the calls only let the code run.
 */
public class GreeAdsReward {

	/** Sets the site id and key (and the debug switch). */
	public static void a(String siteId, String siteKey, boolean debug) {
	}

	/** Reports an advertisement action for a campaign. */
	public static void a(Context context, String campaignId, String advertisement, String urlScheme, String identifier) {
	}
}
