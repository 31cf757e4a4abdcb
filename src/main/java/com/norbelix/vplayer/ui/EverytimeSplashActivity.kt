/*
 * Shows a splash layout whose logo and text play separate animations, starts the Google Mobile Ads
 * SDK, then hands off to MainActivity after a fixed 800 millisecond delay.
 */
package com.norbelix.vplayer.ui

import android.os.Bundle
import android.os.Handler
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.norbelix.vplayer.R
import com.google.android.gms.ads.MobileAds

import org.jetbrains.anko.startActivity

class EverytimeSplashActivity : AppCompatActivity(){
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash_every_time)
        val logoAnimation = AnimationUtils.loadAnimation(this, R.anim.splash_animation)
        val textAnimation = AnimationUtils.loadAnimation(this,R.anim.splash_text_animation)
        MobileAds.initialize(this)
        findViewById<ImageView>(R.id.imageLogoSplash).startAnimation(logoAnimation)
        findViewById<TextView>(R.id.splash_text).startAnimation(textAnimation)
        // Handler() binds to the looper of the calling thread, here the main thread, so the
        // delayed runnable runs on the UI thread.
        Handler().postDelayed(Runnable {
            // Calling finish after the launch takes the splash off the back stack, so Back from
            // MainActivity does not return to it.
            startActivity<MainActivity>()
            finish()
        }, 800)
    }
}
