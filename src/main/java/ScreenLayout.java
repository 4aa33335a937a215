/**
 * Computes, once per construction, the positions, speeds, pauses, spacings and counts of three
 * groups of animated elements from the screen size and language, and stores them in
 * package-visible static fields. The constructor assigns every one of these statics, so each new
 * instance replaces the shared layout with values for its own width and height. Each group's
 * speeds are a constant times a width-derived scale divided by 256. Positions are mostly fractions
 * of the width or height shifted into 8-bit fixed point. The instance also keeps the size, the
 * sound listener, the locale source, a small frame table and scene counters.
 */
public final class ScreenLayout {
    static int firstFrameCount;
    static int firstFrameStep;
    static int firstFrameDelay;
    static int captionX;
    static int captionY;

    // speed scales derived from the screen size
    private static int firstScale;
    private static int secondScale;
    private static int thirdScale;

    // positions and speeds below are fixed-point values with 8 fractional bits
    static int firstUpperStartX;
    static int firstUpperY;
    static int firstUpperSpeed;
    static int firstLowerY;
    static int firstLowerSpeed;
    static int firstLowerFastY;
    static int firstLowerFastSpeed;
    static int firstUpperFastY;
    static int firstUpperFastSpeed;
    static int firstMiddleY;
    static int firstMiddleSpeed;
    static int firstMiddleStartX;
    static int firstMiddleReturnY;
    static int firstMiddleReturnSpeed;
    static int firstMiddleFarX;
    static int firstMiddleFarY;
    static int firstMiddleFarSpeed;
    static int firstCenterY;
    static int firstCenterSpeed;
    static int firstSlowSpeedX;
    static int firstSlowSpeedY;
    static int firstNudgeSpeed;
    static int firstPullSpeed;
    static int firstPushSpeed;
    static int firstBackSpeed;
    static int firstForwardSpeed;
    static int firstSpacing;

    static int secondUpperStartX;
    static int secondUpperY;
    static int secondUpperSpeed;
    static int secondUpperFarX;
    static int secondUpperFarY;
    static int secondUpperFarSpeed;
    static int secondLowerStartX;
    static int secondLowerY;
    static int secondLowerSpeed;
    static int secondLowerNearX;
    static int secondLowerNearSpeed;
    static int secondMiddleStartX;
    static int secondMiddleY;
    static int secondMiddleSpeed;
    static int secondMiddleFarX;
    static int secondMiddleFarY;
    static int secondMiddleFarSpeed;
    static int secondRightUpperX;
    static int secondRightUpperY;
    static int secondRightUpperSpeed;
    static int secondRightNearX;
    static int secondRightNearY;
    static int secondRightNearSpeed;
    static int secondLeftLowerX;
    static int secondLeftLowerY;
    static int secondLeftLowerSpeed;
    static int secondLeftNearX;
    static int secondLeftNearY;
    static int secondLeftNearSpeed;
    static int secondStartPause;
    static int secondUpperPause;
    static int secondLowerPause;
    static int secondMiddlePause;
    static int secondStep;
    static int secondSpacing;

    private static int thirdGroundY;
    static int thirdLeftX;
    static int thirdLeftY;
    static int thirdInnerX;
    static int thirdInnerY;
    static int thirdEdgeX;
    static int thirdEdgeY;
    static int thirdEdgeSpeed;
    static int thirdCount;
    static int thirdStopX;
    static int thirdTrailX;
    static int thirdTrailY;
    static int thirdTrailSpeed;
    static int thirdHeightScale;
    static int thirdLowY;
    static int thirdHighY;
    static int thirdHalfHeightScale;
    static int thirdMidY;
    static int thirdSpacing;

    // frame table
    int[][] slotFrame = new int[][] {
        {0, 1, 2, 1},
        {0, 3, 4, 3},
        {0, 5, 6, 5}
    };

    int[] slotValues = new int[37];
    int scene;
    int sceneStep;
    int width;
    int height;
    Listener sound;
    LocaleSource canvas;

