/*
 * Exercises FMHistoryBarcodeManager, the scan history store, under Robolectric. Records go in
 * through insertRecord and are matched by their code. They come back newest first from
 * getHistories and are removed by file name or all at once, while saveToCache and
 * getBitmapFromCache keep one picture per file name. The first test inserts through a new instance
 * but reads through getInstance, so it expects both to see the same history.
 */
package com.albetra.mine.history;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.albetra.entity.FMHistoryBarcodeEntity;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The scan history the capture, compare and history screens share. */
@RunWith(RobolectricTestRunner.class)
public class FMHistoryBarcodeManagerTest {

	/**
	 * Builds an entity with id 0, the given code, name, file and date, -1 and empty strings
	 * elsewhere; the tests read the code back as getTypeDetail and the name as getDisplayContent.
	 */
	private static FMHistoryBarcodeEntity entry(String code, String name, String file, String date) {
		return new FMHistoryBarcodeEntity(0, code, name, "", file, date, -1, "", "", "", "");
	}

	@Test
	public void newestFirstAndARescanReplacesTheOldRecord() {
		FMHistoryBarcodeManager manager = new FMHistoryBarcodeManager();
		manager.insertRecord(entry("6901", "", "f1", manager.getCurTime()));
		manager.insertRecord(entry("6902", "", "f2", manager.getCurTime()));
		// the compare page saves the same code again, with its name and no date
		manager.insertRecord(entry("6901", "牛奶", "f1", ""));

		List<FMHistoryBarcodeEntity> list = FMHistoryBarcodeManager.getInstance().getHistories();
		// Inserting code 6901 again replaces its record instead of adding a third, so two remain.
		assertEquals(2, list.size());
		// The replaced record moves to the front and takes the new name.
		assertEquals("6901", list.get(0).getTypeDetail());
		assertEquals("牛奶", list.get(0).getDisplayContent());
		// The last insert passed an empty date, yet the record still carries a date and time in
		// the year年month月day日 hour:minute form.
		assertTrue(list.get(0).getDate().matches("\\d{4}年\\d{2}月\\d{2}日 \\d{2}:\\d{2}"));
		assertEquals("6902", list.get(1).getTypeDetail());
	}

	@Test
	public void deleteTakesRecordsAndPictureOfTheGivenFiles() {
		FMHistoryBarcodeManager manager = FMHistoryBarcodeManager.getInstance();
		// The picture's key "f1" matches the first record's file, so deleting that file must also
		// drop the picture.
		manager.saveToCache("f1", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), true);
		manager.insertRecord(entry("6901", "a", "f1", "2015年06月01日 08:30"));
		manager.insertRecord(entry("6902", "b", "f2", "2015年06月01日 08:31"));
		manager.insertRecord(entry("6903", "c", "f3", "2015年06月01日 08:32"));
		assertNotNull(manager.getBitmapFromCache("f1"));

		manager.deleteRecord(Arrays.asList("f1", "f3"));
		List<FMHistoryBarcodeEntity> list = manager.getHistories();
		assertEquals(1, list.size());
		assertEquals("6902", list.get(0).getTypeDetail());
		assertNull(manager.getBitmapFromCache("f1"));

		manager.doClearHistories();
		assertTrue(manager.getHistories().isEmpty());
	}

	@Test
	public void aPictureIsKeptUnlessOverwritten() {
		FMHistoryBarcodeManager manager = FMHistoryBarcodeManager.getInstance();
		manager.saveToCache("p", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), true);
		// Saving with false must leave the 4-pixel bitmap in place; saving with true then replaces
		// it with the 8-pixel one, which must not be recycled.
		manager.saveToCache("p", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), false);
		assertEquals(4, manager.getBitmapFromCache("p").getWidth());
		manager.saveToCache("p", Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888), true);
		assertEquals(8, manager.getBitmapFromCache("p").getWidth());
		assertFalse(manager.getBitmapFromCache("p").isRecycled());
	}
}
