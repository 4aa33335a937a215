import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

public final class LocaleSource extends Canvas implements Runnable {
    
    // --- UI & MANAGERS ---
    private ScreenLayout engine; 
    private static boolean paused = false;
    private static boolean buttonConsumed;
    private Localizer resources;
    private String[] suspendMessages = {"GAME IS SUSPENDED.", "PLEASE REVERT PHONE DISPLAY TO DEFAULT ORIENTATION TO RESUME."};
    private static char[] charBuffer;
    private Listener sound;
    private int bonusThreshold;
    private boolean bonusEnabled;
    private Command activeCommand;
    private Command exitCommand;
    private Command okCommand;
    private Command cancelCommand2;

    // --- GAME STATE CONFIG ---
    private static int mazeWidth;
    private static int boardRows;
    private static int screenHeight; 
    private static int totalDots;
    private static short[] glyphSizes;
    private static int[] levelScores;

    private int[][][][] tileMaps = new int[4][4][][]; 
    private int[][] ghostPositions = new int[4][2];    
    private static int phase;
    private static int animFrame2;

    private byte[][] ghostTargets = new byte[2][2];

    private int blinkCounter = 0;
    private int[] animFrames = {0, 0, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 4, 4, 4, 4, 5, 5, 5, 5};
    private int[] ghostRowTable = {0, 0, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 2, 2, 2, 2, 3, 3, 3, 3};
    private static int lastDeltaIndex;
    private static int[][] animTable;
    private static byte[] saveBuffer;
    private static byte[] packedFrames;
    private byte[][] activeGrid;
    static int[] gameVars;

    private int[][] actors = new int[4][16]; 

    private int difficultyShift; 

    private int[] boardCells; 

    private int frameCounter2;
    private int cameraX, cameraY; 

    private Random random;

    private byte[] counts;
    private int[] counters;

    private int activeCount;
    private int focusIndex; 
    private int bestTimeLimit;
    private int bonusFlag;
    private int currentLevel; 
    private byte[][] dotMaps; 
    private boolean ghostsVisible;
    private static boolean audioEnabled;
    
    private static int maxScore;
    private boolean gameOverFlag;
    private boolean actionPending;


    private void initLevel(int startX, int startY) {
        gameVars[100] = 0;
        gameVars[1] = 0;
        gameVars[35] = 0;
        gameVars[75] = 0;
        gameVars[6] = 0;
        gameVars[4] = 0;
        gameVars[25] = 0;
        gameVars[34] = 0;
        gameVars[52] = 0;
        gameVars[11] = 0;
        gameVars[37] = 0;
        gameVars[23] = 0;
        focusIndex = 0;                  
        // counts refers to the same array as activeGrid[startX], so writes through counts change
        // that row.
        counts = activeGrid[startX];         

        gameVars[34] = startX; 
        gameVars[25] = startX; 
        animFrame2 = startX;              
        
        loadLevel(startX, startY);        
        initFocus();          
        resetGameState();   
        initSprites(0); 
        decodeTileGrid();   
        
        gameVars[28] = 3;
        gameVars[21] = 0;
        gameVars[3] = 10;       
        gameVars[0] = 2;
        Display.enabled = true;         
        
        // Runs once per player, from the last player to the first.
        for(int i = activeCount - 1; i >= 0; i--) {
            packState(dotMaps[i]);
        }
        
        // For example, with gameVars[60] = 240, screenHeight = 50, glyphSizes[71] = 10 and one
        // player: width 62, pad 8, (240 - 70) >> 1 = 85, plus 11 gives 96.
        int scoreRowWidth = screenHeight + glyphSizes[71] + 2;
        int scoreRowPad = (activeCount == 1) ? 8 : 40;
        gameVars[71] = ((( gameVars[60] - (scoreRowWidth + scoreRowPad)) >> 1) + 3) + 8;
    }

