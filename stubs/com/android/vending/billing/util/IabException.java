// Stand-in for Google's in-app billing helper (IabException): a failed billing call.
package com.android.vending.billing.util;

public class IabException extends Exception {
	private final IabResult mResult;

	public IabException(IabResult result) {
		super(result.getMessage());
		mResult = result;
	}

	public IabResult getResult() {
		return mResult;
	}
}
