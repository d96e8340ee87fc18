/*
 * Holds one consent's screen texts, states and refuse counters, together with the matching system
 * permission data, and converts it to and from JSON. Server data enters through fromServerJson,
 * which fills the screen fields or the permission fields depending on the entry's type and the
 * background flag. mergePermission then copies a permission instance's data into a screen
 * instance. getJson and fromJson share the "Consent."-prefixed keys, so an instance can be saved
 * and read back. The state methods and the context-taking getters change fields in place, and one
 * counter, systemPermissionRefuseCount, is shared by the foreground and background permission
 * logic.
 */
package ai.cyrifen.sdk.core;

import ai.cyrifen.sdk.constants.ConsentState;
import ai.cyrifen.sdk.constants.ConsentType;

import android.content.Context;

import consent.AndroidVersion;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A class that stores and exposes data about a consent's settings.
 */
public class Consent {
	/**
	 * Keys for the saved form: getJson writes these names and fromJson reads them, so renaming one
	 * stops older saved data from being read back into that field.
	 */
	private static final String JSON_KEY_TYPE = "Consent.type";
	private static final String JSON_KEY_STATE = "Consent.state";
	private static final String JSON_KEY_TITLE = "Consent.title";
	private static final String JSON_KEY_DESCRIPTION = "Consent.description";
	private static final String JSON_KEY_BUTTON_ACCEPT = "Consent.button_accept";
	private static final String JSON_KEY_BUTTON_REFUSE = "Consent.button_refuse";
	private static final String JSON_KEY_BRAND_COLOR = "Consent.brand_color";
	private static final String JSON_KEY_REFUSE_COUNT = "Consent.refuse_count";
	private static final String JSON_KEY_MAX_CONSENT_REFUSE_COUNT = "Consent.max_consent_refuse_count";
	private static final String JSON_KEY_SYSTEM_PERMISSION_STATE = "Consent.system_permission_state";
	private static final String JSON_KEY_SYSTEM_PERMISSION_BACKGROUND_STATE = "Consent.system_permission_background_state";
	private static final String JSON_KEY_SYSTEM_PERMISSION_TITLE = "Consent.system_permission_title";
	private static final String JSON_KEY_SYSTEM_PERMISSION_DESCRIPTION = "Consent.system_permission_description";
	private static final String JSON_KEY_SYSTEM_PERMISSION_BUTTON_NEXT = "Consent.system_permission_button_next";
	private static final String JSON_KEY_SYSTEM_PERMISSION_REFUSE_COUNT = "Consent.system_permission_refuse_count";
	private static final String JSON_KEY_MAX_PERMISSION_REFUSE_COUNT = "Consent.max_permission_refuse_count";
	private static final String JSON_KEY_SERVER_ID = "Consent.server_id";
	private static final String JSON_KEY_SERVER_TYPE = "Consent.server_type";
	private static final String JSON_KEY_SERVER_PERMISSION_TYPE = "Consent.server_permission_type";
	private static final String JSON_KEY_SERVER_PERMISSION_ID = "Consent.server_permission_id";
	/**
	 * The literal text "null". A brand color equal to it is treated as no color, both when
	 * restoring saved data and when reading server data.
	 */
	private static final String JSON_EMPTY_STRING_VALUE_AFTER_PARSING = "null";

	/**
	 * Prefix for the log messages written by fromServerJson and getJson.
	 */
	private static final String TAG = "Consent";

	/**
	 * Stays null until setType, fromJson or the screen branch of fromServerJson sets it. While it
	 * is null, both context-taking permission getters report UNKNOWN.
	 */
	private ConsentType type;
	private ConsentState state;
	private String title;
	private String description;
	private String buttonAccept;
	private String buttonRefuse;
	private String brandColor;
	/**
	 * Refusals of the consent screen. It is kept apart from systemPermissionRefuseCount, and its
	 * maximum comes from the server's "screen_repeat" value, which defaults to 1.
	 */
	private int refuseCount;
	private int maxConsentRefuseCount;
	private ConsentState systemPermissionState;
	private ConsentState systemPermissionBackgroundState;
	private String systemPermissionTitle;
	private String systemPermissionDescription;
	private String systemPermissionButtonNext;
	/**
	 * One counter for both foreground and background permission. Both context getters treat 0 as
	 * "no refusal recorded", and which approval method resets it depends on the Android version.
	 */
	private int systemPermissionRefuseCount;
	private int maxPermissionRefuseCount;
	/**
	 * Server identifiers and type strings are stored as received. getServerType and
	 * getServerPermissionType rename some values only when they are read.
	 */
	private int serverId;
	private String serverType;
	private String serverPermissionType;
	private int serverPermissionId;

