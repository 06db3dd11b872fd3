/*
 * Maps each of three pages to a display name and a numeric index, with lookups in both directions
 * that throw IllegalStateException when nothing matches.
 */
package com.elradex.wallpapersbase;

public enum Page {
    NEW("New", 0),
    TOP("Top", 1),
    FAVORITES("Favorites", 2);
    private final String name;
    private final int page;
    Page(String name, int page) {
        this.name = name;
        this.page = page;
    }

    /**
     * Matching ignores case, so "top" and "TOP" both give TOP; a null name never matches and ends
     * in the exception.
     */
    public static Page getPageFromName(String name) {
        for (Page p : values()) {
            if (p.getName().equalsIgnoreCase(name))
                return p;
        }
        throw new IllegalStateException("can not find name");
    }

    /**
     * For example, 2 gives FAVORITES, and any number outside 0 to 2 throws.
     */
    public static Page getPageFromNumber(int number) {
        for (Page p : values()) {
            if (p.getPage() == number)
                return p;
        }
        throw new IllegalStateException("can not find name");
    }

    public String getName() {
        return name;
    }

    public int getPage() {
        return page;
    }
}
