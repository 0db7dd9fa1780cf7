/*
 * Builds the rows used by OrganizationRecyclerViewAdapter, each pairing a RowType with the data
 * that row type carries: header text, an Organization for status or organization rows, or an
 * AllStatusRow holding three status strings. Callers create rows through the static factories, and
 * statusRows turns a whole list of organizations into status rows in the same order.
 */
package net.dorrilin.common;

import java.util.ArrayList;
import java.util.List;

import net.dorrilin.common.model.Organization;
import net.dorrilin.common.util.RecyclerViewRow;

public class OrganizationAdapterRow extends RecyclerViewRow<OrganizationRecyclerViewAdapter.RowType> {

    /**
     * Protected, so rows come from the factories below, which keep each type paired with the right
     * kind of data.
     */
    protected OrganizationAdapterRow(OrganizationRecyclerViewAdapter.RowType type, Object data) {
        super(type, data);
    }

    public static OrganizationAdapterRow headerRow(CharSequence string) {
        return new OrganizationAdapterRow(OrganizationRecyclerViewAdapter.RowType.HEADER, string);
    }

    public static OrganizationAdapterRow statusRow(Organization org) {
        return new OrganizationAdapterRow(OrganizationRecyclerViewAdapter.RowType.ORG_STATUS, org);
    }

    public static OrganizationAdapterRow organizationRow(Organization org) {
        return new OrganizationAdapterRow(OrganizationRecyclerViewAdapter.RowType.ORGANIZATION, org);
    }

    /**
     * The three strings are wrapped together in one AllStatusRow object, which becomes the row's
     * data.
     */
    public static OrganizationAdapterRow allStatusRow(String status, String statusDescription, String statusStartTime) {
        return new OrganizationAdapterRow(OrganizationRecyclerViewAdapter.RowType.ALL_STATUS,
                new AllStatusRow(status, statusDescription, statusStartTime));
    }

    /**
     * One status row per organization in iteration order; an empty list gives an empty result, and
     * a null list throws NullPointerException in the loop.
     */
    public static List<OrganizationAdapterRow> statusRows(List<Organization> organizations) {

        List<OrganizationAdapterRow> rows = new ArrayList<>();
        for (Organization org : organizations) {
            rows.add(statusRow(org));
        }

        return rows;
    }
}
