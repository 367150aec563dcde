/*
 * Keeps the app's persisted settings and user state in two key-value stores, each reached through
 * a PrefUtil instance, behind one typed getter and saver per setting. Most keys live in the store
 * named by PREFERENCES_NAME, and a few training-voice settings stay in the legacy store. init must
 * run before any other call, because both stores are lateinit and any earlier access throws. Some
 * keys are built at call time by adding a suffix (an intensity level's databaseValue, or a version
 * plus a URL hash), and one value is kept as Gson JSON. Listener pairs register a callback per key
 * and caller, and the callback reads the current value back through the matching getter.
 */
package be.meltemex.start2run.utils

import android.content.Context
import be.meltemex.start2run.model.CoachAssets
import be.meltemex.start2run.model.HeartRateMonitorDevice
import be.meltemex.start2run.model.IntensityLevel
import be.nextapps.core.util.PrefUtil
import com.google.gson.Gson
import com.google.gson.JsonSyntaxException

object PreferencesHelper {

    /**
     * File name of the main store; the legacy store is named from the package name in init.
     */
    private const val PREFERENCES_NAME = "Start2RunPrefs"

    /**
     * These key strings are what installed apps already have on disk, so changing any of them
     * makes the saved value unreadable under the new key.
     */
    private const val PREF_HAS_SEEN_ONBOARDING = "hasSeenOnboarding"

    private const val PREF_REFRESH_TOKEN = "refreshToken"

    private const val PREF_ACCESS_TOKEN = "accessToken"

    private const val PREF_AUDIO_PACKAGE_LAST_MODIFIED_VALUE = "audioPackageLastModifiedValue"

    private const val PREF_SELECTED_SCHEME = "selectedScheme"

    private const val PREF_SELECTED_TRAINING = "selectedTraining"

    private const val PREF_USER_FIRST_NAME = "userFirstName"

    private const val PREF_USER_WEIGHT = "userWeight"

    private const val PREF_USER_HEART_RATE_MAX = "userHeartRateMax"

    /**
     * Used only as a prefix; the real key is this plus "_" and an intensity level's databaseValue,
     * so there is one entry per level.
     */
    private const val PREF_USER_HEART_RATE_MAX_FOR_INTENSITY_LEVEL = "userHeartRateMaxForIntensityLevel"

    private const val PREF_USER_HEART_RATE_MIN = "userHeartRateMin"

    private const val PREF_USER_HEART_RATE_MIN_FOR_INTENSITY_LEVEL = "userHeartRateMinForIntensityLevel"

    private const val PREF_SEEN_PROMOTIONS = "seenPromotions"

    private const val PREF_USER_PROFILE_MIGRATED = "userProfileMigrated"

    private const val PREF_USER_HAS_SUBSCRIPTION = "userHasSubscription"

    private const val PREF_USER_UNLOCKED_COACH_IDS = "userUnlockedCoachIds"

    private const val PREF_USER_ACCEPTED_TERMS = "userAcceptedTerms"

    private const val PREF_USER_SAVE_RAW_TRACE = "userSaveRawTrace"

    private const val PREF_USER_USE_PREDICTED_LOCATIONS = "userUsePredictedLocations"

    private const val PREF_USER_CAN_USE_ALL_BLUETOOTH_DEVICES = "userCanUseAllBluetoothDevices"

    private const val PREF_HAS_CHECKED_PARSE_USER = "hasCheckedParseUser"

    private const val PREF_STATUS_UPDATES = "statusUpdates"

    private const val PREF_HAS_REQUESTED_REVIEW = "hasRequestedReview"

    private const val PREF_SHOULD_REQUEST_REVIEW = "shouldRequestReview"

    /**
     * Holds a string set of Long values written as text, pruned to the last two weeks each time a
     * session is saved.
     */
    private const val PREF_COMPLETED_SESSIONS_IN_PAST_2_WEEKS = "completedSessionsInPast2Weeks"

    private const val PREF_HAS_IGNORED_DISABLING_OPTIMIZATION_DIALOG = "hasIgnoredDisablingOptimization"

    private const val PREF_COACH_ID = "coachId"

    private const val PREF_COACH_NAME = "coachName"

    private const val PREF_COACH_FULL_NAME = "coachFullName"

    private const val PREF_COACH_AUDIO_PACKAGE_BASE_URL = "coachAudioPackageBaseUrl"

    private const val PREF_COACH_AUDIO_PACKAGE_MIN_VERSION = "coachAudioPackageMinVersion"

