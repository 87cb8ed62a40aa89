package com.quasarel.sdcardtester

import android.app.Dialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

object AppRater {
    /**
     * Kept here so the click handlers can build the store links; each check overwrites it.
     */
    private var packageName = ""

    @JvmStatic
    fun checkAndShowRateDialog(mContext: Context) {
        // Shared preferences a rating állapota miatt
        val sharedPreferences = mContext.getSharedPreferences("apprater", 0)

        // Package name eltárolása, hogy a dialógus funkcióiban is használható legyen
        packageName = mContext.packageName

        // Once set, launches stop being counted and the dialog never shows again.
        if (sharedPreferences.getBoolean("dontshowagain_updated_20180210", false)) {
            return
        }
        val editor = sharedPreferences.edit()

        // Inkrementálás, hogy hány futás volt
        val launch_count = sharedPreferences.getLong("launch_count", 0) + 1
        editor.putLong("launch_count", launch_count)

        // Megjelent-e már korábban a dialógus?
        val rateDialogDisplayed = sharedPreferences.getBoolean("RATE_DIALOG_DISPLAYED", false)

        // Ha elértük, vagy meghaladtuk a futás limitáló számot
        if (launch_count >= 3) {
            // The dialog reuses this editor, so its apply also commits the launch count put above;
            // its buttons write through the same editor after this method returns.
            showRateDialog(mContext, editor, launch_count, rateDialogDisplayed)
        }
        editor.apply()
    }

    /**
     * A futásszámláló visszaállítása, hogy később újra rákérdezzen
     */
    private fun postponeLaunchCount(editor: SharedPreferences.Editor?, launch_count: Long) {
        if (editor != null) {
            // Only reached with a count of at least 3, so both branches store 0, e.g. 3 - 3 = 0
            // and 5 -> 0; the prompt returns three launches later.
            if (launch_count > 3) {
                editor.putLong("launch_count", 0)
            } else {
                editor.putLong("launch_count", launch_count - 3)
            }
            editor.apply()
        }
    }

    /**
     * Értékelő ablak megjelenítése
     */
    private fun showRateDialog(
        context: Context,
        editor: SharedPreferences.Editor?,
        launch_count: Long,
        rateDialogDisplayed: Boolean
    ) {
        // Dialog a dark stílusban
        val dialog = Dialog(context, R.style.DarkDialogStyle)

        dialog.setTitle(context.getString(R.string.apprater_title) + " SD Card Test")

        val window = dialog.window
        window?.setBackgroundDrawableResource(R.drawable.btn_selector_dark)

        val ll = LinearLayout(context)
        ll.orientation = LinearLayout.VERTICAL

        // Összefoglaló
        val tv = TextView(context)
        tv.text = context.getString(R.string.apprater_summary)
        // In pixels, not dp.
        tv.width = 240
        tv.setPadding(4, 0, 4, 10)
        tv.setTextColor(context.resources.getColor(R.color.dark_theme_textview_color))
        ll.addView(tv)

        // Értékelés gomb - dismiss az ablakot
        val rateButton = Button(context)
        rateButton.text = context.getString(R.string.apprater_rate)
        rateButton.setOnClickListener { view -> openMarketPage(editor, context, dialog, view) }
        ll.addView(rateButton)

        // Ne mutasd meg gomb
        if (rateDialogDisplayed) {
            val doneButton = Button(context)
            doneButton.text = context.getString(R.string.apprater_done)
            doneButton.setOnClickListener { view -> disableRatePrompt(editor, dialog, view) }
            ll.addView(doneButton)
        }

        // Később értékelek gomb
        val remindButton = Button(context)
        remindButton.text = context.getString(R.string.apprater_remind_me)
        remindButton.setOnClickListener { view -> remindLater(editor, launch_count, dialog, view) }
        ll.addView(remindButton)

        // Megjegyezzük, hogy a dialógus már megjelent
        if (editor != null) {
            editor.putBoolean("RATE_DIALOG_DISPLAYED", true)
            editor.apply()
        }

        // Ha bezárják a dialógust, a rákérdezés elhalasztódik
        dialog.setOnCancelListener { dialogInterface ->
            onDialogCancelled(editor, launch_count, dialogInterface)
        }

        dialog.setContentView(ll)
        dialog.show()
    }

    /**
     * Rating gomb megnyomására, indul a market activity
     */
    private fun openMarketPage(editor: SharedPreferences.Editor?, mContext: Context, dialog: Dialog, view: View) {
        if (editor != null) {
            // Ne mutasd meg megint
            editor.putBoolean("dontshowagain_updated_20180210", true)
            editor.apply()
        }
        try {
            // The market: scheme needs a store app to handle it; without one,
            // ActivityNotFoundException leads to the web page.
            mContext.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$packageName")))
        } catch (e: ActivityNotFoundException) {
            // Ha nincs market alkalmazás, a webes oldal nyílik meg
            mContext.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$packageName"))
            )
        }

        dialog.dismiss()
    }

    /**
     * Ha mondtuk, hogy nem szeretnénk értékelni, elrakjuk true-ba, hogy ne jelenjen meg megint
     */
    private fun disableRatePrompt(editor: SharedPreferences.Editor?, dialog: Dialog, view: View) {
        if (editor != null) {
            editor.putBoolean("dontshowagain_updated_20180210", true)
            editor.apply()
        }
        dialog.dismiss()
    }

    /**
     * Később emlékeztet az értékelésre
     */
    private fun remindLater(editor: SharedPreferences.Editor?, launch_count: Long, dialog: Dialog, view: View) {
        postponeLaunchCount(editor, launch_count)
        dialog.dismiss()
    }

    /**
     * Ha manuálisan bezárták
     */
    private fun onDialogCancelled(editor: SharedPreferences.Editor?, launch_count: Long, dialogInterface: DialogInterface) {
        postponeLaunchCount(editor, launch_count)
    }
}
