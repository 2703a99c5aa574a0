/*
 * Checks GridVector's line intersection and point projection against small cases worked by hand.
 */
package procam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import vector2d.GridVector;
import vector2d.Vector2D;

class GridVectorTest {

    @Test
    void intersectsLinesAndProjectsPoints() {
        // Read as point and direction, these are the lines y = 100 and x = 300, which meet at
        // (300, 100).
        GridVector corner = GridVector.intersectOf(new GridVector(0, 100), new GridVector(1000, 0),
                new GridVector(300, 700), new GridVector(0, -5));
        assertEquals(300, corner.getX());
        assertEquals(100, corner.getY());
        // Directions (2, 1) and (4, 2) are parallel, so null comes back.
        assertNull(GridVector.intersectOf(new GridVector(0, 0), new GridVector(2, 1),
                new GridVector(0, 5), new GridVector(4, 2)));
        Vector2D projection = new GridVector(3, 4).getProjectionOfPoint(10, 0);
        // (10, 0) on (3, 4): a dot product of 30 over a squared length of 25 gives 1.2 × (3, 4) =
        // (3.6, 4.8).
        assertEquals(3 * 6 / 5.0, projection.getX(), 1e-9);
        assertEquals(4 * 6 / 5.0, projection.getY(), 1e-9);
    }
}
