/*
 * Hosts a gate's steps in a child fragment manager. openFirstStep swaps in a step without history,
 * navigateTo pushes one onto the back stack, and findTopStepFragment reads what the container
 * shows. Nav buttons are rebound with a label and an action on each call, and both actions end in
 * closeGateStack, which removes the gate through its parent's fragment manager. Subscriptions
 * added to compositeDisposable last until the fragment is destroyed.
 */
package tv.vhx.ui.access

import android.os.Parcel
import android.os.Parcelable
import android.view.View
import android.widget.Button
import androidx.annotation.StringRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.commit
import io.reactivex.disposables.CompositeDisposable
import tv.vhx.HomeActivity
import tv.vhx.R
import tv.vhx.VHXApplication
import tv.vhx.ui.subscription.stepviews.StepFragment

/**
 * A gate shows its steps one at a time in its step container, with up to two nav buttons below them.
 */
abstract class GateFragment : Fragment(R.layout.fragment_gate) {

    val compositeDisposable = CompositeDisposable()

    val homeActivity: HomeActivity? get() = activity as? HomeActivity

    override fun onDestroy() {
        // clear disposes every subscription added so far while leaving the container usable.
        compositeDisposable.clear()
        super.onDestroy()
    }

    /**
     * Returns null before the view is created or after it is destroyed, where requireView would
     * throw.
     */
    fun <T : View> findViewById(id: Int): T? = view?.findViewById(id)

    /** Shows the step made by [step] in place of the steps shown so far. */
    fun openFirstStep(step: () -> StepFragment) {
        // With no back stack entry, a back press cannot return to the steps this one replaced.
        childFragmentManager.commit { replace(R.id.step_container, step()) }
    }

    fun navigateTo(step: StepFragment) {
        childFragmentManager.commit {
            replace(R.id.step_container, step)
            // Lets a back press pop this step and show the previous one again.
            addToBackStack(null)
        }
    }

    /**
     * Null when the container is empty or holds a fragment that is not a step.
     */
    fun findTopStepFragment(): StepFragment? = childFragmentManager.findFragmentById(R.id.step_container) as? StepFragment

    /** Removes the gate from its host. The removal runs after the current call, so the gate can still post results. */
    open fun closeGateStack() {
        parentFragmentManager.commit { remove(this@GateFragment) }
    }

    /** Shows the [left] and [right] nav buttons; a null one is hidden. */
    fun setVisibleNavButtons(left: NavButton?, right: NavButton?) {
        showNavButton(R.id.nav_button_left, left)
        showNavButton(R.id.nav_button_right, right)
    }

    private fun showNavButton(id: Int, navButton: NavButton?) {
        val button = findViewById<Button>(id) ?: return
        // GONE also frees the button's space in the layout.
        button.visibility = if (navButton == null) View.GONE else View.VISIBLE
        navButton?.let { button.setText(it.label) }
        // The listener is replaced on every call, so a button runs only the action of its latest
        // NavButton, and a hidden one gets a no-op.
        button.setOnClickListener {
            when (navButton) {
                NavButton.FINISH_LATER -> onFinishLaterRequested()
                NavButton.SIGN_OUT -> onSignOutRequested()
                null -> Unit
            }
        }
    }

    fun onSignOutRequested() {
        // Cleared before the gate closes, so the stored state already reads as signed out when the
        // removal runs.
        VHXApplication.preferences.isLoggedIn = false
        closeGateStack()
    }

    /** Closes the gate; the unsent receipt stays for a later association. */
    fun onFinishLaterRequested() {
        closeGateStack()
    }

    /**
     * Each value carries its label resource, and showNavButton maps each value to its action.
     */
    enum class NavButton(@StringRes val label: Int) {
        FINISH_LATER(R.string.finish_later),
        SIGN_OUT(R.string.sign_out)
    }

    /** What the user is buying: the site's product. */
    class BuyInfo(val productId: String) : Parcelable {
        /**
         * Writes only productId, the one value createFromParcel reads back.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(productId)

        override fun describeContents() = 0

        companion object CREATOR : Parcelable.Creator<BuyInfo> {
            /**
             * The non-null assertion throws on a parcel whose string is null; writeToParcel never
             * writes one, since productId is non-null.
             */
            override fun createFromParcel(source: Parcel) = BuyInfo(source.readString()!!)

            override fun newArray(size: Int) = arrayOfNulls<BuyInfo>(size)
        }
    }
}
