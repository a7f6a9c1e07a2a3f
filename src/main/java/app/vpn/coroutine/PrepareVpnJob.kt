/*
 * Asks the activity, off the main thread, whether a VPN may be started, then either connects on
 * Dispatchers.IO or shows a short error toast.
 */
package app.vpn.coroutine

import android.widget.Toast
import com.ayush.unblockwebsitefree.R
import com.ayush.unblockwebsitefree.ui.MainActivity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class PrepareVpnJob(private val activity: MainActivity) {
    suspend operator fun invoke() {
        val isVpnAllowed = withContext(Dispatchers.IO) {
            activity.checkVpnAllowed()
        }

        if (isVpnAllowed) {
            withContext(Dispatchers.IO) {
                activity.connectVpn()
            }
        } else {
            // A toast must be shown from the main thread, hence the switch here.
            withContext(Dispatchers.Main) {
                Toast.makeText(activity,activity.getString(R.string.error_load_profile),
                        Toast.LENGTH_SHORT).show()
            }
        }
    }
}
