/*
 * Tests put an instance in Sprite.random and queue rolls in the order the game draws them; only
 * nextInt is overridden, so other Random methods stay random.
 */
import java.util.ArrayDeque;
import java.util.Random;

/**
 * The game's shared random source for tests: each roll the game takes as (nextInt() >>> 1) % n
 * comes from the queue, or is 99 when the queue is empty (no encounter, no dodge, no drop).
 */
class Rolls extends Random {
	final ArrayDeque<Integer> queue = new ArrayDeque<>();

	Rolls(Integer... rolls) {
		for (Integer r : rolls) {
			queue.add(r);
		}
	}

	@Override
	public int nextInt() {
		Integer roll = queue.poll();
		// Doubling undoes the >>> 1; for example, 55 becomes 110, which shifts back to 55.
		return (roll == null ? 99 : roll) << 1;
	}
}