    private const val PREF_COACH_ASSET_ONBOARDING = "coachAssetOnboarding"

    private const val PREF_COACH_ASSET_AVATAR = "coachAssetAvatar"

    private const val PREF_COACH_ASSET_HEADER = "coachAssetHeader"

    private const val PREF_COACH_ASSET_RUN_PLACEHOLDER = "coachAssetRunPlaceholder"

    private const val PREF_COACH_ASSET_COACH_SHARE_LIST = "coachAssetCoachShareList"

    private const val PREF_COACH_ASSET_GENERIC_SHARE_LIST = "coachAssetGenericShareList"

    private const val PREF_COACH_LANGUAGE = "coachLanguage"

    private const val PREF_SPEED_FOR_INTENSITY_LEVEL = "speedForIntensityLevel"

    private const val PREF_HAS_FETCHED_SUPPORTED_BLUETOOTH_DEVICES = "hasFetchedSupportedBluetoothDevices"

    private const val PREF_TREADMILL_DISCLAIMER_ACCEPTED = "treadmillDisclaimerAccepted"

    private const val PREF_LAST_CONNECTED_HEART_RATE_MONITOR = "lastConnectedHeartRateMonitor"

    /**
     * This key and the three below are read and written through legacyPrefs, not prefs.
     */
    private const val PREF_TRAINING_INSTRUCTION_TYPE = "prefTrainingInstructionsType"

    private const val PREF_RANDOM_ENCOURAGEMENTS = "prefRandomEncouragement"

    private const val PREF_SPEECH_INTERVAL = "prefSpeechInterval"

    private const val PREF_TRAINING_INSTRUCTIONS_ENABLED = "prefInstructionsEvy"

    /**
     * Main store; set only by init, so every accessor except those on legacyPrefs depends on init
     * having run.
     */
    private lateinit var prefs: PrefUtil

    /**
     * Store named packageName + "_preferences", holding the four legacy settings so values saved
     * there stay readable.
     */
    private lateinit var legacyPrefs: PrefUtil

    /**
     * Used to write and read the last connected heart rate monitor as JSON.
     */
    private val gson = Gson()

    fun init(context: Context) {
        // Both stores are created here and never replaced, so calling init again swaps in new
        // PrefUtil objects for the same files, and listeners added earlier stay with the old
        // objects.
        prefs = PrefUtil(context, PREFERENCES_NAME)
        // Keep this for backwards compatibility
        legacyPrefs = PrefUtil(context, context.packageName + "_preferences")
    }

    /**
     * Removes only the listed keys from prefs. Per-intensity heart rate and speed keys, coach
     * data, onboarding, promotions, audio package values and all legacy keys stay as they are.
     */
    fun clearUser() {
        // Only remove stuff that is relevant to one user. Let all other preferences remain untouched.
        prefs.remove(
            // Authentication
            PREF_ACCESS_TOKEN,
            PREF_REFRESH_TOKEN,
            // Selected scheme & training
            PREF_SELECTED_SCHEME,
            PREF_SELECTED_TRAINING,
            // User specific settings
            PREF_USER_FIRST_NAME,
            PREF_USER_WEIGHT,
            PREF_USER_HEART_RATE_MAX,
            PREF_USER_HEART_RATE_MIN,
            PREF_USER_PROFILE_MIGRATED,
            PREF_USER_ACCEPTED_TERMS,
            PREF_USER_HAS_SUBSCRIPTION,
            PREF_USER_UNLOCKED_COACH_IDS,
            PREF_USER_SAVE_RAW_TRACE,
            PREF_USER_USE_PREDICTED_LOCATIONS,
            // Run stats
            PREF_COMPLETED_SESSIONS_IN_PAST_2_WEEKS
        )
    }

    // region Has Seen Onboarding

    fun getHasSeenOnboarding(): Boolean {
        // With no default passed, an absent value falls back to whatever PrefUtil.getBoolean
        // returns by default.
        return prefs.getBoolean(PREF_HAS_SEEN_ONBOARDING)
    }

    fun saveHasSeenOnboarding(hasSeenOnboarding: Boolean) {
        prefs.saveBoolean(PREF_HAS_SEEN_ONBOARDING, hasSeenOnboarding)
    }

    // region Access/Refresh tokens

    fun getAccessToken(): String? {
        // Returns null when no token is stored; clearUser removes both tokens.
        return prefs.getString(PREF_ACCESS_TOKEN)
    }

