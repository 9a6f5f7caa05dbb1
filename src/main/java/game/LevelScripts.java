package game;

/**
 * The racing game's dialogue scripts. A script is a list of lines {speaker, text}: the speaker
 * picks the portrait animation (0 you, 1 friend, 2 patrol, 3 rival) and the text is a line
 * number of lang<code>.dat. GameDisplay.setCourse(n) plays script n.
 * Scripts 7, 14, 15, 16, 26 and 27 are started by number from the race code (stage 0's first
 * marker, stage 3's three parking spots, stage 6's markers); the tables below name the others.
 */
public final class LevelScripts {
	/**
	 * A script's number is its position in this array. Inserting or removing one shifts every
	 * number in the tables below and the numbers the race code starts directly.
	 */
	public static final short[][][] scripts = {
		{{1, 79}, {1, 80}, {0, 81}}, // 0: intro, stage 0
		{{3, 82}, {3, 83}, {0, 84}}, // 1: intro, stage 1
		{{1, 85}, {1, 86}, {0, 87}}, // 2: intro, stage 2
		{{1, 88}, {1, 89}, {0, 90}}, // 3: intro, stage 3
		{{2, 91}, {1, 92}, {0, 93}}, // 4: intro, stage 4
		{{3, 94}, {1, 95}, {0, 96}}, // 5: intro, stage 5
		{{1, 97}, {1, 98}, {0, 99}}, // 6: intro, stage 6
		{{1, 143}}, // 7: stage 0, first marker
		{{1, 100}, {1, 101}, {0, 102}}, // 8: intro, stage 7
		{{2, 103}, {1, 104}, {0, 105}}, // 9: intro, stage 8
		{{1, 106}, {1, 107}, {0, 108}}, // 10: intro, stage 9
		{{3, 109}, {1, 110}, {0, 111}}, // 11: intro, stage 10
		{{3, 112}, {1, 113}, {0, 114}}, // 12: intro, stage 11
		{{1, 139}}, // 13: time out (collecting)
		{{1, 144}}, // 14: stage 3, first spot
		{{1, 145}}, // 15: stage 3, second spot
		{{1, 146}}, // 16: stage 3, third spot
		{{1, 140}}, // 17: time out
		{{1, 141}}, // 18: crashed
		{{1, 142}}, // 19: crashed
		{{1, 115}}, {{1, 116}}, {{1, 117}}, {{1, 118}}, {{1, 119}}, {{3, 120}}, // 20-25: won, stages 0-5
		{{1, 147}}, // 26: stage 6, first marker
		{{1, 148}}, // 27: stage 6, next markers
		{{1, 121}}, {{1, 122}}, {{1, 123}}, {{1, 124}}, {{3, 125}}, {{1, 126}}, // 28-33: won, stages 6-11
		{{1, 127}}, {{3, 128}}, {{1, 129}}, {{1, 130}}, {{2, 131}}, {{3, 132}}, // 34-39: lost, stages 0-5
		{{1, 133}}, {{1, 134}}, {{2, 135}}, {{1, 136}}, {{3, 137}}, {{3, 138}}, // 40-45: lost, stages 6-11
	};

	// Per stage 0..11: the script played before the start, on running out of time, on wrecking
	// the car, when the stage is won (wonScripts) and when it is lost at the end marker (lostScripts).
	public static final int[] introScripts = {0, 1, 2, 3, 4, 5, 6, 8, 9, 10, 11, 12};
	/**
	 * Stages 2, 7 and 9 use script 13, the collecting time-out. Every other stage uses 17.
	 */
	public static final int[] timeoutScripts = {17, 17, 13, 17, 17, 17, 17, 13, 17, 13, 17, 17};
	/**
	 * Stages 0 to 5 use script 18 and stages 6 to 11 use script 19.
	 */
	public static final int[] crashScripts = {18, 18, 18, 18, 18, 18, 19, 19, 19, 19, 19, 19};
	/**
	 * Each table is indexed by stage and needs one entry for each of the 12 stages.
	 */
	public static final int[] wonScripts = {20, 21, 22, 23, 24, 25, 28, 29, 30, 31, 32, 33};
	public static final int[] lostScripts = {34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45};
}
