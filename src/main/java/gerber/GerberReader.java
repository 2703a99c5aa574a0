/*
 * Turns a Gerber layer into shapes in mm in one pass over its asterisk-separated words. Units,
 * coordinate divisor, aperture table, selected aperture, current point, last D code and any open
 * region are kept as state. Each coordinate word becomes a stroked line, a flashed circle or
 * rectangle, or an edge of a region.
 */
package gerber;

import java.awt.BasicStroke;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the copper of a Gerber (RS-274X) layer as shapes in mm: FS and MO,
 * circle and rectangle apertures, D01 draws, D02 moves, D03 flashes and
 * G36/G37 regions.
 */
public class GerberReader {

    private static final Pattern APERTURE = Pattern.compile("ADD(\\d+)([CR]),([\\d.]+)(?:X([\\d.]+))?.*");
    /**
     * Every part is optional, so this also matches an empty word or a bare D code; the caller also
     * requires an X or a Y.
     */
    private static final Pattern OPERATION = Pattern.compile("(?:G0?1)?(?:X([-+]?\\d+))?(?:Y([-+]?\\d+))?(?:D0?([123]))?");

    public static ArrayList<Shape> read(Path file) throws IOException {
        ArrayList<Shape> copper = new ArrayList<>();
        Map<Integer, double[]> apertures = new HashMap<>();
        double[] aperture = null;
        double scale = 1;
        double divisor = 1e4;
        double x = 0;
        double y = 0;
        int operation = 2;
        Path2D region = null;
        // Removing % and all whitespace joins extended commands and data blocks, so %FSLAX24Y24*%
        // becomes the word FSLAX24Y24.
        for (String word : Files.readString(file).replaceAll("[%\\s]", "").split("\\*")) {
            Matcher ad = APERTURE.matcher(word);
            Matcher xy = OPERATION.matcher(word);
            if (word.startsWith("FS")) {
                // Reads the digit two places after X, the decimal count: for FSLAX24Y24 it reads
                // 4, so the divisor is 10^4 and X150000 means 15.
                divisor = Math.pow(10, word.charAt(word.indexOf('X') + 2) - '0');
            } else if (word.startsWith("MO")) {
                scale = word.equals("MOIN") ? 25.4 : 1;
            } else if (ad.matches()) {
                // Sizes are scaled by the unit in effect when the AD word is read, so MO must come
                // before AD for inch apertures to end up in mm.
                double width = Double.parseDouble(ad.group(3)) * scale;
                double height = ad.group(4) == null ? width : Double.parseDouble(ad.group(4)) * scale;
                apertures.put(Integer.valueOf(ad.group(1)),
                        new double[] {width, height, ad.group(2).equals("C") ? 1 : 0});
            } else if (word.equals("G36")) {
                region = new Path2D.Double();
            } else if (word.equals("G37")) {
                region.closePath();
                copper.add(region);
                region = null;
            } else if (word.matches("(G54)?D[1-9]\\d+")) {
                // Needs at least two digits with no leading zero, so D10 and above select an
                // aperture while D01 to D03 fall through to the coordinate case.
                aperture = apertures.get(Integer.valueOf(word.substring(word.indexOf('D') + 1)));
            } else if (xy.matches() && (xy.group(1) != null || xy.group(2) != null)) {
                double newX = xy.group(1) == null ? x : Long.parseLong(xy.group(1)) / divisor * scale;
                double newY = xy.group(2) == null ? y : Long.parseLong(xy.group(2)) / divisor * scale;
                // D codes are modal: a coordinate word without one repeats the last, which starts
                // as a move (2).
                operation = xy.group(3) == null ? operation : Integer.parseInt(xy.group(3));
                if (region != null && operation == 2) {
                    region.moveTo(newX, newY);
                } else if (region != null) {
                    region.lineTo(newX, newY);
                } else if (operation == 1) {
                    copper.add(new BasicStroke((float) aperture[0], BasicStroke.CAP_ROUND,
                            BasicStroke.JOIN_ROUND).createStrokedShape(new Line2D.Double(x, y, newX, newY)));
                } else if (operation == 3) {
                    // The frame centres the flash on the new point: a 0.5 mm circle at (10, 20)
                    // gets frame (9.75, 19.75, 0.5, 0.5).
                    RectangularShape flash = aperture[2] == 1 ? new Ellipse2D.Double() : new Rectangle2D.Double();
                    flash.setFrame(newX - aperture[0] / 2, newY - aperture[1] / 2, aperture[0], aperture[1]);
                    copper.add(flash);
                }
                // Every coordinate word, plain moves included, sets the point the next draw starts
                // from.
                x = newX;
                y = newY;
            }
        }
        return copper;
    }
}
