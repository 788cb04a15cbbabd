/*
 * Shows a two-button confirmation dialog in a fragment's context; only the positive button runs
 * the callback, and the negative one just dismisses the dialog.
 */
package tv.vhx.dialog

import android.app.AlertDialog
import androidx.fragment.app.Fragment
import tv.vhx.R

/**
 * Asks whether to stop waiting for the magic link; [onConfirm] runs when the user confirms.
 */
fun showPromptToCancelMagicLink(fragment: Fragment, onConfirm: () -> Unit) {
    // requireContext throws if the fragment is not attached when the prompt is requested.
    AlertDialog.Builder(fragment.requireContext())
        .setMessage(R.string.cancel_magic_link_prompt)
        .setPositiveButton(R.string.cancel_magic_link_confirm) { _, _ -> onConfirm() }
        .setNegativeButton(R.string.cancel_magic_link_dismiss, null)
        .show()
}
