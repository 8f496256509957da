/*
 * Tests that SuezXLogger writes only while its switch is on, and in the format its LogTypes
 * setting selects. The switch and type are static, so reset restores the switch to off and the
 * type to Default after each test, for the tests that run after it.
 */
package io.obtetix.suezx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class SuezXLoggerTest
{
	@After
	public void reset()
	{
		SuezXLogger.setLogSwitch(false);
		SuezXLogger.setLogTypes(SuezXLogger.LogTypes.Default);
	}

	private static List<String> logged()
	{
		// Only the messages logged under SuezXLogger.TAG are kept, whatever tag the caller passed.
		return ShadowLog.getLogsForTag(SuezXLogger.TAG).stream().map(item -> item.msg).collect(Collectors.toList());
	}

	@Test
	public void logsOnlyWhenSwitchedOnInTheChosenType()
	{
		SuezXLogger.createLog(SuezXLogger.LogLevels.Info, "Tag", "off", "");
		// With the switch off, nothing is logged at any level.
		assertTrue(logged().isEmpty());

		SuezXLogger.setLogSwitch(true);
		SuezXLogger.createLog(SuezXLogger.LogLevels.Info, "Tag", "load", "timeout");
		SuezXLogger.setLogTypes(SuezXLogger.LogTypes.Detail);
		SuezXLogger.createLog(SuezXLogger.LogLevels.Error, "Tag", "load", "timeout");
		SuezXLogger.setLogTypes(SuezXLogger.LogTypes.None);
		SuezXLogger.createLog(SuezXLogger.LogLevels.Warn, "Tag", "none", "none");

		// Default writes "tag: message", Detail appends " | " and the detail, and None writes
		// nothing. The level never appears in the message text.
		assertEquals(List.of("Tag: load", "Tag: load | timeout"), logged());
	}
}
