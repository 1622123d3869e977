/** Reads how many of a piece the player's bag holds (the charge field of its packed cell). */
class ItemCounts {
	/**
	 * Cached once per instance from the player's formulas field; both readers below go through it.
	 */
	private final Object slots;

	ItemCounts(Object player) {
		slots = Game.get(player, "formulas");
	}

	/**
	 * Picks the packed cell from the primary table by kind and piece and lets the bag's own
	 * getCharge unpack it, so the bit layout is known only to the bag.
	 */
	int equipment(int kind, int piece) {
		return (Integer) Game.call(slots, "getCharge", ((int[][]) Game.get(slots, "primary"))[kind][piece]);
	}

	/**
	 * Same lookup, but in the secondary table.
	 */
	int items(int kind, int piece) {
		return (Integer) Game.call(slots, "getCharge", ((int[][]) Game.get(slots, "secondary"))[kind][piece]);
	}
}
