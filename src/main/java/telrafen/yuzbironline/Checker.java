package telrafen.yuzbironline;

/**
 * One checker (stone). id = no*100 + color*10 + index: no 1-13, color 1-4, index 1-2 for the two
 * copies. The false okeys have no 0 and ids 1 and 2; id 0 is the face-down checker.
 */
public class Checker {

	int id, no, color, index;

	public Checker() {
		this(0);
	}

	public Checker(int id) {
		this.id = id;
		// Example: 1231 gives no 12, color 3, index 1. Ids 1 and 2 give no 0 and color 0.
		no = id / 100;
		color = id / 10 % 10;
		index = id % 10;
	}

	/** True for the same face: the same number and color, whichever copy. */
	boolean same(Checker ch) {
		return no == ch.no && color == ch.color;
	}

	/**
	 * Equality is by id, so the two copies of one face differ. Use same to compare faces.
	 */
	@Override
	public boolean equals(Object o) {
		return o instanceof Checker && ((Checker) o).id == id;
	}

	@Override
	public int hashCode() {
		return id;
	}

	@Override
	public String toString() {
		return String.valueOf(id);
	}
}
