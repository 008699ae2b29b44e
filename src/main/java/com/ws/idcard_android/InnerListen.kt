/*
 * Forwards the supplier's oaid from an identifier listener to a Kotlin callback.
 */
package com.ws.idcard_android

import com.bun.miitmdid.interfaces.IIdentifierListener
import com.bun.miitmdid.interfaces.IdSupplier

class InnerListen(val callback:(String?)->Unit) : IIdentifierListener{
    override fun onSupport(supplier: IdSupplier?) {
        // A missing supplier still invokes the callback, with null.
        if(supplier == null) {
            callback(null)
            return
        }
        callback(supplier.oaid)
    }
}
