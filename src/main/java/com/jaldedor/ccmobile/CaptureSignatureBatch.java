/*
 * Reuses the whole signing screen and changes only which orders are delivered and what the summary
 * line says. The parent calls GetSummary in onCreate after opening the database, which the totals
 * here need.
 */
package com.jaldedor.ccmobile;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Signature capture for several deliveries at once: started with the extras OrderList and loc,
 * every order in the list is delivered with the one signature and name.
 */
public class CaptureSignatureBatch extends CaptureSignature {

	@Override
	protected String[] GetOrders() {
		// Each entry is delivered by the parent's Done loop, in the caller's order.
		return getIntent().getStringArrayExtra("OrderList");
	}

	@Override
	protected String GetSummary() {
		// Copied into an ArrayList, the type handed to the totals queries. Example: OrderList
		// {"5002","5003"} gives "2 Orders   Pieces: " followed by the summed pieces and weights of
		// those two orders.
		ArrayList<String> orders = new ArrayList<String>(Arrays.asList(GetOrders()));
		return orders.size() + " Orders   Pieces: " + mOpenHelper.GetTotalOrderPackages(db, orders)
				+ "   Weight: " + mOpenHelper.GetTotalOrderWeights(db, orders);
	}
}
