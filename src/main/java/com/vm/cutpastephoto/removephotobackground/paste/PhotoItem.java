/*
 * Plain holder for a photo's file path and its date, a long that PhotoDateComparator sorts newest
 * first.
 */
package com.vm.cutpastephoto.removephotobackground.paste;

public class PhotoItem {
    private String path;
    private long date;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }
}
