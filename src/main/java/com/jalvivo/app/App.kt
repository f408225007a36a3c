package com.jalvivo.app

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.core.app.NotificationChannelCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.app.NotificationManagerCompat.IMPORTANCE_DEFAULT
import androidx.core.app.NotificationManagerCompat.IMPORTANCE_HIGH
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging

// The application: the notification channels that PushService and Files post to, the app's
// preferences and the FCM push token.
class App : Application() {

    companion object {
        private const val TOKEN = "fcmToken"

        fun prefs(c: Context): SharedPreferences = c.getSharedPreferences("farmin", Context.MODE_PRIVATE)

        fun token(c: Context): String = prefs(c).getString(TOKEN, "").orEmpty()

        // احفظ التوكن وبلّغ الصفحة (بتقراه تاني عن طريق الجسر)
        fun saveToken(c: Context, token: String) {
            prefs(c).edit().putString(TOKEN, token).apply()
            MainActivity.onTokenChanged()
        }

        fun refreshToken(c: Context) {
            FirebaseMessaging.getInstance().token.addOnSuccessListener { saveToken(c, it) }
        }
    }

    override fun onCreate() {
        super.onCreate()
        // Reads the google_* settings; nothing else starts Firebase in this app.
        FirebaseApp.initializeApp(this)
        fun ch(id: String, imp: Int, name: Int, desc: Int? = null) = NotificationChannelCompat.Builder(id, imp)
            .setName(getString(name)).setDescription(desc?.let { getString(it) }).build()
        NotificationManagerCompat.from(this).createNotificationChannelsCompat(listOf(
            ch("main", IMPORTANCE_HIGH, R.string.ch_main, R.string.ch_main_d),
            ch("meet", IMPORTANCE_HIGH, R.string.ch_meet, R.string.ch_meet_d),
            ch("dl", IMPORTANCE_DEFAULT, R.string.ch_dl)))
    }
}
