/*
 * Shows an about screen whose buttons each send the user to another app through an Intent: back, a
 * messaging link, an email draft, a store developer page and a web profile. Every handler is wired
 * in onCreate after setContentView, because findViewById needs the inflated layout. Most launches
 * go through a chooser so the user picks the app. The store button instead tries a market: URI
 * directly and falls back to a web chooser.
 */
package com.norbelix.vplayer.ui

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.widget.Button
import android.widget.ImageButton
import androidx.appcompat.app.AppCompatActivity
import com.norbelix.vplayer.R
import org.jetbrains.anko.sdk27.coroutines.onClick

class About : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_about)
        findViewById<ImageButton>(R.id.aboutBackButton).onClick {
            onBackPressed()
        }
        findViewById<Button>(R.id.messengerSendMessage).onClick {
            val messageIntent = Intent(Intent.ACTION_VIEW).apply {
                data = Uri.parse("https://m.me/sample.contact")
            }
            startActivity(Intent.createChooser(messageIntent,getString(R.string.message_using_)))
        }
        findViewById<Button>(R.id.send_mail).onClick {
            val to = getString(R.string.email_).trim()
            // ACTION_SENDTO with a mailto: URI limits the choices to email apps. trim drops stray
            // whitespace in the string resource that would otherwise end up in the address.
            val emailIntent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:$to"))
            emailIntent.putExtra(Intent.EXTRA_SUBJECT,"For Hire")
            startActivity(Intent.createChooser(emailIntent,getString(R.string.email_using_)))
        }
        findViewById<Button>(R.id.moreFromDeveloper).onClick {
            val uri = Uri.parse("market://developer?id=Sample+Studio")
            val goToMarket = Intent(Intent.ACTION_VIEW, uri)
            goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY or Intent.FLAG_ACTIVITY_NEW_DOCUMENT or Intent.FLAG_ACTIVITY_MULTIPLE_TASK)
            try {
                startActivity(goToMarket)
            } catch (e: ActivityNotFoundException) {
                // ActivityNotFoundException means no installed app handles market: URIs, so the
                // same developer page is opened as a web address instead.
                startActivity(Intent.createChooser( Intent(
                    Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/developer?id=Sample+Studio")), getString(R.string.open_using_)))
            }
        }

        findViewById<Button>(R.id.visitFiverr).onClick {
           startActivity(Intent.createChooser(Intent(Intent.ACTION_VIEW, Uri.parse("https://www.fiverr.com/sample_seller")),getString(R.string.visit_using)))
        }
    }
}
