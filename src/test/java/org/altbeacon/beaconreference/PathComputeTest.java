/*
 * Checks that getRange measures from the given point to the last point set, not the first.
 * (3,4,12) from the origin gives sqrt(9+16+144)=13, and the range is 0 once the path is cleared.
 */
package org.altbeacon.beaconreference;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class PathComputeTest {
	@Test
	public void rangeIsMeasuredToTheLastPathPointUntilThePathIsCleared() {
		PathCompute path = new PathCompute();
		path.SetPath(new float[] {10, 0, 0});
		path.SetPath(new float[] {3, 4, 12});
		assertEquals(13.0, path.getRange(new float[] {0, 0, 0}), 1e-9);
		path.ClearPath();
		assertEquals(0.0, path.getRange(new float[] {0, 0, 0}), 0);
	}
}
