package fennevio.apps.rootcallblocker.billing;

import java.lang.reflect.Field;

/** Switches the billing stand-in to paid, as a purchase would; only tests may. */
final class PaidForTests {

	static void setPaid(boolean value) {
		try {
			Field paid = BillingStandIn.class.getDeclaredField("paid");
			paid.setAccessible(true);
			paid.set(null, value);
			Field listener = BillingStandIn.class.getDeclaredField("listener");
			listener.setAccessible(true);
			if (listener.get(null) != null) {
				((BillingStandIn.PurchasesListener) listener.get(null)).onPurchasesUpdated(value);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
