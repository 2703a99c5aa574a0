/*
 * Checks the file readers and the mill-program rules: cutting paths around copper, placement by
 * calibration points, surface tracking from a height map, and feed scaling. Programs are lists of
 * relative Line moves in pulses, so some tests add the moves up to get absolute positions. Copper,
 * calibration points and the map are static state, set here through static setters.
 */
package procam;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zippyRobotics.zippyTalk.commands.Command;
import com.zippyRobotics.zippyTalk.commands.HomeXY;
import com.zippyRobotics.zippyTalk.commands.Line;
import com.zippyRobotics.zippyTalk.commands.Unit;

import excellon.ExcellonReader;
import excellon.Hole;

import gerber.GerberReader;
import gerber.graphicsobjects.cam.LayerName;

import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javafx.geometry.Point2D;
import javafx.geometry.Point3D;

import model.machineControl.Bit;
import model.machineControl.Constants;
import model.machineControl.MachineControl;
import model.machineControl.Transform;
import model.machineControl.ZMap;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MillRulesTest {

    static final Path SAMPLE = Path.of("src/test/resources/sample");

    static Line line(Command cmd) {
        return (Line) cmd;
    }

    @Test
    void readersReadTheSampleAndInchFiles(@TempDir Path dir) throws Exception {
        List<Shape> copper = GerberReader.read(SAMPLE.resolve("bottom.gbr"));
        assertEquals(6, copper.size());
        Rectangle2D bounds = copper.get(0).getBounds2D();
        // The union starts from the first shape's box, so adding that shape again changes nothing.
        copper.forEach(shape -> bounds.add(shape.getBounds2D()));
        assertEquals(new Rectangle2D.Double(4, 4.1, 22, 13.9).toString(), bounds.toString());
        List<Hole> holes = ExcellonReader.read(SAMPLE.resolve("board.drl"));
        assertEquals(3, holes.size());
        assertEquals(List.of(25.0, 15.0, 1.0), List.of(holes.get(2).getX(), holes.get(2).getY(), holes.get(2).getDiameter()));

        // In format 2.4 inches, X10000 is 1 inch (25.4 mm) and Y5000 is half an inch (12.7 mm).
        // The 2.54 mm circle flashed there therefore starts at 24.13 mm on x and 11.43 mm on y.
        Path inch = Files.writeString(dir.resolve("inch.gbr"), "%FSLAX24Y24*%%MOIN*%%ADD10C,0.1*%D10*X10000Y5000D03*M02*");
        assertEquals(new Rectangle2D.Double(24.13, 11.43, 2.54, 2.54).toString(),
                GerberReader.read(inch).get(0).getBounds2D().toString().replaceAll("(\\.\\d{2})\\d+", "$1"));
    }

    @Test
    void programCutsRoundEachShapeGrownByTheBitAtTheCutDepth() {
        MachineControl.setCopper(LayerName.BOTTOM, List.of(new Ellipse2D.Double(9, 9, 2, 2)));
        for (boolean mirror : new boolean[] {false, true}) {
            double x = 0;
            double y = 0;
            double z = 0;
            // Each command is cast to Line and summed, so x, y and z hold the head's absolute
            // position after every move.
            for (Command cmd : MachineControl.generateMillProgram(LayerName.BOTTOM, Bit.BOT_ISOLATION, mirror)) {
                x += line(cmd).getX();
                y += line(cmd).getY();
                z += line(cmd).getZ();
                if (z < 0) {
                    assertEquals(-400 - 0.1 * 240, z);
                    // While cutting, z is -424 and the head stays 1.4 mm (112 pulses) from the
                    // circle center at (800, 800): the 1 mm radius grown by 0.4 mm. Mirroring
                    // moves the center to x = -800.
                    assertEquals(1.4 * 80, Math.hypot(x - (mirror ? -800 : 800), y - 800), 1.5);
                }
            }
            // Each program ends back at its starting height.
            assertEquals(0, z);
        }
    }

    @Test
    void placementFollowsTheBottomCalibrationPoints() {
        MachineControl.setCopper(LayerName.BOTTOM, List.of(new Rectangle2D.Double(0, 0, 26, 18)));
        Constants.saveCalibrationPoint1BotPrefs(1000, 1000);
        Constants.saveCalibrationPoint2BotPrefs(1000, 9000);
        Constants.saveCalibrationPoint3BotPrefs(3000, 500);
        ArrayList<Command> program = new ArrayList<>(List.of(new Line(Unit.PULSES, 80, 0, -5, 900)));
        List<Command> placed = Transform.transformMillProgram(program, LayerName.BOTTOM);
        assertTrue(placed.get(0) instanceof HomeXY && placed.get(1) instanceof HomeXY);
        // The first move lands at x = 1000, the x of points 1 and 2, and at y = 2580: point 3's
        // 500 plus the 26 mm width at 80 pulses per mm.
        assertEquals(new Point2D(1000, 500 + 26 * 80), new Point2D(line(placed.get(2)).getX(), line(placed.get(2)).getY()));
        // The 80-pulse step along x comes out as -80 along y, while z and feed are unchanged.
        assertEquals(List.of(0.0, -80.0, -5.0, 900.0), List.of(line(placed.get(3)).getX(), line(placed.get(3)).getY(),
                line(placed.get(3)).getZ(), line(placed.get(3)).getFeedRate()));
    }

    @Test
    void trackingFollowsTheMapAndLeavesProgramsWithoutOne() {
        ArrayList<Command> program = new ArrayList<>(List.of(new HomeXY(), new Line(Unit.PULSES, 1000, 0, 0, 900),
                new Line(Unit.PULSES, 0, 0, -50, 900), new HomeXY(), new Line(Unit.PULSES, 0, 1000, 0, 900)));
        // Without a bottom map, the same list comes back.
        assertSame(program, ZMap.addSurfaceTrackingToProgram(program, ZMap.Side.BOTTOM, 300));
        ZMap.setBotMap(new ArrayList<>(List.of(new Point3D(0, 0, 0), new Point3D(1000, 0, 10),
                new Point3D(0, 1000, 0), new Point3D(1000, 1000, 10))));
        List<Command> tracked = ZMap.addSurfaceTrackingToProgram(program, ZMap.Side.BOTTOM, 300);
        // The map rises by 10 between x = 0 and x = 1000, so the 1000-pulse x move gains 10 in z
        // and keeps feed 900.
        assertEquals(List.of(10.0, 900.0), List.of(line(tracked.get(1)).getZ(), line(tracked.get(1)).getFeedRate()));
        // A plunge keeps its z but takes the given 300 feed.
        assertEquals(List.of(-50.0, 300.0), List.of(line(tracked.get(2)).getZ(), line(tracked.get(2)).getFeedRate()));
        // After HomeXY, the move from (0, 0) to (0, 1000) has map height 0 at both ends.
        assertEquals(0, line(tracked.get(4)).getZ());
    }

    @Test
    void feedIsScaledToTheLongestAxis() {
        List<Command> corrected = Transform.correctFeedRate(new ArrayList<>(List.of(
                new Line(Unit.PULSES, 300, -400, 0, 1000), new Line(Unit.PULSES, 0, 0, 0, 1000))));
        // The (300, -400) move is 500 long with 400 as its longest axis, so the feed becomes 1000
        // × 400 / 500 = 800; a move of zero length keeps 1000.
        assertEquals(800, line(corrected.get(0)).getFeedRate(), 1e-9);
        assertEquals(1000, line(corrected.get(1)).getFeedRate());
    }
}
