/*
 * Checks that the unlocked-world count ProgressStore keeps in record 1 of the EscapeData store is
 * read back from an existing record and saved as it grows, up to seven.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class ProgressStoreTest {
	private static byte[] saved() throws Exception {
		RecordStore store = RecordStore.openRecordStore("EscapeData", false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		return record;
	}

	@Test
	public void unlockedCountIsReadBackAndSavedUpToSeven() throws Exception {
		// The emulator must be running before RecordStore is used.
		Phone.start();
		// The count an earlier run saved
		RecordStore store = RecordStore.openRecordStore("EscapeData", true);
		store.addRecord(new byte[] { 0, 3 }, 0, 2);
		store.closeRecordStore();
		assertEquals(3, ProgressStore.getWorldNames().length);

		ProgressStore.unlockWorld(2);
		assertEquals("a world behind the count unlocks nothing", 3, ProgressStore.getWorldNames().length);
		ProgressStore.unlockWorld(3);
		assertEquals(4, ProgressStore.getWorldImages().length);
		// The count is saved as the second byte of a two-byte record, so unlocking world 3 from a
		// count of 3 stores {0, 4}.
		assertArrayEquals(new byte[] { 0, 4 }, saved());

		for (int world = 5; world <= 9; world++)
			ProgressStore.unlockWorld(world);
		assertEquals(6, ProgressStore.getWorldNames().length);
		ProgressStore.unlockWorld(6);
		ProgressStore.unlockWorld(7);
		assertEquals(7, ProgressStore.getWorldNames().length);
		assertArrayEquals(new byte[] { 0, 7 }, saved());
	}
}
