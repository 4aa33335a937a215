import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game canvas. paint dispatches every screen on gameVars[3], switching soft keys only when that
 * state changes and drawing directly to the display Graphics.
 */
public final class LocaleSource extends Canvas implements Runnable
{
    private ScreenLayout  engine;
    private static boolean paused = false;
    private static boolean highScore;
    private static boolean sharedFlag;
    private boolean dirty;
    private Localizer resources;
    private AuthSession authSession;
    private String[] suspendMessages = {"GAME IS SUSPENDED.", "PLEASE REVERT PHONE DISPLAY TO DEFAULT ORIENTATION TO RESUME."};
    private static char[] charBuffer;
    private Listener sound;
    private int bonusThreshold;
    private String statusText;
    private boolean bonusEnabled;
    private Command backCommand;
    private Command startCommand;
    private Command cancelCommand;
    private Command continueCommand;
    private Command backCommand2;
    /**
     * Blank-labelled command used to fill a soft-key slot that has no action.
     */
    private Command blankCommand = new Command(" ", 1, 2);
    private Command activeCommand;
    private Command helpCommand;
    private Command exitCommand;
    private Command menuCommand;
    private Command okCommand;
    private Command cancelCommand2;
    private static int mazeWidth;
    private static int screenWidth;
    private static int screenHeight;
    private int frameCounter;
    private static short[] glyphSizes;
    /**
     * Number of level boxes shown; levelColors must hold at least this many colours.
     */
    private int levelCount = 6;
    /**
     * Counts frames 0..2 between toggles of blinkState on the level-select screen.
     */
    private int blinkCounter = 0;
    private boolean blinkState = false;
    private static int lastDeltaIndex;
    private static int[] levelColors;
    static int[] gameVars;
    private int timer;
    private int difficultyShift;
    public  Pacman midlet;
    private String messageLine1;
    private String messageLine2;
    private Graphics graphics;
    private Graphics backGraphics;
    private int animCounter = 0;
    private int cellSize;
    private int currentStage;
    private int frameCounter2;
    private int cursorStep;
    private int logoOffset;
    private int frameTimer;
    /**
     * Four frames cycled by state 50, one every 90 ms.
     */
    private Image[] frameImages = new Image[4];
    private int frameIndex = 0;
    private int cameraX;
    private int cameraY;
    private Font font;
    private int dirCounter;
    private int activeCount;
    private int focusIndex;
    private int activeIndex;
    private int mapWidth;
    private int cycle;
    /**
     * Integer.MAX_VALUE here is the signal to leave the pause screen (59). It also blocks
     * re-entering the pause screen.
     */
    private int bestTimeLimit;
    private int bonusFlag;
    private int currentLevel;
    private int currentMode;
    private boolean ghostsVisible;
    private static int maxScore;
    private int lastKey;
    private long frameTime;
    private int bonusCounter;
    private static  int animFrame;
    /**
     * State that was showing when the pause screen (59) took over. It is restored when leaving the
     * pause screen.
     */
    private int bonusFruit;
    /**
     * Menu page that was showing when the pause screen took over. It is restored together with the
     * saved state.
     */
    private int savedPage;
    private String cheatCode;
    private int bestScore;
    private int waitTicks;
    private int actionBits;
    private String[] languageCodes;
    /**
     * Holds the last state whose soft keys were installed. It starts at 0, so if the first painted
     * state is 0, this method does not set that state's OK/blank keys.
     */
    private int highScore_;
    private int dirX;
    private long lastVibrateTime;
    private static int[][] regionRects;
    private int bonusX;
    private int bonusY;
    private int bonusZ;
    private int bonusW;

