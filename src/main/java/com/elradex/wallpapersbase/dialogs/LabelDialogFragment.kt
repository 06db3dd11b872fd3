/*
 * Shows an alert dialog with a number box where the user picks a one-based position up to a
 * maximum, then reports it to the host activity as a zero-based index. The start value and maximum
 * come from the arguments that newInstance sets. The Set button and the keyboard Done action both
 * run setIndex and then dismiss, while Cancel only dismisses. Results reach the host only between
 * onAttach and onDetach.
 */
package com.elradex.wallpapersbase.dialogs

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.InputType
import android.view.KeyEvent
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.elradex.wallpapersbase.IndexChangeListener
import com.elradex.wallpapersbase.R

class LabelDialogFragment : DialogFragment() {
    private var mLabelBox: EditText? = null
    internal var currentIndex: Int = 0
    internal var max: Int = 0
    private var indexChangeListener: IndexChangeListener? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Missing arguments default to 0. With max 0, the clamp in setIndex still forces the value
        // to 1, so the listener gets 0.
        max = arguments!!.getInt(MAX, 0)
        currentIndex = arguments!!.getInt(CURRENT_INDEX, 0)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // The raw text is saved rather than a parsed number, so half-typed or empty input survives
        // recreation unchanged. This bundle holds a String under the same key that the arguments
        // use for an Int.
        if (mLabelBox != null) outState.putString(CURRENT_INDEX, mLabelBox!!.text.toString())
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val value: String? = if (savedInstanceState != null) {
            savedInstanceState.getString(CURRENT_INDEX)
        } else {
            // The argument is shown as it is and setIndex subtracts one, so confirming an
            // unchanged 5 reports 4.
            arguments!!.getInt(CURRENT_INDEX).toString()
        }

        val context: Context = activity!!
        mLabelBox = EditText(context)
        mLabelBox!!.setOnEditorActionListener(ImeDoneListener())
        mLabelBox!!.setSingleLine()
        mLabelBox!!.inputType = InputType.TYPE_CLASS_NUMBER
        mLabelBox!!.setText(value)
        // Selecting all lets the first keystroke replace the old value.
        mLabelBox!!.selectAll()

        val alertDialog = AlertDialog.Builder(context).setView(mLabelBox)
                .setPositiveButton(R.string.set, OkListener())
                .setNegativeButton(R.string.cancel, CancelListener())
                .setMessage(R.string.change_wallpaper_index_message).create()

        if (alertDialog.window != null) {
            // Opens the keyboard together with the dialog.
            alertDialog.window!!.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE)
        }

        return alertDialog
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host must implement IndexChangeListener, or this cast throws.
        indexChangeListener = context as IndexChangeListener
    }

    override fun onDetach() {
        // Cleared so that a detached fragment reports nothing, because setIndex reaches the
        // listener through a null-checked call.
        indexChangeListener = null
        super.onDetach()
    }


    private fun setIndex() {
        // Empty or overlong input makes toInt throw NumberFormatException, so after the toast the
        // value falls back to currentIndex. For example, text abc with currentIndex 3 still
        // reports 2.
        var index = currentIndex
        try {
            index = mLabelBox!!.text.toString().toInt()
        } catch (nfex: NumberFormatException) {
            Toast.makeText(activity, getString(R.string.error_message_wrong_number), Toast.LENGTH_SHORT).show()
        } catch (ex: Throwable) {
            Toast.makeText(activity, ex.message, Toast.LENGTH_SHORT).show()
        }

        // Clamped to 1..max. With max 10, entering 15 becomes 10 and is reported as 9; entering 0
        // becomes 1.
        if (index > max)
            index = max
        if (index < 1)
            index = 1

        // The entered number is one-based, the listener takes a zero-based index
        indexChangeListener?.onIndexChanged(index - 1)
    }

    private inner class CancelListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            dismiss()
        }
    }

    private inner class OkListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface, which: Int) {
            setIndex()
            dismiss()
        }
    }

    private inner class ImeDoneListener : TextView.OnEditorActionListener {
        override fun onEditorAction(v: TextView, actionId: Int, event: KeyEvent?): Boolean {
            // Only Done is consumed; returning false leaves other editor actions to their default
            // handling.
            return if (actionId == EditorInfo.IME_ACTION_DONE) {
                setIndex()
                dismiss()
                true
            } else {
                false
            }
        }
    }

    companion object {

        private val CURRENT_INDEX = "current_index"
        private val MAX = "max"

        /**
         * The values travel in the arguments bundle, so they come back when the system recreates
         * the fragment.
         */
        fun newInstance(currentIndex: Int, max: Int): LabelDialogFragment {
            val dialogFragment = LabelDialogFragment()
            val data = Bundle()
            data.putInt(CURRENT_INDEX, currentIndex)
            data.putInt(MAX, max)
            dialogFragment.arguments = data
            return dialogFragment
        }
    }
}
