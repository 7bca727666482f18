package game.mythdefdf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import java.io.BufferedOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

import app.core.DialogHelper;
import app.core.FileHandles;
import app.core.InputHandler;
import app.i18n.LanguageTable;
import game.engine.BillingUtils;
import game.engine.MathUtil;
import alrorio.tools.Base64Codec;
import alrorio.tools.Base64DecoderException;

public abstract class ReceiptManager {
	public static final String MAP_PATH_PREFIX = StringTable.lookup(214);
	public static final String CATALOG_PATH_PREFIX = StringTable.lookup(379);
	/** System property holding the receipt server's address (default: this machine). */
	public static final String SERVER_PROPERTY = "mythdefdf.server";

	public static class CatalogEntry {
		public String mapName;
		public int[] codes;
		public String productId;
		public String payload;
		public int byteLength;
	}

	/**
	 * Set only by initialize.
	 */
	protected static ReceiptManager instance = null;
	private static boolean licensed = false;
	protected String appId = null;
	protected String userId = null;
	protected String secret = null;
	protected String sessionToken = null;
	protected String serverUrl = null;
	protected String[] productIds = null;
	private List<String> entries = new ArrayList<String>();

	/**
	 * Decrypted on each use with the key and IV derived from appId and secret.
	 */
	private byte[] encryptedPrivateKey = new byte[] { /* placeholder: encrypted private key */ };

	private byte[] encryptedPublicKey = new byte[] { /* placeholder: encrypted public key */ };

	protected ReceiptManager(String appId, String userId, String secret) {
		this.appId = appId;
		this.userId = userId;
		this.secret = secret;
		sessionToken = null;
	}

	private PublicKey getPublicKey() {
		CipherUtils.KeyIvPair pair = CipherUtils.deriveKeyIv(appId, secret);
		return CipherUtils.decodePublicKey(CipherUtils.decryptAes(encryptedPublicKey, pair.key,
				pair.iv));
	}