    fun saveAccessToken(token: String) {
        prefs.saveString(PREF_ACCESS_TOKEN, token)
    }

    fun getRefreshToken(): String? {
        return prefs.getString(PREF_REFRESH_TOKEN)
    }

    fun saveRefreshToken(token: String) {
        prefs.saveString(PREF_REFRESH_TOKEN, token)
    }

    // endregion

    // Audio package

    fun getAudioPackageLastModifiedValue(version: String, audioPackageBaseUrl: String): String? {
        // The key joins the prefix, the version and the URL's hashCode, e.g. version "3" gives
        // "audioPackageLastModifiedValue_3_<hash>". Each version and base URL pair therefore has
        // its own entry, and a negative hashCode simply puts a minus sign in the key.
        return prefs.getString("${PREF_AUDIO_PACKAGE_LAST_MODIFIED_VALUE}_${version}_${audioPackageBaseUrl.hashCode()}")
    }

    fun saveAudioPackageLastModifiedValue(version: String, audioPackageBaseUrl: String, value: String) {
        // Must build exactly the same key as the getter above; any change to the format has to be
        // made in both.
        prefs.saveString("${PREF_AUDIO_PACKAGE_LAST_MODIFIED_VALUE}_${version}_${audioPackageBaseUrl.hashCode()}", value)
    }

    // Selected scheme

    fun saveSelectedScheme(schemeId: Int) {
        prefs.saveInt(PREF_SELECTED_SCHEME, schemeId)
    }

    fun getSelectedScheme(): Int {
        return prefs.getInt(PREF_SELECTED_SCHEME)
    }

    /**
     * The caller object identifies this registration, so stopListeningForChangesInScheme must be
     * given the same object to remove it.
     */
    fun startListeningForChangesInScheme(
        caller: Any,
        callback: (Int) -> Unit
    ) {
        // The callback ignores what the store passes and reads the value again through
        // getSelectedScheme, so it always gets an Int even when the stored key has been removed.
        prefs.addChangeListener(PREF_SELECTED_SCHEME, caller) {
            callback.invoke(getSelectedScheme())
        }
    }

    fun stopListeningForChangesInScheme(caller: Any) {
        prefs.removeChangeListener(PREF_SELECTED_SCHEME, caller)
    }

    // Selected training

    fun saveSelectedTraining(trainingId: Int) {
        prefs.saveInt(PREF_SELECTED_TRAINING, trainingId)
    }

    fun getSelectedTraining(): Int {
        return prefs.getInt(PREF_SELECTED_TRAINING)
    }

    fun startListeningForChangesInTraining(
        caller: Any,
        callback: (Int) -> Unit
    ) {
        // Same pattern as the scheme listener: the callback re-reads through getSelectedTraining
        // and is keyed by caller.
        prefs.addChangeListener(PREF_SELECTED_TRAINING, caller) {
            callback.invoke(getSelectedTraining())
        }
    }

    fun stopListeningForChangesInTraining(caller: Any) {
        prefs.removeChangeListener(PREF_SELECTED_TRAINING, caller)
    }

    // User info

    fun getUserFirstName(): String? {
        return prefs.getString(PREF_USER_FIRST_NAME)
    }

    fun saveUserFirstName(firstName: String) {
        prefs.saveString(PREF_USER_FIRST_NAME, firstName)
    }

    fun startListeningForChangesInFirstName(
        caller: Any,
        callback: (String?) -> Unit
    ) {
        // Passes the result of getUserFirstName to the callback, so it may be null after clearUser
        // removes the name.
        prefs.addChangeListener(PREF_USER_FIRST_NAME, caller) {
            callback.invoke(getUserFirstName())
        }
    }

    fun stopListeningForChangesInFirstName(caller: Any) {
        prefs.removeChangeListener(PREF_USER_FIRST_NAME, caller)
    }

    fun getUserWeight(): Float {
        return prefs.getFloat(PREF_USER_WEIGHT)
    }

    fun saveUserWeight(weight: Float) {
        prefs.saveFloat(PREF_USER_WEIGHT, weight)
    }

    fun getUserHeartRateMax(): Int {
        return prefs.getInt(PREF_USER_HEART_RATE_MAX)
    }

    fun saveUserHeartRateMax(heartRate: Int) {
        prefs.saveInt(PREF_USER_HEART_RATE_MAX, heartRate)
    }

