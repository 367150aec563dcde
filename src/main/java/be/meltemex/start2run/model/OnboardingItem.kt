/*
 * Lists onboarding screens, each pairing a title and a description string with a large image and a
 * small icon drawable.
 */
package be.meltemex.start2run.model

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import be.meltemex.start2run.R

enum class OnboardingItem(
        @StringRes val titleRes: Int,
        @StringRes val descriptionRes: Int,
        @DrawableRes val imageRes: Int,
        @DrawableRes val iconRes: Int
) {
    MISSION(
            R.string.onboarding_mission_title,
            R.string.onboarding_mission_description,
            R.drawable.image_onboarding_mission,
            R.drawable.ic_onboarding_mission
    ),
    HEARTRATE(
            R.string.onboarding_heartrate_title,
            R.string.onboarding_heartrate_description,
            R.drawable.image_onboarding_heartrate,
            R.drawable.ic_onboarding_heartrate
    ),
    TREADMILL(
            R.string.onboarding_treadmill_title,
            R.string.onboarding_treadmill_description,
            R.drawable.image_onboarding_treadmill,
            R.drawable.ic_onboarding_treadmill
    ),
    /**
     * SUBSCRIPTIONS takes its title and description from the free-trainings strings. It is
     * declared here but not among the items that getOnboardingItems returns.
     */
    SUBSCRIPTIONS(
            R.string.onboarding_subscriptions_free_trainings_title,
            R.string.onboarding_subscriptions_free_trainings_description,
            R.drawable.image_onboarding_subscriptions,
            R.drawable.ic_onboarding_subscriptions
    ),
    INSPIRATION(
            R.string.onboarding_inspiration_title,
            R.string.onboarding_inspiration_description,
            R.drawable.image_onboarding_inspiration,
            R.drawable.ic_onboarding_inspiration
    );

    companion object {
        /**
         * Returns a fixed list in the order MISSION, HEARTRATE, TREADMILL, INSPIRATION, so it
         * yields four items while values() yields five, including SUBSCRIPTIONS. To show a screen,
         * it must be added to this list.
         */
        fun getOnboardingItems(): List<OnboardingItem> =
                listOf(MISSION, HEARTRATE, TREADMILL, INSPIRATION)
    }


}
