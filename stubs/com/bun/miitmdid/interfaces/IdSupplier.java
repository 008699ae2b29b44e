// Stand-in for the MSA OAID SDK (not served by any registry): what the phone's OAID service supplies.
package com.bun.miitmdid.interfaces;

public interface IdSupplier {
  String getOAID();
}
