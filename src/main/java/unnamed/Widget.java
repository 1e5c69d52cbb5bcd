package unnamed;

import javax.microedition.lcdui.Graphics;

abstract class Widget {
	/**
	 * Every widget starts inactive, whatever the type passed in.
	 */
	protected Widget(ResourceManager res, int type) {
		owner = res;
		index = type;
		active = false;
	}

	protected final ResourceManager owner;
	protected int frame = 0;
	protected boolean active = false;
	public int index;

	protected abstract void onUpdate();

	public abstract void start();

	public abstract void stop();

	public abstract void render(Graphics g);

	public abstract void resize(int x, int y);

	public abstract void setSpeed(int speed);

	public final boolean isActive() {
		return active;
	}

	/**
	 * The checkpoint calls on both sides bracket every subclass update, so onUpdate is never run
	 * without them.
	 */
	public final void update() {
		ResourceManager.checkpoint();
		onUpdate();
		ResourceManager.checkpoint();
	}
}
