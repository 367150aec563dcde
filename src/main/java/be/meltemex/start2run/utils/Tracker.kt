/*
 * Declares one no-op open method per user event, so a subclass overrides only the events it
 * handles and callers may fire any hook on any implementation. The class is abstract but has no
 * abstract members, so it can only be used through a subclass.
 */
package be.meltemex.start2run.utils

abstract class Tracker {

    open fun onSignUpSuccess() {}
    open fun onLoginSuccess() {}
    open fun onProfileTapped() {}
    open fun onMedalTapped() {}
    open fun onMedalClose() {}
    open fun onCoachTapped() {}
    open fun onCoachClose() {}
    open fun onCoachChatTapped() {}
    open fun onCoachChatClose() {}
    open fun onCoachBack() {}
    /**
     * Takes no arguments, so an implementation learns only that a purchase happened, with no
     * details about it.
     */
    open fun onMadePurchase() {}
    open fun onArticlesTapped() {}
    open fun onSettingsTapped() {}
    open fun onSettingsClose() {}
    open fun onSelectTrainingSessionTapped() {}
    open fun onSelectTrainingSessionClose() {}
    open fun onSelectTrainingSessionCancel() {}
    open fun onMusicTapped() {}
    open fun onTreadmillTapped() {}
    open fun onTreadmillClose() {}
    open fun onTreadmillBack() {}
    open fun onHeartRateMonitorsTapped() {}
    open fun onHeartRateMonitorsClose() {}
    open fun onHeartRateMonitorsBack() {}
    open fun onHeartRateZonesTapped() {}
    open fun onHeartRateZonesClose() {}
    open fun onHeartRateZonesBack() {}
    open fun onSessionHistoryTapped() {}
    open fun onStartSessionTapped() {}
    open fun onSessionFinishTapped() {}
    open fun onSessionDeleteTapped() {}
    open fun onSessionShareTapped() {}
    open fun onSessionCompleteClose() {}
    open fun onSessionCompleteSave() {}
    open fun onTrainingDetailsView() {}
    open fun onRunTapped() {}
    /**
     * onSessionRemove and onCancelSession sit beside onSessionDeleteTapped as separate hooks, so
     * overriding one does not cover the others.
     */
    open fun onSessionRemove() {}
    open fun onCancelSession() {}
}
