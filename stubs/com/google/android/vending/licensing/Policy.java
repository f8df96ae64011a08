// Stand-in for Google Play licensing (LVL): the reasons a licence answer gives.
package com.google.android.vending.licensing;

public interface Policy {
	int NOT_LICENSED = 0x0231;
}
