package com.calvabex.iap;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases that the billing service reports as owned, by product id.
 */
public class Inventory {
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	void addPurchase(Purchase p) {
		// A later purchase of the same product replaces the earlier one.
		mPurchaseMap.put(p.getSku(), p);
	}
}
