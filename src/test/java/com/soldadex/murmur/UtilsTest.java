/*
 * Utils is checked here through fixed inputs and the exact strings it must give back. The distance
 * test places the device with AppTest.fix before each group of calls.
 */
package com.soldadex.murmur;

import static org.junit.Assert.assertEquals;

import com.soldadex.utils.Utils;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The count labels, distances and list joins that every feed row rests on. */
@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

	@Test
	public void countsAreLabelledInThousandsAndTenThousands() {
		assertEquals("999", Utils.getDisplayNo(999));
		assertEquals("1千", Utils.getDisplayNo(1000));
		// 9999 gives 9千, not 10千, so the thousands are cut off rather than rounded.
		assertEquals("9千", Utils.getDisplayNo(9999));
		assertEquals("1万", Utils.getDisplayNo(10000));
		assertEquals("12万", Utils.getDisplayNo(123456));
	}

	@Test
	public void distanceIsEmptyWithoutBothPointsAndInMetresOrKilometres() {
		// When either end is 0,0, the distance comes back empty instead of a number.
		AppTest.fix(0, 0);
		assertEquals("", Utils.calDistance(39.9930, 116.3379));
		AppTest.fix(39.9926, 116.3379);
		assertEquals("", Utils.calDistance(0, 0));
		// A 0.0004° latitude step is about 44 m. Below a kilometre the result is whole metres.
		assertEquals("44m", Utils.calDistance(39.9930, 116.3379));
		// A 0.0592° step is about 6.58 km. That is within the 10 m tolerance of 6573 below, and it
		// is shown as km to one decimal.
		assertEquals("6.6km", Utils.calDistance(39.9334, 116.3379));
		assertEquals(6573, Utils.getDist(39.9334, 116.3379), 10);
	}

	@Test
	public void joinKeepsTheOrderAndTakesANullFirstList() throws Exception {
		// A null first list gives the second list's items unchanged.
		assertEquals("[1,2]", Utils.joinJSONArray(null, new JSONArray("[1,2]")).toString());
		assertEquals("[1,2,3]", Utils.joinJSONArray(new JSONArray("[1]"), new JSONArray("[2,3]")).toString());
	}
}
