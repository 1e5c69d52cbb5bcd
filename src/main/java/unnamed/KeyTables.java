package unnamed;

/**
 * The ids a level map stores as indices into these tables: sprite and animation ids, sound ids,
 * text ids and object kinds. A -1 entry appears in spriteIds and must be handled by any code
 * reading it.
 */
public interface KeyTables {
	public static final short[] spriteIds = new short[]{16, 287, 268, 279, 195, 163, -1, 397, 396, 191, 173, 179, 177, 198, 199, 165, 164, 20, 281, 203, 5, 8, 7, 6, 4, 398, 349, 339, 166, 167, 111, 245, 259, 325, 24, 23, 109, 110, 316, 310, 351, 241, 255, 289, 291, 71, 254, 97, 11, 376, 366, 380, 399, 14, 18, 382, 354, 9, 10, 68, 280, 80, 288, 278, 272, 318, 189, 75, 341, 41, 38, 324, 197, 185};
	/**
	 * A one-element table: the only sound a map names.
	 */
	public static final short[] soundIds = new short[]{12};

	public static final short[] textIds = new short[]{0, 95,
		96,
		97,
		98,
		100,
		99,
		106, 102, 101, 108,
		107, 109, 105,
		110, 111, 112,
		104, 103, 113,
		114, 115, 116,
		117, 118, 119,
		120, 121, 122,
		123, 124, 125,
		127, 128, 129,
		130, 131, 132,
		133, 134, 135,
		136, 137, 138,
		139, 140, 141,
		142, 143, 144,
		145, 146, 4, 147, 148,
		149, 151, 152};

	/**
	 * Entries are not in order, so this table cannot be searched by bisection.
	 */
	public static final short[] objectKinds = new short[]{
		27,
		36, 61, 48,
		57, 70, 81,
		30, 2, 78, 37, 62, 60, 76,
		80, 86, 35, 46, 87, 5,
		7, 6, 8, 3, 13, 12, 29,
		14, 99, 38, 98, 49, 4,
		39, 50, 40, 51, 11, 95, 103,
		89, 90, 94, 91, 102, 82, 41, 68,
		53, 42, 66, 72, 44, 45,
		83, 77, 34, 25, 23, 24, 75, 17, 67, 19, 18, 74, 26, 20, 96};
}
