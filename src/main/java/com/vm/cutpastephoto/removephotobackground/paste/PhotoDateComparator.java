/*
 * Orders photo items by date, descending; Long.compare keeps large dates from overflowing as a
 * subtraction could.
 */
package com.vm.cutpastephoto.removephotobackground.paste;

import java.util.Comparator;

/**
 * Newest first.
 */
public class PhotoDateComparator implements Comparator<PhotoItem> {
    @Override
    public int compare(PhotoItem first, PhotoItem second) {
        return Long.compare(second.getDate(), first.getDate());
    }
}
