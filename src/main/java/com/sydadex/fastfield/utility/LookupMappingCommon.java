package com.sydadex.fastfield.utility;

import com.sydadex.fastfield.fieldmodels.LookupField;
import com.sydadex.fastfield.fieldmodels.LookupFieldData;
import com.sydadex.fastfield.model.StringPair;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Detects search and display mappings that feed each other, either inside one lookup or between
 * two lookups.
 */
public class LookupMappingCommon {

    private static final String TAG = "LookupMappingCommon";

    /**
     * Checks for conflicts in the provided list of {@link LookupField}'s with the provided existing mapping.  Comparison is
     * done on search and display mapping pairs.  {@link LookupField} mapping names are added to the return values collection
     * to be display to user
     *
     * @param currentMapping will be used to check the provided mapping list for mapping conflicts
     * @param lookupMappings the list {@link LookupField}'s that will be checked for mapping conflicts
     * @return a set of {@link StringPair}, representing each mapping conflict found
     */
    public static Set<StringPair> ConflictingMappingsExist(LookupField currentMapping, List<LookupField> lookupMappings) {
        Set<StringPair> result = new HashSet<>();
        if (lookupMappings == null || lookupMappings.isEmpty() || currentMapping == null
                || currentMapping.getDisplayMappings() == null) {
            return result;
        }

        // for each item in map list, compare with each item in mappings list, for same possible conflicts
        for (LookupField map : lookupMappings) {
            // Entries without display mappings are skipped, including their check against
            // themselves.
            if (map == null || map.getDisplayMappings() == null || map.getDisplayMappings().isEmpty()) {
                continue;
            }

            // first check that the mapping isn't its own search vs. display conflict
            // For example, a Lookup search '{First Name : a.firstName}, {Last Name : a.lastName}' with
            // a display of '{Full Name : a.firstName}, {Full Name : a.lastName}' causes a conflict
            if(map.getSearchMappings() != null) {
                for (LookupFieldData search : map.getSearchMappings()) {
                    for (LookupFieldData display : map.getDisplayMappings()) {

                        if (search.getFieldKey().equals(display.getFieldKey())) {
                            result.add(new StringPair(map.getMappingName(), map.getMappingName()));
                            Utilities.logInfo(TAG, String.format("ConflictingMappingsExist: Adding lookup mapping conflict for circular ref in single lookup mapping: '%s'", map.getMappingName()));
                        }
                    }
                }
            }

            // next check that there are no search vs. display conflicts between different Lookup mappings, either
            if(currentMapping.getSearchMappings() != null) {
                for (LookupFieldData search : currentMapping.getSearchMappings()) {

                    // skip comparing the current mapping against itself
                    if (map.getMappingName().equals(currentMapping.getMappingName())) {
                        continue;
                    }

                    // True when the other mapping displays a field key that the current mapping
                    // searches on.
                    boolean hasConflictInLocalSearch = map.getDisplayMappings().stream()
                            .anyMatch((mapping) -> mapping.getFieldKey().equals(search.getFieldKey()));

                    if (hasConflictInLocalSearch && map.getSearchMappings() != null) {

                        // within this lookup, has at least one search that matches a submission of a search in the inner lookup
                        // do we also have a submit of search in the innerLookup that is ALSO a search item in the current lookup, i.e. a circular ref?
                        boolean hasCircularRef = false;
                        // contains compares whole LookupFieldData objects, not just field keys as
                        // the checks above do.
                        LookupFieldData circularItem = map.getSearchMappings().stream()
                                .filter(currentMapping.getDisplayMappings()::contains)
                                .findAny().orElse(null);

                        if (circularItem != null) {
                            hasCircularRef = true;
                        }

                        if (hasCircularRef) {
                            result.add(new StringPair(currentMapping.getMappingName(), map.getMappingName()));

                            Utilities.logInfo(TAG, String.format("ConflictingMappingsExist: Adding lookup mapping conflict, hasCircularRef?: %s, conflicting pair: %s - %s",
                                    hasCircularRef, currentMapping.getMappingName(), map.getMappingName()));
                        }
                    }
                }
            }
        }

        return result;
    }
}
