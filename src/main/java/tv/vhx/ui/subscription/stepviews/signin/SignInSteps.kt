/*
 * Declares the sign-in steps: a start step, a password step, a magic-link step and a television
 * step.
 */
package tv.vhx.ui.subscription.stepviews.signin

import tv.vhx.ui.subscription.stepviews.StepFragment

class SignInStepFragment : StepFragment()

class SignInPasswordStepFragment : StepFragment()

class SignInMagicLinkStepFragment : StepFragment()

class TvSignInStepFragment : StepFragment()
