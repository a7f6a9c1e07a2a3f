/*
 * Opens the private "app_data" preferences file once, so GlobalApp can hand every caller the same
 * SharedPreferences.
 */
package com.ayush.unblockwebsitefree

import android.content.Context
import android.content.SharedPreferences

class DataUtil(context: Context) {
    // The app's settings, such as USE_ALTERNATIVE_SERVER and SERVER_LIST_URL.
    val preferences: SharedPreferences = context.getSharedPreferences("app_data", Context.MODE_PRIVATE)
}
