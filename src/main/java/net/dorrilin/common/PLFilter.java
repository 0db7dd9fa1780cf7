/*
 * Filters a list that mixes section-header objects with filterable items and publishes the result
 * into a PLArrayAdapter. performFiltering always starts from the full base list. It keeps each
 * item where the query matches the start of the item's filter string or the text just after any
 * space in it. Each kept item's section header is inserted once, ahead of the first match in that
 * section. publishResults then clears the adapter and adds the kept rows. The last normalised
 * query is kept for getCurrentConstraint.
 */
package net.dorrilin.common;

import android.widget.Filter;

import java.util.ArrayList;
import java.util.List;

public class PLFilter<H, I extends PLFilter.PLFilterable>
    extends Filter {
    
    // ****************************************************************************
    // Interfaces
    // ****************************************************************************
    
    public static interface PLFilterable {
        /**
         * Text searched by the filter; it is lower-cased and matched at its start or just after
         * any space.
         */
        public abstract String getFilterString();
    }
    
    // ****************************************************************************
    // Constants
    // ****************************************************************************
    
    protected final int HEADER = 0;
    /**
     * Row codes returned by getItemType; rows coded UNKNOWN have no case in performFiltering's
     * switch, so they never appear in a filtered result.
     */
    protected final int ITEM = 1;
    protected final int UNKNOWN = 2;
    
    // ****************************************************************************
    // Fields
    // ****************************************************************************
    
    protected PLArrayAdapter adapter;
    /**
     * Full row list every filtering pass reads from, so a narrow query does not limit the next,
     * broader one.
     */
    protected List          base;
    /**
     * When null, getItemType reports every row as an item, so every row must implement
     * PLFilterable.
     */
    protected Class<H>      headerType;
    protected Class<I>      itemType;
    
    protected String        currentQuery;
    
    // ****************************************************************************
    // Constructors
    // ****************************************************************************
    
    public PLFilter( final PLArrayAdapter adapter, final List items ) {
        // Without header or item types, every row is treated as a filterable item.
        this( adapter, items, null, null );
    }
    
    public PLFilter( final PLArrayAdapter adapter, final List items, final Class<H> headerType, final Class<I> itemType ) {
        this.adapter = adapter;
        this.base = PLUtil.newArrayList( items );
        this.headerType = headerType;
        this.itemType = itemType;
    }
    
    // ****************************************************************************
    // Business Logic
    // ****************************************************************************
    
    @Override
    protected FilterResults performFiltering( final CharSequence constraint ) {
        
        // Perform filtering
        
        List list;
        // Lower-cased and trimmed once; the filter string is lower-cased too but not trimmed, so
        // case never affects a match.
        final String query = constraint.toString().toLowerCase().trim();
        
        this.currentQuery = query;
        // When validateString rejects the query, the whole base list, headers included, is
        // returned unchanged.
        if ( !PLUtil.validateString( query ) ) {
            list = this.base;
        }
        else {
            list = new ArrayList();
            // Most recent header not yet emitted; it is cleared once added, so a header appears
            // only once and a header with no matching items is never added.
            H lastSection = null;
            for ( int i = 0; i < this.base.size(); i++ ) {
                switch ( this.getItemType( i ) ) {
                    case HEADER: {
                        lastSection = (H)this.base.get( i );
                        break;
                    }
                    case ITEM: {
                        final I item = (I)this.base.get( i );
                        final String fStr = item.getFilterString().toLowerCase();
                        
                        // Search path for match
                        
                        int offset = 0;
                        
                        // Word-prefix scan: for "john smith" and query "smi", offset 0 fails,
                        // indexOf finds the space at 4, offset becomes 5, and startsWith at 5
                        // matches.
                        searchLoop:
                        do {
                            if ( fStr.startsWith( query, offset ) ) {
                                // Item path matches query - add to list
                                if ( lastSection != null ) {
                                    // If we matched to an element path and have a section, add it.
                                    list.add( lastSection );
                                    lastSection = null;
                                }
                                list.add( item );
                                break searchLoop;
                            }
                            // When no space follows, indexOf returns -1 and offset becomes 0,
                            // which ends the loop with no match.
                            offset = fStr.indexOf( " ", offset ) + 1;
                        }
                        while ( offset != 0 );
                        
                        break;
                    }
                }
            }
        }
        
        return listResults( list );
    }
    
    /**
     * Clears the adapter even when the results or their values are null, so nullResults() leaves
     * the list empty.
     */
    @Override
    protected void publishResults( final CharSequence constraint, final FilterResults results ) {
                
        /* Perform update of the adapter */
        
        this.adapter._clear();
        
        // Populate view
        if ( results != null && results.values != null ) {
            // Show results
            this.adapter._addAll( (List)results.values );
        }
    }

    protected int getItemType( int index ) {
        final Object obj = this.base.get( index );
        if ( this.headerType == null )
            return ITEM;
        // The header test runs before the item test, so a class matching both headerType and
        // itemType counts as a header.
        if ( this.headerType.isInstance( obj ) )
            return HEADER;
        // With itemType null, any row that is not a header counts as an item.
        if ( this.itemType != null && !this.itemType.isInstance( obj ) )
            return UNKNOWN;
        return ITEM;
    }

    /**
     * Lower-cased, trimmed query from the last filtering pass, or null before the first one.
     */
    public String getCurrentConstraint() {
        return this.currentQuery;
    }
    
    // ****************************************************************************
    // Utility Methods
    // ****************************************************************************
    
    public static FilterResults nullResults() {
        final FilterResults results = new FilterResults();
        // A count of -1 with null values; publishResults treats this as "show nothing".
        results.count = -1;
        results.values = null;
        return results;
    }
    
    public static <T>FilterResults listResults( List<T> list ) {
        final FilterResults results = new FilterResults();
        results.count = list.size();
        results.values = list;
        return results;
    }
}