    // State machine driven by gameVars[1]
    private void updateState() {
        // While gameVars[13] is nonzero, the state machine does not advance.
        if (gameVars[13] != 0) return; 
        switch (gameVars[1]) {
            case 0: // Init
                gameVars[73] = 1;
                gameVars[72] = 1;
                sound.play(0, true);
                gameVars[38] = 0;
                gameVars[15] = 1;   // Next state 1
                gameVars[85] = 3500;
                gameVars[1] = 23;   // WAIT_ACTION
                // Under mode 68 the wait is zeroed, so state 23 moves on at once.
                if (gameVars[3] == 68) { gameVars[85] = 0; gameVars[72] = 0; gameVars[73] = 0; }
                return;
                
            case 1: // Level Setup
                gameVars[73] = 0;
                initSprites(1);
                resetGameState();
                gameVars[27] = 1;
                gameVars[72] = 1;
                
                if (gameVars[38] == 2) {
                    gameVars[12] = 0;
                    gameVars[0] = 2;
                } else {
                    gameVars[4] = 0;
                    gameVars[14] = 0;
                    gameVars[23] = 0;
                    gameVars[0] = 16;
                    
                    // Ghost count based on level, at most 3
                    gameVars[12] = gameVars[25] + 1;
                    // The cap keeps the ghost indices 1..gameVars[12] within the four rows of
                    // actors. Row 0 is never flagged here.
                    if (gameVars[12] > 3) gameVars[12] = 3;
                    
                    for (int i = 1; i <= gameVars[12]; i++) {
                        actors[i][11] = 1;
                    }
                    
                    if (gameVars[38] == 0) {
                        gameVars[28]--;             
                        gameVars[0] = 16;
                    } else { // won level
                        gameVars[0] = 2;
                        if (activeCount == 1) {
                            gameVars[25]++;
                            gameVars[34] = gameVars[25];
                            if (audioEnabled) {
                                if (gameVars[25] >= maxScore) {
                                    if (TextListPanel.rows[15] != null)  TextListPanel.rows[15] = null;
                                    TextListPanel.rows[15] = Localizer.splitLines(Storage.store.readText(3, 0));
                                    TextListPanel.loaded[15] = false;
                                    TextListPanel.currentIndex = 15; 
                                    gameVars[3] = 74;
                                    TextListPanel.scrollOffset = 0;   
                                    return;
                                }
                            }
                            animFrame2 = gameVars[25];

                        }
                        // Past the last table entry the level wraps into 5..20 with period 16: 21
                        // gives 5, 36 gives 20, 37 gives 5 again. This keeps animFrame2 inside the
                        // 21-entry tables.
                        if (animFrame2 > 20) {
                            animFrame2 = 5 + ((animFrame2 - 21) & 15);
                        }
                        loadLevel(ghostRowTable[animFrame2], animFrames[animFrame2]);
                        decodeTileGrid();
                        // Clamped because it indexes activeGrid.
                        if (gameVars[34] > 20) gameVars[34] = 20;
                        // counts refers to the same array as the activeGrid row, so the writes
                        // below change that row.
                        counts = activeGrid[gameVars[34]];
                        if (activeCount == 1) {
                            // Levels below 7 use their own number. Later levels pick one of 0..6,
                            // and the switch maps that to counts[5].
                            counts[0] = (byte) ((animFrame2<7) ? animFrame2 : Math.abs(random.nextInt())%7);
                            switch (counts[0]) {
                                case 0: counts[5] = 1; break; case 1: counts[5] = 2; break;
                                case 2: counts[5] = 5; break; case 3: counts[5] = 7; break;
                                case 4: counts[5] = 10; break; case 5: counts[5] = 20; break;
                                case 6: counts[5] = 50; break;
                            }
                        }
                        sound.levelLoaded();
                    }
                }
                cameraX = 0;
                for (int i = 3; i >= 0; i--) {
                    // Slots 0..3 and 5..8 get 2, except 2 and 7, which get 0. Slots 4 and 9 then
                    // get 2, so counters needs at least ten entries.
                    counters[i] = counters[5+i] = (i==2) ? 0 : 2;
                } counters[9] = counters[4] = 2;
                gameVars[5] = gameVars[13] = 0;
                gameVars[85] = 2500;
                gameVars[15] = 2;
                gameVars[1] = 23; // WAIT_ACTION
                if (gameVars[3] != 68) gameVars[3] = 10;
                if (gameVars[3] == 68) { gameVars[85] = 0;gameVars[72] = 0;}
                gameVars[0] = 2;
                return;

            case 2:
                gameVars[72] = 0;
                gameVars[27] = 2;                 
                actors[0][8] = 1;                
                actors[0][14] = 0;
                actors[1][8] = 7;
                actors[2][8] = actors[3][8] = 5;
    
                    if (activeCount > 1 && gameVars[4] > totalDots-16) {
                        gameVars[97] = 1800;
                    }

                gameVars[1] = 24;                 
                gameVars[31] = gameVars[32] = gameVars[62] = gameVars[29] = 0;
                return;

            case 3:
                phase = 0;
                gameVars[88] = 0;
                gameVars[27] = 1; 
                actors[0][8] = actors[1][8] = actors[2][8] = actors[3][8] = 0;
                gameVars[85] = 2000;
                gameVars[15] = 4;
                gameVars[1] = 23; // WAIT_ACTION
                return;

            case 4:
                gameVars[21] = 0;
                initSprites(0);
                // falls through
            case 5: case 6: case 7: case 8: case 9: case 10: case 11:
                // States 4..11 chain to one another 500 apart, and gameVars[0] alternates between
                // 4 and 5 by the parity of the state. State 11 leads to 12.
                gameVars[0] = 4 + (gameVars[1] & 1);
                gameVars[85] = 500;
                // This is set before state 1 is overwritten, because it reads the current state.
                gameVars[15] = gameVars[1] + 1;
                gameVars[1] = 23; // WAIT_ACTION
                return;

            case 12: // Level completed
                if (activeCount == 1) { // Single player only
                    gameVars[76] = 0;
                    // The cases fall through on purpose. Level 1 leaves 76 at 1, level 4 at 2, and
                    // levels 8, 12 and 16 at 3 after the increment below. Any other level goes
                    // straight back to level setup as a won level.
                    switch (gameVars[25]) {
                        case 1: break;
                        case 8: case 12: case 16: gameVars[76]++;
                        case 4: gameVars[76]++;
                            break;
                        default: 
                    gameVars[38] = 1;
                    gameVars[1] = 1;
                    gameVars[0] = 2;
                    return;
                    }
                    gameVars[76]++;
                    gameVars[38] = 1;
                    gameVars[1] = 27;                 
                    // spareH gets 0..2, and case 27 indexes levelScores with the same value, so
                    // levelScores needs at least three entries.
                    engine.spareH = gameVars[76] - 1; 
                    engine.spareI = 1;
                } else {
                    gameVars[38] = 1;
                    gameVars[1] = 1;
                    gameVars[0] = 2;
                }
                return;

            case 13:
                gameVars[85] = 1000;
                gameVars[15] = 14;
                gameVars[1] = 23; // WAIT_ACTION
                return;

            case 14:
                phase = 0;
                gameVars[88] = 0;
                gameVars[99] = 0;
                gameVars[21] = animTable[1][1];
                actors[0][7] = actors[1][7] = actors[2][7] = actors[3][7] = 0;
                gameVars[24] = 0;
                gameVars[85] = 200;
                gameVars[15] = 15;
                gameVars[1] = 23; // WAIT_ACTION
                gameVars[0] = 2;
                sound.play(3, true);
                return;

            case 15: case 16: case 17: case 18:
                gameVars[99]++;
                // Cycles through rows 1, 2, 3, 0 of animTable. gameVars[15] repeats the current
                // state until ten steps have passed, then moves to 19 after an extra 100 of wait.
                gameVars[21] = animTable[(1+gameVars[99]) % 4][1];
                gameVars[85] = 100;
                if (gameVars[99] >= 10) {
                    gameVars[85] += 100;
                    gameVars[15] = 19;
                }
                else gameVars[15] = gameVars[1];
                gameVars[1] = 23; // WAIT_ACTION
                return;

            case 19: // PLAYER_OUT
                if (gameVars[3] == 68) {
                    gameOverFlag = true;
                    return;
                }
                
                gameVars[27] = 0;
                phase = 0;
                // Lives going below zero leads to game over, with the count held at 0 so it never
                // shows negative.
                gameVars[28]--; // Decrement lives
                if (gameVars[28] < 0) {
                    gameVars[27] = 0;
                    this.initSprites(0);
                    gameVars[1] = 20; 
                    gameVars[28] = 0;
                    return;
                } else {
                    gameVars[38] = 2;
                    gameVars[1] = 1;
                    rotateFrames();
                    if (activeCount > 1) {
                        showGameOver();
                        return;
                    }
                    return;
                }

            case 20: // GAME_OVER
                    gameVars[27] = 0;
                    gameVars[0] = 9;

                    int curPacScore = gameVars[11];
                    // High scores are recorded only in single player.
                    if (gameVars[47] < curPacScore && activeCount <= 1) { // New High Score (Single Player Only)
                        gameVars[47] = curPacScore;
                        if (bonusEnabled) {
                            if (curPacScore >= bonusThreshold) {
                            if (bonusFlag == 0)  {
                            saveBuffer[33] = 1;
                            saveBuffer[34] = 0;
                            if (ghostsVisible) {
                            int origPage = Display.currentPage; 
                            Display.currentPage = 1; 
                            int codesIdx = Display.indexOfLabel(128);
                            if (codesIdx == -1) codesIdx = Display.indexOfLabel(60);
                            Display.menuItems[1][codesIdx] = Localizer.strings[60];
                            Display.currentPage = origPage; 
                            }
                            Display.resetScroll();
                            writeBits(gameVars[25],saveBuffer,25,2);
                            }
                            }
                        }
                        // With bonusFlag 0 this writes at offset 1, the same place startNewGame
                        // reads the high score from.
                        writeBits(curPacScore,saveBuffer,1+(bonusFlag << 2),4);
                        saveRecord();
                        gameVars[100] = 1;
                        gameVars[85] = 3249;
                        gameVars[15] = 31;
                        gameVars[1] = 23; // WAIT_ACTION
                        return;
                    }
                    gameVars[75] = 1;
                    gameVars[85] = 2000;
                    gameVars[15] = 26;
                    gameVars[1] = 23;
                    return;
                
            case 22: // Countdown
                gameVars[2]--;
                // Moves on only on the step where the count reaches exactly zero.
                if (gameVars[2] == 0) {
                    gameVars[1] = gameVars[15];
                    return;
                }
                break;

                // Holds here until gameVars[85] is zero, then jumps to gameVars[15]. Every branch
                // that enters 23 sets both of those first.
                case 23: // WAIT_ACTION
                    if (gameVars[85] == 0) {
                        gameVars[1] = gameVars[15];
                        return;
                    }
                    break;

            case 26:
                rotateFrames();
                // Continues only if the state is still 26 after rotateFrames.
                if (gameVars[1] == 26) { 
                    if (activeCount <= 1) {
                        startNewGame();
                        return;
                    } else {
                        // Pack the player order by ascending score, 3 bits per player
                        gameVars[10] = 0;
                        int[] sc = new int[activeCount];
                        for (int i = activeCount - 1; i >= 0; i--) {
                            sc[i] = readBits(dotMaps[i], 6, 3);
                        }
                        int cb = 0, bv = Integer.MAX_VALUE;
                        for (int i = activeCount - 1; i >= 0; i--) {
                            gameVars[10] <<= 3;
                            bv = Integer.MAX_VALUE;
                            for (int j = activeCount - 1; j >= 0; j--) {
                                // With the strict < and a downward scan, the highest index wins a
                                // tie.
                                if (sc[j] < bv) { cb = j; bv = sc[j]; }
                            }
                            gameVars[10] |= cb;
                            // Marks this player as already taken so the next round skips it.
                            sc[cb] = Integer.MAX_VALUE;
                        }
                        gameVars[3] = 37;
                        cameraX = 0;
                        actionPending = true;
                        return;
                    }
                }
                if (activeCount > 1) {
                    showGameOver();
                    return;
                } 
                break;
                case 27:                
                    gameVars[46] = gameVars[86];
                    // The property must hold a decimal integer, or parseInt throws
                    // NumberFormatException. The old value is kept in gameVars[46] so that state
                    // 29 can restore it.
                    gameVars[86] = Integer.parseInt(readAppProperty("NAMCO-CBWT"));
                    gameVars[85] = levelScores[gameVars[76]-1];
                    gameVars[1] = 29; 
                    gameVars[77] = 0;
                    gameVars[3] = 13;
                    gameVars[0] = 2;
                    return;

                case 29: 
                if (engine.spareI == 0) {
                    gameVars[1] = 1;
                    gameVars[86]=gameVars[46];
                }
                break;

            case 31:
                gameVars[75] = 1;
                gameVars[100] = 0;
                gameVars[85] = 2000;
                gameVars[15] = 26;
                gameVars[1] = 23;
                return;
        }
    }
    private static void showGameOver() {
        gameVars[85] = 4000;
        gameVars[3] = 35;  
    }

