/*
 * Forwards the app's screen and session events to Apptentive as engagement events. Each Tracker
 * callback overridden here names one ApptentiveEvent constant and passes it to engage. engage
 * writes a debug log line and calls Apptentive.engage with the constant's event code. The enum is
 * the one table that maps each callback to the string Apptentive receives.
 */
package be.meltemex.start2run.utils

import android.content.Context
import android.util.Log
import com.apptentive.android.sdk.Apptentive

class ApptentiveTracker(val context: Context) : Tracker() {

    companion object {
        /**
         * Log tag for the debug line that engage writes on every event.
         */
        const val TAG_APPTENTIVE = "apptentive"
    }

    /**
     * eventCode, not the constant name, is the string sent to Apptentive. Renaming a constant only
     * changes the log line, while editing a code changes the event Apptentive records.
     */
    enum class ApptentiveEvent(val eventCode: String) {
        MADE_PURCHASE("made_purchase"),
        LOGIN_SUCCESS("login_success"),
        SIGN_UP_SUCCESS("sign_up_success"),
        PROFILE_TAPPED("profile_tapped"),
        RUN_TAPPED("run_tapped"),
        ARTICLES_TAPPED("articles_tapped"),
        SETTINGS_TAPPED("settings_tapped"),
        SETTINGS_CLOSE("settings_close"),
        /**
         * Sent as training_details_view, with details in the plural.
         */
        VIEW_TRAINING_DETAIL_VIEW("training_details_view"),
        SELECT_TRAINING_SESSION_TAPPED("select_training_session_tapped"),
        SELECT_TRAINING_SESSION_CANCEL("select_training_session_cancel"),
        SELECT_TRAINING_SESSION_CLOSE("select_training_session_close"),
        COACH_TAPPED("coach_tapped"),
        COACH_BACK("coach_back"),
        COACH_CLOSE("coach_close"),
        HEART_RATE_ZONES_TAPPED("heart_rate_zones_tapped"),
        HEART_RATE_ZONES_BACK("heart_rate_zones_back"),
        HEART_RATE_ZONES_CLOSE("heart_rate_zones_close"),
        HEART_RATE_MONITORS_TAPPED("heart_rate_monitors_tapped"),
        HEART_RATE_MONITORS_BACK("heart_rate_monitors_back"),
        HEART_RATE_MONITORS_CLOSE("heart_rate_monitors_close"),
        TREADMILL_TAPPED("treadmill_tapped"),
        TREADMILL_BACK("treadmill_back"),
        TREADMILL_CLOSE("treadmill_close"),
        /**
         * From here on, several codes no longer follow their constant names. Match Apptentive
         * events by code, not by constant.
         */
        START_SESSION("start_session_tapped"),
        CANCEL_SESSION("start_session_cancel"),
        SESSION_FINISH("session_finish_tapped"),
        SESSION_COMPLETE("session_complete_save"),
        SESSION_COMPLETE_REMOVE("session_remove"),
        DELETE_SESSION("session_delete_tapped"),
        SHARE_SESSION("session_share_tapped"),
        SESSION_CLOSE("session_complete_close"),
        HISTORY_SESSION_VIEWED("session_history_tapped"),
        MEDAL_TAPPED("medal_tapped"),
        MEDAL_CLOSE("medal_close"),
        MUSIC_TAPPED("music_tapped"),
        CHAT_WITH_COACH("coach_chat_tapped"),
        CHAT_WITH_COACH_CLOSE("coach_chat_close")
    }

    /**
     * Logs the constant's name, for example START_SESSION, at debug level. It then engages
     * Apptentive with that constant's code, start_session_tapped, using this tracker's context.
     */
    private fun engage(event: ApptentiveEvent) {
        Log.d(TAG_APPTENTIVE, event.toString())
        Apptentive.engage(context, event.eventCode)
    }

    /**
     * Each override below is one expression that delegates to engage. To send a new event, add a
     * constant with its code and route an override to it here.
     */
    override fun onMadePurchase() = engage(ApptentiveEvent.MADE_PURCHASE)

    override fun onLoginSuccess() = engage(ApptentiveEvent.LOGIN_SUCCESS)

    override fun onSignUpSuccess() = engage(ApptentiveEvent.SIGN_UP_SUCCESS)

    override fun onProfileTapped() = engage(ApptentiveEvent.PROFILE_TAPPED)

