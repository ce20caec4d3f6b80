/*
 * Checks APSAnalyticsStore on Robolectric's SQLite. Events come back newest first by their created
 * column, and reading stops as soon as the visitor returns false. Rows whose content is not JSON
 * are skipped, and saving a second event with an existing id keeps the first content and adds no
 * row. Dropping an empty list deletes nothing.
 */
package com.solroro.aps;

import static org.junit.Assert.assertEquals;

import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class APSAnalyticsStoreTest {

	private APSAnalyticsStore store;

	@Before
	public void openStore() {
		store = new APSAnalyticsStore(RuntimeEnvironment.getApplication());
	}

	/** Saves an event, created at the given second, as CURRENT_TIMESTAMP counts only seconds. */
	private void save(String id, String second) throws JSONException {
		store.saveEvent(APSAnalyticsEvent.parse("{\"id\":\"" + id + "\",\"event\":\"ti.start\"}"));
		try (SQLiteDatabase db = store.getWritableDatabase()) {
			db.execSQL("UPDATE events SET created = ? WHERE id = ?", new Object[] {"2026-12-15 10:00:" + second, id});
		}
	}

	private List<String> read(int most) {
		List<String> ids = new ArrayList<>();
		// The visitor returns true while fewer than most ids are collected, so read(1) stops right
		// after the first event.
		store.readEvents(event -> {
			ids.add(event.getId());
			return ids.size() < most;
		});
		return ids;
	}

	@Test
	public void savesReadsNewestFirstAndDrops() throws JSONException {
		save("a", "01");
		save("b", "02");
		save("c", "03");
		assertEquals(List.of("c", "b", "a"), read(10));
		store.dropEvents(List.of("a", "c"));
		assertEquals(List.of("b"), read(10));
	}

	@Test
	public void duplicateIdEarlyStopUnreadableRowAndEmptyDrop() throws JSONException {
		save("a", "01");
		// The duplicate id must neither replace the stored "ti.start" content nor add a row; the
		// content and row-count checks below prove both.
		store.saveEvent(APSAnalyticsEvent.parse("{\"id\":\"a\",\"event\":\"other\"}"));
		save("b", "02");
		try (SQLiteDatabase db = store.getWritableDatabase()) {
			// Inserted directly with the newest created value, so that it would come first if
			// unparsable rows were not skipped.
			db.execSQL("INSERT INTO events (id, content, created) VALUES (?, ?, ?)", new Object[] {"bad", "not json", "2026-12-15 10:00:03"});
		}
		List<String> contents = new ArrayList<>();
		// add always returns true, so this visitor never stops early.
		store.readEvents(event -> contents.add(event.toString()));
		assertEquals(List.of("{\"id\":\"b\",\"event\":\"ti.start\"}", "{\"id\":\"a\",\"event\":\"ti.start\"}"), contents);
		// The bad row is the newest, yet read(1) gives b, so a skipped row does not count towards
		// stopping.
		assertEquals(List.of("b"), read(1));
		store.dropEvents(List.of());
		try (SQLiteDatabase db = store.getReadableDatabase()) {
			// Three rows remain after the empty drop: a, b and bad.
			assertEquals(3, DatabaseUtils.queryNumEntries(db, "events"));
		}
	}
}
