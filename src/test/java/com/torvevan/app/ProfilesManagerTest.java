/*
 * Checks the static helpers of ProfilesManager: calculationAge, which turns a yyyyMMdd birth date
 * into an age label, and the conversions between miles and meters. Every birth date is built
 * relative to today, so the expected labels hold on any day the test runs.
 */
package com.torvevan.app;

import static com.torvevan.app.ProfilesManager.calculationAge;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

public class ProfilesManagerTest {

    /**
     * BASIC_ISO_DATE formats a LocalDate as yyyyMMdd, for example 2020-01-01 as 20200101, which is
     * the form calculationAge reads.
     */
    private static String dob(LocalDate date) {
        return date.format(DateTimeFormatter.BASIC_ISO_DATE);
    }

    @Test
    public void agesInYearsForParentsMonthsForBabiesAndDueForTheUnborn() {
        LocalDate today = LocalDate.now();
        // An empty second argument gives the short units ("yrs", "mos") and " old" gives the long
        // ones; a parent, or a child of a full year or more, is counted in years.
        assertEquals("34 yrs", calculationAge(dob(today.minusYears(34).minusDays(3)), "", "parent"));
        assertEquals("34 years old", calculationAge(dob(today.minusYears(34).minusDays(3)), " old", "parent"));
        assertEquals("1 yr", calculationAge(dob(today.minusYears(1)), "", ""));
        // One day short of a full year falls back to months, so the label is 11 mos, not 0 or 1
        // yr.
        assertEquals("11 mos", calculationAge(dob(today.minusYears(1).plusDays(1)), "", ""));
        assertEquals("1 month old", calculationAge(dob(today.minusMonths(1).minusDays(3)), " old", ""));
        assertEquals("2 years old", calculationAge(dob(today.minusYears(2).minusMonths(5)), " old", ""));
        // A birth date in the future gives "due", whatever the suffix.
        assertEquals("due", calculationAge(dob(today.plusDays(20)), " old", ""));
        // A null or empty birth date gives an empty label rather than an error.
        assertEquals("", calculationAge(null, "", "parent"));
        assertEquals("", calculationAge("", " old", ""));
    }

    @Test
    public void milesToOneDecimalAndBack() {
        // Results are rounded to one decimal: 961.4 m is about 0.597 mi, so 0.6; 3218.7 m is about
        // 2.00001 mi, so 2.0; null gives 0.
        assertEquals(0.6, ProfilesManager.getMilesFromMeters(961.4), 0);
        assertEquals(2.0, ProfilesManager.getMilesFromMeters(3218.7), 0);
        assertEquals(0, ProfilesManager.getMilesFromMeters(null), 0);
        // The reverse conversion is not rounded: 25 × 1609.344 = 40233.6.
        assertEquals(40233.6, ProfilesManager.getMetersFromMiles(25.0), 1e-9);
    }
}
