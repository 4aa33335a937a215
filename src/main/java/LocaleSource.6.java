import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public final class LocaleSource extends Canvas implements Runnable
{
    private ScreenLayout screen;
    private static boolean paused = false;
    private static boolean flagSet;
    private static char[] charBuffer;
    private Listener      sound;
    private Command       startCommand;
    private Command       exitCommand;
    private static int     mazeWidth;
    private static int     boardRows;
    private static int     totalDots;
    private static short[][] animationFrames;
    private int[][][][] frameBuffers    = new int[4][4][][];
    private int[][][][] tileMaps        = new int[4][4][][];
    private int[][]     ghostPositions  = new int[4][2];
    private int[]       cursorPos       = new int[13];
    private static int     phase;
    private byte[][] ghostTargets = new byte[2][2];
    private byte rotation      = 0;
    private byte[][] frameBytes         = new byte[11][4];
    private byte[][] speedTable         = new byte[7][8];
    private byte[]   bufferA;
    private byte[]   bufferB;
    static  int[]    gameVars;
    private int[][]  actors         = new int[4][16];
    private int      difficultyShift;
    private int      difficultyMask;
    private int[]    boardCells;
    private Graphics graphics;
    private Random   random;
    private byte[] counts;
    private int[]     counters;
    private boolean[] disabled;
    private int dirCounter;
    private String line1;
    private String hintText;
    private int activeCount;
    private int bestTimeLimit;
    private int currentLevel;
    private byte[][] dotMaps;
    private int bonusCounter;
    private int[][]     ghostPaths;

    private void updatePlayer()
    {
        // Speed builds up in gameVars[35], and one movement step is taken per 32 units. For
        // example, with a speed of 12 the steps land on ticks 3, 6 and 8.
        gameVars[35] += speedTable[counts[6]][gameVars[33]];

        if (gameVars[35] < 32)
        {
            return;
        }

        gameVars[35] -= 32;

        if (gameVars[13] != 0)
        {
            gameVars[21] = 0;
            return;
        }

        if (gameVars[27] == 2)
        {
            int nxt = counters[4];

            if (gameVars[3] == 68 && (gameVars[16] & 7) == 4 && (gameVars[17] & 7) == 4)
            {
                // Masking with 65528 clears the low three bits, so this compares tile coordinates.
                // A new random target is picked once the current one is reached.
                if ((gameVars[16] & 65528) == (ghostPaths[bonusCounter][0] & 65528) && (gameVars[17] & 65528) == (ghostPaths[bonusCounter][1] & 65528))
                {
                    bonusCounter = Math.abs(random.nextInt()) % ghostPaths.length;
                }

                nxt          = chooseDirectionToward(gameVars[16], gameVars[17], ghostPaths[bonusCounter][0], ghostPaths[bonusCounter][1], gameVars[20], 0);
                counters[4] = nxt;
            }

            // A low nibble below 3 means the tile can be entered. Values 1 and 2 are pellets,
            // eaten further down.
            if (nxt >= 0 && (tileInDirection(gameVars[16], gameVars[17], nxt) & 0xf) < 3)
            {
                gameVars[20] = nxt;
            }

            int cl = tileInDirection(gameVars[16], gameVars[17], gameVars[20]) & 0xf;

            // Odd directions move along y and even directions along x, and the reverse of d is d ^
            // 2.
            if ((gameVars[20] & 1) != 0)
            {
                // Into a blocked tile the player still moves until it reaches the tile centre
                // (offset 4), then stops there.
                if (cl < 3 || (gameVars[17] & 7) != 4)
                {
                    gameVars[17] += frameBytes[8][gameVars[20]] << difficultyShift;
                }

                // The cross axis is pulled back toward the tile centre, so turns line up with the
                // grid.
                if ((gameVars[16] & 7) != 4)
                {
                    if ((gameVars[16] & 7) < 4)
                    {
                        gameVars[16] += difficultyMask;
                    }
                    else
                    {
                        gameVars[16] -= difficultyMask;
                    }
                }
            }
            else
            {
                if (cl < 3 || (gameVars[16] & 7) != 4)
                {
                    gameVars[16] += frameBytes[7][gameVars[20]] << difficultyShift;
                }

                if ((gameVars[17] & 7) != 4)
                {
                    if ((gameVars[17] & 7) < 4)
                    {
                        gameVars[17] += difficultyMask;
                    }
                    else
                    {
                        gameVars[17] -= difficultyMask;
                    }
                }
            }

            if ((gameVars[16] - 8) >= (mazeWidth + 2) << 3)
            {
                gameVars[16] -= (mazeWidth + 2) << 3;
            }

            if ((gameVars[16] - 8) < 0)
            {
                gameVars[16] += (mazeWidth + 2) << 3;
            }

            // gameVars[22] is the x used for drawing. Near the right edge it is shifted left by
            // one full row width so the sprite shows across the wrap.
            if ((gameVars[16] - 8) > (mazeWidth) << 3)
            {
                gameVars[22] = gameVars[16] - ((mazeWidth + 2) << 3);
            }
            else
            {
                gameVars[22] = gameVars[16];
            }

            int c;

            if (((c = tileAt(gameVars[16], gameVars[17])
                ) & 0xf) == 1
                || (c
                    & 0xf) == 2)
            {
                gameVars[4]++;

                // With more than one active, the timer in gameVars[97] is set once fewer than 16
                // dots remain.
                if (activeCount > 1 && gameVars[4] > (totalDots - 16))
                {
                    gameVars[97] = 1800;
                }

                gameVars[5]++;
                gameVars[29] = 0;
                gameVars[52] = 1;
                int cx = gameVars[16] >> 3;
                int cy = gameVars[17] >> 3;

                // cx is wrapped here as in tileAt, because gameVars[16] can lie one tile past
                // either edge.
                if (cx >= mazeWidth + 2)
                {
                    cx = 0;
                }

                if (cx < 0)
                {
                    cx = mazeWidth + 1;
                }

                // Only the low nibble is cleared, so the high bits of the cell are kept.
                boardCells[cy * (mazeWidth + 2) + cx] = c & 0xf0;
                drawCell(graphics, 0, cx * 3, cy * 3);

                if ((c & 0xf) == 1)
                {
                    gameVars[11]++;
                    gameVars[36] = 2;
                }
                else if ((c & 0xf) == 2)
                {
                    gameVars[11] += 5;
                    // A power pellet resets the capture flag and the chain counter gameVars[30],
                    // and marks all four actors through [9].
                    gameVars[43] = 0;
                    gameVars[30] = 0;
                    gameVars[33] = 1;
                    gameVars[36] = 7;
                    actors[0][9] = 1;
                    actors[1][9] = 1;
                    actors[2][9] = 1;
                    actors[3][9] = 1;
                }
            }

            int     p = currentLevel;

            // Each threshold in animationFrames[3] fires once, because gameVars[23] is bumped in
            // phase 1. Phase 1 or 2 already running is not restarted.
            if ((gameVars[23] == 0 && animationFrames[3][0] == gameVars[4]) || (gameVars[23] == 1 && animationFrames[3][1] == gameVars[4]))
            {
                if (phase == 3 || phase == 0)
                {
                    phase = 1;
                }

                rotation = (animationFrames[3][0] == gameVars[4]) ? (byte)0 : (byte)1;
            }

            if (phase != 0)
            {
                if (phase == 1)
                {
                    cursorPos[0] = Math.abs(random.nextInt()) % 7;

                    if (activeCount > 1)
                    {
                        cursorPos[4] = ghostTargets[rotation][0];
                    }
                    else
                    {
                        cursorPos[4] = Math.abs(random.nextInt()) % ghostPositions[p][0];
                    }

                    // Route points are stored in tiles and converted to pixels with << 3.
                    cursorPos[1]  = frameBuffers[p][cursorPos[4]][0][0] << 3;
                    cursorPos[2]  = frameBuffers[p][cursorPos[4]][0][1] << 3;
                    cursorPos[3] = frameBuffers[p][cursorPos[4]][0][2];
                    cursorPos[5] = 1;
                    cursorPos[6] = 0;
                    cursorPos[7] = 0;
                    cursorPos[8] = 40;
                    cursorPos[9] = 0;
                    gameVars[24] = 10000;
                    gameVars[88] = 2;
                    gameVars[23]++;
                    phase++;
                }
                else if (phase == 2)
                {
                    cursorPos[10] = 0;
                    cursorPos[9]++;

                    // The lure advances one step per 8 player steps, and each step moves 2 pixels
                    // along frameBytes[7] and [8]. Because cursorPos[9] only grows by 1, this loop
                    // runs at most once per call.
                    while (cursorPos[9] >= 8)
                    {
                        cursorPos[9] -= 8;
                        cursorPos[10]++;
                        cursorPos[1] += frameBytes[7][cursorPos[3]] << 1;
                        cursorPos[2] += frameBytes[8][cursorPos[3]] << 1;

                        // The lure wraps on a fixed 240-pixel span. That matches the player's span
                        // of (mazeWidth + 2) << 3 only when mazeWidth is 28.
                        if ((cursorPos[1] - 8) >= 240)
                        {
                            cursorPos[1] -= 240;
                        }

                        if ((cursorPos[1] - 8) < 0)
                        {
                            cursorPos[1] += 240;
                        }

                        if (cursorPos[10] != 0)
                        {
                            if (cursorPos[7] == 0)
                            {
                                // Waypoints match within 1 pixel on each axis rather than exactly.
                                if (Math.abs(cursorPos[1] - (frameBuffers[p][cursorPos[4]][cursorPos[5]][0] << 3)) <= 1
                                    && Math.abs(cursorPos[2] - (frameBuffers[p][cursorPos[4]][cursorPos[5]][1] << 3)) <= 1)
                                {
                                    cursorPos[3] = frameBuffers[p][cursorPos[4]][cursorPos[5]][2];
                                    cursorPos[5]++;

                                    // A waypoint whose x is 0 ends a route, so every frameBuffers
                                    // and tileMaps route needs one or indexing runs past its end.
                                    if (frameBuffers[p][cursorPos[4]][cursorPos[5]][0] == 0)
                                    {
                                        cursorPos[7]++;
                                    }
                                }
                            }
                            else if (cursorPos[7] == 1)
                            {
                                // In stage 1 the lure turns at four fixed tiles, (9,11), (9,17),
                                // (18,11) and (18,17), which keeps it circling until cursorPos[8]
                                // counts down from 40.
                                if (Math.abs(cursorPos[1] - (9 << 3)) <= 1)
                                {
                                    if (Math.abs(cursorPos[2] - (11 << 3)) <= 1)
                                    {
                                        cursorPos[3] = 0;
                                    }

                                    if (Math.abs(cursorPos[2] - (17 << 3)) <= 1)
                                    {
                                        cursorPos[3] = 3;
                                    }
                                }

                                if (Math.abs(cursorPos[1] - (18 << 3)) <= 1)
                                {
                                    if (Math.abs(cursorPos[2] - (11 << 3)) <= 1)
                                    {
                                        cursorPos[3] = 1;
                                    }

                                    if (Math.abs(cursorPos[2] - (17 << 3)) <= 1)
                                    {
                                        cursorPos[3] = 2;
                                    }
                                }

                                if (cursorPos[8] != 0)
                                {
                                    cursorPos[8]--;

                                    if (cursorPos[8] == 0)
                                    {
                                        if (activeCount > 1)
                                        {
                                            cursorPos[4] = ghostTargets[rotation][1];
                                        }
                                        else
                                        {
                                            cursorPos[4] = Math.abs(random.nextInt()) % ghostPositions[p][1];
                                        }
                                    }
                                }
                                else if (Math.abs(cursorPos[1] - (tileMaps[p][cursorPos[4]][0][0] << 3)) <= 1
                                         && Math.abs(cursorPos[2] - (tileMaps[p][cursorPos[4]][0][1] << 3)) <= 1)
                                {
                                    cursorPos[3] = tileMaps[p][cursorPos[4]][0][2];
                                    cursorPos[5] = 1;
                                    cursorPos[7]++;
                                }
                            }
                            else if (Math.abs(cursorPos[1] - (tileMaps[p][cursorPos[4]][cursorPos[5]][0] << 3)) <= 1
                                     && Math.abs(cursorPos[2] - (tileMaps[p][cursorPos[4]][cursorPos[5]][1] << 3)) <= 1)
                            {
                                cursorPos[3] = tileMaps[p][cursorPos[4]][cursorPos[5]][2];
                                cursorPos[5]++;

                                if (tileMaps[p][cursorPos[4]][cursorPos[5]][0] == 0)
                                {
                                    phase        = 0;
                                    gameVars[88] = 0;
                                }
                            }
                        }

                        // The touch test runs after every lure step and again after the loop, so a
                        // touch is caught even when no step was taken.
                        checkPathTouch(cursorPos[1], cursorPos[2]);
                    }
                } /* phase == 2 */

                checkPathTouch(cursorPos[1], cursorPos[2]);
            }

            gameVars[63] = cl;
        } /* gameVars[27] == 2 */
    }

    private void checkPathTouch(int x, int y)
    {
        if (phase != 0 && phase != 3)
        {
            int dx  = Math.abs(x - gameVars[16]);
            int dy  = Math.abs(y - gameVars[17]);

            int pt = 0;

            // A touch is either within 8 pixels on both axes or sharing the same 16-pixel block.
            if (dx >= 0 && dx < 9 && dy >= 0 && dy < 9)
            {
                pt = 1;
            }

            if ((x >> 4) == (gameVars[16] >> 4) && (y >> 4) == (gameVars[17] >> 4))
            {
                pt = 1;
            }

            if (pt == 1)
            {
                phase = 3;
                // 60 * 50 = 3000 is loaded into gameVars[24], and the bonus added is counts[5] *
                // 10.
                gameVars[24] = (60 * 50);
                gameVars[88] = 1;
                gameVars[52] = 1;
                gameVars[11] += counts[5] * 10;
                sound.play(1, true);
            }
            return;
        }
    }

    private void updateGhosts()
    {
        if (gameVars[13] != 0)
        {
            return;
        }

        for (int i = 0; i < 4; i++)
        {
            int[] o  = actors[i];
            int   dx  = Math.abs(o[0] - gameVars[16]);
            int   dy  = Math.abs(o[1] - gameVars[17]);
            int   ca = 0;

            if (dx >= 0 && dx < 9 && dy >= 0 && dy < 9)
            {
                ca = 1;
            }

            if ((o[0] >> 3) == (gameVars[16] >> 3) && (o[1] >> 3) == (gameVars[17] >> 3))
            {
                ca = 1;
            }

            if (ca == 1 && o[14] == 0)
            {
                if (o[7] == 2 || (o[7] == 1 && (o[9] == 1 || paused)))
                {
                    gameVars[85] = 1000;
                    gameVars[13]      = 1;

                    // The chain counter wraps back to 1 after passing 7. An actor that is not
                    // disabled adds one more.
                    if (gameVars[30] > 7)
                    {
                        gameVars[30] = 1;
                    }
                    else
                    {
                        gameVars[30]++;
                    }

                    if (!disabled[i])
                    {
                        gameVars[30]++;
                    }

                    // Each capture doubles the score: chain 1 gives 20, 2 gives 40, and 9 gives
                    // 5120.
                    gameVars[11] += (20 << (gameVars[30] - 1));
                    gameVars[52] = 1;
                    o[8]    = 11;
                    o[12]    = 0;
                    o[7]    = 0;
                    sound.play(2, true);
                }
                else if (o[7] == 1 && gameVars[43] == 0)
                {
                    gameVars[43] = 1;

                    if ((dirCounter = resolveIndex(i)) == -1)
                    {
                        line1 = Localizer.strings[65];
                        hintText = Localizer.strings[18];
                    }
                    else
                    {
                        // Half of the remaining dots plus counts[5] * 10 is added. For example,
                        // 100 dots left and counts[5] = 3 give 50 + 30 = 80, shown as "800!",
                        // since scores are kept in tens.
                        int hintCost = (((totalDots - gameVars[4]) * 5) / 10) + counts[5] * 10;
                        byte[] m = dotMaps[dirCounter];
                        writeBits(readBits(m, 6, 3) + hintCost, m, 6, 3);

                        line1 = Localizer.strings[39];
                        hintText = new StringBuffer().append(Integer.toString(hintCost)).append("0!").toString();
                        gameVars[0]    = 2;
                    }

                    // dirCounter is read above before it is overwritten with the actor index.
                    dirCounter = i;
                }
            }

            // At most one capture is handled per call.
            if (gameVars[13] != 0)
            {
                break;
            }
        }

        // Once set, gameVars[43] grows every call until a power pellet clears it. It becomes 2 in
        // the same call that set it, so the switch below can happen at once.
        if (gameVars[43] > 0)
        {
            gameVars[43]++;
        }

        if (gameVars[43] > 1 && gameVars[1] == 24)
        {
            gameVars[1] = 13;
            gameVars[27] = 3;
            actors[0][8]    = 0;
            actors[1][8]    = 0;
            actors[2][8]    = 0;
            actors[3][8]    = 0;
        }
    }

    /**
     * Only x wraps, so y must stay inside the board rows.
     */
    private int tileInDirection(int x, int y, int direction)
    {
        int tx  = (x >> 3) + bufferA[direction];

        if (tx >= mazeWidth + 2)
        {
            tx = 0;
        }

        if (tx < 0)
        {
            tx = mazeWidth + 1;
        }

        int ty  = (y >> 3) + bufferB[direction];
        return boardCells[ty * (mazeWidth + 2) + tx];
    }

    private int tileAt(int x, int y)
    {
        int tx = x >> 3;

        if (tx >= mazeWidth + 2)
        {
            tx = 0;
        }

        if (tx < 0)
        {
            tx = mazeWidth + 1;
        }

        return boardCells[(y >> 3) * (mazeWidth + 2) + tx];
    }

    private int findPelletIndex()
    {
        int i;
        int c;

        // The scan runs from the last cell back, and -1 is returned when no pellet is left.
        for (i = (mazeWidth + 2) * boardRows - 1; i >= 0; i--)
        {
            if (((c = boardCells[i] & 0xf)) == 1 || c == 2)
            {
                break;
            }
        }

        return i;
    }

    private int pickRandomDirection(int actorIndex, int allowDoor)
    {
        int         dir  = counters[actorIndex];
        int[]       o    = actors[actorIndex];
        int         herd = o[5];
        int         x     = o[0];
        int         y     = o[1];

        // Directions are tried in the order dir, dir + 1 and so on, mod 4. At least one direction
        // must pass, or this loop never ends.
        while ((dir == (herd ^ 2)) || ((tileInDirection(x, y, dir) & 0xf) >= 3) || (allowDoor != 0 && dir == 3))
        {
            dir = (dir + 1) & 3;
        }

        return dir;
    }

    private int chooseDirectionToward(int x, int y, int tx, int ty, int previous, int allowDoor)
    {
        int best  = 100000;
        int dir  = 0;

        int opp  = (previous ^ 2);
        // Only bit 32 of allowDoor bars direction 3. This differs from pickRandomDirection, where
        // any nonzero value bars it.
        int denyDoor = allowDoor & 32;

        for (int i = 0; i < 4; i++)
        {
            // The reverse direction is never chosen. If every other direction is blocked, 0 is
            // returned.
            if (opp != i && (tileInDirection(x, y, i) & 0xf) < 3 && (denyDoor == 0 || i != 3))
            {
                int dx  = ((x >> 3) + bufferA[i]) - (tx >> 3);
                int dy  = ((y >> 3) + bufferB[i]) - (ty >> 3);
                int dist = (dx * dx) + (dy * dy);

                // The closest neighbour tile by squared distance wins. Because of >=, a tie goes
                // to the higher direction index.
                if (best >= dist)
                {
                    best  = dist;
                    dir  = i;
                }
            }
        }

        return dir;
    }

    private void setGhostAnimation(int actorIndex, boolean edible)
    {
        int[] o = actors[actorIndex];

        // Actor 0 gets frame 2 while gameVars[14] is set. Any actor gets it on odd values of
        // gameVars[31].
        if (gameVars[14] != 0 && actorIndex == 0)
        {
            o[8]  = 2;
        }
        else if ((gameVars[31] & 1) == 1)
        {
            o[8]  = 2;
        }
        else
        {
            o[8]  = 1;
        }

        if (edible && o[7] == 1)
        {
            o[10]  = 1;
        }
    }

    private boolean checkTimeout()
    {
        int t = bestTimeLimit;

        // This returns true only when bestTimeLimit is Integer.MAX_VALUE.
        if (bestTimeLimit != Integer.MAX_VALUE)
        {
            return false;
        }

        if (t != Integer.MAX_VALUE)
        {
            gameVars[0] = 2;
        }

        return true;
    }

}
