// Stand-in for the MSA OAID SDK (not served by any registry): the listener that gets the device's ids.
package com.bun.miitmdid.interfaces;

public interface IIdentifierListener {
  void onSupport(IdSupplier supplier);
}
