// Stand-in for the maker's utility library cat.lib (written from the callers).
package cat.lib.math;

import java.util.Random;

public class RandomEx {
    private static final Random RANDOM = new Random();

    public static int random(int n) {
        return RANDOM.nextInt(n);
    }
}
