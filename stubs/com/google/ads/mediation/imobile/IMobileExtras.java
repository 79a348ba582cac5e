/* Stand-in for the i-mobile mediation extras of Google Mobile Ads (not served by any registry). */
package com.google.ads.mediation.imobile;

public final class IMobileExtras {
}
