// 方块形状数据
final class BlockShapes {
	byte[] codes;
	byte[] rows;
	byte[] columns;
	byte[] offsetsX;
	byte[] offsetsY;
	short[] values;
	byte[] flags;
	byte[] states;
	byte[] counters;
	byte[] marks;
	byte[] limits;
	byte[] extras;

	/**
	 * Each shape is a grid of rows, 1 for a filled cell and 0 for an empty one, and all rows of a
	 * shape have the same length; for example shapeA is 4 rows of 3 and shapeN is 4 rows of 1.
	 */
	byte[][] shapeA = { { 0, 1, 1 }, { 1, 1, 1 }, { 1, 1, 1 }, { 1, 0, 0 } };
	byte[][] shapeB = { { 0, 1, 1 }, { 1, 1, 1 }, { 1, 1, 1 } };
	byte[][] shapeC = { { 0, 1, 0 }, { 1, 1, 1 }, { 1, 1, 1 }, { 0, 1, 0 } };
	byte[][] shapeD = { { 1, 1 }, { 1, 1 } };
	byte[][] shapeE = { { 1, 1, 1, 1 }, { 1, 1, 1, 1 }, { 0, 1, 1, 1 } };
	byte[][] shapeF = { { 1, 1, 1, 0 }, { 1, 1, 1, 1 }, { 1, 1, 1, 1 } };
	byte[][] shapeG = { { 1, 1, 1 }, { 1, 1, 1 }, { 1, 1, 1 }, { 1, 1, 1 } };
	byte[][] shapeH = { { 1, 1, 1 }, { 1, 1, 1 }, { 1, 1, 1 } };
	byte[][] shapeI = { { 1, 1, 0 }, { 1, 1, 1 }, { 1, 1, 1 }, { 1, 1, 0 } };
	byte[][] shapeJ = { { 1, 1 }, { 1, 1 } };
	byte[][] shapeK = { { 1, 1, 1, 1 }, { 1, 1, 1, 1 }, { 1, 1, 1, 1 } };
	byte[][] shapeL = { { 0, 1, 0 }, { 1, 1, 1 }, { 1, 1, 1 }, { 1, 1, 1 } };
	byte[][] shapeM = { { 1, 1 }, { 1, 1 } };
	byte[][] shapeN = { { 1 }, { 1 }, { 1 }, { 1 } };
	byte[][] shapeO = { { 1, 1 }, { 1, 1 }, { 1, 1 }, { 1, 1 } };
	byte[][] shapeP = { { 1, 1, 1 }, { 1, 1, 1 }, { 0, 1, 1 } };
	byte[][] shapeQ = { { 1 }, { 1 } };
	byte[][] shapeR = { { 1 } };
	byte[][] shapeS = { { 0 } };

	/**
	 * The 50 entries share array objects: shapeD sits at 4, 8, 9, 18, 35 and 36, and indexes 37 to
	 * 49 all hold shapeS. A change to one cell shows through every index that shares that grid.
	 */
	byte[][][] shapeSets = { shapeR, shapeA, shapeB, shapeC, shapeD, shapeE,
			shapeF, shapeR, shapeD, shapeD, shapeR, shapeG, shapeH, shapeI,
			shapeJ, shapeK, shapeL, shapeR, shapeD, shapeM, shapeM, shapeQ,
			shapeQ, shapeQ, shapeQ, shapeQ, shapeQ, shapeO, shapeN, shapeN,
			shapeN, shapeN, shapeP, shapeP, shapeP, shapeD, shapeD, shapeS,
			shapeS, shapeS, shapeS, shapeS, shapeS, shapeS, shapeS, shapeS,
			shapeS, shapeS, shapeS, shapeS };
	/**
	 * Four rows of different lengths: 24, 10, 10 and 3 codes.
	 */
	byte[][] codeTable = {
			{ 2, 12, 1, 11, 4, 14, 3, 13, 5, 15, 6, 16, 7, 17, 101, 107, 102, 108, 103, 109, 100, 106, 105, 111 },
			{ 26, 27, 28, 29, 30, 31, 32, 33, 34, 35 },
			{ 52, 50, 61, 19, 54, 53, 22, 23, 55, 21 }, { 87, 66, 67 } };

	/**
	 * Everything is set by the field initializers; the twelve byte and short arrays at the top
	 * stay null here.
	 */
	public BlockShapes() {
	}
}
