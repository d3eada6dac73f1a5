/*
 * Fills a caller-supplied ListView with email rows from the Contacts provider, loaded in the
 * background through the support LoaderManager. The constructor attaches an empty
 * SimpleCursorAdapter and starts loader 0 with this object as its callbacks. onCreateLoader builds
 * the query, onLoadFinished swaps the result into the adapter, and onLoaderReset detaches it.
 * getContactEmail turns a clicked position back into an address by reading the adapter's current
 * cursor.
 */
package co.talletix.android.internal.widgets;

import android.annotation.SuppressLint;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.widget.AdapterView;
import android.widget.ListView;

import co.talletix.android.sdk.R;

public class ContactPicker implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * The single quotes are part of the text itself, not SQL quoting, because the value reaches
     * the query only as a bound argument.
     */
    private String mSearchString =  "'a'";
    private String[] mSelectionArgs = { mSearchString };
    /**
     * Chosen once, when the class loads: the primary display name column on Honeycomb and later,
     * otherwise the older display name column. The order of these columns must match TO_IDS.
     */
    private static final String[] FROM_COLUMNS = {
        Build.VERSION.SDK_INT
                >= Build.VERSION_CODES.HONEYCOMB ?
                ContactsContract.Contacts.DISPLAY_NAME_PRIMARY :
                ContactsContract.Contacts.DISPLAY_NAME,
                CommonDataKinds.Email.ADDRESS
    };

    /**
     * Parallel to FROM_COLUMNS, so the name goes to text1 and the address to text2 in
     * contact_list_item.
     */
    private static final int[] TO_IDS = {
            android.R.id.text1, android.R.id.text2
    };
    
    @SuppressLint("InlinedApi")
	private static final String SELECTION =
            Email.DATA + " NOT LIKE ?";

    private SimpleCursorAdapter mCursorAdapter;
    ListView mContactsList;
    Uri mContactUri;
    private FragmentActivity _activity;

    /**
     * Email._ID is included because a cursor adapter needs an _id column in the rows it binds.
     */
    String[] PROJECTION = new String[] {
    	    Email._ID,
    	    Email.DISPLAY_NAME,
    	    Email.PHOTO_ID,
    	    Email.DATA,
    	    Email.CONTACT_ID
    	   };

	public ContactPicker(FragmentActivity activity, ListView listView) {
        _activity = activity;
        mContactsList =  listView;

        mCursorAdapter = new SimpleCursorAdapter(
                activity,
                R.layout.contact_list_item, 
                null, // No cursor yet; it is swapped in once loaded.
                FROM_COLUMNS, // Array of cursor columns to bind to.
                TO_IDS, // Parallel array of which template objects to bind to those
                        // columns.
                0); // Flags (usually none are needed).
        // The adapter is attached before the loader starts, so the first onLoadFinished has an
        // adapter to swap its cursor into.
        mContactsList.setAdapter(mCursorAdapter);

        // Initializes the loader framework
        _activity.getSupportLoaderManager().initLoader(0, null, ContactPicker.this);
        

    }


	public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
        // Wraps the text in wildcards. With the default mSearchString the pattern is %'a'%, so
        // SELECTION drops every row whose address holds a quote, the letter a and a quote in a
        // row. All other rows come back sorted by display name.
        mSelectionArgs[0] = "%" + mSearchString + "%";

        return new CursorLoader(
            _activity,  // Context
        	Email.CONTENT_URI, // URI
            PROJECTION,                // Projection
            SELECTION,                           // Selection
            mSelectionArgs,                           // Selection args
            Email.DISPLAY_NAME + " ASC"); // Sort order
	}

	public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference before the loader releases its cursor. swapCursor does not
        // close the old cursor, because the loader owns it.
        mCursorAdapter.swapCursor(null);
	}

	public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
        mCursorAdapter.swapCursor(c);
	}


	public void setListener(AdapterView.OnItemClickListener onItemClickListener) {
	    mContactsList.setOnItemClickListener(onItemClickListener);
	}


	/**
	 * Returns the address at a list position, or an empty string when the cursor cannot move
	 * there. The cursor must already be loaded, since it is used without a null check.
	 */
	public String getContactEmail(int position) {
	    Cursor cur = mCursorAdapter.getCursor();
        String contactEmail = "";
	    if (cur.moveToPosition(position)) {
            contactEmail = cur.getString(cur.getColumnIndex(Email.DATA));
	    }
		return contactEmail ;
	}
	
	

}
