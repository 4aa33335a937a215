import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LocaleSource extends Canvas implements Runnable {
	private Engine engine;
	private static boolean paused = false;
	private static boolean buttonConsumed;
	private static boolean finished;
	private boolean dirty;
	private GameResources resources;
	private AuthSession authSession;
	private String[] suspendMessages = {
			"GAME IS SUSPENDED.",
			"PLEASE REVERT PHONE DISPLAY TO DEFAULT ORIENTATION TO RESUME." };
	private static char[] charBuffer;
	private SoundPlayer sound;
	private boolean running = true;
	private boolean authEnabled;
	private int bonusThreshold;
	private String statusText;
	private boolean bonusEnabled;
	private Command backCommand;
	private Command startCommand;
	private Command cancelCommand;
	private Command continueCommand;
	private Command backCommand2;
	private Command blankCommand = new Command(" ", 1, 2);
	private Command activeCommand;
	private Command helpCommand;
	private Command exitCommand;
	private Command menuCommand;
	private Command okCommand;
	private Command cancelCommand2;
	private static byte[] spriteOffsets;
	static final short[] frameTable;
	private static int mazeWidth;
	private static int boardRows;
	private static int screenWidth;
	private static int screenHeight;
	private static int totalDots;
	private static short[][] animationFrames;
	private int pacmanX;
	private int pacmanY;
	private int frameCounter;
	private static short[] backgroundRegions;
	private static short[] glyphSizes;
	private static int[] levelScores;
	private int[][][][] primaryTileLayers = new int[4][4][][];
	private int[][][][] secondaryTileLayers = new int[4][4][][];
	private int[][] cornerPoints = new int[4][2];
	private int[] tileIndices = new int[13];
	private static int phase;
	private static int animFrame2;
	private int thresholdCount = 6;
	private int[] thresholds = { 0, 3, 5, 9, 13, 17 };
	private byte[][] smallGrid = new byte[2][2];
	private byte gridState = 0;
	private int gridCounter = 0;
	private boolean gridLocked = false;
	private boolean gridReady = false;
	private int[] levelSpeedTier = { 0, 0, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5 };
	private int[] levelGhostTier = { 0, 0, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 2, 2, 2, 2, 3, 3, 3, 3 };
	private Image overlayImage = null;
	private static int lastDeltaIndex;
	private static int[][] animTable;
	private static int[] levelColors;
	private static byte[] saveBuffer;
	private static byte[] packedFrames;
	private byte[][] activeGrid;
	private byte[][] boardBuffer = new byte[21][8];
	private byte[][] fontGlyphs = new byte[21][];
	private byte[][] frameBytes = new byte[11][4];
	private byte[][] speedTable = new byte[7][8];
	private byte[] bufferA;
	private byte[] bufferB;
	static int[] gameVars;
	private int[][] actors = new int[4][16];
	private int timer;
	private long lastFrameTime;
	private int tickCount;
	private int level;
	public Pacman midlet;
	private int[] boardCells;
	private String messageLine1;
	private String messageLine2;
	private Graphics graphics;
	private Graphics backGraphics;
	private Image mainSheet;
	private Image ghostSprite;
	private Image backgroundSheet;
	private Image cbImage;
	private Image cbEnImage;
	private Image background;
	private Image gameOverImage;
	private int scrollOffset = 0;
	private int animCounter = 0;
	private Image cellSheet;
	private int cellSize;
	/**
	 * Logos are shown in this order. An empty list makes updateLogoFade and drawFadedLogo return
	 * false at once.
	 */
	private String[] logoFileNames = { "BNG_logo.png" };
	private int[] baseSpeeds = { 800, 800, 800 };
	private int[] holdTimes = { 1000, 1000, 1000 };
	/**
	 * These are white (0xFFFFFF); drawFadedLogo blends the palette toward this colour.
	 */
	private int[] backgroundColors = { 16777215, 16777215, 16777215 };
	private int[] frameOffsets = { 0, 0, 5, 0, 0, 0 };
	private boolean[] enabledFlags = { true, true, true };
	private byte[][] logoPngData;
	private byte[][] logoPlteData;
	private int[] crc32Table;
	private int logoIndex;
	private int fadePhase;
	private int fadeLevel;
	private int phaseElapsed;
	private int logoStartTime;
	private Image[] frameImages = new Image[4];
	private int frameIndex = 0;
	private int cameraX;
	private int cameraY;
	private Font font;
	private Random random;
	private byte[] counts;
	private int[] counters;
	private int[] colors;
	private boolean[] disabled;
	private int dirCounter;
	private String line1;
	private String hintText;
	private int activeCount;
	private int focusIndex;
	private int activeIndex;
	private int mapWidth;
	private int cycle;
	private int bestTimeLimit;
	private int bonusFlag;
	private int currentLevel;
	private int currentMode;
	private byte[][] dotMaps;
	private boolean hasToSbumitScore;
	private boolean ghostsVisible;
	private boolean hasLinkOption;
	private byte pacmanState;
	private static boolean audioEnabled;
	private static boolean demoMode;
	private static int maxScore;
	private boolean sndPaused;
	private int lastKey;
	private long frameTime;
	private boolean gameOver;
	private int bonusCounter;
	private int[][] ghostPaths;
	private long startTime;
	private boolean gameOverFlag;
	private boolean introDone;
	private int[] actorX;
	private int[] actorY;
	private static int animFrame;
	private static int[] animFrames2;
	private static long lastAnimTime;
	private int bonusFruit;
	private int extraCounter;
	private Vector activeSounds;
	private String cheatCode;
	private int bestScore;
	private int waitTicks;
	private int actionBits;
	private boolean actionPending;
	private boolean fullscreen;
	private boolean debug;
	public Vector commandList;
	private String[] languageCodes;
	private String[] languageTable;
	private int highScore;
	private int dirX;
	private long lastVibrateTime;
	private String[] languageCache;
	private String postData;
	private byte dirtyFlags;
	private boolean dirty2;
	private static int[][] regionRects;
	private int bonusX;
	private int bonusY;
	private int bonusZ;
	private int bonusW;
	private static final int[] spriteIds;
	private static final int[] colorPalette;

	static {
		String[] progressFrames = { "%C%*-----", "%C%-*----", "%C%--*---", "%C%---*--", "%C%----*-", "%C%-----*" };
		charBuffer = new char[] { '(', 'C', 'O', 'M', ')' };
		spriteOffsets = new byte[12];
		frameTable = new short[400];
		animationFrames = new short[11][];
		backgroundRegions = new short[8];
		glyphSizes = new short[] { 64, 33, 8, 7, 72, 33, 8, 7, 80, 33, 8, 7, 88,
				34, 8, 7, 96, 34, 8, 7, 104, 34, 7, 7, 103, 20, 14, 14, 117, 20,
				14, 14, 51, 20, 13, 13, 64, 20, 13, 13, 77, 20, 13, 13, 111, 0,
				20, 20, 51, 20, 13, 13, 64, 20, 13, 13, 77, 20, 13, 13, 0, 0,
				51, 30, 103, 20, 14, 14, 0, 31, 8, 8, 8, 31, 8, 8, 16, 31, 8, 8,
				24, 31, 8, 8, 32, 31, 8, 8, 40, 31, 8, 8, 48, 33, 8, 8, 56, 33,
				8, 8, 105, 34, 6, 7, 112, 34, 6, 7, 4, 41, 100, 104, 0, 145, 112,
				112, 114, 41, 17, 11, 119, 34, 12, 7 };
		levelScores = new int[] { 12500, 12000, 12000 };
		phase = 0;
		animFrame2 = 0;
		lastDeltaIndex = 0;
		// Each row steps through three frames and back, for example 0, 1, 2, 1.
		animTable = new int[][] { { 0, 1, 2, 1 }, { 3, 4, 5, 4 }, { 6, 7, 8, 7 }, { 9, 10, 11, 10 } };
		levelColors = new int[] { 16561812, 4506308, 14984772, 2368196, 14993092,
				16562836 };
		saveBuffer = new byte[50];
		gameVars = new int[101];
		demoMode = false;
		animFrame = 0;
		// Steps 0 to 3 and back to 1 before repeating.
		animFrames2 = new int[] { 0, 1, 2, 3, 2, 1 };
		lastAnimTime = 0L;
		regionRects = new int[][] { { 0, 0, 19, 12 }, { 19, 0, 21, 10 },
				{ 40, 0, 21, 10 }, { 64, 0, 29, 5 }, { 61, 0, 3, 5 },
				{ 39, 12, 9, 8 }, { 64, 5, 30, 5 }, { 61, 5, 3, 5 },
				{ 64, 10, 21, 5 }, { 61, 10, 3, 5 }, { 0, 12, 17, 12 },
				{ 17, 12, 17, 12 }, { 34, 12, 5, 6 }, { 34, 18, 5, 5 },
				{ 48, 15, 9, 9 }, { 57, 15, 9, 9 }, { 66, 15, 9, 9 },
				{ 75, 15, 9, 9 }, { 84, 15, 9, 9 }, { 93, 15, 9, 9 },
				{ 102, 15, 9, 9 }, { 0, 24, 10, 10 }, { 10, 24, 10, 10 },
				{ 20, 24, 10, 10 }, { 30, 24, 10, 10 }, { 40, 24, 10, 10 },
				{ 50, 24, 10, 10 }, { 60, 24, 10, 10 }, { 70, 24, 10, 10 },
				{ 80, 24, 10, 10 }, null, null, null, null, { 0, 34, 10, 10 },
				{ 10, 34, 10, 10 }, null, null, { 20, 34, 10, 10 },
				{ 30, 34, 10, 10 }, { 40, 34, 10, 10 }, { 50, 34, 10, 10 },
				null, null, { 60, 34, 10, 10 }, { 70, 34, 10, 10 } };
		spriteIds = new int[] { 135, 136, 137, 138 };
		colorPalette = new int[] { 16711680, 16694270, 63743, 16689408 };
	}

	/**
	 * Loads a resource file in a byte array
	 */
	private byte[] loadResource(String name) {
		// Stays null on any failure, including a missing resource or a read error.
		byte[] data = null;
		try {
			InputStream in = getClass().getResourceAsStream(name);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] chunk = new byte[1024];
			int read;
			// Stops on 0 or -1 from read, so any read that returns 0 also ends the copy.
			while ((read = in.read(chunk)) > 0) {
				out.write(chunk, 0, read);
			}
			data = out.toByteArray();
			out.close();
			in.close();
		} catch (Exception e) {
		}
		return data;
	}

	/**
	 * Constructs the CRC32 table
	 */
	private void buildCrcTable() {
		// drawFadedLogo indexes this table, so it has to be built before the first faded draw.
		crc32Table = new int[256];
		for (int index = 0; index < 256; index++) {
			int value = index;
			for (int bit = 0; bit < 8; bit++) {
				if ((value & 1L) != 0L) {
					// Standard reflected CRC-32 step, run eight times per entry, once for each bit
					// of the index byte.
					value = 0xedb88320 ^ value >> 1;
				} else {
					value >>= 1;
				}
			}
			crc32Table[index] = value;
		}
	}

	/**
	 * Return the position of the PLTE chunk in the array byte
	 */
	private static int findPlteChunk(byte[] data) {
		// Returns the index of the first "PLTE" tag, or 0 when none is found.
		int position = 0;
		for (int index = 0; index < data.length - 4; index++) {
			if (data[index] == 'P' && data[index + 1] == 'L' && data[index + 2] == 'T'
					&& data[index + 3] == 'E') {
				position = index;
				break;
			}
		}
		return position;
	}

	/**
	 * Extracts the information contained into the PLTE chunk of the argument
	 */
	private byte[] extractPlteData(byte[] data) {
		// The returned copy is used to restore the palette after each faded draw.
		int plteStart = findPlteChunk(data);
		int paletteStart = plteStart + 4;
		// The four bytes before the PLTE tag hold the chunk's data length as a big-endian int.
		int paletteLength = ((data[plteStart - 4] & 0xff) << 24)
				| ((data[plteStart - 3] & 0xff) << 16)
				| ((data[plteStart - 2] & 0xff) << 8)
				| (data[plteStart - 1] & 0xff);
		byte[] palette = new byte[paletteLength];
		for (int index = 0; index < paletteLength; index++) {
			palette[index] = data[paletteStart + index];
		}
		return palette;
	}

	/**
	 * Works out which logo and fade phase apply at the given time and loads the logo if needed
	 */
	private boolean updateLogoFade(int time) {
		// Times are measured from logoStartTime. Each logo fades in for baseSpeeds, holds for
		// holdTimes and fades out for baseSpeeds. With 800 and 1000, the fade-in runs 0-800, the
		// hold 800-1800 and the fade-out 1800-2600.
		int phaseStart = -logoStartTime;
		int logoCount;
		if ((logoCount = logoFileNames.length) == 0) {
			return false;
		}
		for (int index = 0; index < logoCount; index++) {
			logoIndex = index;
			// baseSpeeds, holdTimes, backgroundColors and logoPngData are indexed by logo, so each
			// needs at least one entry per file name.
			if (phaseStart + baseSpeeds[index] > time) {
				fadePhase = 0;
				break;
			}
			if ((phaseStart += baseSpeeds[index]) + holdTimes[index] > time) {
				fadePhase = 1;
				break;
			}
			if ((phaseStart += holdTimes[index]) + baseSpeeds[index] > time) {
				fadePhase = 2;
				break;
			}
			if (index != logoCount - 1) {
				phaseStart += baseSpeeds[index];
			} else if (phaseStart + (baseSpeeds[index] << 1) + holdTimes[index] < time) {
				return false;
			}
		}
		// phaseElapsed is the time since the start of the current phase. Both this method and
		// drawFadedLogo use it to detect the end of the last fade-out.
		phaseElapsed = time - phaseStart;
		if (logoIndex == logoCount - 1 && fadePhase == 2 && phaseElapsed > baseSpeeds[logoIndex]) {
			return false;
		}
		// Only one logo's data is held at a time. The previous one is dropped before the next is
		// loaded, to limit heap use.
		if (logoPngData[logoIndex] == null) {
			if (logoIndex != 0) {
				logoPngData[logoIndex - 1] = null;
				logoPlteData[logoIndex - 1] = null;
				System.gc();
			}
			logoPngData[logoIndex] = loadResource(new StringBuffer().append("/").append(logoFileNames[logoIndex]).toString());
			logoPlteData[logoIndex] = extractPlteData(logoPngData[logoIndex]);
		}
		if (fadePhase == 0) {
			// Linear ramp, for example 400 ms into an 800 ms fade gives 400 * 255 / 800 = 127.
			fadeLevel = (time - phaseStart) * 255 / baseSpeeds[logoIndex];
		}
		if (fadePhase == 1) {
			fadeLevel = 255;
		}
		if (fadePhase == 2) {
			fadeLevel = 255 - (time - phaseStart) * 255 / baseSpeeds[logoIndex];
		}
		return true;
	}

	/**
	 * Draws the logo with its fade effects
	 */
	private boolean drawFadedLogo(Graphics g) {
		if (logoFileNames.length == 0) {
			return false;
		}
		if (logoIndex == logoFileNames.length - 1 && fadePhase == 2 && phaseElapsed > baseSpeeds[logoIndex]) {
			return false;
		}

		int backColor = backgroundColors[logoIndex];

		int backRed = (backColor >> 16) & 0xff;
		int backGreen = (backColor >> 8) & 0xff;
		int backBlue = backColor & 0xff;

		g.setClip(0, 0, 128, 128);
		g.setColor(backColor);
		g.fillRect(0, 0, 128, 128);
		// The palette is edited in place inside this array, so the copy in logoPlteData is the
		// only record of the unfaded colours.
		byte[] png = logoPngData[logoIndex];
		byte[] originalPalette = logoPlteData[logoIndex];
		// frameOffsets holds an x, y pair per logo, so it needs twice as many entries as
		// logoFileNames.
		int offsetX = frameOffsets[logoIndex << 1];
		int offsetY = frameOffsets[(logoIndex << 1) + 1];
		int level = fadeLevel;

		int plteStart = findPlteChunk(png);
		int paletteStart = plteStart + 4;
		int paletteLength = (png[plteStart - 4] & 0xFF) << 24 | (png[plteStart - 3] & 0xFF) << 16
				| (png[plteStart - 2] & 0xFF) << 8 | png[plteStart - 1] & 0xFF;

		// fadeLevel can leave 0..255 when time falls outside the phase it was computed for, so it
		// is clamped before blending.
		if (level > 255) {
			level = 255;
		}
		if (level < 0) {
			level = 0;
		}
		// Each channel becomes (orig * level + back * (255 - level)) / 255, so level 255 keeps the
		// logo's colour and level 0 gives the background. For example, orig 0, back 255 and level
		// 128 give (0 + 255 * 127) / 255 = 127.
		int redBase = backRed * (255 - level);
		int greenBase = backGreen * (255 - level);
		int blueBase = backBlue * (255 - level);

		// blend the palette toward the background colour
		for (int index = 0; index < paletteLength; index += 3) {
			int value;
			if ((value = ((png[paletteStart + index] & 0xFF) * level + redBase) / 255) > 255) {
				value = 255;
			}
			png[paletteStart + index] = (byte) value;
			if ((value = ((png[paletteStart + index + 1] & 0xFF) * level + greenBase) / 255) > 255) {
				value = 255;
			}
			png[paletteStart + index + 1] = (byte) value;
			if ((value = ((png[paletteStart + index + 2] & 0xFF) * level + blueBase) / 255) > 255) {
				value = 255;
			}
			png[paletteStart + index + 2] = (byte) value;
		}

		// recompute the CRC of the PLTE chunk (type and data)
		int crcStart = paletteStart - 4;
		int crcLength = paletteLength + 4;
		// This is standard CRC-32 with polynomial 0xEDB88320, seeded with all ones and inverted at
		// the end. It is written big-endian in the four bytes after the palette data. A stale CRC
		// here can make createImage reject the edited PNG.
		long crc = 4294967295L;
		for (int index = 0; index < crcLength; index++) {
			crc = crc32Table[(int) (crc ^ png[crcStart + index] & 0xffL) & 0xff] ^ crc >> 8;
		}
		long checksum = crc ^ 0xffffffffL;
		png[paletteStart + paletteLength] = (byte) (int) (checksum >>> 24 & 0xffL);
		png[paletteStart + paletteLength + 1] = (byte) (int) (checksum >>> 16 & 0xffL);
		png[paletteStart + paletteLength + 2] = (byte) (int) (checksum >>> 8 & 0xffL);
		png[paletteStart + paletteLength + 3] = (byte) (int) (checksum & 0xffL);

		try {
			Image image = Image.createImage(png, 0, png.length);
			// The subtraction binds tighter than the shift, so this is (128 - width) / 2, which
			// centres the image in the 128x128 area before the per-logo offset is added.
			g.drawImage(image, (128 - image.getWidth() >> 1) + offsetX, (128 - image.getHeight() >> 1) + offsetY, 0);
		} catch (Exception e) {
		}
		// restore the original palette for the next frame
		if (paletteLength > originalPalette.length) {
			paletteLength = originalPalette.length;
		}
		// This must run even when createImage fails. Otherwise the next frame would fade an
		// already faded palette.
		for (int index = 0; index < paletteLength; index++) {
			png[paletteStart + index] = originalPalette[index];
		}
		return true;
	}

}
