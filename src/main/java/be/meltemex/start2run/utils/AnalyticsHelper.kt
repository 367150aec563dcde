/*
 * Fans named app events out to a list of Tracker implementations: init builds the list from a
 * Context, then each event method calls the same-named Tracker method on every entry in list
 * order. The list holds only an ApptentiveTracker, so another backend is added by extending listOf
 * in init.
 */
package be.meltemex.start2run.utils

import android.content.Context

object AnalyticsHelper {
    /**
     * Declared lateinit, so any event method called before init throws
     * UninitializedPropertyAccessException instead of silently doing nothing.
     */
    private lateinit var trackers: List<Tracker>
    private var context: Context? = null

    /**
     * Must run before the first event call; calling it again swaps in new tracker instances,
     * dropping any state the old ones held.
     */
    fun init(context: Context) {
        AnalyticsHelper.context = context
        // List order is the order in which trackers receive each event.
        trackers = listOf(
            ApptentiveTracker(context)
        )
    }

    /**
     * Like every method below, this loops over the trackers without catching exceptions, so a
     * throwing tracker stops later trackers from getting the event and the exception propagates to
     * the caller.
     */
    fun onMadePurchase() {
        for (tracker in trackers) {
            tracker.onMadePurchase()
        }
    }

    fun onLoginSuccess() {
        for (tracker in trackers) {
            tracker.onLoginSuccess()
        }
    }

    /**
     * Sign-up is reported independently of login, so a flow that signs up and then logs in has to
     * call both.
     */
    fun onSignUpSuccess() {
        for (tracker in trackers) {
            tracker.onSignUpSuccess()
        }
    }

    fun onProfileTapped() {
        for (tracker in trackers) {
            tracker.onProfileTapped()
        }
    }

    fun onRunTapped() {
        for (tracker in trackers) {
            tracker.onRunTapped()
        }
    }

    fun onArticlesTapped() {
        for (tracker in trackers) {
            tracker.onArticlesTapped()
        }
    }

    fun onSettingsTapped() {
        for (tracker in trackers) {
            tracker.onSettingsTapped()
        }
    }

    /**
     * Pairs with onSettingsTapped; this helper keeps no open/close state, so unmatched or repeated
     * calls are each forwarded as-is.
     */
    fun onSettingsClose() {
        for (tracker in trackers) {
            tracker.onSettingsClose()
        }
    }

    fun onTrainingDetailsView() {
        for (tracker in trackers) {
            tracker.onTrainingDetailsView()
        }
    }

    fun onSelectTrainingSessionTapped() {
        for (tracker in trackers) {
            tracker.onSelectTrainingSessionTapped()
        }
    }

    fun onSelectTrainingSessionCancel() {
        for (tracker in trackers) {
            tracker.onSelectTrainingSessionCancel()
        }
    }

    fun onSelectTrainingSessionClose() {
        for (tracker in trackers) {
            tracker.onSelectTrainingSessionClose()
        }
    }

    fun onCoachTapped() {
        for (tracker in trackers) {
            tracker.onCoachTapped()
        }
    }

    /**
     * Back and Close for one screen reach trackers as separate calls, so the two exits stay
     * distinguishable.
     */
    fun onCoachBack() {
        for (tracker in trackers) {
            tracker.onCoachBack()
        }
    }

    fun onCoachClose() {
        for (tracker in trackers) {
            tracker.onCoachClose()
        }
    }

    fun onHeartRateZonesTapped() {
        for (tracker in trackers) {
            tracker.onHeartRateZonesTapped()
        }
    }

    fun onHeartRateZonesBack() {
        for (tracker in trackers) {
            tracker.onHeartRateZonesBack()
        }
    }

    fun onHeartRateZonesClose() {
        for (tracker in trackers) {
            tracker.onHeartRateZonesClose()
        }
    }

    fun onHeartRateMonitorsTapped() {
        for (tracker in trackers) {
            tracker.onHeartRateMonitorsTapped()
        }
    }

    fun onHeartRateMonitorsBack() {
        for (tracker in trackers) {
            tracker.onHeartRateMonitorsBack()
        }
    }

    fun onHeartRateMonitorsClose() {
        for (tracker in trackers) {
            tracker.onHeartRateMonitorsClose()
        }
    }

    fun onTreadmillTapped() {
        for (tracker in trackers) {
            tracker.onTreadmillTapped()
        }
    }

    fun onTreadmillBack() {
        for (tracker in trackers) {
            tracker.onTreadmillBack()
        }
    }

    fun onTreadmillClose() {
        for (tracker in trackers) {
            tracker.onTreadmillClose()
        }
    }

    /**
     * No ordering is checked between session events, so start, finish, save and remove reach
     * trackers exactly in the sequence callers emit them.
     */
    fun onStartSessionTapped() {
        for (tracker in trackers) {
            tracker.onStartSessionTapped()
        }
    }

    fun onCancelSession() {
        for (tracker in trackers) {
            tracker.onCancelSession()
        }
    }

    fun onSessionFinishTapped() {
        for (tracker in trackers) {
            tracker.onSessionFinishTapped()
        }
    }

    fun onSessionCompleteSave() {
        for (tracker in trackers) {
            tracker.onSessionCompleteSave()
        }
    }

    fun onSessionRemove() {
        for (tracker in trackers) {
            tracker.onSessionRemove()
        }
    }

    fun onSessionDeleteTapped() {
        for (tracker in trackers) {
            tracker.onSessionDeleteTapped()
        }
    }

    fun onSessionShareTapped() {
        for (tracker in trackers) {
            tracker.onSessionShareTapped()
        }
    }

    fun onSessionCompleteClose() {
        for (tracker in trackers) {
            tracker.onSessionCompleteClose()
        }
    }

    fun onSessionHistoryTapped() {
        for (tracker in trackers) {
            tracker.onSessionHistoryTapped()
        }
    }

    fun onMedalTapped() {
        for (tracker in trackers) {
            tracker.onMedalTapped()
        }
    }

    fun onMedalClose() {
        for (tracker in trackers) {
            tracker.onMedalClose()
        }
    }

    fun onMusicTapped() {
        for (tracker in trackers) {
            tracker.onMusicTapped()
        }
    }

    fun onCoachChatTapped() {
        for (tracker in trackers) {
            tracker.onCoachChatTapped()
        }
    }

    /**
     * Last of the event forwarders; a new event needs both a Tracker method and a matching loop
     * here, since nothing dispatches events generically.
     */
    fun onCoachChatClose() {
        for (tracker in trackers) {
            tracker.onCoachChatClose()
        }
    }
}