    fun getUserHeartRateMin(): Int {
        return prefs.getInt(PREF_USER_HEART_RATE_MIN)
    }

    fun saveUserHeartRateMin(heartRate: Int) {
        prefs.saveInt(PREF_USER_HEART_RATE_MIN, heartRate)
    }

    fun getUserHeartRateMaxForIntensityLevel(intensityLevel: IntensityLevel): Int {
        // Key is the prefix plus "_" plus databaseValue, e.g. a level whose databaseValue is 2
        // reads "userHeartRateMaxForIntensityLevel_2".
        return prefs.getInt("${PREF_USER_HEART_RATE_MAX_FOR_INTENSITY_LEVEL}_${intensityLevel.databaseValue}")
    }

    fun saveUserHeartRateMaxForIntensityLevel(intensityLevel: IntensityLevel, heartRate: Int) {
        prefs.saveInt("${PREF_USER_HEART_RATE_MAX_FOR_INTENSITY_LEVEL}_${intensityLevel.databaseValue}", heartRate)
    }

    fun getUserHeartRateMinForIntensityLevel(intensityLevel: IntensityLevel): Int {
        return prefs.getInt("${PREF_USER_HEART_RATE_MIN_FOR_INTENSITY_LEVEL}_${intensityLevel.databaseValue}")
    }

    fun saveUserHeartRateMinForIntensityLevel(intensityLevel: IntensityLevel, heartRate: Int) {
        // Not among the keys removed by clearUser, so per-level values outlive a user logout.
        prefs.saveInt("${PREF_USER_HEART_RATE_MIN_FOR_INTENSITY_LEVEL}_${intensityLevel.databaseValue}", heartRate)
    }

    // Seen promotions

    fun saveSeenPromotionIds(promotionIds: List<String>) {
        // Adds to what is already stored rather than replacing it. Stored {"a","b"} and input
        // ["b","c"] give {"a","b","c"}. Ids are never removed here, and an empty input rewrites
        // the same set.
        prefs.saveStringSet(PREF_SEEN_PROMOTIONS,
                            (prefs.getStringSet(PREF_SEEN_PROMOTIONS)?.toList()
                                ?: listOf()).plus(promotionIds).distinct().toSet())
    }

    fun getSeenPromotionIds(): List<String> {
        // Returns an empty list, never null, when nothing is stored.
        return prefs.getStringSet(PREF_SEEN_PROMOTIONS)?.toList() ?: listOf()
    }

    fun startListeningForChangesInSeenPromotions(caller: Any, callback: (List<String>) -> Unit) {
        prefs.addChangeListener(PREF_SEEN_PROMOTIONS, caller) {
            callback.invoke(getSeenPromotionIds())
        }
    }

    fun stopListeningForChangesInSeenPromotions(caller: Any) {
        prefs.removeChangeListener(PREF_SEEN_PROMOTIONS, caller)
    }

    // Training Instructions Type

    fun getTrainingInstructionsType(): String {
        // Read from the legacy store; "typeFeeling" is returned when no value has been saved
        // there.
        return legacyPrefs.getString(PREF_TRAINING_INSTRUCTION_TYPE, "typeFeeling")
    }

    fun saveTrainingInstructionsType(type: String) {
        legacyPrefs.saveString(PREF_TRAINING_INSTRUCTION_TYPE, type)
    }

    // Random encouragements

    fun getRandomEncouragements(): Boolean {
        // Defaults to true when the legacy store has no value.
        return legacyPrefs.getBoolean(PREF_RANDOM_ENCOURAGEMENTS, true)
    }

    fun saveRandomEncouragements(enabled: Boolean) {
        legacyPrefs.saveBoolean(PREF_RANDOM_ENCOURAGEMENTS, enabled)
    }

    // Status updates

    fun getStatusUpdates(): Boolean {
        // Kept in the main store, unlike its neighbours, and defaults to true.
        return prefs.getBoolean(PREF_STATUS_UPDATES, true)
    }

    fun saveStatusUpdates(enabled: Boolean) {
        prefs.saveBoolean(PREF_STATUS_UPDATES, enabled)
    }

    // Speech interval

    fun getSpeechInterval(): Int {
        // Legacy value with a default of 5 when absent.
        return legacyPrefs.getInt(PREF_SPEECH_INTERVAL, 5)
    }

    fun saveSpeechInterval(interval: Int) {
        legacyPrefs.saveInt(PREF_SPEECH_INTERVAL, interval)
    }

