/*
 * Predicate that tests whether an OfferNotify row's raw number is the same phone number as the one
 * given, for use in fluent searches.
 */
package fennevio.apps.rootcallblocker.db.objects;

import tiny.lib.misc.collect.fluent.FluentFunctions;
import tiny.lib.phone.contacts.NumberUtils;

public final class OfferNotifyNumberPredicate implements FluentFunctions.Predicate {
	final OfferNotifyTable table;
    final String number;

    public OfferNotifyNumberPredicate(final OfferNotifyTable table, final String number) {
        this.table = table;
        this.number = number;
    }

	@Override
	public final boolean test(final Object o) {
		return matches((OfferNotify) o);
	}
	
	/**
	 * Any exception from the number comparison counts as no match.
	 */
	private boolean matches(final OfferNotify obj) {
        try {
        	return NumberUtils.isSameNumber(obj.rawNumber, number);
        } catch (Exception e) {
        	return false;
        }
    }
    
}
