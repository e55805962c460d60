package org.nordemex.NmgSystem;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Vibrator;
import android.provider.ContactsContract;

import java.io.File;
import java.util.*;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The shadow replaces the mail, SMS and contact result callbacks with recorders.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = NmgDeviceTest.ShadowDeviceCallbacks.class)
public class NmgDeviceTest extends LauncherCase
{
	/**
	 * Shared with the static shadow methods. tearDown clears it.
	 */
	static final List<String> s_calls = new ArrayList<>();

	@Implements(NmgDevice.class)
	public static class ShadowDeviceCallbacks
	{
		@Implementation
		protected static void EmailClientResultCallback(int result) { s_calls.add("mail " + result); }

		@Implementation
		protected static void SMSClientResultCallback(int result) { s_calls.add("sms " + result); }

		@Implementation
		protected static void ContactListResultCallback(int result, int kind, String value) { s_calls.add("contact " + result + " " + kind + " " + value); }
	}

	/** The device's contacts: Ann (id 7) with two e-mail addresses. */
	public static class Contacts extends ContentProvider
	{
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder)
		{
			// Paths under /contacts/ answer with the contact itself. The e-mail table returns rows
			// only when the first selection argument is contact id 7.
			boolean contact = uri.getPath().startsWith("/contacts/");
			MatrixCursor c = new MatrixCursor(contact ? new String[] { "display_name", "_id" } : new String[] { "data1" });
			if (contact) c.addRow(new Object[] { "Ann", "7" });
			else if (uri.equals(ContactsContract.CommonDataKinds.Email.CONTENT_URI) && args[0].equals("7")) { c.addRow(new Object[] { "ann@home" }); c.addRow(new Object[] { "ann@work" }); }
			return c;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] args) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
	}

	/**
	 * Each test initialises it with the activity, and tearDown deinitialises it.
	 */
	private final NmgDevice m_device = new NmgDevice();

	@After
	public void tearDown()
	{
		m_device.Deinitialise();
		s_calls.clear();
	}

	private ShadowActivity.IntentForResult started() { return shadowOf(m_activity).getNextStartedActivityForResult(); }

	@Test
	public void deviceStateBatteryAndVibrate()
	{
		m_device.Initialise(m_activity);
		// 1600000000123 ms reads back as 1600000000 s, with the remaining milliseconds dropped.
		shadowOf(m_activity.getPackageManager()).getInternalMutablePackageInfo(m_activity.getPackageName()).firstInstallTime = 1600000000123L;
		assertEquals(1600000000L, m_device.GetAppFirstInstallTime());
		assertFalse(m_device.GetIsDeviceTablet());

		// Level 45 of scale 100 reads as 0.45. Being plugged into USB counts as charging even
		// though the status says discharging.
		m_activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING).putExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_USB));
		// The battery receiver sees the broadcast only once the main looper runs.
		idle();
		assertEquals(0.45f, m_device.GetBatteryLevel(), 1e-6f);
		assertEquals(NmgDevice.BATTERY_STATE_CHARGING, m_device.GetBatteryState());

		m_device.Vibrate();
		// A single vibration lasts 400 ms.
		assertEquals(400, shadowOf((Vibrator)m_activity.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());
	}

	@Test
	public void mailSmsAndBrowserStartTheirIntentsAndReportResults()
	{
		m_device.Initialise(m_activity);
		NmgDevice.DisplayMailClient(m_activity, "to@example.com", "Subject", "Body", "/sdcard/log.txt", "text/plain", "log.txt");
		ShadowActivity.IntentForResult mail = started();
		Intent send = mail.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertArrayEquals(new String[] { "to@example.com" }, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertEquals("Subject", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(Uri.fromFile(new File("/sdcard/log.txt")), send.getParcelableExtra(Intent.EXTRA_STREAM));
		shadowOf(m_activity).receiveResult(mail.intent, Activity.RESULT_OK, null);

		m_device.DisplaySMSClient("5550100", "Hello");
		ShadowActivity.IntentForResult sms = started();
		assertEquals("vnd.android-dir/mms-sms", sms.intent.getType());
		assertEquals("5550100", sms.intent.getStringExtra("address"));
		assertEquals("Hello", sms.intent.getStringExtra("sms_body"));
		shadowOf(m_activity).receiveResult(sms.intent, Activity.RESULT_CANCELED, null);

		// The browser's result triggers no callback: only the mail and SMS results are recorded.
		assertTrue(m_device.DisplayBrowserClient("http://example.com/page"));
		ShadowActivity.IntentForResult browser = started();
		assertEquals(Uri.parse("http://example.com/page"), browser.intent.getData());
		shadowOf(m_activity).receiveResult(browser.intent, Activity.RESULT_OK, null);

		assertEquals(List.of("mail 4", "sms 3"), s_calls);
	}

	@Test
	public void contactListPicksAContactAndOffersItsValues()
	{
		m_device.Initialise(m_activity);
		// Registered under the contacts authority, so the engine's contact and e-mail queries
		// reach Contacts.
		Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
		// Without READ_CONTACTS no picker opens and the list reports cancelled.
		m_device.DisplayContactList(1);
		assertNull(started());

		shadowOf(m_activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
		m_device.DisplayContactList(1);
		ShadowActivity.IntentForResult pick = started();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(m_activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Ann", shadowOf(dialog).getTitle().toString());
		assertEquals(2, dialog.getListView().getAdapter().getCount());
		// Picks the second address, ann@work.
		shadowOf(dialog).clickOnItem(1);

		// A picker closed without a choice reports cancelled.
		m_device.DisplayContactList(1);
		shadowOf(m_activity).receiveResult(started().intent, Activity.RESULT_CANCELED, null);
		// Both cancel cases report 2 with kind 0 and an empty value: once for the missing
		// permission and once for the closed picker.
		assertEquals(List.of("contact 2 0 ", "contact 1 0 ", "contact 3 1 ann@work", "contact 2 0 "), s_calls);
	}
}