    // Training instructions enabled

    fun getTrainingInstructionsEnabled(): Boolean {
        return legacyPrefs.getBoolean(PREF_TRAINING_INSTRUCTIONS_ENABLED, true)
    }

    fun saveTrainingInstructionsEnabled(enabled: Boolean) {
        legacyPrefs.saveBoolean(PREF_TRAINING_INSTRUCTIONS_ENABLED, enabled)
    }

    fun startListeningForChangesInTrainingInstructionsEnabled(
        caller: Any,
        callback: (Boolean) -> Unit
    ) {
        // Registers on legacyPrefs, so only writes through saveTrainingInstructionsEnabled, which
        // also uses legacyPrefs, are relevant to this listener.
        legacyPrefs.addChangeListener(PREF_TRAINING_INSTRUCTIONS_ENABLED, caller) {
            callback.invoke(getTrainingInstructionsEnabled())
        }
    }

    fun stopListeningForChangesInTrainingInstructionsEnabled(caller: Any) {
        legacyPrefs.removeChangeListener(PREF_TRAINING_INSTRUCTIONS_ENABLED, caller)
    }

    // Profile Migrated

    fun getUserProfileMigrated(): Boolean {
        // Defaults to true, so a store without this key counts as migrated until false is saved;
        // clearUser removes the key, which brings back that default.
        return prefs.getBoolean(PREF_USER_PROFILE_MIGRATED, true)
    }

    fun saveUserProfileMigrated(migrated: Boolean) {
        prefs.saveBoolean(PREF_USER_PROFILE_MIGRATED, migrated)
    }

    // region User Subscriptions

    fun getUserHasSubscription(): Boolean {
        // Defaults to false when absent, which is also the state right after clearUser.
        return prefs.getBoolean(PREF_USER_HAS_SUBSCRIPTION, false)
    }

    fun saveUserHasSubscription(hasSubscription: Boolean) {
        prefs.saveBoolean(PREF_USER_HAS_SUBSCRIPTION, hasSubscription)
    }

    fun startListeningForChangesInUserHasSubscription(
        caller: Any,
        callback: (Boolean) -> Unit
    ) {
        prefs.addChangeListener(PREF_USER_HAS_SUBSCRIPTION, caller) {
            callback.invoke(getUserHasSubscription())
        }
    }

    fun stopListeningForChangesInUserHasSubscription(caller: Any) {
        prefs.removeChangeListener(PREF_USER_HAS_SUBSCRIPTION, caller)
    }

    fun getUserUnlockedCoachIds(): List<Int> {
        // Ids are stored as strings in a set; any entry that does not parse as an Int is dropped,
        // e.g. {"3","x"} gives [3]. Returns an empty list when nothing is stored.
        return prefs.getStringSet(PREF_USER_UNLOCKED_COACH_IDS)?.toList()?.mapNotNull { it.toIntOrNull() } ?: listOf()
    }

    fun saveUserUnlockedCoachIds(ids: List<Int>) {
        // Each Int is written as its decimal string; duplicates in the input collapse into one
        // entry.
        prefs.saveStringSet(PREF_USER_UNLOCKED_COACH_IDS, ids.map { "$it" }.toSet())
    }

    // endregion

    fun getUserAcceptedTerms(): Boolean {
        return prefs.getBoolean(PREF_USER_ACCEPTED_TERMS, false)
    }

    fun saveUserAcceptedTerms(accepted: Boolean) {
        prefs.saveBoolean(PREF_USER_ACCEPTED_TERMS, accepted)
    }

    fun getUserSaveRawTrace(): Boolean {
        return prefs.getBoolean(PREF_USER_SAVE_RAW_TRACE, false)
    }

    fun saveUserSaveRawTrace(save: Boolean) {
        prefs.saveBoolean(PREF_USER_SAVE_RAW_TRACE, save)
    }

    fun getUserUsePredictedLocations(): Boolean {
        return prefs.getBoolean(PREF_USER_USE_PREDICTED_LOCATIONS, false)
    }

    fun saveUserUsePredictedLocations(usePredictedLocations: Boolean) {
        prefs.saveBoolean(PREF_USER_USE_PREDICTED_LOCATIONS, usePredictedLocations)
    }

    fun getUserCanUseAllBluetoothDevices(): Boolean {
        return prefs.getBoolean(PREF_USER_CAN_USE_ALL_BLUETOOTH_DEVICES, false)
    }

