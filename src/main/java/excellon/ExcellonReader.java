package excellon;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the holes of an Excellon drill file: an M48 header with METRIC or
 * INCH units and TnCd tools, then Tn tool selections and X..Y.. holes in
 * decimal coordinates, up to M30.
 */
public class ExcellonReader {

    private static final Pattern TOOL = Pattern.compile("T(\\d+)(?:C([\\d.]+).*)?");
    private static final Pattern HOLE = Pattern.compile("X([-+\\d.]+)Y([-+\\d.]+)");

    public static ArrayList<Hole> read(Path file) throws IOException {
        ArrayList<Hole> holes = new ArrayList<>();
        Map<Integer, Double> tools = new HashMap<>();
        double scale = 1;
        double diameter = 0;
        for (String line : Files.readAllLines(file)) {
            Matcher tool = TOOL.matcher(line.trim());
            Matcher hole = HOLE.matcher(line.trim());
            if (line.startsWith("INCH")) {
                scale = 25.4;
            } else if (line.startsWith("METRIC")) {
                scale = 1;
            } else if (tool.matches() && tool.group(2) != null) {
                tools.put(Integer.valueOf(tool.group(1)), Double.parseDouble(tool.group(2)) * scale);
            } else if (tool.matches()) {
                diameter = tools.getOrDefault(Integer.valueOf(tool.group(1)), 0.0);
            } else if (hole.matches()) {
                holes.add(new Hole(Double.parseDouble(hole.group(1)) * scale,
                        Double.parseDouble(hole.group(2)) * scale, diameter));
            }
        }
        return holes;
    }
}
