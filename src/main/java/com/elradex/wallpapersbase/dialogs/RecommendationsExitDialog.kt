/*
 * Shows a full-screen exit dialog with up to three recommended apps as images, and tapping one
 * opens its store address. Exit and the back key finish the host activity, while Cancel and Close
 * only dismiss. The caller must pass the list through setExitMessages before the view is created.
 * Otherwise, or with an empty list, no images load, and because the list is held only in memory, a
 * recreated dialog shows none.
 */
package com.elradex.wallpapersbase.dialogs

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.ImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.fragment.app.DialogFragment
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.bumptech.glide.request.target.Target
import com.elradex.wallpapersbase.R
import com.elradex.wallpapersbase.models.ExitMessage
import timber.log.Timber

class RecommendationsExitDialog : DialogFragment(), View.OnClickListener {
    private var exitPromptResponse: Array<ExitMessage>? = null
    /**
     * True only when messages were set and the array holds at least one entry.
     */
    private val isReady: Boolean get() = !(exitPromptResponse == null || exitPromptResponse?.isEmpty()!!)

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.recommendations_exit_dialog, container, false)
        isCancelable = true
        return view
    }

    override fun onStart() {
        super.onStart()

        dialog?.window?.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        dialog?.window?.setWindowAnimations(R.style.AppTheme_Slide)
        dialog?.window?.setBackgroundDrawable(null)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<AppCompatTextView>(R.id.btnExit).setOnClickListener { activity?.finish() }
        view.findViewById<AppCompatTextView>(R.id.btnCancel).setOnClickListener { dismiss() }
        view.findViewById<ImageButton>(R.id.btnClose).setOnClickListener { dismiss() }
        if (isReady) {
            createExitLayout()
        }
    }

    private fun createExitLayout() {
        // take(3) keeps at most three entries. Only as many image views as there are entries get
        // one.
        val recommendedApps = exitPromptResponse!!.take(3)

        val imageViews = arrayOf(
                view!!.findViewById<ImageView>(R.id.ivRecommendedAppOne),
                view!!.findViewById(R.id.ivRecommendedAppTwo),
                view!!.findViewById(R.id.ivRecommendedAppThree)
        )

        imageViews.take(recommendedApps.size).forEachIndexed { index, imageView ->
            Timber.d("create recommend app $index")
            // The address is stored with the view's own id as the tag key, and onClick reads it
            // back from there to pick the link.
            imageView.setTag(imageView.id, recommendedApps[index].address)
            imageView.setOnClickListener(this)

            // Delayed so the image view has been measured before its width is used
            imageView.postDelayed({
                // Skips the load if the fragment has left its activity during the delay.
                activity?.let { activity ->
                    Timber.d("post delayed, imageView width: ${imageView.width} address: ${recommendedApps[index].img}")
                    Glide.with(activity)
                            .load(recommendedApps[index].img)
                            .transition(DrawableTransitionOptions().crossFade())
                            .override(imageView.width, Target.SIZE_ORIGINAL)
                            .into(imageView)
                }

            }, 100)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return object : Dialog(activity, theme) {
            override fun onBackPressed() {
                // Pressing back ends the host activity rather than only closing this dialog.
                activity?.finish()
            }
        }
    }

    private fun goToMarket(uri: String) {
        val goToMarket = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
        // NO_HISTORY drops the opened page from the back stack after the user leaves it.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
        try {
            startActivity(goToMarket)
        } catch (e: ActivityNotFoundException) {
            startActivity(Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/developer?id=Sample+Developer")))
        }
    }

    override fun onClick(v: View) {
        // Only image views set up in createExitLayout register this listener, so each one carries
        // an address tag.
        val url = v.getTag(v.id) as String
        goToMarket(url)
    }

    fun setExitMessages(exitMessages: Array<ExitMessage>) {
        // The list is read only when onViewCreated runs, so later calls do not refresh a dialog
        // that is already shown.
        this.exitPromptResponse = exitMessages
    }

    companion object {
        private const val TAG = "ExitDialog"
    }
}
