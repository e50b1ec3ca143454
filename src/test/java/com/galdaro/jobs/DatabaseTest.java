/*
 * Tests cover the download table, bookmarks and the metric events provider. The first test writes
 * a download row and a bookmark, then deletes through the manager. It checks that both are gone
 * and that an ISSUEDELETION event is queued carrying the name and date from the row's PubCtx. The
 * second test writes a version-1 database file by hand before the app opens it. It then checks
 * that the file's download rows survive the upgrade and that events can still be stored and read.
 */
package com.galdaro.jobs;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.galdaro.host.AppHost;
import com.galdaro.visor.application.VisorApp;
import com.galdaro.visor.database.BookmarkInfo;
import com.galdaro.visor.database.DBClasses;
import com.galdaro.visor.database.DBWrapper;
import com.galdaro.visor.metric.xml.PubCtx;
import com.galdaro.visor.utils.SharedPreferencesWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** A bookmark and a metric event through DBHelper and database.DBWrapper. */
@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {

	private static String metricJson() {
		// Reads the json column of every event row, with no selection on delivered state, and
		// joins the values in cursor order.
		Cursor c = AppHost.app().getContentResolver().query(DBClasses.EventEntry.CONTENT_URI, new String[] { "json" }, null, null, null);
		StringBuilder json = new StringBuilder();
		while (c.moveToNext()) {
			json.append(c.getString(0));
		}
		c.close();
		return json.toString();
	}

	@Test
	public void deletingAnIssueDropsItsRowAndBookmarkAndQueuesItsDeletionEvent() {
		// Runs whatever the main looper has queued before the test writes its rows.
		shadowOf(Looper.getMainLooper()).idle();
		PubCtx ctx = new PubCtx();
		ctx.setTpu(new PubCtx.Tpu("demo", "1", "La Gaceta del Puerto"));
		ctx.setPub(new PubCtx.Pub("103", null, null, null, "103", "20240117", "Miércoles 17 de enero"));
		ContentValues values = new ContentValues();
		// The deletion event must carry the masthead name and issue date stored in this PubCtx
		// JSON.
		values.put("pubctx", ctx.toJSON().toString());
		values.put("issuepath", new File(AppHost.app().getFilesDir(), "p103").getPath());
		assertTrue(DBWrapper.insertDownload("1_103_Norte", values));
		SharedPreferencesWrapper.updateOrCreateBookmark("1_103_Norte", 4, 2);
		BookmarkInfo bookmark = SharedPreferencesWrapper.getBookmark("1_103_Norte");
		assertEquals(4, bookmark.item_id);
		assertEquals(2, bookmark.vertical_page);

		// Each row is deleted by its own id, whatever the ids' order and whether each has a row
		VisorApp.getManager().deleteDummys(new String[] { "1_999_Sur", "1_103_Norte" });
		Cursor issue = DBWrapper.getDownloadedPubs("1_103_Norte");
		assertEquals(0, issue.getCount());
		issue.close();
		assertNull(SharedPreferencesWrapper.getBookmark("1_103_Norte"));
		String json = metricJson();
		assertTrue(json, json.contains("\"type\":\"ISSUEDELETION\"") && json.contains("\"name\":\"La Gaceta del Puerto\"") && json.contains("\"date\":\"20240117\""));
	}

	@Test
	public void aVersionOneDatabaseIsUpgradedWithItsDownloads() {
		// Created at the app's database path before any DBWrapper call, so the app opens this file
		// instead of making a new one.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(AppHost.app().getDatabasePath("data.db"), null);
		old.execSQL("CREATE TABLE Descargas (_id INTEGER PRIMARY KEY, publicationname TEXT, editionname TEXT, internalId TEXT, "
				+ "publicationdate DATE, issuepath TEXT, coverpath TEXT, downloaddate DATE, read INTEGER)");
		old.execSQL("CREATE TABLE PubDescriptors (_id INTEGER PRIMARY KEY, downloadId TEXT, fileurl TEXT, downloaded INTEGER, fileType INTEGER, precalculatedsize INTEGER)");
		old.execSQL("INSERT INTO Descargas (internalId, publicationname) VALUES ('2_201_Unica', 'Viajes Semanal')");
		// Version 1 marks the file as the old schema, so the first DBWrapper call below upgrades
		// it with its existing row.
		old.setVersion(1);
		old.close();

		DBWrapper.setPublicationLocked("2_201_Unica", true);
		assertTrue(DBWrapper.setDownloadHasUpdate("2_201_Unica"));
		Cursor issue = DBWrapper.getDownloadedPubs("2_201_Unica");
		assertTrue(issue.moveToFirst());
		// Columns are read by position, so these checks depend on the column order of the upgraded
		// download query.
		assertEquals("Viajes Semanal", issue.getString(1));
		assertEquals(1, issue.getInt(6));
		issue.close();
		ContentValues event = new ContentValues();
		event.put("json", "{}");
		// A row with delivered set to 2 is still returned, since metricJson filters on nothing.
		event.put("delivered", 2);
		AppHost.app().getContentResolver().insert(DBClasses.EventEntry.CONTENT_URI, event);
		assertEquals("{}", metricJson());
	}
}
