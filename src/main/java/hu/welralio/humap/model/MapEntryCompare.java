/*
 * Orders map entries by ascending priority, and breaks ties by display name using a locale
 * collator.
 */
package hu.welralio.humap.model;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

public class MapEntryCompare implements Comparator<MapEntry> {
    private Collator collator;
    public MapEntryCompare(Locale locale)
    {
        collator = Collator.getInstance(locale);
        // At primary strength, differences of case and accents are ignored, so "a" and "Á" compare
        // as equal.
        collator.setStrength(Collator.PRIMARY);
    }
    @Override
    public int compare(MapEntry lhs, MapEntry rhs)
    {
        if (lhs.priority < rhs.priority) return -1;
        else if (lhs.priority > rhs.priority) return 1;
        // getName uses the default locale's language, not the locale given to the constructor.
        return collator.compare(lhs.getName(), rhs.getName());
    }
}