    fun saveUserCanUseAllBluetoothDevices(canUseAllDevices: Boolean) {
        prefs.saveBoolean(PREF_USER_CAN_USE_ALL_BLUETOOTH_DEVICES, canUseAllDevices)
    }

    fun getHasCheckedParseUser(): Boolean {
        // No default passed; the result when absent is PrefUtil's own default for booleans.
        return prefs.getBoolean(PREF_HAS_CHECKED_PARSE_USER)
    }

    fun saveHasCheckedParseUser(hasChecked: Boolean) {
        prefs.saveBoolean(PREF_HAS_CHECKED_PARSE_USER, hasChecked)
    }

    fun getHasIgnoredDisablingOptimizationDialog(): Boolean {
        return prefs.getBoolean(PREF_HAS_IGNORED_DISABLING_OPTIMIZATION_DIALOG, false)
    }

    /**
     * Writes the key read by getHasIgnoredDisablingOptimizationDialog despite the shorter method
     * name.
     */
    fun saveIgnoredDisablingOptimization(ignored: Boolean) {
        prefs.saveBoolean(PREF_HAS_IGNORED_DISABLING_OPTIMIZATION_DIALOG, ignored)
    }

    // Coach

    fun getCoachId(): Int {
        // Returns 0 when no coach id has been saved.
        return prefs.getInt(PREF_COACH_ID, 0)
    }

    fun saveCoachId(id: Int) {
        prefs.saveInt(PREF_COACH_ID, id)
    }

    fun getCoachName(): String? {
        return prefs.getString(PREF_COACH_NAME)
    }

    fun saveCoachName(name: String?) {
        // Accepts null and passes it straight to PrefUtil.saveString.
        prefs.saveString(PREF_COACH_NAME, name)
    }

    fun startListeningForChangesInCoachName(
        caller: Any,
        callback: (String?) -> Unit
    ) {
        // Callback reads the name again through getCoachName and may receive null.
        prefs.addChangeListener(PREF_COACH_NAME, caller) {
            callback.invoke(getCoachName())
        }
    }

    fun stopListeningForChangesInCoachName(caller: Any) {
        prefs.removeChangeListener(PREF_COACH_NAME, caller)
    }

    fun getCoachFullName(): String? {
        return prefs.getString(PREF_COACH_FULL_NAME)
    }

    fun saveCoachFullName(name: String?) {
        prefs.saveString(PREF_COACH_FULL_NAME, name)
    }

    fun startListeningForChangesInCoachFullName(
        caller: Any,
        callback: (String?) -> Unit
    ) {
        prefs.addChangeListener(PREF_COACH_FULL_NAME, caller) {
            callback.invoke(getCoachFullName())
        }
    }

    fun stopListeningForChangesInCoachFullName(caller: Any) {
        prefs.removeChangeListener(PREF_COACH_FULL_NAME, caller)
    }

    fun getCoachAudioPackageBaseUrl(): String? {
        return prefs.getString(PREF_COACH_AUDIO_PACKAGE_BASE_URL)
    }

    fun saveCoachAudioPackageBaseUrl(url: String) {
        prefs.saveString(PREF_COACH_AUDIO_PACKAGE_BASE_URL, url)
    }

    fun startListeningForChangesInCoachAudioPackageBaseUrl(
        caller: Any,
        callback: (String?) -> Unit
    ) {
        // The callback gets the current base URL, which together with a version forms the key used
        // by the audio package methods above.
        prefs.addChangeListener(PREF_COACH_AUDIO_PACKAGE_BASE_URL, caller) {
            callback.invoke(getCoachAudioPackageBaseUrl())
        }
    }

    fun stopListeningForChangesInCoachAudioPackageBaseUrl(caller: Any) {
        prefs.removeChangeListener(PREF_COACH_AUDIO_PACKAGE_BASE_URL, caller)
    }

    fun getCoachAudioPackageMinVersion(): String? {
        return prefs.getString(PREF_COACH_AUDIO_PACKAGE_MIN_VERSION)
    }

    fun saveCoachAudioPackageMinVersion(version: String) {
        prefs.saveString(PREF_COACH_AUDIO_PACKAGE_MIN_VERSION, version)
    }

    fun getCoachAssetOnboarding(): String? {
        return prefs.getString(PREF_COACH_ASSET_ONBOARDING)
    }

