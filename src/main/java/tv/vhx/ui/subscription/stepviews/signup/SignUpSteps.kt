/*
 * Declares the sign-up step and its television counterpart, both without state.
 */
package tv.vhx.ui.subscription.stepviews.signup

import tv.vhx.ui.subscription.stepviews.StepFragment

class SignUpStepFragment : StepFragment()

class TvSignUpStepFragment : StepFragment()
