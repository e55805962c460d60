/*
 * Lets the user pick one email address, phone number or postal address of a contact and reports
 * the outcome through NmgDevice.ContactListResultCallback. Display checks the contacts permission,
 * stores the wanted field kind and the host activity in static fields, and launches the system
 * contact picker under CONTACT_LIST_REQUEST. HandleEvent takes the picker's result, looks up the
 * chosen contact and calls ShowContactFields, which lists that contact's values in a dialog.
 * Cancel and failure paths report CANCELLED with 0 and an empty string.
 */
package org.nordemex.NmgSystem;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.widget.ArrayAdapter;

public class NmgContactList
{
	private static final String TAG = "NmgContactList";
	
    /**
     * Set by Display and read later by ShowContactFields and the dialog's item callback, so
     * Display must run first for each pick.
     */
    private static int selectableFieldFlags = 0;
	
	private static final int CONTACT_LIST_RESULT_INVALID = 0;
	private static final int CONTACT_LIST_RESULT_DISPLAYING = 1;
	private static final int CONTACT_LIST_RESULT_CANCELLED = 2;
	private static final int CONTACT_LIST_RESULT_SELECTED = 3;
	
    private static final int CONTACT_LIST_NONE_SELECTABLE = 0x00000000;
    private static final int CONTACT_LIST_EMAIL_SELECTABLE = 0x00000001;
    private static final int CONTACT_LIST_TELEPHONE_SELECTABLE = 0x00000002;
    private static final int CONTACT_LIST_ADDRESS_SELECTABLE = 0x00000003;
    
    private static Activity m_hostActivity = null;

	public static void Display(final Activity hostActivity, int inSelectableFieldFlags)
	{
		// Without READ_CONTACTS the picker is never launched, and the caller gets CANCELLED at
		// once.
		if (!NmgPermissions.QueryPermission(hostActivity, Manifest.permission.READ_CONTACTS))
		{
			NmgDebug.w(TAG, "Display failed: Missing required 'android.permission.READ_CONTACTS' permission.");
			NmgDevice.ContactListResultCallback(CONTACT_LIST_RESULT_CANCELLED, 0, "");
			return;
		}

		try
		{
			Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
			selectableFieldFlags = inSelectableFieldFlags;
			m_hostActivity = hostActivity;
			hostActivity.startActivityForResult(intent, NmgActivityResultCodes.CONTACT_LIST_REQUEST);
		} catch (final Exception e)
		{
			NmgDebug.w(TAG, "Couldn't launch Contact List.", e);
			NmgDevice.ContactListResultCallback(CONTACT_LIST_RESULT_CANCELLED, 0 ,"");
		}
	}
	
    public static void ShowContactFields(final Cursor contactCursor)
    {
		// Reads the display name and id from the cursor's current row, which HandleEvent positions
		// with moveToFirst.
		String contactName = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
	    String contactId = contactCursor.getString(contactCursor.getColumnIndex(ContactsContract.Contacts._ID));
	    Uri baseUri = null;
	    final AlertDialog.Builder	alert;
	    
		// The flags are matched as whole values, not as bits: 1 picks emails, 2 phone numbers and
		// 3 postal addresses. 0 or anything above 3 ends in CANCELLED.
		if(selectableFieldFlags == CONTACT_LIST_EMAIL_SELECTABLE)
			baseUri = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
		else if(selectableFieldFlags == CONTACT_LIST_TELEPHONE_SELECTABLE)
			baseUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI;
		else if(selectableFieldFlags == CONTACT_LIST_ADDRESS_SELECTABLE)
			baseUri = ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI;
		else
		{
			NmgDevice.ContactListResultCallback(CONTACT_LIST_RESULT_CANCELLED, 0 ,"");
			return;
		}
	    
		alert = new AlertDialog.Builder(m_hostActivity, NmgSystem.GetAlertDialogThemeResId());

		alert.setTitle(contactName);
		final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(m_hostActivity, 
			android.R.layout.select_dialog_item);
			
		String select = ContactsContract.Data.CONTACT_ID + " = ?";
		ContentResolver cr = m_hostActivity.getContentResolver();
		// Selects every row of the chosen data kind that belongs to this contact id; the id is
		// bound through the ? placeholder.
		Cursor contactInfoCursor = cr.query(baseUri, 
			null, 
			select, 
			new String[]{contactId}, null);
			
		String data = null;
		boolean bAtLeastOne = false;
		while (contactInfoCursor.moveToNext())
		{
			// data1 is the generic data column, holding the address, the number or the formatted
			// postal address for these three kinds.
			data = contactInfoCursor.getString(contactInfoCursor.getColumnIndex("data1"));
			arrayAdapter.add(data);
			bAtLeastOne = true;
		}
		contactInfoCursor.close();
		    
		// A contact with no value of the chosen kind gets no dialog, only CANCELLED.
		if(bAtLeastOne)
		{
			alert.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int whichButton)
				{
					NmgDevice.ContactListResultCallback(CONTACT_LIST_RESULT_CANCELLED, 0 ,"");
					dialog.dismiss();
				}
			});

			alert.setAdapter(arrayAdapter, new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					// Reports the field kind together with the tapped value, so the caller can
					// tell an email from a phone number.
					NmgDevice.ContactListResultCallback(CONTACT_LIST_RESULT_SELECTED, selectableFieldFlags, arrayAdapter.getItem(which));
				}
			});
			alert.show();
		}
		else
		{
				NmgDevice.ContactListResultCallback(CONTACT_LIST_RESULT_CANCELLED, 0 ,"");
		}
    }
    
    /**
     * requestCodeParam and result are the activity result's request code and result code. Returns
     * true only for a CONTACT_LIST_REQUEST result, so the broadcaster stops there, and false for
     * any other event or request code.
     */
    public static boolean HandleEvent(int typeOfEvent, final Activity activity, Intent contactPickerIntent, Bundle extrasBundle, int requestCodeParam, int result)
    {
    	switch (typeOfEvent)
    	{
    		case NmgActivityEventsBroadcast.EVENT_ON_ACTIVITY_RESULT:
    			if (requestCodeParam == NmgActivityResultCodes.CONTACT_LIST_REQUEST)
    			{
					if (result == Activity.RESULT_OK)
					{
						Uri contactData = contactPickerIntent.getData();
						final Cursor contactCursor = activity.getContentResolver().query(contactData, null, null, null, null);
		                if (contactCursor.moveToFirst())
		                {
                            // DISPLAYING is reported before ShowContactFields checks anything, so
                            // a caller can receive DISPLAYING followed by CANCELLED when the
                            // contact has no matching value.
                            NmgDevice.ContactListResultCallback(CONTACT_LIST_RESULT_DISPLAYING, 0 ,"");
		                	NmgContactList.ShowContactFields(contactCursor);
		                }
		                else
		                {
	                        NmgDevice.ContactListResultCallback(CONTACT_LIST_RESULT_CANCELLED, 0 ,"");
		                }
		                // ShowContactFields has read the name and id before returning, and the
		                // dialog uses only its adapter, so closing the cursor here does not affect
		                // the dialog.
		                contactCursor.close();
					}
					else
					{
                        NmgDevice.ContactListResultCallback(CONTACT_LIST_RESULT_CANCELLED, 0 ,"");
					}
					return true;
    			}
    			break;
    		
    		default:
    			return false;
    	}
    	
    	return false;
    }
}
