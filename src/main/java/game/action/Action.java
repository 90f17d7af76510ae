package game.action;

// one action of a sprite: a run of frames, each {sx, sy, w, h, dx, dy} in the sprite's image
public final class Action {
	public int mode;
	int frame;
	boolean finished;
	final short[][] frames;

	Action(short[][] frames) {
		this.frames = frames;
	}

	// mode -1 loops, 1 plays once, 0 holds the frame
	void step(int mode) {
		this.mode = mode;
		if (mode == 0 || this.finished)
			return;
		if (this.frame < this.frames.length - 1)
			this.frame++;
		else if (mode < 0)
			this.frame = 0;
		else
			this.finished = true;
	}

	// x, y, w, h of the current frame as four 16-bit fields, high to low
	public long getBounds() {
		short[] f = this.frames[this.frame];
		return ((long) (f[4] & 0xffff) << 48) | ((long) (f[5] & 0xffff) << 32) | ((f[2] & 0xffff) << 16) | (f[3] & 0xffff);
	}
}
