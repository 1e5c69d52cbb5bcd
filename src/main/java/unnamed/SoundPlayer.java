package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Sounds by id (/snd/<id>.mid) through javax.microedition.media. A phone without a sound device
 * only stays silent: every failure is swallowed.
 */
final class SoundPlayer {
	private final ResourceStore store;
	/**
	 * Sound ids run from 0 to 15; both arrays are indexed by id without a check.
	 */
	private final Player[] players = new Player[16];
	/** Sounds this phone could not play; they are not tried again. */
	private final boolean[] broken = new boolean[16];
	private boolean enabled = true;
	private final ResourceManager owner;

	SoundPlayer(ResourceManager owner, ResourceStore store) {
		this.owner = owner;
		this.store = store;
	}

	public final boolean isEnabled() {
		return enabled;
	}

	/**
	 * Turning sound off stops what plays; the choice is kept in the settings.
	 */
	public final void setEnabled(boolean on) {
		enabled = on;
		if (!on) {
			stopAll();
		}
		owner.saveSettings();
	}

	final void restoreEnabled(boolean on) {
		enabled = on;
	}

	/**
	 * Prepares a sound to play loops times (99 or more: until stopped).
	 */
	public final void load(int id, int loops) {
		if (!enabled || broken[id]) {
			return;
		}
		// Any earlier player of this id is closed first, so reloading with a new loop count leaves
		// no open player behind.
		release(id);
		try {
			InputStream in = store.open("/snd/" + id + ".mid");
			// A missing file is not marked broken, so it is looked for again on the next load.
			if (in == null) {
				return;
			}
			Player p = Manager.createPlayer(in, "audio/midi");
			p.realize();
			// -1 is the MIDP value for endless looping.
			p.setLoopCount(loops >= 99 ? -1 : loops);
			players[id] = p;
		}
		catch (Throwable e) {
			// Any failure, errors such as a missing audio device included, marks the id so it is
			// never loaded again.
			broken[id] = true;
		}
	}

	public final void play(int id) {
		if (players[id] == null) {
			load(id, 1);
		}
		try {
			// load returns early while sound is off or the id is broken, so the player can still
			// be null here.
			if (enabled && players[id] != null) {
				players[id].start();
			}
		}
		catch (Throwable e) {
			broken[id] = true;
		}
	}

	public final boolean isPlaying(int id) {
		return players[id] != null && players[id].getState() == Player.STARTED;
	}

	public final void stop(int id) {
		try {
			if (players[id] != null) {
				players[id].stop();
			}
		}
		catch (Throwable e) {
		}
	}

	public final void release(int id) {
		if (players[id] != null) {
			players[id].close();
			players[id] = null;
		}
	}

	public final void stopAll() {
		for (int i = 0; i < players.length; i++) {
			stop(i);
		}
	}
}
