// Stand-in for the MSA OAID SDK (not served by any registry). The OAID service lives on the phone and
// the SDK runs only with the app maker's per-app certificate, its licence, which this stand-in never
// accepts: InitCert refuses and InitSdk answers the certificate error without calling the listener.
package com.bun.miitmdid.core;

import android.content.Context;
import com.bun.miitmdid.interfaces.IIdentifierListener;

public class MdidSdkHelper {
  /** The SDK's code for a certificate it does not accept. */
  public static final int INIT_ERROR_CERT_ERROR = 1008616;
  /** The stand-in answers at once, so no timeout applies. */
  public static void setGlobalTimeout(long timeout) {
  }

  public static boolean InitCert(Context context, String cert) {
    return false;
  }

  public static int InitSdk(Context context, boolean isLogOn, IIdentifierListener listener) {
    return INIT_ERROR_CERT_ERROR;
  }
}
