package unnamed;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Texts by id, one table per language (/lang/<n>.txt, one line per id, id 0 the language's own
 * name), drawn with MIDP fonts into the Graphics that ResourceManager is painting.
 */
final class TextUtil {
	/**
	 * The position here is the font index a TextLabel stores: 0 plain, 1 bold.
	 */
	static final Font[] fonts = {
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL),
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL)
	};
	private static final int LEADING = 1;
	private static final int TEXT_COLOR = 0xFFFFFF;

	static Graphics graphics;
	private static String[][] tables = new String[0][];
	private static int language;
	private static int selection;

	/**
	 * Reads every language table there is; returns their count.
	 */
	static int loadLanguages(ResourceStore store) {
		Vector found = new Vector();
		InputStream in;
		// Tables are numbered from 0 without gaps; the first missing number ends the search.
		while ((in = store.open("/lang/" + found.size() + ".txt")) != null) {
			found.addElement(readLines(in));
		}
		tables = new String[found.size()][];
		found.copyInto(tables);
		return tables.length;
	}

	private static String[] readLines(InputStream in) {
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		try {
			InputStreamReader reader = new InputStreamReader(in, "UTF-8");
			int c;
			while ((c = reader.read()) != -1) {
				// Splitting on '\n' and dropping '\r' gives the same lines for LF and CRLF files.
				if (c == '\n') {
					lines.addElement(line.toString());
					line.setLength(0);
				}
				else if (c != '\r') {
					line.append((char) c);
				}
			}
			reader.close();
		}
		catch (IOException e) {
		}
		// A last line without a newline is still kept; a trailing newline adds no empty line.
		if (line.length() > 0) {
			lines.addElement(line.toString());
		}
		String[] table = new String[lines.size()];
		lines.copyInto(table);
		return table;
	}

	static void setLanguage(int i) {
		// An index outside the tables leaves both language and selection as they were.
		if (i >= 0 && i < tables.length) {
			language = i;
			selection = i;
		}
	}

	/**
	 * Text id of a language's table; an id the table does not hold reads as "".
	 */
	static String getString(int lang, int id) {
		if (lang < 0 || lang >= tables.length || id < 0 || id >= tables[lang].length) {
			return "";
		}
		return tables[lang][id];
	}

	static String getString(int id) {
		return getString(language, id);
	}

	private static int fontIndex(Font font) {
		// The loop stops before 0, so a font not in the list, null included, gets index 0; fonts
		// are compared by identity.
		for (int i = fonts.length - 1; i > 0; i--) {
			if (fonts[i] == font) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * Text id of the current language in the given font (null: the default font).
	 */
	public static TextLabel getText(int id, Font font) {
		return TextLabel.fromString(getString(id), fontIndex(font));
	}

	/**
	 * Text id of the given language, e.g. id 0 is that language's own name.
	 */
	public static TextLabel createLabel(int lang, int id, Font font) {
		return TextLabel.fromString(getString(lang, id), fontIndex(font));
	}

	/**
	 * Draws with the MIDP anchors, where VCENTER (2) centres the text's height on y.
	 */
	static void drawString(String s, Font font, int x, int y, int anchor) {
		Graphics g = graphics;
		// Draws nothing while no Graphics is set.
		if (g == null) {
			return;
		}
		if ((anchor & Graphics.VCENTER) != 0) {
			// MIDP drawString does not take VCENTER, so it becomes TOP with y raised half the
			// height, e.g. 6 for a 13-pixel font.
			y -= font.getHeight() >> 1;
			anchor = (anchor & ~Graphics.VCENTER) | Graphics.TOP;
		}
		// MIDP needs one horizontal and one vertical anchor; an anchor of 0 becomes TOP | LEFT.
		if ((anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT)) == 0) {
			anchor |= Graphics.LEFT;
		}
		if ((anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.BASELINE)) == 0) {
			anchor |= Graphics.TOP;
		}
		g.setFont(font);
		g.setColor(TEXT_COLOR);
		g.drawString(s, x, y, anchor);
	}

	public static void draw(TextLabel label, int x, int y, int anchor) {
		if (label != null) {
			drawString(label.toString(), fonts[label.getFont()], x, y, anchor);
		}
	}

	public static int width(TextLabel label) {
		return fonts[label.getFont()].stringWidth(label.toString());
	}

	public static int getSelection() {
		return selection;
	}

	public static void setSelection(int i) {
		selection = i;
	}

	public static int getFontHeight() {
		// Line height always comes from font 0, bold labels included.
		return fonts[0].getHeight();
	}

	public static int getLeading() {
		return LEADING;
	}

	public static int getLineHeight() {
		return getFontHeight() + LEADING;
	}
}
