package com.zalberex.bsymail.adapter;

import java.util.Comparator;

/**
 * Descending order based on natural order
 */
class DescOrder implements Comparator<Integer> {

    @Override
    public int compare(Integer lhs, Integer rhs) {
        // Negating the comparison puts larger integers first, so the set orders descending.
        return -lhs.compareTo(rhs);
    }
}