    public ScreenLayout(LocaleSource canvas, int uiType, int width, int height, Listener sound) {
        this.width = width;
        this.height = height;
        this.sound = sound;
        this.canvas = canvas;

        // Only the exact code "en" picks the quarter-width caption offset; any other language,
        // including null, uses two fifths. For width 128 that is 32 versus 51.
        if ("en".equals(canvas.getLanguage())) {
            captionX = width / 4;
        } else {
            captionX = width * 2 / 5;
        }

        captionY = height * 2 / 5;
        firstFrameCount = 9;
        firstFrameStep = 2;
        firstFrameDelay = 2;
        // Computed before any firstXxx speed, since each of them multiplies by it. For width 128,
        // 26880 shifted left by 9 is 13762560, and dividing by 84000 gives 163.
        firstScale = ((width * 210 << 8) << 1) / 84000;
        firstSpacing = 14;
        // In fixed point, -2560 is x = -10 pixels (2560 / 256), just off the left side.
        firstUpperStartX = -2560;
        firstUpperY = height / 3 << 8;
        // Integer division truncates toward zero. For width 128, 928 * 163 / 256 is 590, about 2.3
        // pixels in fixed point.
        firstUpperSpeed = 928 * firstScale / 256;
        firstLowerY = (height << 1) / 3 << 8;
        // Negated from firstUpperSpeed, so it must be assigned after it: equal magnitude, opposite
        // sign.
        firstLowerSpeed = -firstUpperSpeed;
        firstLowerFastY = firstLowerY;
        firstLowerFastSpeed = -1008 * firstScale / 256;
        firstUpperFastY = firstUpperY;
        firstUpperFastSpeed = -firstLowerFastSpeed;
        // The whole height / 2 + 1 is shifted, so this row is one pixel below firstMiddleReturnY.
        firstMiddleY = (height / 2 + 1) << 8;
        firstMiddleSpeed = -768 * firstScale / 256;
        firstMiddleStartX = -2560;
        firstMiddleReturnY = height / 2 << 8;
        firstMiddleReturnSpeed = -firstMiddleSpeed;
        firstMiddleFarX = -10752;
        firstMiddleFarY = firstMiddleReturnY;
        firstMiddleFarSpeed = 832 * firstScale / 256;
        firstCenterY = height / 2 << 8;
        firstCenterSpeed = -firstMiddleFarSpeed;
        firstSlowSpeedY = firstSlowSpeedX = -768 * firstScale / 256;
        firstNudgeSpeed = -240 * firstScale / 256;
        firstPullSpeed = -416 * firstScale / 256;
        firstPushSpeed = 192 * firstScale / 256;
        firstBackSpeed = -352 * firstScale / 256;
        firstForwardSpeed = 332 * firstScale / 256;

        // The width is padded by 50 before scaling. For width 128, 178 * 70 * 512 / 14000 gives
        // 455.
        secondScale = ((width + 50) * 70 << 8 << 1) / 14000;
        secondMiddlePause = 34;
        secondLowerPause = 34;
        secondUpperPause = 34;
        secondStartPause = 34;
        secondStep = 1;
        secondSpacing = 7;
        secondUpperStartX = -2560;
        secondUpperY = height / 3 << 8;
        secondUpperSpeed = 768 * secondScale / 256;
        secondUpperFarX = -12800;
        secondUpperFarY = secondUpperY;
        secondUpperFarSpeed = 848 * secondScale / 256;
        // Addition binds tighter than the shift, so this is (width + 36) << 8, a start 36 pixels
        // past the right edge.
        secondLowerStartX = width + 36 << 8;
        secondLowerY = (height << 1) / 3 << 8;
        secondLowerSpeed = -848 * secondScale / 256;
        secondLowerNearX = width << 8;
        secondLowerNearSpeed = -816 * secondScale / 256;
        secondMiddleStartX = -2560;
        secondMiddleY = height / 2 << 8;
        secondMiddleSpeed = 768 * secondScale / 256;
        secondMiddleFarX = -12800;
        secondMiddleFarY = secondMiddleY;
        secondMiddleFarSpeed = 848 * secondScale / 256;
        secondRightUpperX = width + 28 << 8;
        secondRightUpperY = (height * 5 / 12) << 8;
        secondRightUpperSpeed = -1280 * secondScale / 256;
        secondRightNearX = width << 8;
        secondRightNearY = secondRightUpperY;
        secondRightNearSpeed = -1280 * secondScale / 256;
        secondLeftLowerX = -13568;
        secondLeftLowerY = (height * 7 / 12) << 8;
        secondLeftLowerSpeed = 1280 * secondScale / 256;
        secondLeftNearX = -1792;
        secondLeftNearY = secondLeftLowerY;
        secondLeftNearSpeed = 1280 * secondScale / 256;

        // Shifted once and then tripled, instead of shifted twice. For width 128, 2293760 * 3 /
        // 65000 gives 105.
        thirdScale = ((width * 70) << 8) * 3 / 65000;
        thirdSpacing = 28;
        thirdGroundY = (height << 1) / 3 << 8;
        thirdLeftX = 5120;
        // Offsets from the ground row are whole pixels: 2304 is 9 pixels and 2560 is 10 pixels
        // smaller in y.
        thirdLeftY = thirdGroundY - 2304;
        thirdInnerX = 8448;
        thirdInnerY = thirdGroundY - 2560;
        thirdEdgeX = width << 8;
        thirdEdgeY = height / 3 << 8;
        thirdEdgeSpeed = -1072 * thirdScale / 256;
        thirdCount = 3;
        thirdStopX = (width * 3 / 5) << 8;
        // 256 is one pixel left of thirdEdgeX, and 1536 is six pixels below thirdEdgeY.
        thirdTrailX = thirdEdgeX - 256;
        thirdTrailY = thirdEdgeY + 1536;
        thirdTrailSpeed = -512 * thirdScale / 256;
        // The inner assignment sets thirdHeightScale first and then halves it. For height 128,
        // 2293760 / 6000 is 382 and the half is 191.
        thirdHalfHeightScale = (thirdHeightScale = (height * 70 << 8) / 6000) / 2;
        // 1536, 2048 and 1792 are 6, 8 and 7 pixels, so thirdMidY lies halfway between thirdLowY
        // and thirdHighY.
        thirdLowY = thirdGroundY - 1536;
        thirdHighY = thirdGroundY - 2048;
        thirdMidY = thirdGroundY - 1792;
    }
}
