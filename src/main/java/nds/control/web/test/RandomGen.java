/*
 * Random int from min to max, both inclusive.
 */
package nds.control.web.test;

import java.util.concurrent.ThreadLocalRandom;

public class RandomGen {
	public static int getInt(int min, int max) {
		return ThreadLocalRandom.current().nextInt(min, max + 1);
	}
}
