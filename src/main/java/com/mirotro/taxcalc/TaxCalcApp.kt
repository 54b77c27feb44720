/* The Application: sets up storage (MMKV) and the network layer before any screen starts. */
package com.mirotro.taxcalc

import android.app.Application
import com.mirotro.taxcalc.net.http.NetworkManager
import com.mirotro.taxcalc.util.MMKVStore

class TaxCalcApp : Application() {

    override fun onCreate() {
        super.onCreate()
        MMKVStore.init(this)
        NetworkManager.init(this)
    }
}
