package net.dorrilin.common.model;

/**
 * The id, name and organization shared by the content sources (calendars, feeds, links, menus and
 * media).
 */
public interface BasicInfo {

    /**
     * The id identifies the source within its own kind.
     */
    int getId();

    String getName();

    /**
     * The organization that this content source belongs to.
     */
    Organization getOrganization();
}
