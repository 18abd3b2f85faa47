package com.milelix.util;

import java.util.ArrayList;
import java.util.List;

/**
 * The purchases the billing service reports as owned and not yet consumed.
 */
public class Inventory {
	List<Purchase> mPurchases = new ArrayList<Purchase>();

	void addPurchase(Purchase purchase) {
		mPurchases.add(purchase);
	}

	public List<Purchase> getAllPurchases() {
		return mPurchases;
	}
}
