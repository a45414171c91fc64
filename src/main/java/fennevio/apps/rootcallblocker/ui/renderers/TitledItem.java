/*
 * Exposes a title and a subtitle that TitledItemRenderer displays and searches.
 */
package fennevio.apps.rootcallblocker.ui.renderers;

public interface TitledItem {
	CharSequence getTitle();

	CharSequence getSubtitle();
}
