/*
 * Checks how RoutePlan turns a point list into navigation cues. path() lays out straight legs of
 * 22 m steps, and cues() prints each cue as shape index, icon and text so a whole sequence is
 * compared as one string. Instructions passed in must be kept as the same list.
 */
package fr.bravetia.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;
import org.osmdroid.util.GeoPoint;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class RoutePlanTest {
    /** A path of 22 m steps: {heading in degrees, steps} pairs. */
    private static List<GeoPoint> path(int[][] legs) {
        List<GeoPoint> points = new ArrayList<>();
        GeoPoint here = new GeoPoint(45.0, 4.0);
        points.add(here);
        for (int[] leg : legs) {
            // Each step appends one point, so legs of 10, 2, 10, 10 and 10 steps give indices 0 to
            // 42.
            for (int i = 0; i < leg[1]; i++) {
                here = here.destinationPoint(22, leg[0]);
                points.add(here);
            }
        }
        return points;
    }

    private static String cues(RoutePlan plan) {
        StringBuilder out = new StringBuilder();
        for (NavigationInstruction cue : plan.instructions) out.append(cue.shapeIndex).append(' ').append(cue.icon).append(' ').append(cue.text).append('\n');
        return out.toString();
    }

    /** A right jog and back within 88 m, a 41° bend that gives no cue, then a 91° left turn. */
    @Test public void derivesCuesAtTurnsSpacedAlongThePath() {
        List<GeoPoint> points = path(new int[][]{{0, 10}, {90, 2}, {0, 10}, {41, 10}, {-50, 10}});
        // The heading changes at points 10, 12, 22 and 32. The expected cues sit at 8, 12, 30 and
        // 34, with none for the 41° bend at 22, and arrival is at the last point, 42.
        assertEquals("0 ↑ Suivez l’itinéraire\n8 ↱ Tournez à droite\n12 ↰ Tournez à gauche\n"
                + "30 ↰ Tournez à gauche\n34 ↰ Tournez à gauche\n42 ⚑ Vous êtes arrivé\n",
                cues(new RoutePlan(points, 0, 0, "racingbike", 1)));
    }

    @Test public void keepsGivenInstructions() {
        List<NavigationInstruction> given = Collections.singletonList(new NavigationInstruction(3, "Tournez à gauche", "↰"));
        // assertSame requires the given list object itself, not a copy.
        assertSame(given, new RoutePlan(path(new int[][]{{0, 10}}), 0, 0, "racingbike", 1, given).instructions);
    }
}
