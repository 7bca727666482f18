package com.kddi.market.alml.lib;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the au Market licence client (KDDI's ALML library, bound to the au Market app),
 * which no registry here serves. It answers as the real client does for a user who holds no
 * licence: binding succeeds and every licence request comes back with result 0 and an
 * "apassStatus" other than 1 (not licensed). It never answers a pass; nothing changes that.
 */
public class ALMLClient {

	/** Result of a licence request that reached the licence service. */
	private static final int RESULT_OK = 0;

	/** "apassStatus" of a user who holds no licence (1 would be a pass). */
	private static final int APASS_NONE = 0;

	/** Receives the answer to {@link #authorizeLicense}. */
	public interface IALMLClientCallback {
		void onAuthorizeLicenseResult(int resultCode, String nonce, String signature, Map<String, Object> resultInfo);
	}

	private Context context;

	/** Connects to the licence service; 0 = bound. */
	public int bind(Context context) {
		this.context = context;
		return 0;
	}

	public void unbind() {
		context = null;
	}

	/**
	 * Asks for the licence of the package: the answer is a refusal (no licence held), so there is
	 * no signed response and nothing is cached.
	 */
	public void authorizeLicense(String packageName, IALMLClientCallback callback, long cacheSeconds, String seed) {
		Map<String, Object> resultInfo = new HashMap<String, Object>();
		resultInfo.put("apassStatus", APASS_NONE);
		callback.onAuthorizeLicenseResult(RESULT_OK, null, null, resultInfo);
	}

	/** Drops a cached licence answer; a refusal is never cached. */
	public void clearCache(Context context) {
	}
}
