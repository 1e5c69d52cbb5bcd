package unnamed;

/**
 * A piece of text with the index of the font it is drawn in (TextUtil's font list).
 */
final class TextLabel {
	private final StringBuffer text;
	private final int font;

	private TextLabel(StringBuffer text, int font) {
		this.text = text;
		this.font = font;
	}

	public static TextLabel fromString(String s, int font) {
		return new TextLabel(new StringBuffer(s), font);
	}

	public static TextLabel withCapacity(int n, int font) {
		return new TextLabel(new StringBuffer(n), font);
	}

	public final int getFont() {
		return font;
	}

	public final void clear() {
		text.setLength(0);
	}

	/**
	 * Appends the other label's text to this one and returns this label.
	 */
	public final TextLabel append(TextLabel other) {
		// This label changes; copy first to keep the original.
		text.append(other.text);
		return this;
	}

	public final TextLabel copy() {
		// The copy has its own buffer, so clearing or appending to it leaves this label as it is.
		return fromString(text.toString(), font);
	}

	public final int length() {
		return text.length();
	}

	/**
	 * A new label with the first '%' place holder replaced by s, e.g. "Level %" with "3" gives
	 * "Level 3"; a text without one takes s at its end (text 74 is "Level ", since a level's
	 * loading page appends the number to it).
	 */
	public final TextLabel format(String s) {
		String t = text.toString();
		int at = t.indexOf('%');
		if (at < 0) {
			return fromString(t + s, font);
		}
		// Only the first '%' is replaced; any later one stays as text.
		return fromString(t.substring(0, at) + s + t.substring(at + 1), font);
	}

	public final String toString() {
		return text.toString();
	}
}