    public final void paint(Graphics screenGraphics)
    {
        // State -2 paints nothing at all. The backlight, the soft keys and the trailing
        // bookkeeping are all skipped.
        if(gameVars[3] == -2)
        {
            return;
        }
        // Flashes the backlight for 30 ms at most every 100 ms, except on the pause screen. A
        // device that refuses the call must not stop painting, so the exception is dropped.
        if(gameVars[3] != 59 && System.currentTimeMillis() - lastVibrateTime > 100L)
        {
            try
            {
                Display.getDisplay(midlet).flashBacklight(30);
            }
            catch(Exception _ex) { }
            lastVibrateTime = System.currentTimeMillis();
        }

        // Undoes any translation and clip left over from earlier drawing. All the absolute
        // coordinates below assume the origin is at the top-left of the canvas.
        screenGraphics.translate(-screenGraphics.getTranslateX(), -screenGraphics.getTranslateY());
        screenGraphics.setClip(0, 0, getWidth(), getHeight());
        screenGraphics.setFont(font);
        // backGraphics is the screen Graphics itself. Everything drawn through it goes straight to
        // the display, and it is the same object as screenGraphics.
        backGraphics = screenGraphics;
        // soft-key commands are only swapped when the screen state changes
        if(gameVars[3] != highScore_)
        {
            highScore_ = gameVars[3];
            switch(gameVars[3])
            {
            case -1:
                setCommands(blankCommand, cancelCommand);
                break;

            case 0:
                setCommands(okCommand, blankCommand);
                break;

            case 1:
                setCommands(blankCommand, blankCommand);
                break;

            case 2:
                setCommands(blankCommand, blankCommand);
                break;

            case 3:
                setCommands(continueCommand, cancelCommand);
                break;

            case 4:
                setCommands(menuCommand, backCommand);
                break;

            case 5:
                setCommands(blankCommand, backCommand);
                break;

            case 6:
                setCommands(okCommand, backCommand);
                break;

            case 7:
                setCommands(blankCommand, backCommand2);
                break;

            case 8:
                setCommands(blankCommand, blankCommand);
                break;
            case 9:
                setCommands(blankCommand, blankCommand);
                break;
            case 10:
                setCommands(startCommand, blankCommand);
                break;

            case 11:
                // With more than one active, the back key is left blank on this state.
                if(activeCount > 1)
                {
                    setCommands(menuCommand, blankCommand);
                }
                else
                {
                    setCommands(menuCommand, backCommand);
                }
                break;

            case 12:
                setCommands(menuCommand, backCommand);
                break;

            case 13:
                setCommands(blankCommand, blankCommand);
                break;

            case 14:
                setCommands(menuCommand, backCommand);
                break;

            case 15:
                setCommands(blankCommand, blankCommand);
                break;

            case 16:
                setCommands(menuCommand, backCommand);
                break;

            case 17:
                setCommands(blankCommand, backCommand);
                break;

            case 18:
                setCommands(menuCommand, backCommand);
                break;

            case 19:
                setCommands(blankCommand, blankCommand);
                break;

            case 22:
                setCommands(menuCommand, backCommand);
                break;

            case 23:
                // OK is offered only once the entered name is not blank.
                if(isNameBlank())
                {
                    setCommands(blankCommand, backCommand);
                }
                else
                {
                    setCommands(okCommand, backCommand);
                }
                break;

            case 24:
                setCommands(menuCommand, backCommand);
                break;

            case 25:
                setCommands(blankCommand, backCommand);
                break;

            case 26:
                setCommands(blankCommand, backCommand);
                break;

            case 27:
                setCommands(menuCommand, backCommand);
                break;

            case 28:
                setCommands(menuCommand, backCommand);
                break;

            case 29:
                setCommands(blankCommand, backCommand);
                break;

            case 30:
                setCommands(menuCommand, backCommand);
                break;

            case 31:
                setCommands(blankCommand, backCommand);
                break;

            case 32:
                setCommands(blankCommand, backCommand);
                break;

            case 33:
                setCommands(blankCommand, blankCommand);
                break;
            case 34:
                setCommands(menuCommand, backCommand);
                break;
            case 35:
                setCommands(blankCommand, blankCommand);
                break;
            case 36:
                setCommands(blankCommand, blankCommand);
                break;
            case 37:
                setCommands(blankCommand, blankCommand);
                break;
            case 38:
                setCommands(menuCommand, blankCommand);
                break;
            case 50:
                setCommands(blankCommand, blankCommand);
                break;
            case 51:
                setCommands(menuCommand, cancelCommand);
                break;
            case 52:
                setCommands(menuCommand, backCommand);
                break;
            case 53:
                setCommands(menuCommand, backCommand);
                break;
            case 54:
                setCommands(menuCommand, backCommand);
                break;
            case 55:
                setCommands(menuCommand, backCommand);
                break;
            case 56:
                setCommands(blankCommand, backCommand);
                break;
            case 57:
                setCommands(blankCommand, backCommand);
                break;
            case 58:
                setCommands(blankCommand, backCommand);
                break;
            case 59:
                setCommands(blankCommand, backCommand);
                break;
            case 67:
                setCommands(blankCommand, blankCommand);
                break;
            case 69:
                setCommands(menuCommand, backCommand);
                break;
            case 70:
                setCommands(menuCommand, backCommand);
                break;
            case 71:
                setCommands(okCommand, backCommand);
                break;
            case 72:
                setCommands(blankCommand, backCommand);
                break;
            case 73:
                setCommands(okCommand, backCommand);
                break;
            case 74:
                setCommands(cancelCommand2, backCommand);
                break;
            case 75:
                setCommands(okCommand, backCommand);
                break;
            case 76:
                setCommands(okCommand, backCommand);
                break;
            }
        }
        switch(gameVars[3])
        {
        case 10:
            paintFrame(backGraphics);
            break;

        case 50:
            int k = 0;
            int j1 = 0;
            backGraphics.setColor(0);
            backGraphics.setClip(0, 0, 128, 128);
            backGraphics.fillRect(0, 0, 128, 128);
            if(frameImages[frameIndex] != null)
            {
                // Centres the frame in 128 px and leaves 24 px below it for the white bar. A 40x30
                // frame gives x = 44 and y = (128 - 54) / 2 = 37, so the bar starts at y = 78.
                k = (128 - frameImages[frameIndex].getWidth()) / 2;
                j1 = (128 - (frameImages[frameIndex].getHeight() + 24)) / 2;
                backGraphics.setColor(0xffffff);
                backGraphics.fillRect(0, j1 + 41, gameVars[59], 11);
                backGraphics.drawImage(frameImages[frameIndex], k, j1, 20);
                // Frames advance every 90 ms over four images. A frameTime of 0 forces the first
                // advance at once.
                if(System.currentTimeMillis() - frameTime > 90L || frameTime == 0L)
                {
                    frameIndex = (frameIndex + 1) % 4;
                    frameTime = System.currentTimeMillis();
                }
            }
            break;

        case 3:
        {
            MenuScreen.drawMode = 1;
            backGraphics.setClip(0, 0, 128, 128);
            backGraphics.setColor(0);
            backGraphics.fillRect(0, 0, 128, 128);
            MenuScreen.drawY = 0;
            MenuScreen.drawTopBar(backGraphics);
            MenuScreen.drawSideBars(backGraphics);
            MenuScreen.drawSoftKeys(backGraphics);
            MenuScreen.headerImage.getHeight();
            MenuScreen.footerImage.getHeight();
            // The subtraction binds before >> 1, so this is (128 - width) / 2.
            int titleX = 128 - MenuScreen.titleImage.getWidth() >> 1;
            backGraphics.setClip(0, 0, 128, 128);
            backGraphics.drawImage(MenuScreen.titleImage, titleX, 6, 0);
            backGraphics.drawImage(MenuScreen.subtitleImage, 128 - MenuScreen.subtitleImage.getWidth() >> 1, 78, 0);
            int textY = 78 + MenuScreen.subtitleImage.getHeight();
            textY += 7;
            if(gameVars[3] == 3)
            {
                // alternate between the prompt lines and the score line
                if((gameVars[6] & 0x7f) < 65)
                {
                    backGraphics.setColor(0xff0000);
                    for(int line = 0; line < Localizer.textBlocks[4].length; line++)
                    {
                        Resources.textFont.drawString(backGraphics, Localizer.textBlocks[4][line], gameVars[59] >> 1, textY + line * (Resources.textFont.getHeight((byte)1) + 3), 17);
                    }
                } else
                {
                    backGraphics.setColor(0xffffff);
                    String tempString = Localizer.strings[81];
                    Resources.textFont.drawString(backGraphics, (new StringBuffer()).append(tempString).append(" ").append(gameVars[47] * 10).toString(), gameVars[59] >> 1, textY, 17);
                }
            }
            backGraphics.setColor(0xff0000);
            backGraphics.setColor(0xffffff);
            break;
        }

        case 1:
            // Scales the value by 101/100. A value of 100 gives 101 px, filling x = 14 to 114
            // inside the outline that runs from 12 to 116.
            int i = (gameVars[42] * 101) / 100;
            backGraphics.setClip(0, 0, 128, 128);
            backGraphics.setColor(0);
            backGraphics.fillRect(0, 0, 128, 128);
            backGraphics.setColor(0xffffff);
            backGraphics.drawRect(12, 58, 104, 11);
            backGraphics.fillRect(14, 60, i, 8);
            break;

        case 2:
            drawFadedLogo(backGraphics);
            break;

        case 59:
            MenuScreen.paint(backGraphics, font);
            // Leaving the pause screen restores the saved state and page. Returning to state 10
            // resumes the sound and sets gameVars[0] to 2. The early return skips the icon, pause
            // and scroll bookkeeping for this frame.
            if(bestTimeLimit == 0x7fffffff)
            {
                gameVars[3] = bonusFruit;
                MenuScreen.currentPage = savedPage;
                if(gameVars[3] == 10)
                {
                    sound.resume();
                    gameVars[0] = 2;
                }
                return;
            }
            break;

        case 19:
            backGraphics.setColor(0);
            backGraphics.fillRect(0, 0, gameVars[59], gameVars[60]);
            backGraphics.setColor(0xffffff);
            // The subtraction binds before >> 1, so this centres two lines of height gameVars[92]
            // with a 6 px gap. A height of 128 and lines of 10 give y = 51, then 67.
            int y = gameVars[60] - ((gameVars[92] << 1) + 6) >> 1;
            Resources.textFont.drawString(backGraphics, messageLine1, gameVars[59] >> 1, y, 17);
            y += gameVars[92] + 6;
            Resources.textFont.drawString(backGraphics, messageLine2, gameVars[59] >> 1, y, 17);
            break;

        // The -1, 0 and 51 states return early, so the pause switch and the TextListPanel reset
        // below never run for them.
        case -1:
            screenGraphics.setClip(0, 0, 128, 128);
            screenGraphics.setColor(0);
            screenGraphics.fillRect(0, 0, gameVars[59], gameVars[60]);
            screenGraphics.setColor(0xffffff);
            int j = (gameVars[60] - ((gameVars[92] << 1) + 6) >> 1);
            screenGraphics.drawString(messageLine1, gameVars[59] >> 1, j, 17);
            return;

        case 0:
            MenuScreen.paint(screenGraphics, font);
            return;

        case 51:
            MenuScreen.paint(screenGraphics, font);
            return;

        case 4:
        case 11:
        case 14:
        case 16:
        case 18:
        case 22:
        case 24:
        case 27:
        case 28:
        case 30:
        case 38:
        case 52:
        case 53:
        case 54:
        case 55:
        case 56:
        case 69:
        case 70:
        case 72:
            if(gameVars[3] == 52)
            {
                // The flag row for page 15 is allocated once with five entries. Every itemIndex
                // used below must therefore return 0..4.
                if(MenuScreen.itemFlags[15] == null)
                {
                    MenuScreen.itemFlags[15] = new boolean[5];
                }
                // Only the row's flags are set here. With a single language code, item 103 is
                // flagged; menuFlag clears or sets items 59 and 102 together; entry 1 is flagged
                // when ghostsVisible is false.
                if(languageCodes.length == 1)
                {
                    MenuScreen.itemFlags[15][MenuScreen.itemIndex(103)] = true;
                }
                if(MenuScreen.menuFlag)
                {
                    MenuScreen.itemFlags[15][MenuScreen.itemIndex(59)] = false;
                    MenuScreen.itemFlags[15][MenuScreen.itemIndex(102)] = false;
                } else
                {
                    MenuScreen.itemFlags[15][MenuScreen.itemIndex(59)] = true;
                    MenuScreen.itemFlags[15][MenuScreen.itemIndex(102)] = true;
                }
                if(!ghostsVisible)
                {
                    MenuScreen.itemFlags[15][1] = true;
                }
            }
            MenuScreen.paint(this.backGraphics, this.font);
            break;

        case 5:
        case 7:
        case 17:
        case 25:
        case 26:
        case 29:
        case 31:
        case 32:
        case 57:
            TextListPanel.paintPlain(backGraphics);
            break;

        case 6:
            TextListPanel.paintPlain(backGraphics);
            break;

        case 71:
        case 73:
        case 74:
        case 75:
        case 76:
            TextListPanel.paintPlain(backGraphics);
            break;

        case 58:
            TextListPanel.drawHighlightedRaw(backGraphics, cheatCode, bestScore);
            break;

        case 23:
            NameEntryScreen.paint(backGraphics, font);
            break;

        case 67:
            paintFrame2(backGraphics);
            break;

        case 68:
            paintFrame(backGraphics);
            break;

        case 13:
        {
            // gameVars[0] == 2 requests a one-off full redraw: the menu and lives are drawn, and
            // the `graphics` buffer is cleared to the screen size. It is reset to 0 so the redraw
            // runs once.
            if(gameVars[0] == 2)
            {
                drawMenu(backGraphics);
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                drawLives(backGraphics);
                gameVars[52] = 1;
                gameVars[0] = 0;
            }
            ScreenLayout screen = engine;
            Graphics g = backGraphics;
            g.setColor(0);
            g.fillRect(0, 0, screen.width, screen.height);
            // These four counters advance before any scene step runs. Slot 3 cycles 0..3, and slot
            // 6 runs two behind it ((3 + 2) & 3 = 1). Slots 12 and 15 toggle 0/1. Every frameTable
            // row indexed by them needs at least four entries.
            screen.scratchBuffer[3]++;
            screen.scratchBuffer[3] &= 3;
            screen.scratchBuffer[6] = screen.scratchBuffer[3] + 2;
            screen.scratchBuffer[6] &= 3;
            screen.scratchBuffer[12]++;
            screen.scratchBuffer[12] &= 1;
            screen.scratchBuffer[15]++;
            screen.scratchBuffer[15] &= 1;
            // steps 1 and 2 fall through to the idle pose drawn after each scene's step switch
            scenes:
            switch (screen.spareH) {
                case 0:
                    switch (screen.spareI) {
                        case  1:
                            screen.listener.play(5, true);
                            screen.spareI++;
                            break;
                        case  2:
                            break;
                        case  3:
                            screen.locale.drawFrame(g, 0, ScreenLayout.sideMargin + 2, ScreenLayout.topMargin + 10);
                            screen.locale.drawFrame(g, 1, ScreenLayout.sideMargin, ScreenLayout.topMargin);
                            screen.locale.drawFrame(g, 3, ScreenLayout.sideMargin + 22, ScreenLayout.topMargin + 9);
                            screen.locale.drawFrame(g, 4, ScreenLayout.sideMargin + 16, ScreenLayout.topMargin + 15);
                            screen.scratchBuffer[0]++;
                            if  (screen.scratchBuffer[0] == ScreenLayout.blinkOpenFrames) {
                                screen.scratchBuffer[0] = 0;
                                screen.spareI++;
                            }
                            break scenes;
                        case  4:
                            screen.locale.drawFrame(g, 0, ScreenLayout.sideMargin + 2, ScreenLayout.topMargin + 10);
                            screen.locale.drawFrame(g, 2, ScreenLayout.sideMargin, ScreenLayout.topMargin);
                            screen.locale.drawFrame(g, 3, ScreenLayout.sideMargin + 22, ScreenLayout.topMargin + 9);
                            screen.locale.drawFrame(g, 4, ScreenLayout.sideMargin + 16, ScreenLayout.topMargin + 15);
                            screen.scratchBuffer[0]++;
                            if  (screen.scratchBuffer[0] == ScreenLayout.blinkClosedFrames) {
                                screen.scratchBuffer[0] = 0;
                                screen.spareI++;
                                // All positions in the scratch slots are 24.8 fixed point and are
                                // drawn with >> 8. So -12800 is 50 px left of the screen, and (40
                                // + width) << 8 is 40 px past the right edge.
                                screen.scratchBuffer[1]  = ScreenLayout.introAStartX;
                                screen.scratchBuffer[2]  = ScreenLayout.introAStartY;
                                // The counters in slots 3, 6, 12 and 15 are zeroed here, but they
                                // step once more before the next draw. The first frame of step 5
                                // therefore uses 1, 3, 1 and 1.
                                screen.scratchBuffer[3]  = 0;
                                screen.scratchBuffer[4]  = screen.width << 8;
                                screen.scratchBuffer[5]  = ScreenLayout.introBStartY;
                                screen.scratchBuffer[6]  = 0;
                                screen.scratchBuffer[10] = (40 + screen.width) << 8;
                                screen.scratchBuffer[11] = ScreenLayout.introCStartY;
                                screen.scratchBuffer[12] = 0;
                                screen.scratchBuffer[13] = -12800;
                                screen.scratchBuffer[14] = ScreenLayout.introDStartY;
                                screen.scratchBuffer[15] = 0;
                            }
                            break scenes;
                        case  5:
                            screen.scratchBuffer[1]  += ScreenLayout.introASpeedX;
                            screen.scratchBuffer[4]  += ScreenLayout.introBSpeedX;
                            screen.scratchBuffer[10] += ScreenLayout.introCSpeedX;
                            screen.scratchBuffer[13] += ScreenLayout.introDSpeedX;
                            screen.locale.drawFrame(g, (14 + screen.frameTable[2][screen.scratchBuffer[3]]), screen.scratchBuffer[1] >> 8, screen.scratchBuffer[2] >> 8);
                            screen.locale.drawFrame(g, (44 + screen.scratchBuffer[15]), screen.scratchBuffer[13] >> 8, screen.scratchBuffer[14] >> 8);
                            screen.locale.drawFrame(g, (21 + screen.frameTable[0][screen.scratchBuffer[6]]), screen.scratchBuffer[4] >> 8, screen.scratchBuffer[5] >> 8);
                            screen.locale.drawFrame(g, (34 + screen.scratchBuffer[12]), screen.scratchBuffer[10] >> 8, screen.scratchBuffer[11] >> 8);
                            // Step 5 ends only when sprite C is more than 10 px (-2560) off the
                            // left edge. It started furthest right, so its speed decides how long
                            // the pass lasts.
                            if  (screen.scratchBuffer[10] < -2560) {
                                screen.spareI++;
                                screen.scratchBuffer[1]  = screen.width << 8;
                                screen.scratchBuffer[2]  = ScreenLayout.returnAStartY;
                                screen.scratchBuffer[3]  = 0;
                                screen.scratchBuffer[4]  = ScreenLayout.returnBStartX;
                                screen.scratchBuffer[5]  = ScreenLayout.returnBStartY;
                                screen.scratchBuffer[6]  = 0;
                                screen.scratchBuffer[10] = ScreenLayout.returnCStartX;
                                screen.scratchBuffer[11] = ScreenLayout.returnCStartY;
                                screen.scratchBuffer[12] = 0;
                                screen.scratchBuffer[13] = (32 + screen.width) << 8;
                                screen.scratchBuffer[14] = ScreenLayout.returnDStartY;
                                screen.scratchBuffer[15] = 0;
                            }
                            break scenes;
                        case  6:
                            screen.scratchBuffer[1]  += ScreenLayout.returnASpeedX;
                            screen.scratchBuffer[4]  += ScreenLayout.returnBSpeedX;
                            screen.scratchBuffer[10] += ScreenLayout.returnCSpeedX;
                            screen.scratchBuffer[13] += ScreenLayout.returnDSpeedX;
                            // When A reaches the centre plus 2 px, A is snapped to centre + 3 and
                            // B to centre - 13. For a width of 128 that is 67 px and 51 px. The
                            // snapped positions are drawn in this same frame.
                            if  (screen.scratchBuffer[1] <= (2 + (screen.width / 2)) << 8) {
                                screen.scratchBuffer[1] = (3 + (screen.width / 2)) << 8;
                                screen.scratchBuffer[4] = ((screen.width / 2) - 3 - 10) << 8;
                                screen.spareI++;
                            }
                            screen.locale.drawFrame(g, (14 + screen.frameTable[0][screen.scratchBuffer[3]]), screen.scratchBuffer[1] >> 8, screen.scratchBuffer[2] >> 8);
                            screen.locale.drawFrame(g, (40 + screen.scratchBuffer[15]), screen.scratchBuffer[13] >> 8, screen.scratchBuffer[14] >> 8);
                            screen.locale.drawFrame(g, (27 + screen.frameTable[0][screen.scratchBuffer[6]]), screen.scratchBuffer[4] >> 8, screen.scratchBuffer[5] >> 8);
                            screen.locale.drawFrame(g, (38 + screen.scratchBuffer[12]), screen.scratchBuffer[10] >> 8, screen.scratchBuffer[11] >> 8);
                            break scenes;
                        case  7:
                            screen.scratchBuffer[2]  += ScreenLayout.dropASpeedY;
                            screen.scratchBuffer[5]  += ScreenLayout.dropBSpeedY;
                            screen.scratchBuffer[10] += ScreenLayout.returnCSpeedX;
                            screen.scratchBuffer[13] += ScreenLayout.returnDSpeedX;
                            screen.locale.drawFrame(g, (14 + screen.frameTable[1][screen.scratchBuffer[3]]), screen.scratchBuffer[1] >> 8, screen.scratchBuffer[2] >> 8);
                            screen.locale.drawFrame(g, (40 + screen.scratchBuffer[15]), screen.scratchBuffer[13] >> 8, screen.scratchBuffer[14] >> 8);
                            screen.locale.drawFrame(g, (24 + screen.frameTable[0][screen.scratchBuffer[6]]), screen.scratchBuffer[4] >> 8, screen.scratchBuffer[5] >> 8);
                            screen.locale.drawFrame(g, (38 + screen.scratchBuffer[12]), screen.scratchBuffer[10] >> 8, screen.scratchBuffer[11] >> 8);
                            // The threshold and the snap for D mix pixel and fixed-point units.
                            // (width / 2) << 8 is the centre, and the 8 added or subtracted is
                            // 8/256 of a pixel. C is placed 2560, that is 10 px, left of D.
                            if  (screen.scratchBuffer[13] <= ((screen.width / 2) << 8) - 8) {
                                screen.scratchBuffer[13] = ((screen.width / 2) << 8) + 8;
                                screen.scratchBuffer[10] = screen.scratchBuffer[13] - 2560;
                                screen.spareI++;
                                // Slots 19 to 26 hold the bounce offsets and velocities: 19/20 and
                                // 21/22 for C, and 23/24 and 25/26 for D. They are added to the
                                // base positions, and the base positions stay fixed in step 8.
                                screen.scratchBuffer[19] = 0;
                                screen.scratchBuffer[20] = ScreenLayout.bounceCSpeedX;
                                screen.scratchBuffer[21] = 0;
                                screen.scratchBuffer[22] = ScreenLayout.bounceCSpeedY;
                                screen.scratchBuffer[23] = 0;
                                screen.scratchBuffer[24] = ScreenLayout.bounceDSpeedX;
                                screen.scratchBuffer[25] = 0;
                                screen.scratchBuffer[26] = ScreenLayout.bounceDSpeedY;
                                screen.scratchBuffer[27] = 0;
                                screen.listener.play(3, true);
                            }
                            break scenes;
                        case  8:
                            screen.scratchBuffer[2]  += ScreenLayout.dropASpeedY;
                            screen.scratchBuffer[5]  += ScreenLayout.dropBSpeedY;
                            screen.scratchBuffer[22] += ScreenLayout.bounceGravity;
                            screen.scratchBuffer[26] += ScreenLayout.bounceGravity;
                            screen.scratchBuffer[19] += screen.scratchBuffer[20];
                            screen.scratchBuffer[21] += screen.scratchBuffer[22];
                            screen.scratchBuffer[23] += screen.scratchBuffer[24];
                            screen.scratchBuffer[25] += screen.scratchBuffer[26];
                            // A bounce reverses the vertical velocity and keeps nine tenths of it,
                            // truncated toward zero: 1000 becomes -900. It also adds 64, a quarter
                            // pixel per frame, to the horizontal velocity.
                            if  (screen.scratchBuffer[21] >= 8) {
                                screen.scratchBuffer[21] = 0;
                                screen.scratchBuffer[22] = (screen.scratchBuffer[22] * 9) / 10;
                                screen.scratchBuffer[22] = 0 - screen.scratchBuffer[22];
                                screen.scratchBuffer[20] += 64;
                            }
                            if  (screen.scratchBuffer[25] >= 8) {
                                screen.scratchBuffer[25] = 0;
                                screen.scratchBuffer[26] = (screen.scratchBuffer[26] * 9) / 10;
                                screen.scratchBuffer[26] = 0 - screen.scratchBuffer[26];
                                screen.scratchBuffer[24] += 64;
                                // Only D's bounces are counted. After its third bounce the step
                                // ends, whatever C is doing.
                                screen.scratchBuffer[27]++;
                            }
                            screen.locale.drawFrame(g, (14 + screen.frameTable[1][screen.scratchBuffer[3]]), screen.scratchBuffer[1] >> 8, screen.scratchBuffer[2] >> 8);
                            screen.locale.drawFrame(g, (40 + screen.scratchBuffer[15]), (screen.scratchBuffer[13] + screen.scratchBuffer[23]) >> 8, (screen.scratchBuffer[14] + screen.scratchBuffer[25]) >> 8);
                            screen.locale.drawFrame(g, (24 + screen.frameTable[0][screen.scratchBuffer[6]]), screen.scratchBuffer[4] >> 8, screen.scratchBuffer[5] >> 8);
                            screen.locale.drawFrame(g, (38 + screen.scratchBuffer[12]), (screen.scratchBuffer[10] + screen.scratchBuffer[19]) >> 8, (screen.scratchBuffer[11] + screen.scratchBuffer[21]) >> 8);
                            if  (screen.scratchBuffer[27] == 3) {
                                screen.spareI++;
                                screen.scratchBuffer[28] = 0;
                            }
                            break scenes;
                        case  9:
                            screen.locale.drawFrame(g, (14 + screen.frameTable[0][screen.scratchBuffer[3]]), screen.scratchBuffer[1] >> 8, screen.scratchBuffer[2] >> 8);
                            screen.locale.drawFrame(g, (27 + screen.frameTable[0][screen.scratchBuffer[6]]), screen.scratchBuffer[4] >> 8, screen.scratchBuffer[5] >> 8);
                            // Slots 12 and 15 were both zeroed together in step 5 and toggle
                            // together, so they are always equal. The test passes every second
                            // frame, and five counts take about ten frames.
                            if  ((screen.scratchBuffer[12] & screen.scratchBuffer[15] & 1) == 1) {
                                screen.scratchBuffer[28]++;
                            }
                            if  (screen.scratchBuffer[28] >= 5) {
                                screen.spareI++;
                                screen.scratchBuffer[0] = 0;
                            }
                            break scenes;
                        case 10:
                        {
                            // This centres frame 5 between the right edge of B and A's x, using
                            // regionRects[n][2] as the width of frame n. For B at 51, width 10, A
                            // at 67 and frame width 6: gap = 61, half = 3, offset = 0, so x = 61.
                            int gap = regionRects[27][2] + (screen.scratchBuffer[4] >> 8);
                            int half = ((screen.scratchBuffer[1] >> 8) - gap) / 2;
                            int offset = half - regionRects[5][2] / 2;
                            int centerX = offset + gap;
                            screen.locale.drawFrame(g, 5, centerX, (screen.scratchBuffer[2] >> 8) - 8);
                            screen.locale.drawFrame(g, (14 + screen.frameTable[0][1]), screen.scratchBuffer[1] >> 8, screen.scratchBuffer[2] >> 8);
                            screen.locale.drawFrame(g, (27 + screen.frameTable[0][1]), screen.scratchBuffer[4] >> 8, screen.scratchBuffer[5] >> 8);
                            screen.scratchBuffer[0]++;
                            if  (screen.scratchBuffer[0] == ScreenLayout.finaleFrames) {
                                // Step 255 resets the scene. Step 0 is not a case here: default
                                // keeps spareI at 0, nothing further is drawn, and the idle pose
                                // does not advance it.
                                screen.spareI = 255;
                            }
                            break scenes;
                        }
                        case 255:
                            screen.spareI = 0;
                            screen.scratchBuffer[0] = 0;
                            break scenes;
                        default:
                            screen.spareI = 0;
                            break scenes;
                    }
                    screen.locale.drawFrame(g, 0, ScreenLayout.sideMargin + 2, ScreenLayout.topMargin + 10);
                    screen.locale.drawFrame(g, 2, ScreenLayout.sideMargin, ScreenLayout.topMargin);
                    screen.locale.drawFrame(g, 3, ScreenLayout.sideMargin + 22, ScreenLayout.topMargin + 9);
                    screen.locale.drawFrame(g, 4, ScreenLayout.sideMargin + 16, ScreenLayout.topMargin + 15);
                    screen.scratchBuffer[0]++;
                    if  (screen.scratchBuffer[0] == ScreenLayout.holdFrames) {
                        screen.scratchBuffer[0] = 0;
                        screen.spareI++;
                    }
                    break;
                case 1:
                    switch (screen.spareI) {
                        case  1:
                            screen.listener.play(6, true);
                            screen.spareI++;
                            break;
                        case  2:
                            break;
                        case  3:
                            screen.locale.drawFrame(g, 0, ScreenLayout.sideMargin + 2, ScreenLayout.topMargin + 10);
                            screen.locale.drawFrame(g, 1, ScreenLayout.sideMargin, ScreenLayout.topMargin);
                            screen.locale.drawFrame(g, 6, ScreenLayout.sideMargin + 22, ScreenLayout.topMargin + 9);
                            screen.locale.drawFrame(g, 7, ScreenLayout.sideMargin + 16, ScreenLayout.topMargin + 15);
                            screen.scratchBuffer[0]++;
                            if  (screen.scratchBuffer[0] == ScreenLayout.blinkOpenFrames) {
                                screen.scratchBuffer[0] = 0;
                                screen.spareI++;
                            }
                            break scenes;
                        case  4:
                            screen.locale.drawFrame(g, 0, ScreenLayout.sideMargin + 2, ScreenLayout.topMargin + 10);
                            screen.locale.drawFrame(g, 2, ScreenLayout.sideMargin, ScreenLayout.topMargin);
                            screen.locale.drawFrame(g, 6, ScreenLayout.sideMargin + 22, ScreenLayout.topMargin + 9);
                            screen.locale.drawFrame(g, 7, ScreenLayout.sideMargin + 16, ScreenLayout.topMargin + 15);
                            screen.scratchBuffer[0]++;
                            if  (screen.scratchBuffer[0] == ScreenLayout.blinkClosedFrames) {
                                screen.scratchBuffer[0]  = 0;
                                screen.spareI++;
                                screen.scratchBuffer[1]  = ScreenLayout.chase1AStartX;
                                screen.scratchBuffer[2]  = ScreenLayout.chase1AStartY;
                                screen.scratchBuffer[4]  = ScreenLayout.chase1BStartX;
                                screen.scratchBuffer[5]  = ScreenLayout.chase1BStartY;
                            }
                            break scenes;
                        case  5:
                            screen.scratchBuffer[0]++;
                            if  (screen.scratchBuffer[0] == ScreenLayout.chaseStartDelay) {
                                screen.scratchBuffer[0] = 0;
                                screen.spareI++;
                            }
                            break scenes;
                        case  6:
                            screen.scratchBuffer[1] += ScreenLayout.chase1ASpeedX;
                            screen.scratchBuffer[4] += ScreenLayout.chase1BSpeedX;
                            screen.locale.drawFrame(g, (14 + screen.frameTable[2][screen.scratchBuffer[3]]), screen.scratchBuffer[1] >> 8, screen.scratchBuffer[2] >> 8);
                            screen.locale.drawFrame(g, (27 + screen.frameTable[0][screen.scratchBuffer[6]]), screen.scratchBuffer[4] >> 8, screen.scratchBuffer[5] >> 8);
                            if  (screen.scratchBuffer[4] > screen.width << 8) {
                                screen.scratchBuffer[0] = ScreenLayout.chasePause1;
                                // Each chase leg ends by storing the next step in slot 29 and the
                                // pause length in slot 0, then jumping to the shared pause step
                                // 254.
                                screen.scratchBuffer[29] = screen.spareI + 1;
                                screen.spareI = 254;
                                screen.scratchBuffer[1]  = ScreenLayout.chase2AStartX;
                                screen.scratchBuffer[2]  = ScreenLayout.chase2StartY;
                                screen.scratchBuffer[4]  = ScreenLayout.chase2BStartX;
                                screen.scratchBuffer[5]  = ScreenLayout.chase2StartY;
                            }
                            break scenes;
                        case  7:
                            screen.scratchBuffer[1] += ScreenLayout.chase2ASpeedX;
                            screen.scratchBuffer[4] += ScreenLayout.chase2BSpeedX;
                            screen.locale.drawFrame(g, (14 + screen.frameTable[0][screen.scratchBuffer[3]]), screen.scratchBuffer[1] >> 8, screen.scratchBuffer[2] >> 8);
                            screen.locale.drawFrame(g, (21 + screen.frameTable[0][screen.scratchBuffer[6]]), screen.scratchBuffer[4] >> 8, screen.scratchBuffer[5] >> 8);
                            if  (screen.scratchBuffer[1] < -2560) {
                                screen.scratchBuffer[0] = ScreenLayout.chasePause2;
                                screen.scratchBuffer[29] = screen.spareI + 1;
                                screen.spareI = 254;
                                screen.scratchBuffer[1]  = ScreenLayout.chase3AStartX;
                                screen.scratchBuffer[2]  = ScreenLayout.chase3AStartY;
                                screen.scratchBuffer[4]  = ScreenLayout.chase3BStartX;
                                screen.scratchBuffer[5]  = ScreenLayout.chase3BStartY;
                            }
                            break scenes;
                        case  8:
                            screen.scratchBuffer[1] += ScreenLayout.chase3ASpeedX;
                            screen.scratchBuffer[4] += ScreenLayout.chase3BSpeedX;
                            screen.locale.drawFrame(g, (14 + screen.frameTable[2][screen.scratchBuffer[3]]), screen.scratchBuffer[1] >> 8, screen.scratchBuffer[2] >> 8);
                            screen.locale.drawFrame(g, (27 + screen.frameTable[0][screen.scratchBuffer[6]]), screen.scratchBuffer[4] >> 8, screen.scratchBuffer[5] >> 8);
                            if  (screen.scratchBuffer[4] > screen.width << 8) {
                                screen.scratchBuffer[0] = ScreenLayout.chasePause3;
                                screen.scratchBuffer[29] = screen.spareI + 1;
                                screen.spareI = 254;
                                screen.scratchBuffer[1]  = ScreenLayout.chase4AStartX;
                                screen.scratchBuffer[2]  = ScreenLayout.chase4AStartY;
                                screen.scratchBuffer[4]  = ScreenLayout.chase4BStartX;
                                screen.scratchBuffer[5]  = ScreenLayout.chase4BStartY;
                            }
                            break scenes;
                        case  9:
                            screen.scratchBuffer[1] += ScreenLayout.chase4ASpeedX;
                            screen.scratchBuffer[4] += ScreenLayout.chase4BSpeedX;
                            screen.locale.drawFrame(g, (14 + screen.frameTable[0][screen.scratchBuffer[3]]), screen.scratchBuffer[1] >> 8, screen.scratchBuffer[2] >> 8);
                            screen.locale.drawFrame(g, (21 + screen.frameTable[0][screen.scratchBuffer[6]]), screen.scratchBuffer[4] >> 8, screen.scratchBuffer[5] >> 8);
                            if  (screen.scratchBuffer[1] < -2560) {
                                screen.scratchBuffer[0] = ScreenLayout.chasePause4;
                                screen.scratchBuffer[29] = screen.spareI + 1;
                                screen.spareI = 254;
                                screen.scratchBuffer[1]  = ScreenLayout.chase5AStartX;
                                screen.scratchBuffer[2]  = ScreenLayout.chase5AStartY;
                                screen.scratchBuffer[4]  = ScreenLayout.chase5BStartX;
                                screen.scratchBuffer[5]  = ScreenLayout.chase5BStartY;
                            }
                            break scenes;
                        case 10:
                            screen.scratchBuffer[1] += ScreenLayout.chase5ASpeedX;
                            screen.scratchBuffer[4] += ScreenLayout.chase5BSpeedX;
                            screen.locale.drawFrame(g, (14 + screen.frameTable[2][screen.scratchBuffer[3]]), screen.scratchBuffer[1] >> 8, screen.scratchBuffer[2] >> 8);
                            screen.locale.drawFrame(g, (27 + screen.frameTable[0][screen.scratchBuffer[6]]), screen.scratchBuffer[4] >> 8, screen.scratchBuffer[5] >> 8);
                            if  (screen.scratchBuffer[1] > screen.width << 8) {
                                screen.scratchBuffer[0] = ScreenLayout.chasePause5;
                                screen.scratchBuffer[29] = screen.spareI + 1;
                                screen.spareI = 254;
                            }
                            break scenes;
                        case 11:
                            screen.spareI = 0;
                            screen.scratchBuffer[0] = 0;
                            break scenes;
                        case 254:
                            // pause, then resume at the step stored in slot 29
                            screen.scratchBuffer[0]--;
                            // The test is <= 0, not == 0, so a pause length of zero or less still
                            // resumes on the next frame instead of counting down forever.
                            if  (screen.scratchBuffer[0] <= 0) {
                                screen.scratchBuffer[0] = 0;
                                screen.spareI = screen.scratchBuffer[29];
                            }
                            break scenes;
                        default:
                            screen.spareI = 0;
                            break scenes;
                    }
                    screen.locale.drawFrame(g, 0, ScreenLayout.sideMargin + 2, ScreenLayout.topMargin + 10);
                    screen.locale.drawFrame(g, 2, ScreenLayout.sideMargin, ScreenLayout.topMargin);
                    screen.locale.drawFrame(g, 6, ScreenLayout.sideMargin + 22, ScreenLayout.topMargin + 9);
                    screen.locale.drawFrame(g, 7, ScreenLayout.sideMargin + 16, ScreenLayout.topMargin + 15);
                    screen.scratchBuffer[0]++;
                    if  (screen.scratchBuffer[0] == ScreenLayout.holdFrames) {
                        screen.scratchBuffer[0] = 0;
                        screen.spareI++;
                    }
                    break;
                case 2:
                    switch (screen.spareI) {
                        case  1:
                            screen.listener.play(7, true);
                            screen.spareI++;
                            break;
                        case  2:
                            break;
                        case  3:
                            screen.locale.drawFrame(g, 0, ScreenLayout.sideMargin + 2, ScreenLayout.topMargin + 10);
                            screen.locale.drawFrame(g, 1, ScreenLayout.sideMargin, ScreenLayout.topMargin);
                            screen.locale.drawFrame(g, 8, ScreenLayout.sideMargin + 22, ScreenLayout.topMargin + 9);
                            screen.locale.drawFrame(g, 9, ScreenLayout.sideMargin + 16, ScreenLayout.topMargin + 15);
                            screen.scratchBuffer[0]++;
                            if  (screen.scratchBuffer[0] == ScreenLayout.blinkOpenFrames) {
                                screen.scratchBuffer[0] = 0;
                                screen.spareI++;
                            }
                            break scenes;
                        case  4:
                            screen.locale.drawFrame(g, 0, ScreenLayout.sideMargin + 2, ScreenLayout.topMargin + 10);
                            screen.locale.drawFrame(g, 2, ScreenLayout.sideMargin, ScreenLayout.topMargin);
                            screen.locale.drawFrame(g, 8, ScreenLayout.sideMargin + 22, ScreenLayout.topMargin + 9);
                            screen.locale.drawFrame(g, 9, ScreenLayout.sideMargin + 16, ScreenLayout.topMargin + 15);
                            screen.scratchBuffer[0]++;
                            if  (screen.scratchBuffer[0] == ScreenLayout.blinkClosedFrames) {
                                screen.scratchBuffer[0]  = 0;
                                screen.spareI++;
                                screen.scratchBuffer[1]  = ScreenLayout.finaleAX;
                                screen.scratchBuffer[2]  = ScreenLayout.finaleAY;
                                screen.scratchBuffer[4]  = ScreenLayout.finaleBX;
                                screen.scratchBuffer[5]  = ScreenLayout.finaleBY;
                                screen.scratchBuffer[30] = ScreenLayout.bannerStartX;
                                screen.scratchBuffer[31] = ScreenLayout.bannerY;
                                screen.scratchBuffer[33] = ScreenLayout.badgeStartX;
                                screen.scratchBuffer[34] = ScreenLayout.badgeStartY;
                                screen.scratchBuffer[32] = 0;
                            }
                            break scenes;
                        case  5:
                            screen.scratchBuffer[30] += ScreenLayout.bannerSpeedX;
                            screen.scratchBuffer[33] += ScreenLayout.bannerSpeedX;
                            screen.scratchBuffer[0]++;
                            if  (screen.scratchBuffer[0] == ScreenLayout.bannerFlipFrames) {
                                screen.scratchBuffer[0] = 0;
                                screen.scratchBuffer[32]++;
                                screen.scratchBuffer[32] &= 1;
                            }
                            screen.locale.drawFrame(g, (10 + screen.scratchBuffer[32]), screen.scratchBuffer[30] >> 8, screen.scratchBuffer[31] >> 8);
                            screen.locale.drawFrame(g, 12, screen.scratchBuffer[33] >> 8, screen.scratchBuffer[34] >> 8);
                            screen.locale.drawFrame(g, 19, screen.scratchBuffer[1] >> 8, screen.scratchBuffer[2] >> 8);
                            screen.locale.drawFrame(g, 28, screen.scratchBuffer[4] >> 8, screen.scratchBuffer[5] >> 8);
                            if  (screen.scratchBuffer[30] <= ScreenLayout.bannerStopX) {
                                screen.spareI++;
                            }
                            break scenes;
                        case  6:
                            // The banner keeps sliding left in steps 5 to 8. Its frame flips
                            // between 10 and 11 every bannerFlipFrames frames, shared through
                            // counter slot 0.
                            screen.scratchBuffer[30] += ScreenLayout.bannerSpeedX;
                            screen.scratchBuffer[33] += ScreenLayout.badgeSpeedX;
                            screen.scratchBuffer[34] += ScreenLayout.badgeFallSpeed;
                            screen.scratchBuffer[0]++;
                            if  (screen.scratchBuffer[0] == ScreenLayout.bannerFlipFrames) {
                                screen.scratchBuffer[0] = 0;
                                screen.scratchBuffer[32]++;
                                screen.scratchBuffer[32] &= 1;
                            }
                            screen.locale.drawFrame(g, (10 + screen.scratchBuffer[32]), screen.scratchBuffer[30] >> 8, screen.scratchBuffer[31] >> 8);
                            screen.locale.drawFrame(g, 12, screen.scratchBuffer[33] >> 8, screen.scratchBuffer[34] >> 8);
                            screen.locale.drawFrame(g, 19, screen.scratchBuffer[1] >> 8, screen.scratchBuffer[2] >> 8);
                            screen.locale.drawFrame(g, 28, screen.scratchBuffer[4] >> 8, screen.scratchBuffer[5] >> 8);
                            if  (screen.scratchBuffer[34] >= ScreenLayout.badgeFloorY) {
                                screen.scratchBuffer[34] = ScreenLayout.badgeFloorY;
                                screen.spareI++;
                                screen.scratchBuffer[35] = 0;
                            }
                            break scenes;
                        case  7:
                            screen.scratchBuffer[30] += ScreenLayout.bannerSpeedX;
                            if  (screen.scratchBuffer[35] < 4) {
                                screen.scratchBuffer[33] += ScreenLayout.badgeSpeedX;
                                // Badge bounce phases: even values of slot 35 rise and odd values
                                // fall back to the floor. Phase 0 peaks at badgeFirstPeakY and
                                // phase 2 at badgePeakY. At phase 4 the badge stops moving
                                // sideways and the step ends.
                                if  ((screen.scratchBuffer[35] & 1) == 0) {
                                    screen.scratchBuffer[34] -= ScreenLayout.badgeBounceSpeed;
                                    if  (screen.scratchBuffer[35] == 0) {
                                        if  (screen.scratchBuffer[34] < ScreenLayout.badgeFirstPeakY) {
                                            screen.scratchBuffer[35]++;
                                        }
                                    } else {
                                        if  (screen.scratchBuffer[34] < ScreenLayout.badgePeakY) {
                                            screen.scratchBuffer[35]++;
                                        }
                                    }
                                } else {
                                    screen.scratchBuffer[34] += ScreenLayout.badgeBounceSpeed;
                                    if  (screen.scratchBuffer[34] >= ScreenLayout.badgeFloorY) {
                                        screen.scratchBuffer[34] = ScreenLayout.badgeFloorY;
                                        screen.scratchBuffer[35]++;
                                    }
                                }
                            }
                            screen.scratchBuffer[0]++;
                            if  (screen.scratchBuffer[0] == ScreenLayout.bannerFlipFrames) {
                                screen.scratchBuffer[0] = 0;
                                screen.scratchBuffer[32]++;
                                screen.scratchBuffer[32] &= 1;
                            }
                            screen.locale.drawFrame(g, (10 + screen.scratchBuffer[32]), screen.scratchBuffer[30] >> 8, screen.scratchBuffer[31] >> 8);
                            screen.locale.drawFrame(g, 12, screen.scratchBuffer[33] >> 8, screen.scratchBuffer[34] >> 8);
                            screen.locale.drawFrame(g, 19, screen.scratchBuffer[1] >> 8, screen.scratchBuffer[2] >> 8);
                            screen.locale.drawFrame(g, 28, screen.scratchBuffer[4] >> 8, screen.scratchBuffer[5] >> 8);
                            if  (screen.scratchBuffer[35] >= 4) {
                                screen.spareI++;
                                screen.scratchBuffer[36] = 0;
                            }
                            break scenes;
                        case  8:
                            screen.scratchBuffer[30] += ScreenLayout.bannerSpeedX;
                            screen.scratchBuffer[0]++;
                            if  (screen.scratchBuffer[0] == ScreenLayout.bannerFlipFrames) {
                                screen.scratchBuffer[0] = 0;
                                screen.scratchBuffer[32]++;
                                screen.scratchBuffer[32] &= 1;
                            }
                            screen.scratchBuffer[36]++;
                            // The counter is incremented before the > test and starts at 0, so the
                            // step lasts badgeHoldFrames + 1 frames. The last of these frames is
                            // still drawn.
                            if  (screen.scratchBuffer[36] > ScreenLayout.badgeHoldFrames) {
                                screen.spareI++;
                            }
                            screen.locale.drawFrame(g, (10 + screen.scratchBuffer[32]), screen.scratchBuffer[30] >> 8, screen.scratchBuffer[31] >> 8);
                            screen.locale.drawFrame(g, 13, screen.scratchBuffer[33] >> 8, screen.scratchBuffer[34] >> 8);
                            screen.locale.drawFrame(g, 19, screen.scratchBuffer[1] >> 8, screen.scratchBuffer[2] >> 8);
                            screen.locale.drawFrame(g, 28, screen.scratchBuffer[4] >> 8, screen.scratchBuffer[5] >> 8);
                            break scenes;
                        case  9:
                            screen.spareI = 0;
                            screen.scratchBuffer[0] = 0;
                            break scenes;
                        case 254:
                            screen.scratchBuffer[0]--;
                            if  (screen.scratchBuffer[0] <= 0) {
                                screen.scratchBuffer[0] = 0;
                                screen.spareI = screen.scratchBuffer[29];
                            }
                            break scenes;
                        case 255:
                            screen.spareI = 0;
                            screen.scratchBuffer[0] = 0;
                            break scenes;
                        default:
                            screen.spareI = 0;
                            break scenes;
                    }
                    screen.locale.drawFrame(g, 0, ScreenLayout.sideMargin + 2, ScreenLayout.topMargin + 10);
                    screen.locale.drawFrame(g, 2, ScreenLayout.sideMargin, ScreenLayout.topMargin);
                    screen.locale.drawFrame(g, 8, ScreenLayout.sideMargin + 22, ScreenLayout.topMargin + 9);
                    screen.locale.drawFrame(g, 9, ScreenLayout.sideMargin + 16, ScreenLayout.topMargin + 15);
                    screen.scratchBuffer[0]++;
                    if  (screen.scratchBuffer[0] == ScreenLayout.holdFrames) {
                        screen.scratchBuffer[0] = 0;
                        screen.spareI++;
                    }
                    break;
                default:
                    break;
            }
            drawStatus();
            break;
        }

        case 12:
        case 34:
            backGraphics.setColor(0);
            backGraphics.fillRect(0, 0, gameVars[59], getHeight());
            backGraphics.setColor(TextListPanel.fillColor);
            MenuScreen.drawY = 0;
            MenuScreen.drawTopBar(screenGraphics);
            MenuScreen.drawSideBars(screenGraphics);
            MenuScreen.drawSoftKeys(screenGraphics);
            backGraphics.drawRegion(null, 0 * bonusFlag, 0, 0, 0, 0, 64, 64, 20);
            backGraphics.setColor(0xffff00);
            // The arrows alternate size every third frame, since the counter runs 0, 1, 2 and then
            // toggles. Small arrows use k2 = 6 and k3 = 12; large ones use 12 and 28.
            if(blinkCounter == 2)
            {
                blinkCounter = 0;
                blinkState = !blinkState;
            } else
            {
                blinkCounter++;
            }
            int k2 = blinkState ? 12 : 6;
            int k3 = (blinkState ? 24 : 8) + 4;
            // The left arrow is shown only when a lower entry exists, and the right arrow only
            // below the last of levelCount.
            if(bonusFlag > 0)
            {
                backGraphics.fillTriangle(64 - k3, 64, (64 - k3) + k2, 64 - k2, (64 - k3) + k2, 64 + k2);
            }
            if(bonusFlag < levelCount - 1)
            {
                backGraphics.fillTriangle(64 + k3, 64, (64 + k3) - k2, 64 - k2, (64 + k3) - k2, 64 + k2);
            }
            // Centres levelCount boxes, each 8 px wide with 2 px gaps. For 6 boxes the row is 58
            // px wide and starts at 35, with boxes 10 px apart. levelColors needs levelCount
            // entries.
            int l3 = (128 - (8 * levelCount + 2 * (levelCount - 1))) / 2;
            for(int i4 = 0; i4 < levelCount; i4++)
            {
                backGraphics.setColor(levelColors[i4]);
                if(i4 == bonusFlag)
                {
                    // The selected entry is a filled 12x12 square offset 2 px up and left, so it
                    // covers the 8x8 outline drawn at y = 80.
                    backGraphics.fillRect((l3 + i4 * 10) - 2, 78, 12, 12);
                } else
                {
                    backGraphics.drawRect(l3 + i4 * 10, 80, 7, 7);
                }
            }

            // The red mark at the centre blinks for 4 of every 8 counts of gameVars[6] while
            // gameVars[85] is at most 2000.
            if(gameVars[85] <= 2000 && (gameVars[6] & 7) < 4)
            {
                screenGraphics.setColor(0xff0000);
                screenGraphics.fillRect(62, 62, 4, 2);
                screenGraphics.fillRect(62, 64, 4, 2);
                screenGraphics.fillRect(62, 62, 2, 4);
                screenGraphics.fillRect(64, 62, 2, 4);
            }
            break;

        default:
            break;
        }
        if(gameVars[3] == 10 || gameVars[3] == 68 || gameVars[3] == 67)
        {
            // Centres glyph 123 vertically in a text line, plus 1 px. A 12 px line with an 8 px
            // glyph gives 3. glyphSizes[122] is the width blanked for the same icon.
            int iconY = (Resources.textFont.getHeight((byte) 1) - glyphSizes[123]) / 2 + 1;
            if(gameVars[40] == 2)
            {
                if(activeCount == 1)
                {
                    drawIcon(backGraphics, 0x1e, 1, iconY);
                }
            } else
            if(gameVars[0] == 6)
            {
                if(activeCount == 1)
                {
                    backGraphics.setColor(0);
                    backGraphics.fillRect(1, iconY, glyphSizes[122], glyphSizes[123]);
                }
            }
            // gameVars[0] is cleared after each frame of states 10, 67 and 68, so a request placed
            // there lasts one frame only.
            gameVars[0] = 0;
        }
        // switch to the pause screen (59), remembering the current state and page
        if(activeCount > 1 && bestTimeLimit != 0x7fffffff && gameVars[3] != 7 && gameVars[3] != 31 && gameVars[3] != 59)
        {
            // The soft keys are cleared here. highScore_ still holds the old state, so the next
            // paint installs the keys for state 59.
            clearCommands();
            bonusFruit = gameVars[3];
            savedPage = MenuScreen.currentPage;
            gameVars[3] = 59;
            MenuScreen.currentPage = 12;
            repaint();
        }
        // TextListPanel.dirty is consumed each frame. The scroll offset survives only if something
        // set dirty since the last paint; otherwise it returns to the top. Early returns leave the
        // flag untouched.
        if(!TextListPanel.dirty)
        {
            TextListPanel.scrollOffset = 0;
        }
        TextListPanel.dirty = false;
    }
}
