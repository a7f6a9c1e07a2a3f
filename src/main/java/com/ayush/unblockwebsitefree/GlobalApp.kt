/*
 * onCreate stores this object and a DataUtil; reading getInstance() or dataUtil before that
 * throws, since both are lateinit.
 */
package com.ayush.unblockwebsitefree

import android.app.Application

class GlobalApp : Application() {
    lateinit var dataUtil: DataUtil

    override fun onCreate() {
        super.onCreate()
        instance = this
        dataUtil = DataUtil(this)
    }

    companion object {
        private lateinit var instance: GlobalApp

        @JvmStatic
        fun getInstance() = instance
    }
}
