/*
 * Shows a full-screen dialog that offers to rate or share the app and also lets the user leave.
 * Exit and the back key finish the host activity, while Cancel and Close only dismiss. The layout
 * comes from onCreateView and is hosted in the custom dialog that onCreateDialog builds, and
 * onStart stretches that dialog's window to full screen.
 */
package com.elradex.wallpapersbase.dialogs

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.preference.PreferenceManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.DialogFragment
import com.elradex.wallpapersbase.R
import com.elradex.wallpapersbase.core.extensions.hide

class RateAppDialog : DialogFragment() {


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.rate_app_dialog, container, false)
    }

    override fun onStart() {
        super.onStart()

        // Runs after super.onStart, once the dialog exists. The null background lets the layout's
        // own background fill the screen.
        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        dialog?.window?.setWindowAnimations(R.style.AppTheme_Slide)
        dialog?.window?.setBackgroundDrawable(null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val sharedPreferences = PreferenceManager.getDefaultSharedPreferences(activity)

        view.findViewById<AppCompatTextView>(R.id.btnExit).setOnClickListener { activity?.finish() }

        view.findViewById<AppCompatTextView>(R.id.btnCancel).setOnClickListener {
            dismiss()
        }

        view.findViewById<ImageButton>(R.id.btnClose).setOnClickListener {
            dismiss()
        }


        view.findViewById<ConstraintLayout>(R.id.rateAppContainer).setOnClickListener {
            // The value goes into the default preferences before any store intent is started.
            sharedPreferences.edit().putInt("exit_dialog_counter", 4).apply()
            goToMarket("https://play.google.com/store/apps/details?id=${context?.packageName}")
        }

        view.findViewById<ConstraintLayout>(R.id.shareAppContainer).setOnClickListener {
            val sendIntent = Intent()
            sendIntent.action = Intent.ACTION_SEND
            sendIntent.putExtra(Intent.EXTRA_TEXT, "${getString(R.string.app_name)}\nhttps://play.google.com/store/apps/details?id=${context?.packageName}")
            sendIntent.type = "text/plain"
            // A null title gives the system chooser its default heading.
            val shareIntent = Intent.createChooser(sendIntent, null)
            startActivity(shareIntent)
        }

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            // Below Lollipop the title moves into the dialog's own title bar and the in-layout
            // title is hidden.
            dialog?.setTitle(R.string.rate_the_app)
            view.findViewById<TextView>(R.id.tvTitle).hide()
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return object : Dialog(activity, theme) {
            /**
             * Back finishes the activity instead of just closing the dialog.
             */
            override fun onBackPressed() {
                activity?.finish()
            }
        }
    }

    private fun goToMarket(uri: String) {
        val goToMarket = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        // NO_HISTORY keeps the opened page out of the back stack once the user leaves it.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
        try {
            startActivity(goToMarket)
        } catch (e: ActivityNotFoundException) {
            startActivity(Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/developer?id=Sample+Developer")))
        }
    }

    companion object {
        private const val TAG = "RateAppDialog"

    }
}
