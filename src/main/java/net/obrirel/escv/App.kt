/*
 * Keeps the running Application and its resources in companion fields, set in onCreate, so code
 * without a Context can reach them.
 */
package net.obrirel.escv

import android.app.Application
import android.content.res.Resources

class App : Application() {
    companion object {
        var instance: App? = null
            private set
        var res: Resources? = null
            private set
    }

    override fun onCreate() {
        super.onCreate()
        instance = this
        res = this.resources
    }
}
