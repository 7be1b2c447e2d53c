package telrafen.yuzbironline;

/** A player in the room. status 1: a seat next to this player can be taken. */
public class Player {

	String name, device, viewStr;
	int status, points;

	public Player(String name, int status, int points, String device) {
		this.name = name;
		this.status = status;
		this.points = points;
		this.device = device;
		updateViewStr();
	}

	/** The text on the player's room button. */
	void updateViewStr() {
		viewStr = name + " (" + points + ")";
	}
}
