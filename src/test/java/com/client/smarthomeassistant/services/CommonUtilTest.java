/*
 * Checks CommonUtil's helpers directly, without an activity. Get_TimeStampt turns ISO-8601 server
 * times into epoch milliseconds, and Get_Start_From_Now builds history start times that it can
 * read back. Event_List turns a run of state intervals into per-state colours and a single stacked
 * bar of durations.
 */
package com.client.smarthomeassistant.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.client.smarthomeassistant.mikephil.charting.data.BarEntry;

import java.time.Instant;
import java.util.List;

import org.junit.Test;

/** The rules under the detail screen: server times, history starts, and the events bar's spans and colours. */
public class CommonUtilTest {
    @Test
    public void parsesServerTimesAndHistoryStarts() {
        // Fractional seconds past milliseconds are cut (.123456 becomes .123), and the +02:00
        // offset moves 18:00 to 16:00 UTC; null and unparsable input both give 0.
        assertEquals(Instant.parse("2026-12-16T18:00:00.123Z").toEpochMilli(), CommonUtil.Get_TimeStampt("2026-12-16T18:00:00.123456+00:00"));
        assertEquals(Instant.parse("2026-12-16T16:00:00Z").toEpochMilli(), CommonUtil.Get_TimeStampt("2026-12-16T18:00:00+02:00"));
        assertEquals(0, CommonUtil.Get_TimeStampt(null));
        assertEquals(0, CommonUtil.Get_TimeStampt("yesterday"));
        long now = System.currentTimeMillis();
        // "96h" and a bare "256" are both read as hours back from now; the 2 s tolerance covers
        // time spent between the calls.
        assertEquals(now - 96 * 3600000L, CommonUtil.Get_TimeStampt(CommonUtil.Get_Start_From_Now("96h")), 2000);
        assertEquals(now - 256 * 3600000L, CommonUtil.Get_TimeStampt(CommonUtil.Get_Start_From_Now("256")), 2000);
    }

    @Test
    public void eventSpansAreMinutesColouredByState() {
        CommonUtil.Event_List l = new CommonUtil.Event_List();
        String[] states = {"on", "off", "heat", "Armed_Away", "on", "armed_away", "pending"};
        // Each event starts where the previous one ended; index 4 passes explicit black, and the
        // others pass -1, leaving the colour to Set_Colors.
        long[] ends = {60000, 180000, 210000, 330000, 390000, 450000, 510000};
        for (int i = 0; i < states.length; i++)
            l.Add_Event(i == 0 ? 0 : ends[i - 1], ends[i], states[i], states[i], i == 4 ? 0xFF000000 : -1);
        l.Set_Colors();
        int on = 0xFFFFD54F, off = 0xFFBDBDBD, p0 = 0xFF64B5F6, p1 = 0xFF81C784;
        // "heat" takes the on colour, and the two spellings of armed_away share p0, so state
        // matching ignores case; the remaining states get p0 and p1 in order of first appearance.
        assertEquals(List.of(on, off, on, p0, 0xFF000000, p0, p1), l.Get_Colors());
        List<BarEntry> bars = l.Build_Values();
        assertEquals(1, bars.size());
        // Durations in minutes: 60000 ms gives 1, 120000 gives 2 and 30000 gives 0.5, all stacked
        // in one BarEntry.
        assertArrayEquals(new float[]{1, 2, 0.5f, 2, 1, 1, 1}, bars.get(0).Vals, 1e-6f);
    }
}
