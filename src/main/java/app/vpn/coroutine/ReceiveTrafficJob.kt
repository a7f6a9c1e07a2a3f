/*
 * Copies four traffic figures from the intent's string extras into the activity's text views when
 * the activity allows showing traffic.
 */
package app.vpn.coroutine

import android.content.Intent
import android.widget.TextView
import com.ayush.unblockwebsitefree.R
import com.ayush.unblockwebsitefree.ui.MainActivity

class ReceiveTrafficJob(private val activity:MainActivity,private val intent:Intent) {

    suspend operator fun invoke() {
        if (activity.canShowTraffic()) {
            // No dispatcher switch happens here, so callers must run this on the main thread; a
            // missing extra gives null.
            activity.findViewById<TextView>(R.id.totalUploadTv).text = intent.getStringExtra("upload_all")
            activity.findViewById<TextView>(R.id.totalDownloadTv).text = intent.getStringExtra("download_all")
            activity.findViewById<TextView>(R.id.sessionUploadTv).text = intent.getStringExtra("upload_session")
            activity.findViewById<TextView>(R.id.sessionDownloadTv).text = intent.getStringExtra("download_session")
        }
    }
}
