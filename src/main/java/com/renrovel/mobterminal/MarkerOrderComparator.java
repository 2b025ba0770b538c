package com.renrovel.mobterminal;

import com.renrovel.mobterminal.MapModels.MapItem;

import java.util.Comparator;

final class MarkerOrderComparator implements Comparator<MapItem> {
    final page1_activity activity;

    MarkerOrderComparator(page1_activity p) {
        this.activity = p;
    }

    // Items with an address come first, ordered by address; the rest are ordered by key.
    @Override
    public final int compare(MapItem first, MapItem second) {
        // Items with an address come first by address; the rest fall back to key order.
        // An empty address sorts after a non-empty one; when both are empty, keys decide, so
        // blanks keep a stable key order at the end.
        return (first.address.equals("") || second.address.equals(""))
                ? first.address.equals("") && !second.address.equals("") ? 1
                : first.address.equals("") || !second.address.equals("") ? first.key.compareTo(second.key)
                : -1
                : first.address.compareTo(second.address);
    }
}