    private void startNewGame() {
        activeCount = 1;
        cameraY = -1;
        actionPending = false;
        bestTimeLimit = Integer.MAX_VALUE;
            gameVars[87] = Integer.parseInt(readAppProperty("NAMCO-LOOP"));
            gameVars[86] = Integer.parseInt(readAppProperty("NAMCO-WAIT"));
            TextListPanel.scrollStep = 512;
        gameVars[1] = 0;
        gameVars[3] = 3;
        sound.reset();
        gameVars[27] = 0;
        gameVars[0] = 1;
        Display.drawEnabled = 1;
        gameVars[35] = 0;
        activeCommand = null;
        Display.enabled = true;
        Display.largeMode = true;
        gameVars[47] = readBits(saveBuffer,1,4); // hiscore
    }


    private void decodeTileGrid() {
        // packedFrames must hold at least (cellCount + 1) / 2 bytes and boardCells at least
        // cellCount entries.
        int cellCount = (mazeWidth + 2) * boardRows;
        
        for (int index = 0; index < cellCount; index++) {
            // Two 4-bit cells are packed per byte, the even index in the high nibble; byte 0x5A
            // gives cell 0 = 5 and cell 1 = 10. Because packedFrames is a byte array the value is
            // sign-extended, so the mask below is also what clears the high bits after the shift.
            int packedValue = packedFrames[index >> 1];
            if ((index & 1) == 0) {
                packedValue >>= 4;
            }
            packedValue &= 0x0F;
            
            // Remap special tile codes
            if (packedValue == 5) {
                packedValue = 16;
            }
            if (packedValue == 6) {
                packedValue = 32;
            }
            if (packedValue == 7) {
                packedValue = 33;
            }
            boardCells[index] = packedValue;
        }
        
        // Random targets in multiplayer
        if (activeCount > 1) {
            // Both entries of ghostPositions[currentLevel] must be nonzero, or the % throws
            // ArithmeticException.
            ghostTargets[0][0] = (byte) (Math.abs(random.nextInt()) % ghostPositions[currentLevel][0]);
            ghostTargets[0][1] = (byte) (Math.abs(random.nextInt()) % ghostPositions[currentLevel][1]);
            ghostTargets[1][0] = (byte) (Math.abs(random.nextInt()) % ghostPositions[currentLevel][0]);
            ghostTargets[1][1] = (byte) (Math.abs(random.nextInt()) % ghostPositions[currentLevel][1]);
        }
    }
}
