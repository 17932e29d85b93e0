/*
 * Sorts DIDL objects in place, either by title or by original track number. Title order compares
 * the strings that CharacterParser.getSpelling returns for each title, ignoring case. Track order
 * puts entries without a number last. A null or empty list is left untouched.
 */
package com.renridor.dlna.util;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.fourthline.cling.support.model.DIDLObject;

public class ContentTitleSort
{
    public static void sort( List<DIDLObject> list ) {
        if (list == null || list.size() == 0) {
            return;
        }
        Collections.sort(list, new Comparator<DIDLObject>() {
            public int compare(DIDLObject lhs, DIDLObject rhs) {
                String l = CharacterParser.getSpelling(lhs.getTitle());
                String r = CharacterParser.getSpelling(rhs.getTitle());
                return l.compareToIgnoreCase(r);
            }
        });
    }

    public static void sortByTrack ( List<DIDLObject> list )
    {
        if (list == null || list.size() == 0) {
            return;
        }
        Collections.sort(list, new Comparator<DIDLObject>() {
            public int compare(DIDLObject lhs, DIDLObject rhs) {
                // Objects without an original track number, which many servers leave out, go after
                // the numbered ones.
                Integer l = lhs.getFirstPropertyValue(DIDLObject.Property.UPNP.ORIGINAL_TRACK_NUMBER.class);
                Integer r = rhs.getFirstPropertyValue(DIDLObject.Property.UPNP.ORIGINAL_TRACK_NUMBER.class);
                if (l == null || r == null) {
                    // Example: l null and r 5 gives 1 - 0 = 1, so lhs goes after rhs; both null
                    // gives 0, so they stay in relative order, because Collections.sort is stable.
                    return (l == null ? 1 : 0) - (r == null ? 1 : 0);
                }
                return l.compareTo(r);
            }
        });
    }
}