	/**
	 * Linear search that skips null slots. Returns -1 when the entry is absent.
	 */
	private int indexOfEntry(String entry) {
		for (int i = 0; i < entries.size(); i++) {
			if (entries.get(i) != null && entries.get(i).equals(entry)) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Toasts must be created on the UI thread. Nothing happens without an activity or message.
	 */
	public static void showToast(final String msg) {
		final Activity activity = Game.activity;
		if (activity == null || msg == null) {
			return;
		}
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(Game.activity, msg, Toast.LENGTH_LONG)
						.show();
			}
		});
	}

	public static boolean isLicensed() {
		return licensed;
	}

	/**
	 * Runs only when licensed, with a world and save manager present, in world states -1, 0, 1 or
	 * 3. It reloads the profile and game from disk.
	 */
	private static void applyState() {
		if (isLicensed() != true) {
			return;
		}
		if (Game.world == null){
			return;
		}
		if (Game.saveManager == null){
			return;
		}		
		if (Game.world.getCurrent() != -1 && Game.world.getCurrent() != 0 && Game.world.getCurrent() != 1 && Game.world.getCurrent() != 3){
			return;
		}
		// Snapshot of the in-memory settings. They are put back after loadProfile so the reload
		// does not undo them.
		SaveManager.Profile profile = new SaveManager.Profile();
		profile.currentSlot = Game.saveManager.getProfile().currentSlot;
		profile.fullscreen = Game.saveManager.getProfile().fullscreen;
		profile.language = Game.saveManager.getProfile().language;
		profile.musicOn = Game.saveManager.getProfile().musicOn;
		profile.sfxOn = Game.saveManager.getProfile().sfxOn;
		if (!Game.saveManager.loadProfile()) {
			Game.saveManager.getProfile().language = LanguageTable.detectLanguageIndex();
		}
		Game.saveManager.getProfile().currentSlot = profile.currentSlot;
		Game.saveManager.getProfile().fullscreen = profile.fullscreen;
		Game.saveManager.getProfile().language = profile.language;
		Game.saveManager.getProfile().musicOn = profile.musicOn;
		Game.saveManager.getProfile().sfxOn = profile.sfxOn;
		Game.saveManager.loadGame(false);
		// A fresh save, one with an empty name, on world 1 gets its delayed setup scheduled.
		if (Game.world.getCurrent() == 1) {
			GameScreen screen = (GameScreen)Game.world.getLevel((byte)1);
			if (screen != null && Game.saveManager.currentData().name.length() == 0) {
				screen.scheduleDelayedSetup();
			}
		}
		if (Game.world.getCurrent() == 2) {
			showToast(StringTable.lookup(332));
			Game.world.transitionTo((byte)1);
		}
	}

	/**
	 * The license follows the difficulty-2 table, judged by isValidCodes.
	 */
	private static void refreshLicense() {
		licensed = isValidCodes(fetchCodes(2));
	}

	protected void reportEvent(int msgId) {
		InputHandler.instance.enqueueCode(18, msgId);
		DialogHelper.dismissProgress();
	}

	public static void logError(String message) {
	}

	/**
	 * Kind tag 2 marks a purchase; session requests use 1 and arrays use 3. buildPurchaseJson
	 * returns null without a session token, and encryptJson reads its argument, so a token must be
	 * set first.
	 */
	public byte[] buildRequest(String productId, String payload, String purchaseToken) {
		return CipherUtils.concat(new byte[][] { { 2 }, encryptJson(buildPurchaseJson(productId, payload, purchaseToken)) });
	}

	/**
	 * Null until a session token exists. Exceptions from put are swallowed, so the object may be
	 * partial.
	 */
	public JSONObject buildSessionJson(String requestId) {
		if (sessionToken == null) {
			return null;
		}
		JSONObject result = new JSONObject();
		try {
			result.put(StringTable.lookup(411), "0");
			result.put(StringTable.lookup(226), userId);
			result.put(StringTable.lookup(228),
					BillingUtils.getVersionCode());
			// Seconds since the epoch, cast to int, which holds values only up to 2147483647.
			result.put(StringTable.lookup(229), (int) (System.currentTimeMillis() / 1000L));
			result.put(StringTable.lookup(230), sessionToken);
			result.put(StringTable.lookup(231), requestId);
			result.put(StringTable.lookup(398), Game.loadSave());
			result.put(StringTable.lookup(227),
					StringTable.lookup(1));
		} catch (Exception e) {
		}
		return result;
	}

	public boolean hasSessionToken() {
		return sessionToken != null;
	}

	/**
	 * Swaps between the two table ids: lookup(377) gives lookup(1), and anything else gives
	 * lookup(377).
	 */
	public String alternate(String appId) {
		if (appId.equals(StringTable.lookup(377))) {
			return StringTable.lookup(1);
		}
		return StringTable.lookup(377);
	}

	public byte[] buildSessionRequest(String payload) {
		return CipherUtils.concat(new byte[][] { { 1 },
				encryptJson(buildSessionJson(payload)) });
	}

	public abstract void onActivityResult(int reqCode, int resultCode, Intent data);

	public abstract void onSetup();

	public abstract void onReady();

	public abstract void onClose();

	/** Releases the store connection (main.onDestroy). */
	public abstract void onPause();

	public abstract boolean isSupported();

	public abstract boolean isPurchased(String productId);

	public boolean isRegistered(String productId) {
		return indexOfEntry(productId) != -1;
	}

	/**
	 * Decrypts with the session key and checks the identifier hash against the file name. Without
	 * a session token this is always false.
	 */
	public boolean isVerified(String name) {
		int[] codes = readEntryArray(name, BillingUtils.readBytes(name, false), null, true);
		return codes != null && codes[0] == 1;
	}

	/**
	 * Registers each listed path whose extension matches, ignoring case. A path without a dot has
	 * an empty extension and is skipped.
	 */
	public void loadInstalled() {
		String[] list = FileHandles.listPaths(16, "");
		for (int i = 0; i < list.length; i++) {
			String name = "";
			int p = list[i].lastIndexOf('.');
			if (p > -1) {
				name = list[i].substring(p + 1);
			}
			if (name.equalsIgnoreCase(StringTable.lookup(218))) {
				saveEntry(list[i]);
			}
		}
	}

	/**
	 * Re-encrypts a verified entry as a catalog record. Its identifier must be non-empty and start
	 * with the table prefix.
	 */
	public boolean saveEntry(String name) {
		String[] identifier = new String[1];
		int[] codes = readEntryArray(name, BillingUtils.readBytes(name, false), identifier, true);
		if (codes == null || codes.length == 0 || identifier[0] == null || identifier[0].length() == 0) {
			return false;
		}
		if (!identifier[0].startsWith(StringTable.lookup(335))) {
			return false;
		}
		byte[] text = CipherUtils.encodeStringPrimary(identifier[0]);
		byte[] hash = CipherUtils.encodeStringPrimary(CipherUtils.hashToIdentifier(identifier[0]));
		// the record size is derived from the identifier's hash bytes
		int size = 0;
		for (int i = 0; i < hash.length; i++) {
			size += hash[i];
		}
		byte[] plain = new byte[size];
		// One-byte length prefix. Readers reject anything above 127.
		plain[0] = (byte) text.length;
		System.arraycopy(text, 0, plain, 1, text.length);
		// Space after the identifier is filled with random bytes.
		for (int i = 1 + text.length; i < plain.length; i++) {
			plain[i] = (byte) (Math.random() * 0xff);
		}
		CipherUtils.KeyIvPair pair = CipherUtils.deriveKeyIvFromParts(appId, secret, sessionToken, userId);
		BillingUtils.writeBytes(CipherUtils.encryptAes(plain, pair.key, pair.iv), CATALOG_PATH_PREFIX + name, true);
		return true;
	}

	/** The receipt server is a game server: its address comes from the SERVER_PROPERTY setting. */
	public void setServerUrl(String url) {
		serverUrl = System.getProperty(SERVER_PROPERTY, "http://127.0.0.1:8080/");
	}

	/**
	 * Only below API level 8. It must run before the first request.
	 */
	private static void configureHttp() {
		int apiLevel = Build.VERSION.SDK_INT;
		if (apiLevel < 8) {
			System.setProperty(StringTable.lookup(237), StringTable.lookup(238));
		}
	}

	public byte[] buildArrayRequest(String[] productIds, String[] purchaseTokens) {
		return CipherUtils.concat(new byte[][] { { 3 },
				encryptJson(buildArrayJson(productIds, purchaseTokens)) });
	}

	public int[] readSignedMap(String filename) {
		return readEntryArray(filename, BillingUtils.readBytes(filename, false), null, false);
	}

	public static ReceiptManager getInstance() {
		return instance;
	}

	/**
	 * Checks map ids 1001 to 1008; the counter is incremented before use. A map is listed only if
	 * its package is installed, its signature matches, its codes read, they match the current
	 * difficulty codes, and its package signature decodes.
	 */
	public static List<CatalogEntry> listAvailableMaps() {
		List<CatalogEntry> result = new ArrayList<CatalogEntry>();
		int MAX_MODS = 8;
		int nextMapId = 1000;
		for (int i = 0; i < MAX_MODS; i++) {
			nextMapId++;
			String fileName = MAP_PATH_PREFIX + StringTable.lookup(215) + nextMapId;
			String productId = StringTable.lookup(216) + nextMapId;
			boolean sigAvailable = BillingUtils.isPackageInstalled(productId);
			boolean sigValid = BillingUtils.hasMatchingSignature(productId);

			if (sigAvailable && sigValid) {
				int[] codes = BillingUtils.readInts(fileName, 32);
				if (codes == null) {
					continue;
				}
				if (Difficulty.matches(Difficulty.currentCodes(), codes)) {
					CatalogEntry sp = new CatalogEntry();
					sp.codes = codes;
					sp.productId = Base64Codec.encode(CipherUtils.digestInts(codes));
					byte[] bytes = null;
					try {
						bytes = Base64Codec.decode(BillingUtils.getPackageSignature(Game.activity, productId));
					} catch (Base64DecoderException e) {
					}
					if (bytes == null) {
						continue;
					}
					sp.payload = Base64Codec.encode(CipherUtils.digestChecked(bytes));
					sp.mapName = productId;
					// Four bytes per int.
					sp.byteLength = codes.length * 4;
					result.add(sp);
				}
			}
			if (sigAvailable && sigValid != true) {
				logError("Error checking map " + fileName + "(" + productId
						+ ")...\nSignatures differ.");
			}
		}
		return result;
	}

	/**
	 * Keeps the list free of duplicates. Returns false when the id is already present.
	 */
	protected boolean registerEntry(String productId) {
		if (indexOfEntry(productId) == -1) {
			entries.add(productId);
			return true;
		}
		return false;
	}

	/**
	 * After public-key decryption, the first byte must be 17. The remaining bytes are returned as
	 * text.
	 */
	public String decodeResponse(byte[] responseBuffer) {
		if (responseBuffer == null || responseBuffer.length < 1) {
			return null;
		}
		byte[] decrypted = CipherUtils.decryptWithPublicKey(responseBuffer, getPublicKey());
		if (decrypted[0] != 17) {
			return null;
		}
		return Base64Codec.toText(decrypted, 1, decrypted.length - 1);
	}

	/**
	 * Entries are cleared only after the reply decodes, so a failed exchange keeps the earlier
	 * registrations. Each file is named by the hash of its identifier and is registered only if it
	 * verifies under the current session.
	 */
	protected boolean storeResponseFiles(byte[] responseBuffer) {
		byte[] data = wrapEncrypted(responseBuffer);
		byte[] response = sendBody(data);
		if (response == null) {
			return false;
		}
		List<String> names = new ArrayList<String>();
		byte[][] files = decodePackedEntries(response, names);
		if (files == null || names.size() != files.length) {
			return false;
		}
		clearEntries();
		for (int i = 0; i < files.length; i++) {
			if (files[i] == null) {
				continue;
			}
			String fileName = CipherUtils.hashToIdentifier(names.get(i)) + StringTable.lookup(213);
			BillingUtils.writeBytes(files[i], fileName, false);
			if (isVerified(fileName)) {
				registerEntry(names.get(i));
			}
		}
		return true;
	}

	protected void clearEntries() {
		entries.clear();
	}

	/**
	 * configureHttp and initConstants run on every call. The instance is created once, and only
	 * for type 1.
	 */
	public static void initialize(int type, String appId, String userId,
			String secret) {
		configureHttp();
		CipherUtils.initConstants();
		if (instance == null && type == 1) {
			instance = new LicenseChecker(appId, userId, secret);
		}
	}

	/**
	 * The key and the signature lookup both use alternate(this.appId), not this.appId. codes stays
	 * null and byteLength is the decrypted record size.
	 */
	public CatalogEntry loadCatalogEntry(String productId) {
		byte[] bytes = BillingUtils.readBytes(CATALOG_PATH_PREFIX + productId, true);
		if (bytes == null) {
			return null;
		}
		String appId = alternate(this.appId);
		CipherUtils.KeyIvPair pair = CipherUtils.deriveKeyIvFromParts(appId, secret, sessionToken, userId);
		byte[] plain = CipherUtils.decryptAes(bytes, pair.key, pair.iv);
		if (plain == null) {
			return null;
		}
		// The first byte is the identifier length, as written by saveEntry.
		String identifier = CipherUtils.decodeStringPrimary(plain, 1, plain[0]);
		CatalogEntry entry = new CatalogEntry();
		entry.codes = null;
		entry.productId = CipherUtils.hashToIdentifier(identifier);
		byte[] anchor = null;
		try {
			anchor = Base64Codec.decode(BillingUtils.getPackageSignature(Game.activity, appId));
		} catch (Base64DecoderException e) {
		}
		if (anchor == null) {
			return null;
		}
		entry.payload = Base64Codec.encode(CipherUtils.digestChecked(anchor));
		entry.mapName = identifier;
		entry.byteLength = plain.length;
		return entry;
	}

	/**
	 * A null token is ignored. readEntryArray needs the token, so the license is re-evaluated
	 * right after it is set.
	 */
	public void setSessionToken(String responseData, boolean persist) {
		if (responseData == null) {
			return;
		}
		sessionToken = responseData;
		if (persist) {
			BillingUtils.storeSession(sessionToken, appId, userId, secret);
		}
		refreshState();
	}

	protected PrivateKey getPrivateKey() {
		CipherUtils.KeyIvPair pair = CipherUtils.deriveKeyIv(appId, secret);
		return CipherUtils.decodePrivateKey(CipherUtils.decryptAes(encryptedPrivateKey, pair.key, pair.iv));
	}

	public JSONObject buildPurchaseJson(String productId, String payload, String purchaseToken) {
		if (sessionToken == null) {
			return null;
		}
		JSONObject result = new JSONObject();
		try {
			result.put(StringTable.lookup(411), "0");
			result.put(StringTable.lookup(226), userId);
			result.put(StringTable.lookup(228),
					BillingUtils.getVersionCode());
			result.put(StringTable.lookup(227), appId);
			result.put(StringTable.lookup(398), Game.loadSave());
			result.put(StringTable.lookup(229), (int) (System.currentTimeMillis() / 1000L));
			result.put(StringTable.lookup(230), sessionToken);
			result.put(StringTable.lookup(231), productId);
			result.put(StringTable.lookup(232), payload);
			result.put(StringTable.lookup(233), purchaseToken);
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Prefixes the public-key ciphertext with its digest.
	 */
	public byte[] wrapEncrypted(byte[] value) {
		byte[] encrypted = CipherUtils.encryptWithPublicKey(value, getPublicKey());
		return CipherUtils.concat(new byte[][] { CipherUtils.digest(encrypted), encrypted });
	}

	/**
	 * Any exception yields null. A body is kept only when its digest equals the 16 bytes
	 * readPayload fills in.
	 */
	private static byte[] sendViaConnection(byte[] body, int offset, int length,
			String urlStr, String headerValue) {
		byte[] data = null;
		URL url = null;
		try {
			url = new URL(urlStr);
		} catch (MalformedURLException e1) {
		}
		if (url == null) {
			return null;
		}
		HttpURLConnection urlConnection = null;
		try {
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setDoOutput(true);
			urlConnection.setDoInput(true);
			urlConnection.setRequestProperty(StringTable.lookup(242), headerValue);
			urlConnection.setRequestProperty(StringTable.lookup(244),
					StringTable.lookup(245));
			BufferedOutputStream out = new BufferedOutputStream(
					urlConnection.getOutputStream());
			out.write(body, offset, length);
			out.flush();
			out.close();
			InputStream in = urlConnection.getInputStream();
			// when redirected to another host, open the target in the browser instead
			if (url.getHost().equals(urlConnection.getURL().getHost()) != true) {
				URL newUrl = urlConnection.getURL();
				Uri mappedUri = new Uri.Builder()
						.scheme(newUrl.getProtocol())
						.encodedAuthority(newUrl.getAuthority())
						.encodedPath(
								newUrl.getPath() == null ? null : URLDecoder
										.decode(newUrl.getPath(),
												StringTable.lookup(17)))
						.query(newUrl.getQuery() == null ? null : URLDecoder
								.decode(newUrl.getQuery(),
										StringTable.lookup(17)))
						.fragment(null).build();
				Intent redirect = new Intent(Intent.ACTION_VIEW);
				redirect.setData(mappedUri);
				Game.activity.startActivity(redirect);
			} else {
				byte[] expectedDigest = new byte[16];
				if (in != null) {
					byte[] responseBody = CipherUtils.readPayload(in, expectedDigest);
					if (responseBody != null && responseBody.length > 0) {
						byte[] actualDigest = MessageDigest.getInstance(CipherUtils.digestAlgorithm).digest(responseBody);
						if (Arrays.equals(actualDigest, expectedDigest)) {
							data = responseBody;
						}
					}
				}
			}
		} catch (Exception e) {
		} finally {
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
		return data;
	}


	/**
	 * applyState runs only when the license state flips. The return value reports that flip.
	 */
	public boolean refreshState() {
		boolean previouslyLicensed = isLicensed();
		boolean updated = false;
		refreshLicense();
		if (isLicensed() != previouslyLicensed) {
			applyState();
			updated = true;
		}
		return updated;
	}

	public List<CatalogEntry> loadCatalog() {
		List<CatalogEntry> result = new ArrayList<CatalogEntry>();
		String[] list = FileHandles.listPaths(32, CATALOG_PATH_PREFIX);
		for (int i = 0; i < list.length; i++) {
			String name = "";
			int p = list[i].lastIndexOf('.');
			if (p > -1) {
				name = list[i].substring(p + 1);
			}
			if (name.equalsIgnoreCase(StringTable.lookup(218))) {
				CatalogEntry entry = loadCatalogEntry(BillingUtils.fileNameOf(list[i]));
				if (entry != null) {
					result.add(entry);
				}
			}
		}

		return result;
	}

	/**
	 * Ids and tokens go into separate arrays in their given order. Their lengths are not compared.
	 */
	protected JSONObject buildArrayJson(String[] productIds, String[] purchaseTokens) {
		if (sessionToken == null) {
			return null;
		}
		JSONObject result = new JSONObject();
		try {
			JSONArray idArray = new JSONArray();
			for (int i = 0; i < productIds.length; i++) {
				idArray.put(productIds[i]);
			}
			JSONArray tokenArray = new JSONArray();
			for (int i = 0; i < purchaseTokens.length; i++) {
				tokenArray.put(purchaseTokens[i]);
			}
			result.put(StringTable.lookup(411), "0");
			result.put(StringTable.lookup(226), userId);
			result.put(StringTable.lookup(228),
					BillingUtils.getVersionCode());
			result.put(StringTable.lookup(227), appId);
			result.put(StringTable.lookup(399), Game.message);
			result.put(StringTable.lookup(229), (int) (System.currentTimeMillis() / 1000L));
			result.put(StringTable.lookup(230), sessionToken);
			result.put(StringTable.lookup(398), Game.loadSave());
			result.put(StringTable.lookup(234), idArray);
			result.put(StringTable.lookup(235), tokenArray);
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Used on API level 8 and below, with 15-second connect and read timeouts. The body is sent as
	 * text in primaryCharset.
	 */
	private static byte[] sendViaHttpClient(byte[] body, int offset, int length,
			String urlStr, String headerValue) {
		HttpPost request = new HttpPost(urlStr);
		HttpParams httpParams = new BasicHttpParams();
		DefaultHttpClient httpClient = new DefaultHttpClient();
		httpParams.setIntParameter(HttpConnectionParams.SO_TIMEOUT, 15000);
		httpParams.setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT,
				15000);
		request.setParams(httpParams);
		request.addHeader(StringTable.lookup(242), headerValue);
		request.addHeader(StringTable.lookup(244),
				StringTable.lookup(245));
		String payload = "";
		try {
			payload = new String(body, offset, length, CipherUtils.primaryCharset);
		} catch (UnsupportedEncodingException e) {
		}
		InputStream inputStream;
		byte[] data = null;
		try {
			request.setEntity(new StringEntity(payload));
			HttpResponse response = httpClient.execute(request);
			HttpEntity entity = response.getEntity();
			inputStream = entity.getContent();
			byte[] expectedDigest = new byte[16];
			if (inputStream != null) {
				byte[] responseBody = CipherUtils.readPayload(inputStream, expectedDigest);
				if (responseBody != null && responseBody.length > 0) {
					byte[] actualDigest = MessageDigest.getInstance(CipherUtils.digestAlgorithm).digest(responseBody);
					if (Arrays.equals(actualDigest, expectedDigest)) {
						data = responseBody;
					}
				}
			}
		} catch (Exception e) {
		}
		return data;
	}

	public byte[] encryptJson(JSONObject json) {
		String content = json.toString();
		byte[] bytes = null;
		try {
			bytes = content.getBytes(CipherUtils.primaryCharset);
		} catch (UnsupportedEncodingException e1) {
		}
		CipherUtils.KeyIvPair pair = CipherUtils.deriveKeyIv(appId, secret);
		return CipherUtils.encryptAes(bytes, pair.key, pair.iv);
	}

	/**
	 * Response layout after public-key decryption: tag byte 18 or 19, a count byte N, N big-endian
	 * int lengths, N identifiers each as a length byte and text, then the N payloads back to back.
	 * Example: N = 2 with lengths 10 and 20 gives a 10-byte header, then the two names, then 30
	 * payload bytes. Identifiers are appended to the caller's list even when a later check returns
	 * null, so pass an empty list.
	 */
	public byte[][] decodePackedEntries(byte[] responseBuffer, List<String> identifiers) {
		if (responseBuffer == null || responseBuffer.length < 1) {
			return null;
		}
		byte[] decrypted = CipherUtils.decryptWithPublicKey(responseBuffer, getPublicKey());
		if (decrypted == null) {
			return null;
		}
		if (decrypted[0] != 18 && decrypted[0] != 19) {
			return null;
		}
		if (decrypted.length < 2) {
			return null;
		}
		int segments = decrypted[1];
		if (segments < 0 || decrypted.length - 2 < segments * 4) {
			return null;
		}
		// Kept as long so that summing up to 127 lengths cannot overflow before it is compared
		// with the remaining bytes.
		long total = 0;
		for (int i = 0; i < segments; i++) {
			int segmentLength = CipherUtils.readIntBigEndian(decrypted, 2 + i * 4);
			if (segmentLength < 0) {
				return null;
			}
			total += segmentLength;
		}
		int cursor = 2 + segments * 4;
		for (int i = 0; i < segments; i++) {
			if (cursor >= decrypted.length) {
				return null;
			}
			int length = decrypted[cursor++];
			if (length < 0 || length > 127 || decrypted.length - cursor < length) {
				return null;
			}
			String identifier = CipherUtils.decodeStringPrimary(decrypted, cursor, length);
			cursor += length;
			identifiers.add(identifier);
		}
		if (decrypted.length - cursor < total) {
			return null;
		}
		byte[][] entries = new byte[segments][];
		for (int i = 0; i < segments; i++) {
			int length = CipherUtils.readIntBigEndian(decrypted, 2 + i * 4);
			byte[] value = new byte[length];
			System.arraycopy(decrypted, cursor, value, 0, length);
			entries[i] = value;
			cursor += length;
		}
		return entries;
	}

	/**
	 * Unknown difficulties fall back to Difficulty.defaultIndex. Only indexes 0 to 3 read a file;
	 * any other index leaves codes null.
	 */
	public static int[] fetchCodes(int difficulty) {
		int index = Difficulty.lookupIndex(difficulty);
		if (index == -1) {
			index = Difficulty.defaultIndex(difficulty);
		}
		int[] codes = null;
		switch (index) {
		case 0:
			codes = getInstance().readSignedMap(StringTable.lookup(323) + StringTable.lookup(213));
			break;
		case 1:
			codes = getInstance().readSignedMap(StringTable.lookup(324) + StringTable.lookup(213));
			break;
		case 2:
			codes = getInstance().readSignedMap(StringTable.lookup(325) + StringTable.lookup(213));
			break;
		case 3:
			codes = getInstance().readSignedMap(StringTable.lookup(326) + StringTable.lookup(213));
			break;
		default:
			break;
		}
		// When BillingUtils.isTampered() reports true, each value is shifted by a random amount
		// below codes.length. The table then no longer matches its stored form.
		if (BillingUtils.isTampered() && codes != null) {
			for (int i = 0; i < codes.length; i++) {
				codes[i] += MathUtil.randomInt(codes.length);
			}
		}
		// A table with leading 10000 and a version above this build's code asks the user to
		// update. The length check guards both reads.
		if (codes != null && codes.length > 2 && codes[0] == 10000
				&& codes[1] > BillingUtils.getVersionCode()) {
			BillingUtils.showMessage("Please update application to the newest version!", false);
		}
		return decodeCodes(BillingUtils.readAsset(StringTable.lookup(380) + difficulty + StringTable.lookup(381), 0), codes);
	}

	/**
	 * Decrypted entry layout: one length byte (0 to 127), the identifier text, then deflated
	 * big-endian ints. Returns null when there is no session token, the data is shorter than 16
	 * bytes, or any check fails.
	 */
	public int[] readEntryArray(String filename, byte[] bytes, String[] identifier,
			boolean digestOnly) {
		if (bytes == null || bytes.length < 16) {
			return null;
		}
		if (hasSessionToken() != true) {
			return null;
		}
		CipherUtils.KeyIvPair pair = CipherUtils.deriveKeyIvFromParts(appId, secret, sessionToken, userId);
		byte[] plain = CipherUtils.decryptAes(bytes, pair.key, pair.iv);
		if (plain == null) {
			return null;
		}
		int length = plain[0];
		if (length < 0 || length > 127 || plain.length - 1 < length) {
			return null;
		}
		String id = CipherUtils.decodeStringPrimary(plain, 1, length);
		if (identifier != null && identifier.length > 0) {
			identifier[0] = id;
		}
		String pack = CipherUtils.hashToIdentifier(id);
		int cursor = 1 + length;
		int dot = filename.lastIndexOf('.');
		String fName = dot > -1 ? filename.substring(0, dot) : filename;
		// The file's base name, without its extension, must equal the hash of the stored
		// identifier. This ties each file to its own identifier.
		if (pack.equals(fName) != true) {
			return null;
		}
		// The digest-only read stops here and returns {1}, which is all isVerified tests for.
		if (digestOnly) {
			return new int[] { 1 };
		}
		byte[] inflate = CipherUtils.inflate(plain, cursor, plain.length - cursor);
		if (inflate == null) {
			return null;
		}
		// Every value takes 4 bytes, so a partial int rejects the whole entry.
		if (inflate.length % 4 != 0) {
			return null;
		}
		int[] maps = new int[inflate.length / 4];
		int offset = 0;
		int value;
		for (int i = 0; i < maps.length; i++) {
			value = CipherUtils.readIntBigEndian(inflate, offset);
			maps[i] = value;
			offset += 4;
		}

		return maps;
	}

	/**
	 * this.productIds (the field) is indexed here. It is separate from the productIds parameter.
	 */
	protected boolean hasChanges(List<String> productIds, List<CatalogEntry> stored,
			List<CatalogEntry> import_) {
		List<String> expected = new ArrayList<String>();
		if (stored != null) {
			for (int i = 0; i < stored.size(); i++) {
				if (stored.get(i).codes == null){
					continue;
				}
				// Map ids start at 1001, so id 1001 maps to index 0.
				int index = stored.get(i).codes[1] - 1000 - 1;
				if (index < 0 || index >= this.productIds.length){
					continue;
				}
				expected.add(this.productIds[index]);
			}
		}
		if (import_ != null) {
			for (int i = 0; i < import_.size(); i++) {
				if (expected.contains(import_.get(i).productId) != true) {
					expected.add(import_.get(i).productId);
				}
			}
		}
		List<String> installed = new ArrayList<String>();
		String[] list = FileHandles.listPaths(16, "");
		for (int i = 0; i < list.length; i++) {
			String name = list[i];
			String extension = "";
			int p = list[i].lastIndexOf('.');
			if (p > -1) {
				name = list[i].substring(0, p);
				extension = list[i].substring(p + 1);
			}
			if (extension.equalsIgnoreCase(StringTable.lookup(218)) != true) {
				continue;
			}
			if (isVerified(list[i]) == true) {
				installed.add(name);
			}
		}
		// The result is changed when installed lacks a requested or expected id, or holds one
		// outside both lists.
		boolean changed = installed.containsAll(productIds) == true ? false : true;
		if (installed.containsAll(expected) != true) {
			changed = true;
		}
		List<String> merged = new ArrayList<String>();
		merged.addAll(productIds);
		for (int i = 0; i < expected.size(); i++) {
			if (merged.contains(expected.get(i)) != true) {
				merged.add(expected.get(i));
			}
		}
		if (merged.containsAll(installed) != true) {
			changed = true;
		}

		return changed;
	}

	protected byte[] sendBody(byte[] body) {
		return sendRequest(body, 0, body.length, serverUrl,
				StringTable.lookup(243));
	}

	/**
	 * API level 8 and below uses HttpClient; later levels use HttpURLConnection.
	 */
	protected static byte[] sendRequest(byte[] body, int offset, int length,
			String urlStr, String headerValue) {
		byte[] result = null;
		int apiLevel = Build.VERSION.SDK_INT;
		if (apiLevel <= 8) {
			result = sendViaHttpClient(body, offset, length, urlStr, headerValue);
		} else {
			result = sendViaConnection(body, offset, length, urlStr, headerValue);
		}

		return result;
	}

	/**
	 * Needs at least 42 values. codes[2..41] must sum above 40. Example: forty 1s sum to exactly
	 * 40 and fail; one 2 with thirty-nine 1s passes.
	 */
	public static boolean isValidCodes(int[] codes) {
		boolean ok = false;
		if (codes == null) {
		} else if (codes.length < 42) {
		} else {
			int checksum = 0;
			for (int i = 0; i < 40; i++) {
				checksum += codes[i + 2];
			}

			if (checksum > 40) {
				ok = true;
			}
		}
		return ok;
	}

	/**
	 * Decrypts the asset with the appId/secret key and reads it as little-endian ints, unlike the
	 * big-endian entry files. Trailing bytes past a multiple of 4 are dropped.
	 */
	private static int[] decodeCodes(byte[] data, int[] codes) {
		if (data == null) {
			return null;
		}
		if (instance == null) {
			return null;
		}
		CipherUtils.KeyIvPair pair = CipherUtils.deriveKeyIv(instance.appId, instance.secret);
		byte[] plain = CipherUtils.decryptAes(data, pair.key, pair.iv);
		if (plain == null) {
			return null;
		}
		int[] decoded = new int[plain.length / 4];
		for (int i = 0; i < decoded.length; i++) {
			decoded[i] = CipherUtils.readIntLittleEndian(plain, i * 4);
		}
		int type = decoded[1];
		// Types 1 and below, and 700 to 709, always keep the asset values unchanged.
		if (type <= 1 || (type >= 700 && type <= 709)) {
			return decoded;
		}
		if (codes == null) {
			return decoded;
		}
		if (codes[0] != 10000 || codes[1] == 0) {
			return decoded;
		}
		// codes holds blocks of 41 values: an id followed by 40 values
		boolean found = false;
		int pos = 2;
		do {
			if (codes[pos] == type && codes.length - pos - 1 >= 40) {
				found = true;
				break;
			}
			pos = pos + 41;
		} while (pos < codes.length);
		if (found) {
			for (int i = 0; i < 40; i++) {
				decoded[2 + i] = codes[pos + 1 + i];
			}
		}

		return decoded;
	}

	/**
	 * Negative codes report products received, 1 to 12 are receipt-query outcomes, and 101 to 114
	 * are purchase outcomes. Anything else gives the fixed unknown text.
	 */
	public static String describeCode(int code) {
		switch (code) {
		case -1:
			return "Purchase: got products";
		case -2:
			return "Query receipts: got products";
		case 1:
			return "Query receipts: cancelled by user";
		case 2:
			return "Query receipts: this is not OUYA";
		case 3:
			return "Query receipts: null receipts while query succeed";
		case 4:
			return "Query receipts: user ID is still unknown";
		case 5:
			return "Query receipts: exception while parsing receipts response";
		case 6:
			return "Query receipts: products on disk match purchased products, no DB check";
		case 7:
			return "Query receipts: failure while trying to recover from OUYA auth error";
		case 8:
			return "Query receipts: no encryption key info in OUYA receipts response";
		case 9:
			return "Query receipts: exception while trying to fetch purchased items";
		case 10:
			return "Query receipts: error while parsing DB response";
		case 11:
			return "Query receipts:  user cancelled while trying to recover OUYA auth from error";
		case 12:
			return "Query receipts:  no network connection";
		case 101:
			return "Purchase: error while requesting payload";
		case 102:
			return "Purchase: error while parsing payload resonse";
		case 103:
			return "Purchase: error while parsing DB response";
		case 104:
			return "Purchase: failure while receiving store reponse";
		case 105:
			return "Purchase: user cancelled to repair from failure while receiving store reponse";
		case 106:
			return "Purchase: exception while preparing or performing store request";
		case 107:
			return "Purchase: user cancelled";
		case 108:
			return "Purchase: product is already purchased";
		case 109:
			return "Purchase: product is not found or initial product list request failed";
		case 110:
			return "Purchase: this is not OUYA";
		case 111:
			return "Purchase: user ID is still unknown";
		case 112:
			return "Purchase: failure while trying to recover from OUYA auth error";
		case 113:
			return "Purchase: suspended product id not stored or not found while restarting interrupted purchase";
		case 114:
			return "Purchase: user cancelled while trying to recover OUYA auth from error";
		}
		return "CODE_IAP_UNKNOWN";
	}

}