	/**
	 * This constructor initializes the instance with default values for the screen and permission states,
	 * and the maximum number of times to ask again if the user refuses. All other data are left uninitiated.
	 */
	public Consent() {
		// Only the three states and the two maximum counts get values here. The type and all texts
		// stay null, and the other counters and ids stay 0.
		state = ConsentState.UNKNOWN;
		maxConsentRefuseCount = 1;
		systemPermissionState = ConsentState.UNKNOWN;
		systemPermissionBackgroundState = ConsentState.UNKNOWN;
		maxPermissionRefuseCount = 1;
	}

	/**
	 * Builds a <code>Consent</code> instance from the json string provided.
	 * Missing keys and unknown state or type names keep the default values.
	 * @param json The json string with the data.
	 * @return A <code>Consent</code> instance from the json string provided.
	 */
	public static Consent fromJson(final String json) throws JSONException {
		// Malformed JSON throws JSONException to the caller, unlike fromServerJson, which returns
		// null.
		JSONObject jsonObject = new JSONObject(json);
		Consent consent = new Consent();
		try {
			// valueOf throws IllegalArgumentException for an unknown name. Catching it keeps the
			// default, so the type stays null. The same pattern guards the three state fields.
			consent.setType(jsonObject.has(JSON_KEY_TYPE) ? ConsentType.valueOf(jsonObject.getString(JSON_KEY_TYPE)) : consent.getType());
		} catch (IllegalArgumentException e) { }
		try {
			consent.setState(jsonObject.has(JSON_KEY_STATE) ? ConsentState.valueOf(jsonObject.getString(JSON_KEY_STATE)) : consent.getState());
		} catch (IllegalArgumentException e) { }
		// The fallback getters read the fresh instance, so a missing key keeps the constructor
		// default: null text, 0 counters, 1 for both maximum counts. A present key of the wrong
		// kind still makes getInt throw JSONException out of this method.
		consent.title = jsonObject.has(JSON_KEY_TITLE) ? jsonObject.getString(JSON_KEY_TITLE) : consent.getTitle();
		consent.description = jsonObject.has(JSON_KEY_DESCRIPTION) ? jsonObject.getString(JSON_KEY_DESCRIPTION) : consent.getDescription();
		consent.buttonAccept = jsonObject.has(JSON_KEY_BUTTON_ACCEPT) ? jsonObject.getString(JSON_KEY_BUTTON_ACCEPT) : consent.getButtonAccept();
		consent.buttonRefuse = jsonObject.has(JSON_KEY_BUTTON_REFUSE) ? jsonObject.getString(JSON_KEY_BUTTON_REFUSE) : consent.getButtonRefuse();
		consent.brandColor = jsonObject.has(JSON_KEY_BRAND_COLOR) ? jsonObject.getString(JSON_KEY_BRAND_COLOR) : consent.getBrandColor();
		// Turns a saved "null" text back into no color, so getBrandColor returns null rather than
		// "#NULL".
		if (JSON_EMPTY_STRING_VALUE_AFTER_PARSING.equals(consent.brandColor)) consent.brandColor = null;
		consent.refuseCount = jsonObject.has(JSON_KEY_REFUSE_COUNT) ? jsonObject.getInt(JSON_KEY_REFUSE_COUNT) : consent.getRefuseCount();
		consent.maxConsentRefuseCount = jsonObject.has(JSON_KEY_MAX_CONSENT_REFUSE_COUNT) ? jsonObject.getInt(JSON_KEY_MAX_CONSENT_REFUSE_COUNT) : consent.getMaxConsentRefuseCount();
		try {
			consent.systemPermissionState = jsonObject.has(JSON_KEY_SYSTEM_PERMISSION_STATE) ? ConsentState.valueOf(jsonObject.getString(JSON_KEY_SYSTEM_PERMISSION_STATE)) : consent.getSystemPermissionState();
		} catch (IllegalArgumentException e) { }
		try {
			consent.systemPermissionBackgroundState = jsonObject.has(JSON_KEY_SYSTEM_PERMISSION_BACKGROUND_STATE) ? ConsentState.valueOf(jsonObject.getString(JSON_KEY_SYSTEM_PERMISSION_BACKGROUND_STATE)) : consent.getSystemPermissionBackgroundState();
		} catch (IllegalArgumentException e) { }
		consent.systemPermissionTitle = jsonObject.has(JSON_KEY_SYSTEM_PERMISSION_TITLE) ? jsonObject.getString(JSON_KEY_SYSTEM_PERMISSION_TITLE) : consent.getSystemPermissionTitle();
		consent.systemPermissionDescription = jsonObject.has(JSON_KEY_SYSTEM_PERMISSION_DESCRIPTION) ? jsonObject.getString(JSON_KEY_SYSTEM_PERMISSION_DESCRIPTION) : consent.getSystemPermissionDescription();
		consent.systemPermissionButtonNext = jsonObject.has(JSON_KEY_SYSTEM_PERMISSION_BUTTON_NEXT) ? jsonObject.getString(JSON_KEY_SYSTEM_PERMISSION_BUTTON_NEXT) : consent.getSystemPermissionButtonNext();
		consent.systemPermissionRefuseCount = jsonObject.has(JSON_KEY_SYSTEM_PERMISSION_REFUSE_COUNT) ? jsonObject.getInt(JSON_KEY_SYSTEM_PERMISSION_REFUSE_COUNT) : consent.getSystemPermissionRefuseCount();
		consent.maxPermissionRefuseCount = jsonObject.has(JSON_KEY_MAX_PERMISSION_REFUSE_COUNT) ? jsonObject.getInt(JSON_KEY_MAX_PERMISSION_REFUSE_COUNT) : consent.getMaxPermissionRefuseCount();
		consent.serverId = jsonObject.has(JSON_KEY_SERVER_ID) ? jsonObject.getInt(JSON_KEY_SERVER_ID) : consent.getServerId();
		consent.serverType = jsonObject.has(JSON_KEY_SERVER_TYPE) ? jsonObject.getString(JSON_KEY_SERVER_TYPE) : consent.getServerType();
		consent.serverPermissionType = jsonObject.has(JSON_KEY_SERVER_PERMISSION_TYPE) ? jsonObject.getString(JSON_KEY_SERVER_PERMISSION_TYPE) : consent.getServerPermissionType();
		consent.serverPermissionId = jsonObject.has(JSON_KEY_SERVER_PERMISSION_ID) ? jsonObject.getInt(JSON_KEY_SERVER_PERMISSION_ID) : consent.getServerPermissionId();
		return consent;
	}

