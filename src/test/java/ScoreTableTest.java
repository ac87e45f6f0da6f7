/*
 * Checks ScoreTable by itself on small record stores, once Phone.start has brought up the
 * emulator's in-memory store.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class ScoreTableTest {

	@BeforeClass
	public static void startForTheRecordStores() {
		Phone.start();
	}

	@Test
	public void tiesGoBelowAFullTableDropsItsLastAndALowScoreMissesIt() {
		ScoreTable table = new ScoreTable("T1", 3);
		assertEquals(0, table.getEntryCount());
		table.setName("A", 50);
		table.setName("B", 30);
		table.setName("C", 50);
		assertEquals("A", table.getName(1));
		assertEquals("C", table.getName(2));
		assertEquals("B", table.getName(3));
		// A 30 ties with the last entry of a full table, so it would go below it at rank 4 and
		// therefore misses.
		assertEquals(0, table.rankFor(30));
		table.setName("D", 40);
		assertEquals(3, table.getEntryCount());
		assertEquals("D", table.getName(3));
		assertEquals(40, table.getScore(3));
		table.setName("E", 10);
		// D at 40 pushes B out of the full table, and E at 10 misses it.
		assertEquals("D", table.getName(3));
	}

	@Test
	public void savedTableIsReadBack() {
		ScoreTable table = new ScoreTable("T2", 3);
		table.setName("A", 50);
		table.setName("B", 20);
		table.save();
		ScoreTable read = new ScoreTable("T2", 3);
		assertEquals(2, read.getEntryCount());
		assertEquals("B", read.getName(2));
		assertEquals(20, read.getScore(2));
		// Read back from the record, a 30 fits between A (50) and B (20).
		assertEquals(2, read.rankFor(30));
	}
}