    override fun onRunTapped() = engage(ApptentiveEvent.RUN_TAPPED)

    override fun onArticlesTapped() = engage(ApptentiveEvent.ARTICLES_TAPPED)

    override fun onSettingsTapped() = engage(ApptentiveEvent.SETTINGS_TAPPED)

    override fun onSettingsClose() = engage(ApptentiveEvent.SETTINGS_CLOSE)

    override fun onTrainingDetailsView() = engage(ApptentiveEvent.VIEW_TRAINING_DETAIL_VIEW)

    override fun onSelectTrainingSessionTapped() = engage(ApptentiveEvent.SELECT_TRAINING_SESSION_TAPPED)

    override fun onSelectTrainingSessionCancel() = engage(ApptentiveEvent.SELECT_TRAINING_SESSION_CANCEL)

    override fun onSelectTrainingSessionClose() = engage(ApptentiveEvent.SELECT_TRAINING_SESSION_CLOSE)

    override fun onCoachTapped() = engage(ApptentiveEvent.COACH_TAPPED)

    override fun onCoachBack() = engage(ApptentiveEvent.COACH_BACK)

    override fun onCoachClose() = engage(ApptentiveEvent.COACH_CLOSE)

    override fun onHeartRateZonesTapped() = engage(ApptentiveEvent.HEART_RATE_ZONES_TAPPED)

    override fun onHeartRateZonesBack() = engage(ApptentiveEvent.HEART_RATE_ZONES_BACK)

    override fun onHeartRateZonesClose() = engage(ApptentiveEvent.HEART_RATE_ZONES_CLOSE)

    override fun onHeartRateMonitorsTapped() = engage(ApptentiveEvent.HEART_RATE_MONITORS_TAPPED)

    override fun onHeartRateMonitorsBack() = engage(ApptentiveEvent.HEART_RATE_MONITORS_BACK)

    override fun onHeartRateMonitorsClose() = engage(ApptentiveEvent.HEART_RATE_MONITORS_CLOSE)

    override fun onTreadmillTapped() = engage(ApptentiveEvent.TREADMILL_TAPPED)

    override fun onTreadmillBack() = engage(ApptentiveEvent.TREADMILL_BACK)

    override fun onTreadmillClose() = engage(ApptentiveEvent.TREADMILL_CLOSE)

    /**
     * Recorded as start_session_tapped, and onCancelSession below as start_session_cancel.
     */
    override fun onStartSessionTapped() = engage(ApptentiveEvent.START_SESSION)

    override fun onCancelSession() = engage(ApptentiveEvent.CANCEL_SESSION)

    override fun onSessionFinishTapped() = engage(ApptentiveEvent.SESSION_FINISH)

    /**
     * SESSION_COMPLETE is recorded as session_complete_save. onSessionRemove's
     * SESSION_COMPLETE_REMOVE is recorded as plain session_remove.
     */
    override fun onSessionCompleteSave() = engage(ApptentiveEvent.SESSION_COMPLETE)

    override fun onSessionRemove() = engage(ApptentiveEvent.SESSION_COMPLETE_REMOVE)

    override fun onSessionDeleteTapped() = engage(ApptentiveEvent.DELETE_SESSION)

    override fun onSessionShareTapped() = engage(ApptentiveEvent.SHARE_SESSION)

    /**
     * Goes through SESSION_CLOSE, whose code is session_complete_close.
     */
    override fun onSessionCompleteClose() = engage(ApptentiveEvent.SESSION_CLOSE)

    /**
     * HISTORY_SESSION_VIEWED is recorded with a tap code, session_history_tapped.
     */
    override fun onSessionHistoryTapped() = engage(ApptentiveEvent.HISTORY_SESSION_VIEWED)

    override fun onMedalTapped() = engage(ApptentiveEvent.MEDAL_TAPPED)

    override fun onMedalClose() = engage(ApptentiveEvent.MEDAL_CLOSE)

    override fun onMusicTapped() = engage(ApptentiveEvent.MUSIC_TAPPED)

    /**
     * The coach chat codes put coach first: coach_chat_tapped here and coach_chat_close below.
     */
    override fun onCoachChatTapped() = engage(ApptentiveEvent.CHAT_WITH_COACH)

    override fun onCoachChatClose() = engage(ApptentiveEvent.CHAT_WITH_COACH_CLOSE)
}
