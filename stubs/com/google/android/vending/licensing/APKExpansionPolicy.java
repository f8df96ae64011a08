// Stand-in for Google Play licensing (LVL): the policy holding the expansion files' URLs; the refusing server gives none.
package com.google.android.vending.licensing;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

public class APKExpansionPolicy implements Policy {
	private final List<String[]> expansionFiles = new ArrayList<String[]>();

	public APKExpansionPolicy(Context context, AESObfuscator obfuscator) {
	}

	public int getExpansionURLCount() {
		return expansionFiles.size();
	}

	public String getExpansionURL(int index) {
		return expansionFiles.get(index)[0];
	}

	public String getExpansionFileName(int index) {
		return expansionFiles.get(index)[1];
	}
}