    fun startListeningForChangesInCoachAssetOnboarding(
        caller: Any,
        callback: (String?) -> Unit
    ) {
        // Fires for the onboarding asset key only; saveCoachAssets writes this and five other keys
        // one after another.
        prefs.addChangeListener(PREF_COACH_ASSET_ONBOARDING, caller) {
            callback.invoke(getCoachAssetOnboarding())
        }
    }

    fun stopListeningForChangesInCoachAssetOnboarding(caller: Any) {
        prefs.removeChangeListener(PREF_COACH_ASSET_ONBOARDING, caller)
    }

    fun getCoachAssetAvatar(): String? {
        return prefs.getString(PREF_COACH_ASSET_AVATAR)
    }

    fun startListeningForChangesInCoachAssetAvatar(
        caller: Any,
        callback: (String?) -> Unit
    ) {
        prefs.addChangeListener(PREF_COACH_ASSET_AVATAR, caller) {
            callback.invoke(getCoachAssetAvatar())
        }
    }

    fun stopListeningForChangesInCoachAssetAvatar(caller: Any) {
        prefs.removeChangeListener(PREF_COACH_ASSET_AVATAR, caller)
    }

    fun getCoachAssetHeader(): String? {
        return prefs.getString(PREF_COACH_ASSET_HEADER)
    }

    fun startListeningForChangesInCoachAssetHeader(
        caller: Any,
        callback: (String?) -> Unit
    ) {
        prefs.addChangeListener(PREF_COACH_ASSET_HEADER, caller) {
            callback.invoke(getCoachAssetHeader())
        }
    }

    fun stopListeningForChangesInCoachAssetHeader(caller: Any) {
        prefs.removeChangeListener(PREF_COACH_ASSET_HEADER, caller)
    }

    fun getCoachAssetRunPlaceholder(): String? {
        return prefs.getString(PREF_COACH_ASSET_RUN_PLACEHOLDER)
    }

    fun getCoachAssetCoachShareList(): List<String>? {
        // Returns null, not an empty list, when no share list is stored, which differs from
        // getSeenPromotionIds.
        return prefs.getStringSet(PREF_COACH_ASSET_COACH_SHARE_LIST)?.toList()
    }

    fun startListeningForChangesInCoachAssetCoachShareList(
        caller: Any,
        callback: (List<String>?) -> Unit
    ) {
        // The callback receives the list from getCoachAssetCoachShareList, so it may be null.
        prefs.addChangeListener(PREF_COACH_ASSET_COACH_SHARE_LIST, caller) {
            callback.invoke(getCoachAssetCoachShareList())
        }
    }

    fun stopListeningForChangesInCoachAssetCoachShareList(caller: Any) {
        prefs.removeChangeListener(PREF_COACH_ASSET_COACH_SHARE_LIST, caller)
    }

    fun getCoachAssetGenericShareList(): List<String>? {
        return prefs.getStringSet(PREF_COACH_ASSET_GENERIC_SHARE_LIST)?.toList()
    }

    fun startListeningForChangesInCoachAssetGenericShareList(
        caller: Any,
        callback: (List<String>?) -> Unit
    ) {
        prefs.addChangeListener(PREF_COACH_ASSET_GENERIC_SHARE_LIST, caller) {
            callback.invoke(getCoachAssetGenericShareList())
        }
    }

    fun stopListeningForChangesInCoachAssetGenericShareList(caller: Any) {
        prefs.removeChangeListener(PREF_COACH_ASSET_GENERIC_SHARE_LIST, caller)
    }

    /**
     * Writes all six asset values under separate keys in this order. The two share lists become
     * sets, so duplicate entries collapse into one, and the getters hand them back as lists built
     * from the stored sets.
     */
    fun saveCoachAssets(assets: CoachAssets) {
        prefs.saveString(PREF_COACH_ASSET_ONBOARDING, assets.onboardingBackground)
        prefs.saveString(PREF_COACH_ASSET_AVATAR, assets.avatar)
        prefs.saveString(PREF_COACH_ASSET_HEADER, assets.header)
        prefs.saveString(PREF_COACH_ASSET_RUN_PLACEHOLDER, assets.runPlaceholder)
        // Stored through saveStringSet, so reads come back through getStringSet and then toList.
        prefs.saveStringSet(PREF_COACH_ASSET_COACH_SHARE_LIST, assets.coachShareList.toSet())
        prefs.saveStringSet(PREF_COACH_ASSET_GENERIC_SHARE_LIST, assets.genericShareList.toSet())
    }

    fun saveCoachLanguage(language: String) {
        prefs.saveString(PREF_COACH_LANGUAGE, language)
    }