	/**
	 * Builds a <code>Consent</code> instance from the json object provided.
	 * In any error case, null is returned.
	 * @param json The json object with the data.
	 * @param forBackgroundPermission Whether the consent is for background permission or not
	 * @return A <code>Consent</code> instance from the json object provided.
	 */
	public static Consent fromServerJson(final JSONObject json, final boolean forBackgroundPermission) {
		try {
			final Consent consent = new Consent();
			// "id" is required. If it is missing, the JSONException is caught at the end and the
			// whole result is null.
			consent.serverId = json.getInt("id");
			boolean isInAppPermission;
			// A missing "type" is treated as not in-app. Control then falls to a branch that reads
			// "type" again, fails there and returns null.
			try {
				isInAppPermission = "inapp_permission".equals(json.getString("type"));
			} catch (JSONException e) {
				isInAppPermission = false;
			}
			// In-app permission entries set only the id and this state. Every text and counter
			// keeps its constructor default.
			if (isInAppPermission) {
				consent.systemPermissionState = ConsentState.UNKNOWN;
			} else if (forBackgroundPermission) {
				consent.serverPermissionType = json.getString("type");
				consent.systemPermissionBackgroundState = ConsentState.UNKNOWN;
				consent.systemPermissionTitle = cleanServerHtml(json.getString("title"));
				consent.systemPermissionDescription = cleanServerHtml(json.getString("message"));
				consent.systemPermissionButtonNext = json.getString("next");
				consent.systemPermissionRefuseCount = 0;
				// Without "screen_repeat", the default of 1 is kept.
				consent.maxPermissionRefuseCount = json.has("screen_repeat") ? json.getInt("screen_repeat") : consent.getMaxPermissionRefuseCount();
			} else {
				// Every key read here with getString or getInt is required. A missing "accept",
				// "refute" or "system_consent_id" makes the method return null. The refuse button
				// text comes from "refute".
				consent.serverType = json.getString("type");
				consent.type = ConsentType.fromServerType(consent.serverType);
				consent.state = ConsentState.UNKNOWN;
				consent.title = cleanServerHtml(json.getString("title"));
				consent.description = cleanServerHtml(json.getString("message"));
				consent.buttonAccept = json.getString("accept");
				consent.buttonRefuse = json.getString("refute");
				consent.serverPermissionId = json.getInt("system_consent_id");
				// brand_color is optional, and the text "null" leaves the color unset.
				if (json.has("brand_color")) {
					String color = json.getString("brand_color");
					if (!JSON_EMPTY_STRING_VALUE_AFTER_PARSING.equals(color)) consent.brandColor = color;
				}
				// A missing refuse_count starts the screen counter at 0.
				consent.refuseCount = json.has("refuse_count") ? json.getInt("refuse_count") : 0;
				consent.maxConsentRefuseCount = json.has("screen_repeat") ? json.getInt("screen_repeat") : consent.getMaxConsentRefuseCount();
			}
			return consent;
		} catch (JSONException e) {
			CyrifenLogger.log("JSON_ERROR", TAG + ".fromServerJson(): " + e.getMessage());
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Removes \r\n sequences.
	 * @param unclean The dirty text.
	 * @return The clean text.
	 */
	private static String cleanServerHtml(final String unclean) {
		// Null passes through. The regex matches only the CR LF pair, so "Hi\r\nthere" becomes
		// "Hithere" with no space, while a lone "\n" stays.
		if (unclean == null) return null;
		else return unclean.replaceAll("\\r\\n", "");
	}

	/**
	 * Generates a json object from the data of this instance, to be used for persisting the data.
	 * @return A json object with all the data of this instance.
	 */
	public JSONObject getJson() {
		JSONObject json = new JSONObject();
		try {
			// Enums are stored by name() so fromJson's valueOf can read them back. The raw
			// brandColor field is stored, not the normalized getter output. With org.json, putting
			// a null value removes the key, so null texts are left out and fromJson keeps its
			// defaults for them.
			json.put(JSON_KEY_TYPE, type.name());
			json.put(JSON_KEY_STATE, state.name());
			json.put(JSON_KEY_TITLE, title);
			json.put(JSON_KEY_DESCRIPTION, description);
			json.put(JSON_KEY_BUTTON_ACCEPT, buttonAccept);
			json.put(JSON_KEY_BUTTON_REFUSE, buttonRefuse);
			json.put(JSON_KEY_BRAND_COLOR, brandColor);
			json.put(JSON_KEY_REFUSE_COUNT, refuseCount);
			json.put(JSON_KEY_MAX_CONSENT_REFUSE_COUNT, maxConsentRefuseCount);
			json.put(JSON_KEY_SYSTEM_PERMISSION_STATE, systemPermissionState.name());
			json.put(JSON_KEY_SYSTEM_PERMISSION_BACKGROUND_STATE, systemPermissionBackgroundState.name());
			json.put(JSON_KEY_SYSTEM_PERMISSION_TITLE, systemPermissionTitle);
			json.put(JSON_KEY_SYSTEM_PERMISSION_DESCRIPTION, systemPermissionDescription);
			json.put(JSON_KEY_SYSTEM_PERMISSION_BUTTON_NEXT, systemPermissionButtonNext);
			json.put(JSON_KEY_SYSTEM_PERMISSION_REFUSE_COUNT, systemPermissionRefuseCount);
			json.put(JSON_KEY_MAX_PERMISSION_REFUSE_COUNT, maxPermissionRefuseCount);
			json.put(JSON_KEY_SERVER_ID, serverId);
			json.put(JSON_KEY_SERVER_TYPE, serverType);
			json.put(JSON_KEY_SERVER_PERMISSION_TYPE, serverPermissionType);
			json.put(JSON_KEY_SERVER_PERMISSION_ID, serverPermissionId);
		} catch (JSONException e) {
			CyrifenLogger.log("JSON_ERROR", TAG + ".getJson(): " + e.getMessage());
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Copies the permission-related data of the given consent into this <code>Consent</code> instance.
	 * @param backgroundConsent A consent containing the permission data.
	 */
	public void mergePermission(final Consent backgroundConsent) {
		// Only permission data is copied. This instance keeps its type, screen texts, screen
		// counter and server ids.
		this.serverPermissionType = backgroundConsent.serverPermissionType;
		this.systemPermissionState = backgroundConsent.systemPermissionState;
		// The screen state is forced to match the copied permission state. For example, merging an
		// ACCEPTED permission state into a consent whose screen state is UNKNOWN makes that screen
		// state ACCEPTED.
		if (!state.equals(systemPermissionState)) state = systemPermissionState;
		this.systemPermissionTitle = backgroundConsent.systemPermissionTitle;
		this.systemPermissionDescription = backgroundConsent.systemPermissionDescription;
		this.systemPermissionButtonNext = backgroundConsent.systemPermissionButtonNext;
		this.systemPermissionRefuseCount = backgroundConsent.systemPermissionRefuseCount;
		this.maxPermissionRefuseCount = backgroundConsent.maxPermissionRefuseCount;
	}

	public ConsentType getType() {
		return type;
	}

	public ConsentState getState() {
		return state;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public String getButtonAccept() {
		return buttonAccept;
	}

	public String getButtonRefuse() {
		return buttonRefuse;
	}

	public String getBrandColor() {
		// Normalizes to upper case with a leading '#': "ff8800" gives "#FF8800" and "#abc" gives
		// "#ABC". The stored field is unchanged.
		if (brandColor == null) return null;
		else return brandColor.startsWith("#") ? brandColor.toUpperCase() : "#" + brandColor.toUpperCase();
	}

	public int getRefuseCount() {
		return refuseCount;
	}

	public int getMaxConsentRefuseCount() {
		return maxConsentRefuseCount;
	}

	public ConsentState getSystemPermissionState() {
		return systemPermissionState;
	}

	public ConsentState getSystemPermissionBackgroundState() {
		return systemPermissionBackgroundState;
	}

	public ConsentState getSystemPermissionState(final Context context) {
		// Recomputes and stores the state from the live permission check, overwriting anything
		// approvePermission or refusePermission set. A granted permission gives ACCEPTED. An
		// ungranted one gives UNKNOWN with a counter of 0, and REFUSED with a counter of, say, 2.
		if (type == null) systemPermissionState = ConsentState.UNKNOWN;
		else if (type.hasPermissions(context)) systemPermissionState = ConsentState.ACCEPTED;
		else if (systemPermissionRefuseCount == 0) systemPermissionState = ConsentState.UNKNOWN;
		else systemPermissionState = ConsentState.REFUSED;
		return systemPermissionState;
	}

	public ConsentState getSystemPermissionBackgroundState(final Context context) {
		// Same rules for the background permission, using the same shared counter. When
		// AndroidVersion.isPreQ() is true, it reuses the foreground result, which also updates
		// systemPermissionState.
		if (type == null) systemPermissionBackgroundState = ConsentState.UNKNOWN;
		else if (AndroidVersion.isPreQ()) systemPermissionBackgroundState = getSystemPermissionState(context);
		else if (type.hasBackgroundPermission(context)) systemPermissionBackgroundState = ConsentState.ACCEPTED;
		else if (systemPermissionRefuseCount == 0) systemPermissionBackgroundState = ConsentState.UNKNOWN;
		else systemPermissionBackgroundState = ConsentState.REFUSED;
		return systemPermissionBackgroundState;
	}

	public String getSystemPermissionTitle() {
		return systemPermissionTitle;
	}

	public String getSystemPermissionDescription() {
		return systemPermissionDescription;
	}

	public String getSystemPermissionButtonNext() {
		return systemPermissionButtonNext;
	}

	public int getSystemPermissionRefuseCount() {
		return systemPermissionRefuseCount;
	}

	public int getMaxPermissionRefuseCount() {
		return maxPermissionRefuseCount;
	}

	public int getServerId() {
		return serverId;
	}

	public String getServerType() {
		// Renamed on read: "tracking" becomes "gdpr", and any other value, null included, is
		// returned unchanged.
		if ("tracking".equals(serverType)) return "gdpr";
		else return serverType;
	}

	public String getServerPermissionType() {
		// Renamed on read: "tracking_permission" becomes "inapp_permission", the same name
		// fromServerJson checks for its in-app branch.
		if ("tracking_permission".equals(serverPermissionType)) return "inapp_permission";
		else return serverPermissionType;
	}

	public String getServerBackgroundPermissionType() {
		// The same text for every instance, whatever was received from the server.
		return "always_permission";
	}

	public int getServerPermissionId() {
		return serverPermissionId;
	}

	public void setType(final ConsentType type) {
		this.type = type;
	}

	/**
	 * approve and refuse change only the screen state. The screen counter moves only through
	 * increaseRefuseCount or updateRefuseCount.
	 */
	public void approve() {
		state = ConsentState.ACCEPTED;
	}

	public void refuse() {
		state = ConsentState.REFUSED;
	}

	/**
	 * Resets the system states as well as the counter for permission denial.
	 * Calling this allows the user to be asked again for the screens and permissions.
	 */
	public void reset() {
		// Clears the three states and the permission counter but leaves refuseCount, the maximum
		// counts and all texts. Afterwards the context getters report UNKNOWN for any permission
		// that is not granted.
		state = ConsentState.UNKNOWN;
		systemPermissionState = ConsentState.UNKNOWN;
		systemPermissionBackgroundState = ConsentState.UNKNOWN;
		systemPermissionRefuseCount = 0;
	}

	public void approvePermission() {
		systemPermissionState = ConsentState.ACCEPTED;
		// The counter is reset only when AndroidVersion.runIfBelowQ runs its action. On other
		// versions, approveBackgroundPermission resets it instead.
		AndroidVersion.runIfBelowQ(() -> systemPermissionRefuseCount = 0);
	}

	public void refusePermission() {
		systemPermissionState = ConsentState.REFUSED;
	}

	public void increasePermissionRefuseCount() {
		// Once the counter is above 0, both context getters report an ungranted permission as
		// REFUSED.
		systemPermissionRefuseCount += 1;
	}

	public void updatePermissionRefuseCount(final int newCount) {
		// Accepts any value. Setting 0 makes an ungranted permission read as UNKNOWN again.
		systemPermissionRefuseCount = newCount;
	}

	public void approveBackgroundPermission() {
		systemPermissionBackgroundState = ConsentState.ACCEPTED;
		// The counterpart of approvePermission: this one resets the shared counter only when
		// AndroidVersion.runIfQOrLater runs its action.
		AndroidVersion.runIfQOrLater(() -> systemPermissionRefuseCount = 0);
	}

	public void refuseBackgroundPermission() {
		systemPermissionBackgroundState = ConsentState.REFUSED;
	}

	public void setState(final ConsentState state) {
		this.state = state;
	}

	public void setSystemPermissionState(final ConsentState newState) {
		systemPermissionState = newState;
	}

	public void setSystemPermissionBackgroundState(final ConsentState newState) {
		systemPermissionBackgroundState = newState;
	}

	public void increaseRefuseCount() {
		// Counts screen refusals only and has no effect on the permission getters.
		refuseCount += 1;
	}

	public void updateRefuseCount(final int newCount) {
		refuseCount = newCount;
	}

	/**
	 * Builds a <code>String</code> with all the consent information.
	 * @return A <code>String</code> with all the consent information.
	 */
	@Override
	public String toString() {
		// A null or empty permission description prints as null. A longer one is cut to 100
		// characters, so a 250-character text shows only its first 100. All other texts print
		// whole.
		final int systemPermissionDescriptionLength = (systemPermissionDescription == null) ? 0 : systemPermissionDescription.length();
		return "Consent{" +
				"type=" + type +
				", state=" + state +
				", title='" + title + '\'' +
				", description='" + description + '\'' +
				", buttonAccept='" + buttonAccept + '\'' +
				", buttonRefuse='" + buttonRefuse + '\'' +
				", brandColor='" + brandColor + '\'' +
				", refuseCount='" + refuseCount + '\'' +
				", maxConsentRefuseCount='" + maxConsentRefuseCount + '\'' +
				", systemPermissionState=" + systemPermissionState +
				", systemPermissionBackgroundState=" + systemPermissionBackgroundState +
				", systemPermissionTitle='" + systemPermissionTitle + '\'' +
				", systemPermissionDescription='" + (systemPermissionDescriptionLength == 0 ? null : systemPermissionDescription.substring(0, Math.min(systemPermissionDescriptionLength, 100))) + '\'' +
				", systemPermissionButtonNext='" + systemPermissionButtonNext + '\'' +
				", systemPermissionRefuseCount=" + systemPermissionRefuseCount +
				", maxPermissionRefuseCount=" + maxPermissionRefuseCount +
				", serverId=" + serverId +
				", serverType='" + serverType + '\'' +
				", serverPermissionType='" + serverPermissionType + '\'' +
				", serverPermissionId=" + serverPermissionId +
				'}';
	}
}
