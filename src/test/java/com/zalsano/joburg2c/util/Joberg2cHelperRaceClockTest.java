/*
 * Pins RaceClock to chosen instants and checks Joberg2cHelper's day arithmetic. It tests which
 * race day a moment falls on, and the start and finish instants of a day, compared as epoch
 * milliseconds.
 */
package com.zalsano.joburg2c.util;

import static org.junit.Assert.assertEquals;

import com.zalsano.joburg2c.RaceClock;

import java.time.ZonedDateTime;

import org.junit.Test;
import org.junit.experimental.categories.Category;

@Category(RaceClock.class)
public class Joberg2cHelperRaceClockTest {

	/**
	 * Gives the epoch milliseconds of a 2016 wall-clock time in RaceClock.SAST, so each
	 * expectation reads as a local time.
	 */
	private static long sast(int month, int day, int hour, int minute) {
		return ZonedDateTime.of(2016, month, day, hour, minute, 0, 0, RaceClock.SAST).toInstant().toEpochMilli();
	}

	@Test
	public void currentDayIsZeroBeforeTheRaceTheLegDuringItAndNineAfter() throws Exception {
		// One minute before 22 April, the first day with race times, the day is still 0.
		RaceClock.set(2016, 4, 21, 23, 59);
		assertEquals(0, Joberg2cHelper.getCurrentDay());
		RaceClock.set(2016, 4, 24, 10, 0);
		assertEquals(3, Joberg2cHelper.getCurrentDay());
		RaceClock.set(2016, 5, 1, 10, 0);
		assertEquals(9, Joberg2cHelper.getCurrentDay());
	}

	@Test
	public void raceTimesAreLocalWithDayZeroAsDayOneAndNoneAfterDayNine() {
		// Day 0 shares the first day's times: 08:00 to 17:00 on 22 April.
		assertEquals(sast(4, 22, 8, 0), Joberg2cHelper.getRaceTime(0, true));
		assertEquals(sast(4, 22, 17, 0), Joberg2cHelper.getRaceTime(0, false));
		// Day 5 starts earlier, at 06:30 on 26 April.
		assertEquals(sast(4, 26, 6, 30), Joberg2cHelper.getRaceTime(5, true));
		assertEquals(sast(4, 26, 17, 0), Joberg2cHelper.getRaceTime(5, false));
		// Day 10 lies past day 9, so both start and finish give -1.
		assertEquals(-1, Joberg2cHelper.getRaceTime(10, true));
		assertEquals(-1, Joberg2cHelper.getRaceTime(10, false));
	}
}
