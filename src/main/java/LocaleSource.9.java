import java.util.Vector;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class LocaleSource extends Canvas implements Runnable
{
    private ScreenLayout      layout;
    private static boolean ready;
    private Localizer          localizer;
    private static char[]      chars;
    private Listener sound;
    private boolean     running = true;
    private int         tick;
    private Command     backCommand;
    private Command     selectCommand;
    private Command     quitCommand;
    private Command     resumeCommand;
    private Command     startCommand;
    private Command     blankCommand = new Command(" ", 1, 2);
    private Command     pressedCommand;
    private Command     helpCommand;
    private Command     playCommand;
    private Command     menuCommand;
    private Command     confirmCommand;
    private Command     extraCommand;
    private static byte[] layoutData;
    static final short[]  constants;
    private static int    screenWidth;
    private static int    screenHeight;
    private static short[][] shortTables;
    private static short[] shortBuffer;
    private static int[] intBuffer;
    private int[][][][]   frames = new int[4][4][][];
    private int           phase = 0;
    private boolean       listening = false;
    private static int[][]       pacFrames;
    private static byte[]  settings;
    static int[] vars;
    private int[][] ghosts = new int[4][16];
    public Pacman midlet;
    private int           tickCount = 0;
    private int           width;
    private int           x;
    private int           y;
    private int           layer = 0;
    private int           heldKeys;
    private int           keyState;
    private int[]         directions;
    private int           round;
    private int           playerCount;
    private int           localPlayer;
    private boolean       commandPending;
    private boolean       featureEnabled;
    private static boolean audioEnabled;
    private boolean       needsReset;
    private boolean       exitRequested;
    private boolean       introFinished;
    private int[]         ghostX;
    private int[]         ghostY;
    private int           lastKey;
    private int           extraKeys;
    private boolean       fireMode;
    private boolean       keyRead;
    private boolean       consumeKeys;
    public Vector         commands;
    private String[]      languageCodes;
    private String[]      languageTable;
    private int           introPhase;
    private int           introTime;
    private int           introFrame;
    private int           introGhost;
    private static final int[]    ghostNameIds;
    private static final int[]    ghostColors;
    
    private void updateDirection() {
        int direction = -1;
        // Priority order is fire (only in fire mode), then 0x8, 0x4, 0x2, 0x1; with no bit held
        // the stored direction is left as it was.
        if (this.fireMode && (this.heldKeys & 0x10) != 0x0) {
            direction = 4;
        }
        else if ((this.heldKeys & 0x8) != 0x0) {
            direction = 0;
        }
        else if ((this.heldKeys & 0x4) != 0x0) {
            direction = 2;
        }
        else if ((this.heldKeys & 0x2) != 0x0) {
            direction = 1;
        }
        else if ((this.heldKeys & 0x1) != 0x0) {
            direction = 3;
        }
        if (direction != -1) {
            // In fire mode the 0x8 flag marks the direction, and clearing heldKeys makes one press
            // count only once.
            if (this.fireMode) {
                direction |= 0x8;
                this.heldKeys = 0;
            }
            // Multi-player entries sit five slots above the single-player ones in directions.
            directions[this.localPlayer + ((this.playerCount > 1) ? 5 : 0)] = direction;
        }
    }
    
    // Maps the last key code to the game's key bits.
    private int readKeys() {
        int keys = 0;
        try {
            if (this.lastKey != 9999) {
                switch (this.getGameAction(this.lastKey)) {
                    case 1: {
                        keys = 2;
                        break;
                    }
                    case 2: {
                        keys = 4;
                        break;
                    }
                    case 5: {
                        keys = 32;
                        break;
                    }
                    case 6: {
                        keys = 64;
                        break;
                    }
                    case 8: {
                        keys = 256;
                        break;
                    }
                }
            }
        }
        catch (Exception ex) {}
        switch (this.lastKey) {
            case -5: {
                keys = 256;
                break;
            }
            case -4: {
                keys = 32;
                break;
            }
            case -3: {
                keys = 4;
                break;
            }
            case -2: {
                keys = 64;
                break;
            }
            case -1: {
                keys = 2;
                break;
            }
            // 50 to 56 are the keypad digits 2, 4, 5, 6 and 8.
            case 50: {
                keys = 2;
                break;
            }
            case 52: {
                keys = 4;
                break;
            }
            case 53: {
                keys = 256;
                break;
            }
            case 54: {
                keys = 32;
                break;
            }
            case 56: {
                keys = 64;
                break;
            }
        }
        // 9999 marks that no key is pending, so a consumed key is read only once.
        if (this.consumeKeys) {
            this.lastKey = 9999;
        }
        this.keyRead = true;
        return keys;
    }
    
    /**
     * Players are scanned from the last one down, and the first nonzero result wins.
     */
    private int playerKeys() {
        int keys = 0;
        for (int i = this.playerCount - 1; i >= 0; --i) {
            int direction = -1;
            final int slot = this.playerSlot(i);
            if ((((byte[]) null)[0] & 4 << slot) != 0x0) {
                if ((((byte[]) null)[0] & 0x80) != 0x0) {
                    direction = 4;
                }
                else {
                    direction = this.directions[slot];
                }
            }
            switch (direction) {
                case 3: {
                    keys = 2;
                    break;
                }
                case 2: {
                    keys = 4;
                    break;
                }
                case 0: {
                    keys = 32;
                    break;
                }
                case 1: {
                    keys = 64;
                    break;
                }
                case 4: {
                    keys = 256;
                    break;
                }
            }
            if (keys != 0) {
                break;
            }
        }
        return keys;
    }
    
    private void clearCommands() {
        this.removeCommand(this.backCommand);
        this.removeCommand(this.selectCommand);
        this.removeCommand(this.quitCommand);
        this.removeCommand(this.resumeCommand);
        this.removeCommand(this.blankCommand);
        this.removeCommand(this.startCommand);
        this.removeCommand(this.playCommand);
        this.removeCommand(this.helpCommand);
        this.removeCommand(this.menuCommand);
        this.removeCommand(this.confirmCommand);
        this.commands.removeAllElements();
    }
    
    /**
     * These do not call the Canvas versions; commands are only recorded in the commands vector.
     */
    public final void addCommand(final Command command) {
        try {
            this.commands.addElement(command);
        }
        catch (Exception ex) {}
    }
    
    public final void removeCommand(final Command command) {
        try {
            this.commands.removeElement(command);
        }
        catch (Exception ex) {}
    }
    
    private void loadLanguages() {
        final String appProperty = this.getAppProperty("NAMCO-AVAILABLE-LANGUAGES");
        // Codes are two letters with one separator each, so a length of 8 yields 8 / 3 + 1 = 3
        // codes at offsets 0, 3 and 6. A trailing separator adds a count with no text behind it,
        // and substring then throws.
        this.languageCodes = new String[appProperty.length() / 3 + 1];
        Menu.items[0] = new String[this.languageCodes.length];
        for (int i = 0; i < this.languageCodes.length; ++i) {
            this.languageCodes[i] = appProperty.substring(i * 3, 2 + i * 3);
            int entry;
            // languageTable is laid out in triples of code, name and description; the search has
            // no end bound, so every listed code must be in the table.
            for (entry = 0; !this.languageTable[entry].equals(this.languageCodes[i]); entry += 3) {}
            Menu.items[0][i] = this.languageTable[entry + 1];
            // This is replaced on each pass; selectLanguage rewrites it on its first pass.
            Menu.descriptions[0] = new String[] { this.languageTable[entry + 2] };
        }
    }
    
    /**
     * Needs loadLanguages to have run first. Without the property it falls back to "en" and shows
     * no menu.
     */
    private void selectLanguage() {
        if (this.localizer == null) {
            String appProperty;
            if ((appProperty = this.getAppProperty("NAMCO-AVAILABLE-LANGUAGES")) == null) {
                this.localizer = new Localizer("en", Storage.instance.getData(0), this.featureEnabled, LocaleSource.audioEnabled);
                return;
            }
            else if (LocaleSource.settings[35] < this.languageCodes.length && LocaleSource.settings[35] != -1) {
                Menu.selected = LocaleSource.settings[35];
            }
            else {
                Menu.selected = 1;
            }
            boolean first = true;
            // Reads once and discards the result, so with consumeKeys set a key pressed before the
            // menu appeared is dropped.
            this.readKeys();
            // Blocks until the menu reports a choice; yield lets key events and painting run
            // between passes.
            while (this.localizer == null) {
                Thread.yield();
                LocaleSource.vars[8] = LocaleSource.vars[7];
                LocaleSource.vars[7] = (this.readKeys() | this.extraKeys);
                // Edge detection: vars[7] holds keys down now, vars[8] those of the previous pass,
                // so vars[9] keeps only newly pressed bits. With 2 held before and 2|256 now, (258
                // ^ 2) & 258 gives 256.
                LocaleSource.vars[9] = ((LocaleSource.vars[7] ^ LocaleSource.vars[8]) & LocaleSource.vars[7]);
                int pressed = LocaleSource.vars[9];
                // The confirm command counts as a fire press.
                if (this.pressedCommand == this.confirmCommand) {
                    pressed = 256;
                }
                if (Menu.handleKeys(pressed)) {
                    if (LocaleSource.settings[35] != Menu.selected) {
                        LocaleSource.settings[35] = (byte)Menu.selected;
                    }
                    this.saveRecord();
                    LocaleSource.vars[42] = 0;
                    this.localizer = new Localizer(this.languageCodes[Menu.selected], Storage.instance.getData(0), this.featureEnabled, LocaleSource.audioEnabled);
                }
                // The description only changes on the first pass or when up (2) or down (64) is
                // newly pressed.
                if (first || (pressed & 0x2) != 0x0 || (pressed & 0x40) != 0x0) {
                    int entry;
                    // Matches by display name, which sits at offset 1 of each triple.
                    for (entry = 0; !this.languageTable[entry * 3 + 1].equals(Menu.items[0][Menu.selected]); ++entry) {}
                    Menu.descriptions[0][0] = this.languageTable[entry * 3 + 2];
                    Menu.redraw = 1;
                }
                first = false;
                this.repaint();
                this.serviceRepaints();
            }
        }
    }
    
    private void setCommands(final Command command, final Command command2) {
        this.clearCommands();
        this.addCommand(command);
        this.addCommand(command2);
    }
    
    /**
     * Localizer.strings must be loaded, so this runs after the localizer exists. Type 1 is SCREEN
     * and 2 is BACK; a lower priority number ranks higher.
     */
    private void createCommands() {
        this.quitCommand = new Command(Localizer.strings[79], 1, 3);
        this.resumeCommand = new Command(Localizer.strings[80], 1, 2);
        this.backCommand = new Command(Localizer.strings[78], 2, 3);
        this.selectCommand = new Command(Localizer.strings[77], 1, 1);
        this.startCommand = new Command(Localizer.strings[57], 1, 2);
        this.playCommand = new Command(Localizer.strings[56], 1, 1);
        this.helpCommand = new Command(Localizer.strings[66], 1, 2);
        this.menuCommand = new Command(Localizer.strings[58], 1, 1);
        if (LocaleSource.audioEnabled) {
            this.extraCommand = new Command(Storage.instance.getText(3, 8), 1, 1);
        }
    }
    
    public final String getGameTitle() {
        return Localizer.getLang();
    }
    
    public final String getProperty(final String s) {
        return this.getAppProperty(s);
    }
    
    public final Display getDisplay() {
        return Display.getDisplay(this.midlet);
    }
    
    public final void quit() {
        this.running = false;
        this.midlet.notifyDestroyed();
    }
    
    public final void handleBack() {
        switch (LocaleSource.vars[3]) {
            // Falls through into 10/11. The second cancel below is skipped for 13, so the sound is
            // cancelled once.
            case 13: {
                this.sound.cancel();
            }
            case 10:
            case 11: {
                this.needsReset = true;
                // vars[0] = 2 asks drawIntro to clear and redraw the background, and drawIntro
                // sets it back to 0.
                LocaleSource.vars[0] = 2;
                if (this.playerCount > 1 && LocaleSource.vars[3] != 13) {
                    this.sound.cancel();
                    break;
                }
                break;
            }
        }
        Menu.redraw = 3;
    }
    
    public final void handleSelect() {
        switch (LocaleSource.vars[3]) {
            case 10: {
                if (this.playerCount == 1) {
                    Menu.mode = 2;
                    Menu.selected = 0;
                    LocaleSource.vars[3] = 11;
                    Menu.visible = false;
                    this.needsReset = true;
                }
                LocaleSource.vars[0] = 2;
                this.sound.confirm();
                break;
            }
            case 11: {
                LocaleSource.vars[0] = 2;
                this.needsReset = true;
                break;
            }
            case 13: {
                LocaleSource.vars[0] = 2;
                this.sound.resume();
                break;
            }
            case 67:
            case 68: {
                this.exitRequested = true;
                break;
            }
        }
        // Resets key history so the press that picked the command is not seen as a new press next
        // pass.
        LocaleSource.vars[98] = 0;
        LocaleSource.vars[8] = 0;
        LocaleSource.vars[7] = 0;
        LocaleSource.vars[9] = 0;
        this.extraKeys = 0;
        Menu.redraw = 3;
        this.pressedCommand = null;
        this.commandPending = false;
    }
    
    public final void stopGame() {
        this.running = false;
    }
    
    private String getAppProperty(final String s) {
        return this.midlet.getAppProperty(s);
    }
    
    /**
     * Adds the origin offset to 3/8 of n; 32 maps to vars[70] + 12.
     */
    private static int scaleX(final int n) {
        return LocaleSource.vars[70] + (n * 3 >> 3);
    }
    
    private static int scaleY(final int n) {
        return LocaleSource.vars[71] + (n * 3 >> 3);
    }
    
    private void step() {
        if (this.listening) {
            this.sound.update();
        }
        this.process();
    }
    
    /**
     * Each call counts as 50 ms, so 2000 ms is 40 frames.
     */
    private void drawIntro(final Graphics graphics) {
        if (LocaleSource.vars[0] == 2) {
            this.prepareFrame(graphics);
            graphics.setColor(-16777216);
            graphics.fillRect(0, 0, LocaleSource.screenWidth, LocaleSource.screenHeight);
            this.drawBackground(graphics);
            LocaleSource.vars[52] = 1;
            LocaleSource.vars[0] = 0;
        }
        this.prepareFrame(graphics);
        // The intro is laid out 128 pixels wide below the vertical offset.
        graphics.setClip(0, LocaleSource.vars[71], 128, LocaleSource.screenHeight);
        switch (this.introPhase) {
            case 0: {
                if (this.introTime > 2000) {
                    this.introTime = 0;
                    this.introFrame = 0;
                    ++this.introPhase;
                    break;
                }
                break;
            }
            case 1:
            case 2:
            case 3:
            case 4: {
                // Sprite index is ghost * 8 + direction * 2 + a toggle every two frames; ghost 1,
                // direction 3, frame 5 gives 8 + 6 + 0 = 14.
                this.ghosts[this.introGhost][6] = (this.introGhost << 3) + (this.ghosts[this.introGhost][5] << 1) + (this.introFrame >> 1) % 2;
                // Each ghost first moves along [2] until below 8, then along [1] until below 40 +
                // 16 * ghost. introGhost always equals phase - 1 here.
                if (this.ghosts[this.introGhost][2] < 8) {
                    if (this.ghosts[this.introGhost][1] < 40 + 16 * this.introGhost) {
                        this.introTime = 0;
                        ++this.introPhase;
                        ++this.introGhost;
                    }
                    else {
                        this.ghosts[this.introGhost][5] = 3;
                        this.ghosts[this.introGhost][1] -= 2;
                    }
                }
                else {
                    this.ghosts[this.introGhost][2] -= 2;
                }
                if (this.introGhost == 0) {
                    graphics.setColor(16777215);
                    // Anchor 20 is TOP|LEFT and 17 is TOP|HCENTER, centred on half of vars[59].
                    TextRenderer.font.drawString(graphics, Localizer.strings[139], scaleX(32), scaleY(48), 20);
                }
                // After the fourth ghost introGhost is 4, which would run past ghostColors.
                if (this.introGhost < 4) {
                    graphics.setColor(LocaleSource.ghostColors[this.introGhost]);
                    TextRenderer.font.drawString(graphics, Localizer.strings[LocaleSource.ghostNameIds[this.introGhost]], LocaleSource.vars[59] >> 1, scaleY(72), 17);
                    break;
                }
                break;
            }
            case 5: {
                // Pac-Man moves left 2 per frame until he is left of the 128-pixel midpoint, then
                // holds frame 1.
                if (scaleX(LocaleSource.vars[18]) < 64) {
                    LocaleSource.vars[21] = LocaleSource.pacFrames[LocaleSource.vars[20]][1];
                    this.introPhase = 6;
                    this.introTime = 0;
                }
                else {
                    LocaleSource.vars[18] -= 2;
                    LocaleSource.vars[21] = LocaleSource.pacFrames[LocaleSource.vars[20]][(this.introFrame >> 1) % 3];
                }
                graphics.setColor(16777215);
                TextRenderer.font.drawString(graphics, Localizer.strings[140], scaleX(32), scaleY(48), 20);
                graphics.setColor(16776960);
                TextRenderer.font.drawString(graphics, Localizer.strings[141], LocaleSource.vars[59] >> 1, scaleY(72), 17);
                break;
            }
            case 6: {
                graphics.setColor(16777215);
                TextRenderer.font.drawString(graphics, Localizer.strings[140], scaleX(32), scaleY(48), 20);
                graphics.setColor(16776960);
                TextRenderer.font.drawString(graphics, Localizer.strings[141], LocaleSource.vars[59] >> 1, scaleY(72), 17);
                if (this.introTime > 2000) {
                    this.introFinished = true;
                    break;
                }
                break;
            }
        }
        this.introTime += 50;
        ++this.introFrame;
        graphics.setColor(16760380);
        TextRenderer.font.drawString(graphics, Localizer.strings[134], LocaleSource.vars[59] >> 1, scaleY(8), 17);
        // Marquee of dots around the title box; every 16th dot is white.
        int dot = this.introFrame;
        // Starting from introFrame moves the white dot one step per frame. The walk goes right,
        // down, left and up, ending where it began; with zero offsets that is 27 columns and 3
        // rows.
        final int left = scaleX(24);
        final int top = scaleY(32);
        final int columns = (128 - (left << 1)) / 4;
        final int rows = scaleY(32) / 4;
        int dotX = left;
        int dotY = top;
        int count = columns;
        while (count-- > 0) {
            ++dot;
            graphics.setColor((dot % 16 > 0) ? 16711680 : 16777215);
            graphics.fillRect(dotX, dotY, 2, 2);
            dotX += 4;
        }
        int count2 = rows;
        while (count2-- > 0) {
            ++dot;
            graphics.setColor((dot % 16 > 0) ? 16711680 : 16777215);
            graphics.fillRect(dotX, dotY, 2, 2);
            dotY += 4;
        }
        int count3 = columns;
        while (count3-- > 0) {
            ++dot;
            graphics.setColor((dot % 16 > 0) ? 16711680 : 16777215);
            graphics.fillRect(dotX, dotY, 2, 2);
            dotX -= 4;
        }
        int count4 = rows;
        while (count4-- > 0) {
            ++dot;
            graphics.setColor((dot % 16 > 0) ? 16711680 : 16777215);
            graphics.fillRect(dotX, dotY, 2, 2);
            dotY -= 4;
        }
        for (int i = 0; i < 4; ++i) {
            final int[] ghost = this.ghosts[i];
            // Copies the live position into [3] and [4] before drawing.
            ghost[3] = ghost[2];
            ghost[4] = ghost[1];
            this.ghostX[i] = scaleX(ghost[3]) + LocaleSource.layoutData[5];
            this.ghostY[i] = scaleY(ghost[4]) + LocaleSource.layoutData[6];
            this.drawGhost(graphics, 23 + ghost[6], this.ghostX[i], this.ghostY[i]);
        }
        this.drawPacman(graphics, LocaleSource.vars[21], scaleX(LocaleSource.vars[18]), scaleY(LocaleSource.vars[19]));
        // Shift binds looser than minus, so this centres the image in the 128-pixel width.
        graphics.drawImage(Menu.bgImage, 128 - Menu.bgImage.getWidth() >> 1, scaleY(200), 0);
        LocaleSource.vars[52] = 1;
        this.finishFrame();
    }
}
