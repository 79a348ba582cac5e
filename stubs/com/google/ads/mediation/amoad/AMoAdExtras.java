/* Stand-in for the AMoAd mediation extras of Google Mobile Ads (not served by any registry). */
package com.google.ads.mediation.amoad;

public final class AMoAdExtras {
}
