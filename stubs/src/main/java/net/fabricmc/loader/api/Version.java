// Stand-in for a Fabric Loader class (not served): reads the mods really present on the class path.
package net.fabricmc.loader.api;

import java.util.Arrays;

/**
 * A semantic version: numeric parts compared in order (missing ones count as 0), a release above
 * its pre-releases, pre-release identifiers compared one by one (numbers by value, below words),
 * and build metadata ignored.
 */
public final class Version implements Comparable<Version> {
    private final String text;
    private final int[] numbers;
    private final String[] pre;

    private Version(String text, int[] numbers, String[] pre) {
        this.text = text;
        this.numbers = numbers;
        this.pre = pre;
    }

    public static Version parse(String text) throws VersionParsingException {
        String core = text.split("\\+", 2)[0];
        int dash = core.indexOf('-');
        String[] pre = dash < 0 ? new String[0] : core.substring(dash + 1).split("\\.");
        if (dash >= 0) core = core.substring(0, dash);
        if (!core.matches("\\d+(\\.\\d+)*") || Arrays.asList(pre).contains("")) {
            throw new VersionParsingException("Invalid semantic version: " + text);
        }
        return new Version(text, Arrays.stream(core.split("\\.")).mapToInt(Integer::parseInt).toArray(), pre);
    }

    public String getFriendlyString() { return text; }

    @Override
    public int compareTo(Version o) {
        for (int i = 0; i < Math.max(numbers.length, o.numbers.length); i++) {
            int c = Integer.compare(i < numbers.length ? numbers[i] : 0, i < o.numbers.length ? o.numbers[i] : 0);
            if (c != 0) return c;
        }
        if (pre.length == 0 || o.pre.length == 0) return Integer.compare(o.pre.length == 0 ? 0 : 1, pre.length == 0 ? 0 : 1);
        for (int i = 0; i < Math.min(pre.length, o.pre.length); i++) {
            boolean num = pre[i].matches("\\d+"), oNum = o.pre[i].matches("\\d+");
            int c = num && oNum ? Long.compare(Long.parseLong(pre[i]), Long.parseLong(o.pre[i]))
                    : num != oNum ? (num ? -1 : 1) : pre[i].compareTo(o.pre[i]);
            if (c != 0) return c;
        }
        return Integer.compare(pre.length, o.pre.length);
    }

    @Override
    public String toString() { return text; }
}
