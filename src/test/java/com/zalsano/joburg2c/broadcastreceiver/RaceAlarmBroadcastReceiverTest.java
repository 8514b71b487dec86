/*
 * Checks getRaceStatus at the edges of day 3's leg: the start millisecond already counts as
 * during, and the finish millisecond as after.
 */
package com.zalsano.joburg2c.broadcastreceiver;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RaceAlarmBroadcastReceiverTest {

	private static final int BEFORE = 0, DURING = 1, AFTER = 2, COMPLETED = 3;

	@Test
	public void legRunsFromItsStartUntilJustBeforeItsFinishAndDaysWithoutTimesAreCompleted() {
		// 07:00 SAST is 05:00 UTC, and the finish comes 10 hours, 36,000,000 ms, later.
		long start = 1461474000000L, finish = 1461510000000L; // day 3: 07:00 to 17:00 SAST
		assertEquals(BEFORE, RaceAlarmBroadcastReceiver.getRaceStatus(start, finish, start - 1));
		assertEquals(DURING, RaceAlarmBroadcastReceiver.getRaceStatus(start, finish, start));
		assertEquals(DURING, RaceAlarmBroadcastReceiver.getRaceStatus(start, finish, finish - 1));
		assertEquals(AFTER, RaceAlarmBroadcastReceiver.getRaceStatus(start, finish, finish));
		// Start and finish of -1 mark a day without times, which counts as completed whatever the
		// current time.
		assertEquals(COMPLETED, RaceAlarmBroadcastReceiver.getRaceStatus(-1, -1, start));
	}
}
