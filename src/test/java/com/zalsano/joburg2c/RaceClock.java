package com.zalsano.joburg2c;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.function.LongPredicate;

/**
 * Category of the tests that set the wall clock of their JVM, and the way they set it. Maven's
 * race-clock execution (pom.xml) runs them under libfaketime, which reads the start time from the
 * file named by FAKETIME_TIMESTAMP_FILE; that clock then keeps running. The app reads it through
 * System.currentTimeMillis and Calendar.
 */
public final class RaceClock {

	/** The race's time zone; the race-clock execution sets TZ to it. */
	public static final ZoneId SAST = ZoneId.of("Africa/Johannesburg");

	/** 2017-01-01, after every race time. */
	private static final long REAL = 1483228800L;

	private RaceClock() {
	}

	/**
	 * Sets the clock to the given South African time and waits until it shows. libfaketime
	 * restarts its clock only when the file's text changes, so an earlier setting is removed first
	 * and the real clock (past 2016) awaited.
	 */
	public static void set(int year, int month, int day, int hour, int minute) throws Exception {
		String file = System.getenv("FAKETIME_TIMESTAMP_FILE");
		assertNotNull("run by Maven's race-clock execution", file);
		long at = ZonedDateTime.of(year, month, day, hour, minute, 0, 0, SAST).toEpochSecond();
		Path spec = Paths.get(file), next = Paths.get(file + ".new");
		if (Files.deleteIfExists(spec)) await(now -> now > REAL);
		Files.write(next, ("@" + at + "\n").getBytes(StandardCharsets.US_ASCII));
		Files.move(next, spec, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
		await(now -> now >= at && now < at + 60);
	}

	private static void await(LongPredicate clock) throws InterruptedException {
		for (int tries = 0; tries < 250; tries++) {
			if (clock.test(System.currentTimeMillis() / 1000)) return;
			Thread.sleep(20);
		}
		fail("the clock did not change: is libfaketime installed?");
	}
}
