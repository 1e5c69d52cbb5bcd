package unnamed;

import javax.microedition.lcdui.Graphics;

abstract class Widget {
	/**
	 * Every widget starts inactive, whatever the start state passed in.
	 */
	protected Widget(ResourceManager res, int startState) {
		owner = res;
		this.startState = startState;
		active = false;
	}

	protected final ResourceManager owner;
	protected int loadProgress = 0;
	protected boolean active = false;
	public int startState;

	protected abstract void onEnter();

	public abstract void start();

	public abstract void stop();

	public abstract void render(Graphics g);

	public abstract void handleInput(int keys, int command);

	public abstract void tick(int dt);

	public final boolean isActive() {
		return active;
	}

	/**
	 * The yieldBetweenSteps calls on both sides bracket every subclass's onEnter, so it is never run
	 * without them.
	 */
	public final void enter() {
		ResourceManager.yieldBetweenSteps();
		onEnter();
		ResourceManager.yieldBetweenSteps();
	}
}