    fun getCoachLanguage(): String? {
        return prefs.getString(PREF_COACH_LANGUAGE)
    }

    // region Speeds for intensity levels

    fun getSpeedForIntensityLevel(intensityLevel: IntensityLevel): Float {
        // Key is the prefix plus "_" plus databaseValue; when nothing is stored the level's
        // defaultSpeedKmH is returned.
        return prefs.getFloat("${PREF_SPEED_FOR_INTENSITY_LEVEL}_${intensityLevel.databaseValue}",
                              intensityLevel.defaultSpeedKmH)
    }

    fun saveSpeedForIntensityLevel(intensityLevel: IntensityLevel, speed: Float) {
        // Same key format as the getter, so a saved speed takes the place of the level's default
        // on the next read.
        prefs.saveFloat("${PREF_SPEED_FOR_INTENSITY_LEVEL}_${intensityLevel.databaseValue}", speed)
    }

    // endregion

    fun getHasFetchedSupportedBluetoothDevices(): Boolean {
        // Defaults to false when absent.
        return prefs.getBoolean(PREF_HAS_FETCHED_SUPPORTED_BLUETOOTH_DEVICES, false)
    }

    fun saveHasFetchedSupportedBluetoothDevices(hasFetchedData: Boolean) {
        prefs.saveBoolean(PREF_HAS_FETCHED_SUPPORTED_BLUETOOTH_DEVICES, hasFetchedData)
    }

    // region Treadmill disclaimer

    fun getTreadmillDisclaimerAccepted(): Boolean {
        return prefs.getBoolean(PREF_TREADMILL_DISCLAIMER_ACCEPTED, false)
    }

    fun saveTreadmillDisclaimerAccepted(accepted: Boolean) {
        prefs.saveBoolean(PREF_TREADMILL_DISCLAIMER_ACCEPTED, accepted)
    }

    fun saveLastConnectedHeartRateMonitor(device: HeartRateMonitorDevice) {
        // Serialised with Gson, so changes to the fields of HeartRateMonitorDevice change what
        // earlier saved JSON maps back to on read.
        prefs.saveString(PREF_LAST_CONNECTED_HEART_RATE_MONITOR, gson.toJson(device))
    }

    // endregion

    // region Run Stats

    fun saveCompletedSessionInPast2Weeks(completedSession: Long) {
        // Keeps only stored entries that DateTimeUtil.isLessThanTwoWeeksAgo accepts; an entry that
        // does not parse as a Long is tested as 0. Stored {t1, t2} with only t2 recent leaves
        // [t2].
        val savedSessions = prefs.getStringSet(PREF_COMPLETED_SESSIONS_IN_PAST_2_WEEKS)
            ?.filter { DateTimeUtil.isLessThanTwoWeeksAgo(it.toLongOrNull() ?: 0) }
            ?.toMutableList() ?: mutableListOf()
        // The new value is added without the two-week check, so it is kept even if it is already
        // older than that.
        savedSessions.add(completedSession.toString())
        // distinct and toSet stop the same value from being stored twice; the whole set is
        // replaced, so older entries removed above are gone from the store.
        prefs.saveStringSet(PREF_COMPLETED_SESSIONS_IN_PAST_2_WEEKS, savedSessions.distinct().toSet())
    }

    fun getCompletedSessionsInPast2Weeks(): List<Long> {
        // Applies the same two-week filter on read, because saved entries keep aging after the
        // last save and are not rewritten here.
        return prefs.getStringSet(PREF_COMPLETED_SESSIONS_IN_PAST_2_WEEKS)
            ?.filter { DateTimeUtil.isLessThanTwoWeeksAgo(it.toLongOrNull() ?: 0) }
            ?.mapNotNull { it.toLongOrNull() }?.toList() ?: listOf()
    }

    fun getLastConnectedHeartRateMonitor(): HeartRateMonitorDevice? {
        // Null when no monitor has been saved.
        val json = prefs.getString(PREF_LAST_CONNECTED_HEART_RATE_MONITOR)
        return try {
            // Gson returns null for a null input string, so an empty store gives null here.
            gson.fromJson(json, HeartRateMonitorDevice::class.java)
        } catch (e: JsonSyntaxException) {
            // Only JsonSyntaxException is caught; stored text that is not valid JSON for the
            // device makes the method return null.
            e.printStackTrace()
            null
        }
    }

    // endregion
}
