/*
 * Runs a side-scrolling action game on a fixed 176 x 208 full-screen canvas. A game-loop thread,
 * an enemy thread and short-lived platform threads all draw into one off-screen image. The game
 * loop (run) steps through screen states: logo and loading, menus, stage start and play. During
 * play each pass turns the held or queued key into a command, computeAction maps that command and
 * the hero's state to an action, and applyAction plays the action frame by frame, scrolls the view
 * and then applies falls, shots, mines, platforms and the goal. While gameRunning is set, the
 * enemy thread calls decideEnemyMoves and playEnemyMoves every 200 ms; it shares the hero, enemy
 * and scroll fields with the game loop and reports damage through life and flinchRequest. Key
 * events only write fields such as menuCursor, screenState, moveCommand and pendingKey, which the
 * loop reads, while paint copies the off-screen image and overlays the menus.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

class GameCanvas extends FullCanvas implements Runnable
{
    /**
     * Tiles are 16 px square. Every conversion between world pixels and map cells in this class
     * multiplies or divides by tileSize, so the 176 x 208 screen holds 11 x 13 cells.
     */
    private final byte tileSize=16;
    private final byte cellSize=16;
    /**
     * Named codes for hero states. The hero and enemy logic below compares states, actions and
     * frame ids with number literals, so changing a value here only affects code that uses the
     * constant's name.
     */
    private final byte stateStand=0;
    private final byte stateWalk =1;
    private final byte stateJump =2;
    private final byte stateFall =3;
    private final byte stateShoot=4;
    private final byte stateHurt =5;
    private final byte stateDead =6;
    private final byte stateNone =-1;
    /**
     * Main-menu entry codes used as case labels in paint and keyPressed. When no save exists, the
     * cursor index is raised by one before it is matched, so cursor 0 means menuStart and the
     * continue entry cannot be reached.
     */
    private final byte menuContinue=0;
    private final byte menuStart   =1;
    private final byte menuSettings=2;
    private final byte menuHelp    =3;
    private final byte menuExit    =4;
    private final byte tileEmpty=1;
    private final byte tileGround=2;
    private final byte tileWall=3;
    private final byte tileSpike=4;
    private final byte tileLadder=5;
    private final byte tileDoor=6;
    private final byte tileWater=7;
    private final byte tileGoal=8;
    private final byte tileCoin=9;
    private final byte tileRope=10;
    private final byte tileRoof=11;
    private final byte tileStone=12;
    private final byte tileBridge=13;
    private final byte tileTrap=14;
    private final byte tileFlag=15;
    private final byte tileBush=16;
    private final byte tileFence=17;
    private final byte tileSign=18;
    private final byte tileStairs=19;
    private final byte poseStand=0;
    private final byte poseStep=1;
    private final byte poseKick=2;
    private final byte poseCrouch=3;
    private final byte poseAim=4;
    private final byte poseReload=5;
    private final byte poseCover=6;
    private final byte poseBurst=7;
    private final byte poseSlide=8;
    private final byte poseTurn=10;
    private final byte poseRoll=11;
    private final byte poseClimb=12;
    private final byte poseVault=13;
    private final byte poseCrawl=14;
    private final byte poseLean=15;
    private final byte poseWave=16;
    private final byte poseFlinch=17;
    private final byte poseStagger=18;
    private final byte poseCollapse=19;
    private final byte poseHide=24;
    private final byte poseFall2=20;
    private final byte poseLand=21;
    /**
     * Shared code 22 for a shot or an attack. computeAction stores it in pendingAction for the
     * fire key, and decideEnemyMoves stores it in enemyAction for an enemy that opens fire.
     * Turrets use the literal 22 in turretState to mark that they caught the hero.
     */
    private final byte FIRE=22;
    private final byte poseSpin=23;
    private final byte poseIntro=33;
    private final byte poseGlide=25;
    private final byte poseFloat=26;
    private final byte poseSwim=27;
    private final byte poseRest=28;
    private final byte poseSleep=29;
    private final byte poseTaunt=30;
    private final byte poseSpecial=31;
    /**
     * Values of facingDir, enemyFacing and turretFacing: 0 means facing left and 1 facing right.
     * Enemies and turrets read the same pair of values from the stage file.
     */
    private final byte dirWest  =0;
    private final byte dirEast  =1;
    private final byte dirNorth =1;
    private final byte dirSouth =2;
    private final byte dirCenter=3;
    /**
     * Owning MIDlet; only its exit() is called, from the main menu's exit entry.
     */
    private Main midlet;
    /**
     * Set just before the MIDlet exits, so that hideNotify does not inject a pause key press while
     * the application closes.
     */
    private boolean exiting=false;
    private Font font;
    private EnemyUpdater enemyUpdater;
    /**
     * Gate for the enemy thread: EnemyUpdater runs enemy ticks only while this is true, and
     * playEnemyMoves stops partway through its animation when it is cleared. It is cleared for the
     * pause menu, death and stage changes, and set when a stage starts or play resumes.
     */
    private boolean gameRunning;
    /**
     * True while a platform ride started with the fire key runs on its own thread. It blocks
     * starting a second ride, and it blocks the step-on ride in applyAction. The ride thread
     * clears it when it finishes.
     */
    boolean platformMoving;
    private SoundPlayer soundPlayer;
    /**
     * Fixed screen size in pixels. Layout, clamping and tile counts all derive from these two
     * numbers rather than from the canvas size; only a few paint-time positions call getHeight().
     */
    private int screenW;
    private int screenH;
    /**
     * Whole tiles across and down the screen: 176 / 16 = 11 and 208 / 16 = 13. loadStage uses them
     * to centre the first view on the hero.
     */
    private byte tilesAcross;
    private byte tilesDown;
    /**
     * Off-screen frame. Every draw lands here first and paint only copies it, so a repaint never
     * shows a half-built scene.
     */
    private Image bufferImage;
    /**
     * Copy of bufferImage taken at the end of drawMap: background and tiles with no sprites.
     * restoreScreen copies it back, so renderFrame can redraw the sprites without redrawing the
     * map.
     */
    private Image backBuffer;
    private Graphics bufferGraphics;
    private Graphics backGraphics;
    /**
     * Nokia extension view over bufferGraphics. It is used only to draw hero, enemy and turret
     * images mirrored horizontally.
     */
    private DirectGraphics directGraphics;
    private RecordStore recordStore;
    private boolean hasSave=false;
    /**
     * Small cyclic counters that advance on each read: blinkFrame runs 0-1, ringFrame 0-2 and
     * clockTick 0-9 (see nextBlink, nextRingFrame and nextTick).
     */
    private byte blinkFrame=0;
    private byte ringFrame=0;
    private byte clockTick=0;
    /**
     * Loaded from /menu0.png to /menu2.png. Index 0 is drawn above a menu box and at the top of
     * the help screen, index 1 below the box, and index 2 fills the screen behind the main menu.
     */
    private Image[] menuIcons=new Image[3];
    /**
     * Highlighted entry of the current menu, or the page number on the help screen. It is reset to
     * 0 whenever another menu opens.
     */
    private byte menuCursor;
    /**
     * Screen state: 0 logo and loading, 1 main menu, 2 stage start, 3 play, 4 pause menu, 5 sound
     * setting, 6 help. Both the run loop and paint branch on it.
     */
    private byte screenState;
    /**
     * Screen that settings and help return to. drawSoundScreen and drawHelp also test it: when it
     * is the pause menu (4) they put the game scene behind their box, otherwise the menu picture.
     */
    private byte prevScreenState;
    /**
     * Zero-based stage number, 0-7; clearing stage 7 wraps it to 0. It also picks the tile set
     * through stageNo / 3 and turns on the backdrop for stages 0-2.
     */
    private byte stageNo;
    /**
     * Command repeated while a key is held: 0 up, 1 down, 2 left, 3 right, 4 fire, 25-28 for the
     * keys 1, 3, 7 and 9, and -1 for no command.
     */
    private byte moveCommand;
    /**
     * Command from a key pressed while the game thread was busy with an action. The run loop takes
     * it on the next pass. -1 means empty, and any key release empties it.
     */
    private byte pendingKey;
    /**
     * True while the game thread is between actions. Key presses in that window write moveCommand
     * directly, and at other times they go to pendingKey. playEnemyMoves also requests a flinch
     * only while it is true.
     */
    private boolean inputPhase;
    /**
     * Set by keyReleased when a held command was active; the run loop then stops repeating that
     * command.
     */
    private boolean keyReleasedFlag;
    private boolean holdingKey;
    /**
     * Number of steps taken since the key went down. A left or right press with stepCount above 0
     * runs (action 19) instead of walking, and a key release resets it.
     */
    private int stepCount;
    private byte stageCols;
    private byte stageRows;
    /**
     * Stage grid indexed [column][row]. Each value indexes both tileTypes and mapImages, and 0
     * draws nothing. Behaviour tests compare tileTypes[value] with 1-6; type 1 stops sight lines,
     * shots and turret beams.
     */
    private byte[][] stageMap;
    private byte[] tileTypes;
    private Image[] mapImages;
    /**
     * World pixel at the top-left corner of the screen. The hero is kept in screen pixels (world x
     * = playerX + scrollX), while other objects are drawn at their world position minus the
     * scroll.
     */
    private int scrollX;
    private int scrollY;
    /**
     * Derived from scrollX and scrollY for drawMap: the column and row of the top-left cell and
     * the pixel remainder. For example, scrollX 40 gives tileColOffset 2 and pixelOffsetX 8.
     */
    private byte tileColOffset;
    private byte tileRowOffset;
    private byte pixelOffsetX;
    private byte pixelOffsetY;
    /**
     * Hero position in screen pixels. Each frame of an action moves either these values or the
     * scroll, depending on where the hero stands on screen.
     */
    private int playerX;
    private int playerY;
    /**
     * Cell and in-cell pixel offset of the hero, recomputed from world pixels after every frame.
     * Many tests in computeAction only check whether subX is 0, meaning the hero is on a tile
     * edge.
     */
    private byte playerCol;
    private byte playerRow;
    private byte subX;
    private byte subY;
    /**
     * Hero state. Values used in this code: 2 and 7 standing, 1 and 8 the stance entered with the
     * down key, 11-14 and 15-18 aiming from those two stances, 3 and 4 the poses left by the
     * up-jumps, 5 climbing, 6 hidden, 9 dead, 10 running and 19 goal reached.
     */
    private byte playerState;
    /**
     * Action chosen by computeAction, or set directly by the run loop, and carried out by
     * applyAction.
     */
    private byte pendingAction;
    /**
     * Written by the enemy thread when the hero took damage while standing idle. The run loop
     * turns the value 33 into the flinch action 33 before it reads any input.
     */
    private byte flinchRequest;
    private byte facingDir;
    /**
     * Lives, starting at 3. The HUD bar draws 10 px per life. Shots, turret hits and falls
     * subtract from it, and 0 or less means death (state 9).
     */
    private byte life;
    /**
     * Set by a fire action that found no enemy close enough to choke. After the frames play,
     * applyAction draws the muzzle flash and traces the shot.
     */
    private boolean attackPending;
    /**
     * Index of the enemy whose fall animateHit is playing, or -1. playEnemyMoves leaves that enemy
     * alone meanwhile.
     */
    private byte hitIndex;
    /**
     * Enemy caught by the close attack, or -1. It is kept while the attack frames play so that the
     * enemy thread skips that enemy.
     */
    private byte chokedEnemy;
    /**
     * Set by a turn, or by an aim key that turns the hero round. The frame loop then shifts the
     * view so the hero ends about a third of the way in from the side behind him.
     */
    private boolean recentreScroll;
    /**
     * Alternates between 0 and 1 on each walk or run action, to pick the first or second half of
     * the stride frames. climbHalf does the same for climbing.
     */
    private byte strideHalf;
    private byte climbHalf;
    /**
     * While set, renderFrame draws the red aim line from bulletX/Y to bulletEndX/Y. castProjectile
     * sets it and computeAction clears it.
     */
    private boolean hasLine;
    private Image[] heroImages;
    /**
     * Draw offset of heroImages relative to playerX/playerY, with one entry per frame id 0-120.
     */
    private byte[][] heroOffsets;
    private byte currentFrame;
    /**
     * Frame list of the current action: frameIds are ids for drawHero, and frameDx/frameDy are
     * each frame's move in pixels. frameCount can be smaller than the arrays, because action 7
     * drops its last two frames.
     */
    private byte[] frameIds;
    private byte[] frameDx;
    private byte[] frameDy;
    private byte frameCount;
    /**
     * Jump shape found by computeAction's scan. jumpLen counts rising flight columns (0-2),
     * jumpExtra counts further rows of descent, and half of jumpHeight is added to the column
     * reached. applyAction sizes actions 8, 10, 11 and 12 from these.
     */
    private byte jumpLen;
    private byte jumpHeight;
    private byte jumpExtra;
    /**
     * Aim value from -180 to 180, changed in steps of 10. castProjectile uses it as a slope: the
     * shot rises angle/100 px per pixel across, so 70 climbs 7 px every 10 px.
     */
    private int angle;
    /**
     * Start and end of the last traced shot in screen pixels, kept for drawAimLine.
     */
    private int bulletX;
    private int bulletY;
    private int bulletEndX;
    private int bulletEndY;
    /**
     * Enemy data as parallel arrays of length enemyCount; loadStage reallocates them for each
     * stage.
     */
    private byte enemyCount;
    /**
     * Enemy kind from the stage file. Kind 2 patrols between enemyLeft and enemyRight, kind 1
     * stands and turns, and kind 3 never acts and is drawn with ring images above it.
     */
    private byte[] enemyKind;
    /**
     * Shared alert. While it is set, an enemy facing the hero shoots when it has a clear line.
     * alertTimer counts ticks since the last shot or turret catch.
     */
    private boolean enemyAlerted;
    private byte alertTimer;
    private int[] enemyX;
    private int[] enemyY;
    private byte[] enemyCol;
    private byte[] enemyRow;
    private byte[] enemySubX;
    private byte[] enemySubY;
    /**
     * Patrol bounds in map columns: the start column minus and plus the two range bytes from the
     * stage file.
     */
    private byte[] enemyLeft;
    private byte[] enemyRight;
    /**
     * Enemy state: 2 normal, 7 after firing (its next blocked look lowers the gun), 9 dead.
     */
    private byte[] enemyState;
    private byte[] enemyAction;
    private byte[] enemyFacing;
    /**
     * Vertical aim, computed as 100 * (enemy y - hero y) / horizontal distance. Above 40 picks the
     * high shooting pose and below -40 the low one.
     */
    private int[] enemyAimSlope;
    private Image[] enemyImages;
    private byte[][] enemyOffsets;
    /**
     * Enemy image to draw: 0-11 as stored, 12-23 as enemyImages[id - 12] mirrored, and -1 for
     * hidden.
     */
    private byte[] enemyFrame;
    /**
     * Per-enemy frame list for the current tick, with room for 5 frames, the length animateHit
     * fills.
     */
    private byte[][] enemyFrames;
    private byte[][] enemyDx;
    private byte[][] enemyDy;
    private byte[] enemyFrameCount;
    /**
     * Sight line of the enemy being checked, in screen pixels; it is passed to isSightBlocked.
     */
    private int sightFromX;
    private int sightFromY;
    private int sightToX;
    private int sightToY;
    /**
     * alertIcons[0] is the calm HUD icon. While the alert is on, the icon alternates between
     * entries 0 and 1.
     */
    private Image[] alertIcons;
    private Image alertMarkImage;
    private Image[] ringImages;
    private Image[] fireImages;
    /**
     * Flash offsets added to an enemy's frame offset, indexed like fireImages: 0-2 for left-facing
     * and 3-5 for right-facing.
     */
    byte[][] enemyFireOffsets;
    byte[][] heroFireOffsets;
    /**
     * Goal cell; ending an action on it finishes the stage. drawHud draws endImage there.
     */
    private byte goalCol;
    private byte goalRow;
    private Image endImage;
    /**
     * Mines: mineState is 2 when active, 23 while going off and 9 when gone.
     */
    private byte mineCount;
    private byte[] mineCols;
    private byte[] mineRows;
    private byte[] mineState;
    private Image[] mineImages;
    /**
     * Platforms: platformCols/platformRows is the control cell where fire starts a ride, and
     * platformX/platformY is the platform's world position. platformTop and platformBottom bound
     * its Y. platformDir 0 means the next ride goes down from top to bottom, and 1 means up.
     */
    private byte platformCount;
    private byte[] platformCols;
    private byte[] platformRows;
    private int[] platformX;
    int[] platformY;
    int[] platformTop;
    int[] platformBottom;
    byte[] platformDir;
    private Image platformImage;
    private Image controlImage;
    /**
     * Index handed from applyAction to the ride thread; it also marks the platform being ridden.
     */
    byte platformIndex;
    /**
     * Turrets: cell, facing, an on-screen tick counter, and a state (0 idle, 18 turn round, 22
     * caught the hero).
     */
    private byte turretCount;
    private byte[] turretCols;
    private byte[] turretRows;
    private byte[] turretFacing;
    private Image turretImage;
    private byte[] turretTimer;
    private byte[] turretState;
    /**
     * Checkpoint cells. When an action ends on one, it is copied to savedCol/savedRow, where a
     * restart after death places the hero.
     */
    private byte checkpointCount;
    private byte[] checkpointCols;
    private byte[] checkpointRows;
    private byte savedCol;
    private byte savedRow;
    /**
     * True when a stage restarts after death. loadStage then places the hero at savedCol/savedRow,
     * and paint skips the stage title.
     */
    private boolean resumeFlag;
    /**
     * Backdrop images and an 11 x 13 grid of indices into them, drawn under the map on stages 0-2.
     */
    private Image[] bgImages;
    private byte[][] bgMap;

    /**
     * Builds the drawing surfaces and starts both threads. The game loop begins in state 0, which
     * shows the logo and loads the images.
     */
    public GameCanvas(Main midlet)
    {
        this.alertIcons = new Image[2];
        this.ringImages = new Image[2];
        this.enemyFireOffsets = new byte[][] { { -6, 11 }, { -8, -5 }, { -8, 3 }, { 14, 11 }, { 15, -5 }, { 15, 3 } };
        this.heroFireOffsets = new byte[][] { { -4, 15 }, { -8, -4 }, { -8, 2 }, { 17, 16 }, { 20, -4 }, { 17, 2 }, { -3, 18 }, { -7, -4 }, { -8, 2 }, { 15, 18 }, { 18, -4 }, { 17, 2 } };
        this.mineImages = new Image[3];
        this.midlet = midlet;
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.enemyUpdater = new EnemyUpdater();
        this.soundPlayer = new SoundPlayer();
        // The size is fixed at 176 x 208, and every later position and bound is computed from
        // these two values.
        this.screenW = 176;
        this.screenH = 208;
        this.tilesAcross = (byte)(this.screenW / this.tileSize);
        this.tilesDown = (byte)(this.screenH / this.tileSize);
        this.bufferImage = Image.createImage(this.screenW, this.screenH);
        this.bufferGraphics = this.bufferImage.getGraphics();
        this.bufferGraphics.setFont(this.font);
        // Both graphics objects draw into the same bufferImage, so plain and mirrored images mix
        // freely in one frame.
        this.directGraphics = DirectUtils.getDirectGraphics(this.bufferGraphics);
        this.backBuffer = Image.createImage(this.screenW, this.screenH);
        this.backGraphics = this.backBuffer.getGraphics();
        this.screenState = 0;
        this.prevScreenState = this.screenState;
        // The game loop starts before the two flags below are assigned. Java field defaults
        // already make them false, so the assignments only restate that.
        new Thread(this).start();
        this.gameRunning = false;
        // The enemy thread polls gameRunning every 200 ms and stays idle until a stage starts.
        new Thread(this.enemyUpdater).start();
        this.platformMoving = false;
        this.resumeFlag = false;
    }

    /**
     * Copies the frame built by the other threads, then draws the current menu on top. Menus
     * therefore never touch bufferImage, and the game scene under them stays intact.
     */
    public void paint(final Graphics graphics) {
        graphics.drawImage(this.bufferImage, 0, 0, 0);
        if (this.screenState == 6) {
            graphics.translate(34, 34);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, this.screenW - 68, this.screenH - 68);
            final String[] helpLines = new String[] { "        游戏规则", "本游戏为动作游戏。", "您控制我军抗日英雄", "深入日军基地执行秘", "密任务。", "在游戏中，要运用各", "种动作躲避敌人的视", "线并消灭敌人。", "您可以躲进门内隐藏", "还可以乘坐电梯。电", "梯的使用方法是站在", "电梯控制器前按开火", "键。电梯控制器如图", "所示：", "", "        操作方式", "使用左右方向键控制", "人物的移动，方向键", "上为跳跃，方向键下", "为下蹲。5键为开火。", "1、3、7、9键为向屏", "幕四角瞄准，并可以", "用上下键改变射击角", "度。", "离敌人很近的时候按", "5键为锁喉攻击。", "", "        公司介绍", "示例软件", "开发工作室", "客服电话：", "000-00000000", "E-MAIL：", "support@game.example" };
            graphics.setColor(0, 228, 108);
            for (int line = 8 * this.menuCursor; line < Math.min(8 * (this.menuCursor + 1), helpLines.length); ++line) {
                graphics.drawString(helpLines[line], 0, (line % 8) * 18, 0);
            }
            // The page-1 text refers to a picture, so controlImage is drawn with it.
            // drawStageObjects uses the same image for platform controls.
            if (this.menuCursor == 1) {
                graphics.drawImage(this.controlImage, 36, 88, 0);
            }
            graphics.translate(-34, -34);
            // The upper arrow is drawn unless this is the first page, and the lower arrow unless
            // it is the last.
            if (this.menuCursor != 0) {
                graphics.drawImage(this.menuIcons[0], this.screenW / 2, 31, 3);
            }
            if (this.menuCursor != 4) {
                graphics.drawImage(this.menuIcons[1], this.screenW / 2, this.getHeight() - 34 + 3, 3);
            }
        }
        else if (this.screenState == 4) {
            // All menu boxes are 90 x 18 at (43, 142): x is (176 - 90) / 2 and y is (208 - 18) * 3
            // / 4. The translate is undone at the end of each branch.
            graphics.translate((this.screenW - 90) / 2, (this.screenH - 18) * 3 / 4);
            graphics.setColor(196, 223, 155);
            graphics.drawRect(0, 0, 90, 18);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(1, 1, 88, 16);
            graphics.setColor(0, 228, 108);
            // Pause-menu entries 0-3: resume, settings, help and return to the main menu.
            // keyPressed acts on the same numbers.
            switch (this.menuCursor) {
                case 0: {
                    graphics.drawString("继续游戏", 23, 3, 0);
                    break;
                }
                case 1: {
                    graphics.drawString("设置", 34, 3, 0);
                    break;
                }
                case 2: {
                    graphics.drawString("帮助", 34, 3, 0);
                    break;
                }
                case 3: {
                    graphics.drawString("返回主菜单", 17, 3, 0);
                    break;
                }
            }
            // nextBlink alternates 0 and 1 on each paint, so the arrows above and below the box
            // move 2 px in and out.
            final int nextBlink = this.nextBlink();
            graphics.drawImage(this.menuIcons[0], 45, -5 - nextBlink * 2, 3);
            graphics.drawImage(this.menuIcons[1], 45, 23 + nextBlink * 2, 3);
            graphics.translate(-(this.screenW - 90) / 2, -(this.screenH - 18) * 3 / 4);
        }
        else if (this.screenState == 1) {
            // Main menu: the cursor is raised by one when no save exists, so the continue entry is
            // never shown then. keyPressed applies the same shift.
            int entry = this.menuCursor;
            if (!this.hasSave) {
                ++entry;
            }
            // menuIcons[2] is drawn full screen behind the main menu box.
            graphics.drawImage(this.menuIcons[2], 0, 0, 0);
            graphics.translate((this.screenW - 90) / 2, (this.screenH - 18) * 3 / 4);
            graphics.setColor(196, 223, 155);
            graphics.drawRect(0, 0, 90, 18);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(1, 1, 88, 16);
            graphics.setColor(0, 228, 108);
            switch (entry) {
                case menuContinue: {
                    graphics.drawString("继续游戏", 23, 3, 0);
                    break;
                }
                case menuStart: {
                    graphics.drawString("开始游戏", 23, 3, 0);
                    break;
                }
                case menuSettings: {
                    graphics.drawString("设置", 34, 3, 0);
                    break;
                }
                case menuHelp: {
                    graphics.drawString("帮助", 34, 3, 0);
                    break;
                }
                case menuExit: {
                    graphics.drawString("退出", 34, 3, 0);
                    break;
                }
            }
            final int nextBlink = this.nextBlink();
            graphics.drawImage(this.menuIcons[0], 45, -5 - nextBlink * 2, 3);
            graphics.drawImage(this.menuIcons[1], 45, 23 + nextBlink * 2, 3);
            graphics.translate(-(this.screenW - 90) / 2, -(this.screenH - 18) * 3 / 4);
        }
        else if (this.screenState == 5) {
            graphics.translate((this.screenW - 90) / 2, (this.screenH - 18) * 3 / 4);
            graphics.setColor(196, 223, 155);
            graphics.drawRect(0, 0, 90, 18);
            graphics.setColor(0, 0, 0);
            graphics.fillRect(1, 1, 88, 16);
            graphics.setColor(0, 228, 108);
            // Entry 0 shows the sound label with the on or off word read from the sound player;
            // entry 1 is back.
            if (this.menuCursor == 0) {
                graphics.drawString("声音", 23, 3, 0);
                graphics.drawString(this.soundPlayer.getEnabled() ? "开" : "关", 56, 3, 0);
            }
            else {
                graphics.drawString("返回", 34, 3, 0);
            }
            final int nextBlink = this.nextBlink();
            graphics.drawImage(this.menuIcons[0], 45, -5 - nextBlink * 2, 3);
            graphics.drawImage(this.menuIcons[1], 45, 23 + nextBlink * 2, 3);
            graphics.translate(-(this.screenW - 90) / 2, -(this.screenH - 18) * 3 / 4);
        }
        else if (this.screenState == 2 && !this.resumeFlag) {
            graphics.setColor(255, 255, 255);
            graphics.drawString("第" + (this.stageNo + 1) + "关", (this.screenW - 28) / 2, (this.screenH - 12) / 2, 0);
        }
        // Soft key labels along the bottom at y 196: select on the left in menus, the menu label
        // on the left during play, and back on the right in help.
        switch (this.screenState) {
            case 1:
            case 4:
            case 5: {
                graphics.setColor(255, 255, 255);
                graphics.drawString("选择", 0, 196, 0);
                break;
            }
            case 3: {
                graphics.setColor(255, 255, 255);
                graphics.drawString("菜单", 0, 196, 0);
                break;
            }
            case 6: {
                graphics.setColor(255, 255, 255);
                graphics.drawString("返回", 153, 196, 0);
                break;
            }
        }
    }
    
    /**
     * Up (-1) and down (-2) move the cursor, and lastEntry is the last index. Menus wrap around;
     * help pages stop at the ends.
     */
    private void moveMenuCursor(final int keyCode) {
        int lastEntry = 0;
        switch (this.screenState) {
            case 1: {
                // With a save, the main menu has five entries (0-4). Without one, it shows four
                // (0-3), which keyPressed and paint shift up by one.
                lastEntry = (this.hasSave ? 4 : 3);
                break;
            }
            case 4: {
                lastEntry = 3;
                break;
            }
            case 5: {
                lastEntry = 1;
                break;
            }
            case 6: {
                lastEntry = 4;
                break;
            }
        }
        // Only the up and down arrows move the cursor; any other key leaves it unchanged.
        switch (keyCode) {
            case -2: {
                ++this.menuCursor;
                if (this.menuCursor > lastEntry) {
                    if (this.screenState == 6) {
                        this.menuCursor = (byte)lastEntry;
                    }
                    else {
                        this.menuCursor = 0;
                    }
                    return;
                }
                return;
            }
            case -1: {
                --this.menuCursor;
                if (this.menuCursor < 0) {
                    if (this.screenState == 6) {
                        this.menuCursor = 0;
                    }
                    else {
                        this.menuCursor = (byte)lastEntry;
                    }
                    return;
                }
                return;
            }
        }
    }
    
    /**
     * Translates a game key into a command code. The arrows (-1 to -4 on this canvas: up, down,
     * left, right) give 0-3, key 5 gives 4, keys 1, 3, 7 and 9 give 25-28, and any other key gives
     * -1. Between actions the code goes straight into moveCommand; otherwise it is queued in
     * pendingKey.
     */
    private void setMoveCommand(final int keyCode) {
        if (this.inputPhase) {
            switch (keyCode) {
                case -1: {
                    this.moveCommand = 0;
                    break;
                }
                case -2: {
                    this.moveCommand = 1;
                    break;
                }
                case -3: {
                    this.moveCommand = 2;
                    break;
                }
                case -4: {
                    this.moveCommand = 3;
                    break;
                }
                case KEY_NUM5: {
                    this.moveCommand = 4;
                    break;
                }
                case KEY_NUM3: {
                    this.moveCommand = 26;
                    break;
                }
                case KEY_NUM1: {
                    this.moveCommand = 25;
                    break;
                }
                case KEY_NUM9: {
                    this.moveCommand = 28;
                    break;
                }
                case KEY_NUM7: {
                    this.moveCommand = 27;
                    break;
                }
                default: {
                    this.moveCommand = -1;
                    break;
                }
            }
            // Marked as held only once the command is set: the main loop reads moveCommand as soon
            // as it sees holdingKey.
            this.holdingKey = true;
        }
        else {
            // The game thread is in the middle of an action, so the key is only queued. The run
            // loop sets holdingKey when it takes the key from pendingKey.
            switch (keyCode) {
                case -1: {
                    this.pendingKey = 0;
                    return;
                }
                case -2: {
                    this.pendingKey = 1;
                    return;
                }
                case -3: {
                    this.pendingKey = 2;
                    return;
                }
                case -4: {
                    this.pendingKey = 3;
                    return;
                }
                case KEY_NUM5: {
                    this.pendingKey = 4;
                    return;
                }
                case KEY_NUM3: {
                    this.pendingKey = 26;
                    return;
                }
                case KEY_NUM1: {
                    this.pendingKey = 25;
                    return;
                }
                case KEY_NUM9: {
                    this.pendingKey = 28;
                    return;
                }
                case KEY_NUM7: {
                    this.pendingKey = 27;
                    return;
                }
                default: {
                    this.pendingKey = -1;
                    break;
                }
            }
        }
    }
    
    /**
     * Handles the left soft key (-6) and the centre key (-5) as selection, and the right soft key
     * (-7) as back from help. Every other key goes to the menu cursor or to the game. During play
     * the left soft key opens the pause menu.
     */
    protected void keyPressed(final int keyCode) {
        // For any key except the two selection keys, -7 only acts on the help screen, returning to
        // the previous screen; other keys continue to the switch at the end.
        if (keyCode != -6 && keyCode != -5) {
            if (keyCode == -7) {
                if (this.screenState == 6) {
                    this.menuCursor = 0;
                    this.screenState = this.prevScreenState;
                    this.prevScreenState = 6;
                }
                return;
            }
        }
        else {
            switch (this.screenState) {
                case 1: {
                    // Same one-step shift as in paint when no save exists, so cursor 0 selects the
                    // start entry.
                    int entry = this.menuCursor;
                    if (!this.hasSave) {
                        ++entry;
                    }
                    switch (entry) {
                        case menuContinue: {
                            this.resumeFlag = false;
                            // readSave sets stageNo from the record store, and state 2 loads that
                            // stage on the next loop pass.
                            this.readSave();
                            this.prevScreenState = this.screenState;
                            this.screenState = 2;
                            break;
                        }
                        case menuStart: {
                            this.resumeFlag = false;
                            // A new game always starts at stage 0. The saved stage stays in the
                            // store until the next stage clear overwrites it.
                            this.stageNo = 0;
                            this.prevScreenState = this.screenState;
                            this.screenState = 2;
                            break;
                        }
                        case menuSettings: {
                            this.menuCursor = 0;
                            this.prevScreenState = this.screenState;
                            this.screenState = 5;
                            break;
                        }
                        case menuHelp: {
                            this.menuCursor = 0;
                            this.prevScreenState = this.screenState;
                            this.screenState = 6;
                            break;
                        }
                        case menuExit: {
                            // exiting is set first so that hideNotify ignores the MIDlet closing.
                            this.exiting = true;
                            this.midlet.exit();
                            break;
                        }
                    }
                    break;
                }
                case 3: {
                    // the centre key falls through to the game input below
                    if (keyCode == -5) {
                        break;
                    }
                    // gameRunning is cleared before the sleep, so the enemy thread, which tests it
                    // between its animation steps, can see it before the pause menu is drawn.
                    this.gameRunning = false;
                    try {
                        Thread.sleep(200L);
                    }
                    catch (Exception ex) {}
                    this.menuCursor = 0;
                    this.prevScreenState = this.screenState;
                    this.screenState = 4;
                    break;
                }
                // Resume goes back to play without reloading the stage and restarts the enemy
                // thread's ticks. Return to main menu first re-checks whether a save exists.
                case 4: {
                    switch (this.menuCursor) {
                        case 0: {
                            this.prevScreenState = this.screenState;
                            this.screenState = 3;
                            this.gameRunning = true;
                            break;
                        }
                        case 1: {
                            this.menuCursor = 0;
                            this.prevScreenState = this.screenState;
                            this.screenState = 5;
                            break;
                        }
                        case 2: {
                            this.menuCursor = 0;
                            this.prevScreenState = this.screenState;
                            this.screenState = 6;
                            break;
                        }
                        case 3: {
                            this.menuCursor = 0;
                            this.hasSave = this.hasSave();
                            this.prevScreenState = this.screenState;
                            this.screenState = 1;
                            break;
                        }
                    }
                    break;
                }
                case 5: {
                    switch (this.menuCursor) {
                        case 0: {
                            // The centre entry toggles sound on or off; the screen stays open.
                            if (this.soundPlayer.getEnabled()) {
                                this.soundPlayer.setEnabled(false);
                                break;
                            }
                            this.soundPlayer.setEnabled(true);
                            break;
                        }
                        case 1: {
                            // Back returns to whichever screen opened the settings: the main menu
                            // or the pause menu.
                            this.menuCursor = 0;
                            this.screenState = this.prevScreenState;
                            this.prevScreenState = 5;
                            break;
                        }
                    }
                    break;
                }
            }
            // After a selection, only the centre key during play continues to the game input
            // below; every other case ends here.
            if (keyCode != -5 || this.screenState != 3) {
                return;
            }
        }
        // Arrow keys move the menu cursors. During play, every key that reaches this point becomes
        // a game command; the centre key maps to -1, which does nothing.
        switch (this.screenState) {
            case 1:
            case 4:
            case 5:
            case 6: {
                this.moveMenuCursor(keyCode);
                break;
            }
            case 3: {
                this.setMoveCommand(keyCode);
                break;
            }
        }
    }
    
    /**
     * During play, any key release ends a held command (the run loop sees keyReleasedFlag) and
     * drops a queued key. A key pressed and released during an action therefore never acts.
     */
    protected void keyReleased(final int keyCode) {
        if (this.screenState == 3) {
            if (this.holdingKey) {
                this.keyReleasedFlag = true;
            }
            this.pendingKey = -1;
        }
    }
    
    /**
     * Game loop, one pass per iteration for the current state. States 1, 4, 5 and 6 only redraw
     * and sleep 100 ms. State 3 runs one hero action per pass without sleeping, because the
     * action's own frames and repaints set the pace.
     */
    public void run() {
        while (true) {
            switch (this.screenState) {
                case 0: {
                    // First pass only: splash animation, then all shared images, then the main
                    // menu.
                    this.showLogo();
                    this.loadImages();
                    this.menuCursor = 0;
                    this.hasSave = this.hasSave();
                    this.prevScreenState = this.screenState;
                    this.screenState = 1;
                    break;
                }
                case 1: {
                    // paint draws the main menu entirely, so this state only repaints.
                    this.refreshScreen();
                    break;
                }
                case 2: {
                    // startStage loads and shows the stage; play then starts and the enemy
                    // thread's ticks resume.
                    this.startStage(this.stageNo);
                    this.prevScreenState = this.screenState;
                    this.screenState = 3;
                    this.gameRunning = true;
                    break;
                }
                case 3: {
                    try {
                        // Death: enemy ticks stop. If the hero stands on a type 1, 4 or 3 cell,
                        // the collapse frames (action 23) play; a fall off the map skips them. The
                        // stage then restarts at the saved cell through resumeFlag.
                        if (this.playerState == 9) {
                            this.gameRunning = false;
                            try {
                                Thread.sleep(200L);
                            }
                            catch (Exception ex) {}
                            if (this.playerRow < this.stageRows - 1 && (this.tileTypes[this.stageMap[this.playerCol][this.playerRow + 1]] == 1 || this.tileTypes[this.stageMap[this.playerCol][this.playerRow + 1]] == 4 || this.tileTypes[this.stageMap[this.playerCol][this.playerRow + 1]] == 3)) {
                                this.pendingAction = 23;
                                this.applyAction();
                            }
                            this.resumeFlag = true;
                            this.prevScreenState = this.screenState;
                            this.screenState = 2;
                            break;
                        }
                        // Goal reached: advance the stage. After the eighth stage (index 7), "恭喜"
                        // is shown for 2 s and the game returns to the main menu. Otherwise the
                        // new stage number is saved and the stage loads.
                        if (this.playerState == 19) {
                            this.gameRunning = false;
                            try {
                                Thread.sleep(200L);
                            }
                            catch (Exception ex) {}
                            ++this.stageNo;
                            if (this.stageNo > 7) {
                                this.stageNo = 0;
                                this.bufferGraphics.setColor(255, 255, 255);
                                this.bufferGraphics.fillRect(0, 0, this.screenW, this.screenH);
                                this.bufferGraphics.setColor(0, 0, 0);
                                this.bufferGraphics.drawString("恭喜！！", (this.screenW - 44) / 2, (this.getHeight() - 12) / 2, 0);
                                this.repaint();
                                this.serviceRepaints();
                                try {
                                    Thread.sleep(2000L);
                                }
                                catch (Exception ex) {}
                                this.hasSave = this.hasSave();
                                this.prevScreenState = this.screenState;
                                this.screenState = 1;
                            }
                            else {
                                this.writeSave();
                                this.resumeFlag = false;
                                this.prevScreenState = this.screenState;
                                this.screenState = 2;
                            }
                            break;
                        }
                        // A flinch requested by the enemy thread takes priority over input for
                        // this pass.
                        if (this.flinchRequest == 33) {
                            this.flinchRequest = 0;
                            this.pendingAction = 33;
                            this.applyAction();
                            break;
                        }
                        // inputPhase stays false while the action runs, so keys pressed now are
                        // queued in pendingKey instead of changing moveCommand.
                        this.inputPhase = false;
                        // A release ends the hold. A running hero (state 10) plays the stop action
                        // 24 so he does not freeze mid-stride.
                        if (this.keyReleasedFlag) {
                            this.keyReleasedFlag = false;
                            this.holdingKey = false;
                            this.stepCount = 0;
                            if (this.playerState == 10) {
                                this.pendingAction = 24;
                                this.applyAction();
                            }
                        }
                        else if (this.pendingKey != -1) {
                            this.moveCommand = this.pendingKey;
                            this.pendingKey = -1;
                            this.holdingKey = true;
                            this.computeAction(this.moveCommand);
                            this.applyAction();
                            ++this.stepCount;
                        }
                        else if (this.holdingKey) {
                            this.computeAction(this.moveCommand);
                            this.applyAction();
                            ++this.stepCount;
                        }
                        this.inputPhase = true;
                        break;
                    }
                    catch (Exception ex) {
                        System.out.println("Error when play game! " + ex);
                        break;
                    }
                }
                case 4: {
                    this.drawMenu();
                    break;
                }
                case 5: {
                    this.drawSoundScreen();
                    break;
                }
                case 6: {
                    this.drawHelp();
                    break;
                }
            }
            // Between passes the thread requests a collection and yields, giving the enemy thread
            // and the UI time to run.
            System.gc();
            Thread.yield();
            if (this.screenState != 3) {
                try {
                    Thread.sleep(100L);
                }
                catch (Exception ex) {}
            }
        }
    }
    
    /**
     * loadStage must run first: it sets the grid size, the scroll and the hero fields that drawMap
     * and the sprite drawing read. The 500 ms pause keeps the stage title (drawn by paint while
     * state is 2) on screen.
     */
    private void startStage(final int stage) {
        this.loadStage(stage);
        this.loadTiles(stage);
        this.drawMap();
        this.drawStageObjects();
        this.drawHero();
        this.drawEnemies();
        this.drawHud();
        this.repaint();
        this.serviceRepaints();
        try {
            Thread.sleep(500L);
        }
        catch (Exception ex) {}
    }
    
    private void refreshScreen() {
        this.repaint();
        this.serviceRepaints();
    }
    
    /**
     * Redraws the game scene behind the pause box; paint adds the box itself.
     */
    private void drawMenu() {
        this.renderFrame();
        this.repaint();
        this.serviceRepaints();
    }
    
    /**
     * Settings opened from the pause menu keep the game scene behind the box; opened from the main
     * menu, they show the menu picture.
     */
    private void drawSoundScreen() {
        if (this.prevScreenState == 4) {
            this.renderFrame();
        }
        else {
            this.bufferGraphics.drawImage(this.menuIcons[2], 0, 0, 0);
        }
        this.repaint();
        this.serviceRepaints();
    }
    
    /**
     * Same choice of background as the sound screen; paint draws the help pages on top.
     */
    private void drawHelp() {
        if (this.prevScreenState == 4) {
            this.renderFrame();
        }
        else {
            this.bufferGraphics.drawImage(this.menuIcons[2], 0, 0, 0);
        }
        this.repaint();
        this.serviceRepaints();
    }
    
    /**
     * Called only at the end of drawMap, so backBuffer always holds the most recent map without
     * sprites.
     */
    private void backupScreen() {
        this.backGraphics.drawImage(this.bufferImage, 0, 0, 0);
    }
    
    private void restoreScreen() {
        this.bufferGraphics.drawImage(this.backBuffer, 0, 0, 0);
    }
    
    /**
     * Rebuilds a frame from the cached map: restore, then mines and platforms, hero, enemies, aim
     * line and HUD. The lock keeps the game, enemy and ride threads from drawing into bufferImage
     * at the same time; applyAction's frame loop takes the same lock.
     */
    final void renderFrame() {
        synchronized (this) {
            this.restoreScreen();
            this.drawStageObjects();
            this.drawHero();
            this.drawEnemies();
            this.drawAimLine();
            this.drawHud();
        }
    }
    
    /**
     * Draws the visible part of the map into bufferImage and caches it. Stages 0-2 first get the
     * fixed 11 x 13 backdrop, which does not scroll with the map.
     */
    private void drawMap() {
        if (this.stageNo <= 2) {
            for (int i = 0; i < 11; ++i) {
                for (int j = 0; j < 13; ++j) {
                    this.bufferGraphics.drawImage(this.bgImages[this.bgMap[i][j]], i * this.tileSize, j * this.tileSize, 0);
                }
            }
        }
        // One extra column or row is drawn when the view is not tile-aligned. With scrollX 40,
        // tileColOffset is 2 and pixelOffsetX is 8, so 12 columns are drawn starting at x = -8.
        final int cols = (this.pixelOffsetX > 0) ? (this.tilesAcross + 1) : this.tilesAcross;
        final int rows = (this.pixelOffsetY > 0) ? (this.tilesDown + 1) : this.tilesDown;
        for (int k = 0; k < cols; ++k) {
            for (int l = 0; l < rows; ++l) {
                try {
                    if (this.stageMap[this.tileColOffset + k][this.tileRowOffset + l] > 0) {
                        this.bufferGraphics.drawImage(this.mapImages[this.stageMap[this.tileColOffset + k][this.tileRowOffset + l]], k * this.tileSize - this.pixelOffsetX, l * this.tileSize - this.pixelOffsetY, 0);
                    }
                }
                catch (Exception ex) {
                    System.out.println("drawMapImage Error " + ex);
                    System.out.println("LCDMapX,i,LCDMapX,j,mapIdx[LCDMapX+i][LCDMapY+j] " + this.tileColOffset + " " + k + " " + this.tileColOffset + " " + l + " " + this.stageMap[this.tileColOffset + k][this.tileRowOffset + l]);
                }
            }
        }
        // This copy becomes the base for every renderFrame until the next drawMap.
        this.backupScreen();
    }
    
    /**
     * Flashes turrets that caught the hero this tick (state 22): image 2 just left of a turret
     * facing left (0), image 5 just right of one facing right.
     */
    private void drawTurretShots() {
        for (int i = 0; i < this.turretCount; ++i) {
            if (this.turretState[i] == 22) {
                this.soundPlayer.playSound(0);
                final int image = (this.turretFacing[i] == this.dirWest) ? 2 : 5;
                // Two redraws with the flash on top. It sits 9 px left of a left-facing turret, or
                // at the right edge (16 px) of a right-facing one.
                for (int j = 0; j < 2; ++j) {
                    this.renderFrame();
                    this.bufferGraphics.drawImage(this.fireImages[image], this.turretCols[i] * this.tileSize - this.scrollX + ((this.turretFacing[i] == this.dirWest) ? -9 : 16), this.turretRows[i] * this.tileSize - this.scrollY - 4, 0);
                    this.repaint();
                    this.serviceRepaints();
                }
            }
        }
    }
    
    /**
     * Maps an aim-pose frame to a flash index, which picks heroFireOffsets[flash] and
     * fireImages[flash % 6]. fireImages 0-2 serve left-facing shots and 3-5 right-facing ones. Each
     * triple is ordered low aim (angle below -30), high aim (above 30), level. heroFireOffsets 0-5
     * go with crouched poses, 6-11 with standing ones.
     */
    private void drawFireAnim() {
        int flash = -1;
        switch (this.currentFrame) {
            case 118: {
                flash = 1;
                break;
            }
            case 119: {
                flash = 2;
                break;
            }
            case 120: {
                flash = 0;
                break;
            }
            case 115: {
                flash = 7;
                break;
            }
            case 116: {
                flash = 8;
                break;
            }
            case 117: {
                flash = 6;
                break;
            }
            case 58: {
                flash = 10;
                break;
            }
            case 59: {
                flash = 11;
                break;
            }
            case 60: {
                flash = 9;
                break;
            }
            case 61: {
                flash = 4;
                break;
            }
            case 62: {
                flash = 5;
                break;
            }
            case 63: {
                flash = 3;
                break;
            }
        }
        // The sound plays once, then the flash is drawn on top of two fresh renders. Its position
        // is the hero position plus the frame's offset plus the flash offset.
        if (flash >= 0) {
            this.soundPlayer.playSound(0);
            for (int i = 0; i < 2; ++i) {
                this.renderFrame();
                this.bufferGraphics.drawImage(this.fireImages[flash % 6], this.playerX + this.heroOffsets[this.currentFrame][0] + this.heroFireOffsets[flash][0], this.playerY + this.heroOffsets[this.currentFrame][1] + this.heroFireOffsets[flash][1], 0);
                this.repaint();
                this.serviceRepaints();
            }
        }
    }
    
    /**
     * Frame ids 0-66 draw heroImages[id] as is. Ids 67-99, 100-103 and 104-120 draw images id -
     * 67, id - 59 (41-44) and id - 57 (47-63) flipped horizontally (8192 is
     * DirectGraphics.FLIP_HORIZONTAL). heroOffsets is indexed by the frame id, so it covers ids
     * 0-120.
     */
    private void drawHero() {
        if (this.currentFrame >= 67 && this.currentFrame <= 99) {
            this.directGraphics.drawImage(this.heroImages[this.currentFrame - 67], this.playerX + this.heroOffsets[this.currentFrame][0], this.playerY + this.heroOffsets[this.currentFrame][1], 0, 8192);
        }
        else if (this.currentFrame >= 100 && this.currentFrame <= 103) {
            this.directGraphics.drawImage(this.heroImages[this.currentFrame - 59], this.playerX + this.heroOffsets[this.currentFrame][0], this.playerY + this.heroOffsets[this.currentFrame][1], 0, 8192);
        }
        else if (this.currentFrame >= 104 && this.currentFrame <= 120) {
            this.directGraphics.drawImage(this.heroImages[this.currentFrame - 57], this.playerX + this.heroOffsets[this.currentFrame][0], this.playerY + this.heroOffsets[this.currentFrame][1], 0, 8192);
        }
        else {
            this.bufferGraphics.drawImage(this.heroImages[this.currentFrame], this.playerX + this.heroOffsets[this.currentFrame][0], this.playerY + this.heroOffsets[this.currentFrame][1], 0);
        }
    }
    
    /**
     * Alert marker: alertMarkImage is shown above the enemy for six redraws, unless the enemy is
     * dead.
     */
    private void drawAlertMark(final int enemy) {
        for (int i = 0; i < 6; ++i) {
            if (this.enemyState[enemy] != 9) {
                this.renderFrame();
                // Mirrored frames (12 and up) reuse the offsets of frame id - 12. The mark sits 4
                // px right of and 15 px above the frame's origin.
                if (this.enemyFrame[enemy] >= 12) {
                    this.bufferGraphics.drawImage(this.alertMarkImage, this.enemyX[enemy] - this.scrollX + this.enemyOffsets[this.enemyFrame[enemy] - 12][0] + 4, this.enemyY[enemy] - this.scrollY + this.enemyOffsets[this.enemyFrame[enemy] - 12][1] - 15, 0);
                }
                else {
                    this.bufferGraphics.drawImage(this.alertMarkImage, this.enemyX[enemy] - this.scrollX + this.enemyOffsets[this.enemyFrame[enemy]][0] + 4, this.enemyY[enemy] - this.scrollY + this.enemyOffsets[this.enemyFrame[enemy]][1] - 15, 0);
                }
                this.repaint();
                this.serviceRepaints();
            }
        }
    }
    
    /**
     * Flashes each enemy whose current frame is a shooting pose. Right-facing frames 9, 10 and 11
     * (level, low, high) use flashes 5, 3 and 4; left-facing frames 21, 22 and 23 use 2, 0 and 1.
     * Each flash is drawn over two renders, placed at the frame offset plus enemyFireOffsets.
     */
    private void drawEnemyFire() {
        for (int i = 0; i < this.enemyCount; ++i) {
            int flash = -1;
            switch (this.enemyFrame[i]) {
                case 10: {
                    flash = 3;
                    break;
                }
                case 11: {
                    flash = 4;
                    break;
                }
                case 9: {
                    flash = 5;
                    break;
                }
                case 22: {
                    flash = 0;
                    break;
                }
                case 23: {
                    flash = 1;
                    break;
                }
                case 21: {
                    flash = 2;
                    break;
                }
            }
            if (flash >= 0) {
                this.soundPlayer.playSound(0);
                for (int j = 0; j < 2; ++j) {
                    this.renderFrame();
                    if (this.enemyFrame[i] >= 12) {
                        this.bufferGraphics.drawImage(this.fireImages[flash], this.enemyX[i] - this.scrollX + this.enemyOffsets[this.enemyFrame[i] - 12][0] + this.enemyFireOffsets[flash][0], this.enemyY[i] - this.scrollY + this.enemyOffsets[this.enemyFrame[i] - 12][1] + this.enemyFireOffsets[flash][1], 0);
                    }
                    else {
                        this.bufferGraphics.drawImage(this.fireImages[flash], this.enemyX[i] - this.scrollX + this.enemyOffsets[this.enemyFrame[i]][0] + this.enemyFireOffsets[flash][0], this.enemyY[i] - this.scrollY + this.enemyOffsets[this.enemyFrame[i]][1] + this.enemyFireOffsets[flash][1], 0);
                    }
                    this.repaint();
                    this.serviceRepaints();
                }
            }
        }
    }
    
    /**
     * Draws the enemies inside the screen (margin 0) that are not hidden with frame -1. Dead
     * enemies stay visible in their last fall frame.
     */
    private void drawEnemies() {
        for (int i = 0; i < this.enemyCount; ++i) {
            if (this.isOnScreen(this.enemyX[i], this.enemyY[i], 0) && this.enemyFrame[i] >= 0) {
                // Living kind-3 enemies get a ring image above them. nextRingFrame advances once
                // per such enemy per draw, so with its 0-2 cycle the index % 2 runs 1, 0, 0, 1, 0,
                // 0.
                if (this.enemyKind[i] == 3 && this.enemyState[i] != 9) {
                    if (this.enemyFrame[i] >= 12) {
                        this.bufferGraphics.drawImage(this.ringImages[this.nextRingFrame() % 2], this.enemyX[i] - this.scrollX + this.enemyOffsets[this.enemyFrame[i] - 12][0] + 4, this.enemyY[i] - this.scrollY + this.enemyOffsets[this.enemyFrame[i] - 12][1] - 15, 0);
                    }
                    else {
                        this.bufferGraphics.drawImage(this.ringImages[this.nextRingFrame() % 2], this.enemyX[i] - this.scrollX + this.enemyOffsets[this.enemyFrame[i]][0] + 4, this.enemyY[i] - this.scrollY + this.enemyOffsets[this.enemyFrame[i]][1] - 15, 0);
                    }
                }
                if (this.enemyFrame[i] >= 12) {
                    this.directGraphics.drawImage(this.enemyImages[this.enemyFrame[i] - 12], this.enemyX[i] - this.scrollX + this.enemyOffsets[this.enemyFrame[i] - 12][0], this.enemyY[i] - this.scrollY + this.enemyOffsets[this.enemyFrame[i] - 12][1], 0, 8192);
                }
                else {
                    this.bufferGraphics.drawImage(this.enemyImages[this.enemyFrame[i]], this.enemyX[i] - this.scrollX + this.enemyOffsets[this.enemyFrame[i]][0], this.enemyY[i] - this.scrollY + this.enemyOffsets[this.enemyFrame[i]][1], 0);
                }
            }
        }
    }
    
    /**
     * The line is drawn only in the aiming states 11-18, between the screen-pixel endpoints that
     * castProjectile stored.
     */
    private void drawAimLine() {
        if (!this.hasLine) {
            return;
        }
        if (this.playerState == 11 || this.playerState == 15 || this.playerState == 12 || this.playerState == 16 || this.playerState == 13 || this.playerState == 17 || this.playerState == 14 || this.playerState == 18) {
            this.bufferGraphics.setColor(255, 0, 0);
            this.bufferGraphics.drawLine(this.bulletX, this.bulletY, this.bulletEndX, this.bulletEndY);
        }
    }
    
    /**
     * Draws the active mines, the platform controls and platforms, and the turrets. Each turret
     * gets its red beam 2 px above the top of its row. Turrets facing right (1) are drawn as is and
     * those facing left (0) mirrored.
     */
    private void drawStageObjects() {
        for (int i = 0; i < this.mineCount; ++i) {
            // Only active mines (state 2) are drawn, 2 px right of and 7 px below their cell
            // corner.
            if (this.mineState[i] == 2 && this.isOnScreen(this.mineCols[i] * this.tileSize, this.mineRows[i] * this.tileSize, 0)) {
                this.bufferGraphics.drawImage(this.mineImages[0], this.mineCols[i] * this.tileSize - this.scrollX + 2, this.mineRows[i] * this.tileSize - this.scrollY + 7, 0);
            }
        }
        for (int j = 0; j < this.platformCount; ++j) {
            if (this.isOnScreen(this.platformCols[j] * this.tileSize, this.platformRows[j] * this.tileSize, 0)) {
                // The control is drawn at its cell, 2 px higher, and the platform at its current
                // world position, each only when on screen.
                this.bufferGraphics.drawImage(this.controlImage, this.platformCols[j] * this.tileSize - this.scrollX, this.platformRows[j] * this.tileSize - this.scrollY - 2, 0);
            }
            if (this.isOnScreen(this.platformX[j], this.platformY[j], 0)) {
                this.bufferGraphics.drawImage(this.platformImage, this.platformX[j] - this.scrollX, this.platformY[j] - this.scrollY, 0);
            }
        }
        for (int k = 0; k < this.turretCount; ++k) {
            if (this.isOnScreen(this.turretCols[k] * this.tileSize, this.turretRows[k] * this.tileSize, 0)) {
                if (this.turretFacing[k] == this.dirEast) {
                    this.bufferGraphics.drawImage(this.turretImage, this.turretCols[k] * this.tileSize - this.scrollX, this.turretRows[k] * this.tileSize - this.scrollY - 6, 0);
                }
                else {
                    this.directGraphics.drawImage(this.turretImage, this.turretCols[k] * this.tileSize - this.scrollX, this.turretRows[k] * this.tileSize - this.scrollY - 6, 0, 8192);
                }
                this.bufferGraphics.setColor(255, 0, 0);
                if (this.turretFacing[k] == this.dirWest) {
                    this.bufferGraphics.drawLine(this.turretCols[k] * this.tileSize - this.scrollX, this.turretRows[k] * this.tileSize - 2 - this.scrollY, this.findBeamEndX(this.turretCols[k], this.turretRows[k], this.turretFacing[k]), this.turretRows[k] * this.tileSize - 2 - this.scrollY);
                }
                else {
                    this.bufferGraphics.drawLine(this.turretCols[k] * this.tileSize + this.tileSize - this.scrollX, this.turretRows[k] * this.tileSize - 2 - this.scrollY, this.findBeamEndX(this.turretCols[k], this.turretRows[k], this.turretFacing[k]), this.turretRows[k] * this.tileSize - 2 - this.scrollY);
                }
            }
        }
    }
    
    /**
     * Life bar: a 30 x 5 outline filled 10 px per life, so 3 lives fill it.
     */
    private void drawHud() {
        this.bufferGraphics.setColor(0, 255, 0);
        this.bufferGraphics.drawRect(0, 0, 30, 5);
        this.bufferGraphics.setColor(237, 19, 90);
        this.bufferGraphics.fillRect(0, 0, this.life * 10, 5);
        // While the alert is on, the icon alternates between alertIcons 0 and 1 on each draw.
        if (this.enemyAlerted) {
            this.bufferGraphics.drawImage(this.alertIcons[this.nextBlink()], this.screenW - 16, 0, 0);
        }
        else {
            this.bufferGraphics.drawImage(this.alertIcons[0], this.screenW - 16, 0, 0);
        }
        // The goal marker bobs: nextTick cycles through 0-9, and / 5 * 5 turns that into 0 for
        // five draws and 5 for the next five.
        this.bufferGraphics.drawImage(this.endImage, this.goalCol * this.tileSize - this.scrollX + 4, this.goalRow * this.tileSize - this.scrollY + this.nextTick() / 5 * 5, 0);
    }
    
    /**
     * Chooses pendingAction from the command and playerState without moving anything; applyAction
     * plays it afterwards. It reads only the grid cells around the hero and the platform cells,
     * and 0 means nothing happens.
     */
    private void computeAction(final int command) {
        // Any new command hides the aim line until castProjectile traces again.
        this.hasLine = false;
    decide:
        switch (command) {
            case 0: {
                switch (this.playerState) {
                    // Up from the lower stance stands up (15) unless a type-1 cell is overhead.
                    case 1:
                    case 8: {
                        if (this.tileTypes[this.stageMap[this.playerCol][this.playerRow - 1]] != 1) {
                            this.pendingAction = 15;
                            break;
                        }
                        this.pendingAction = 0;
                        break;
                    }
                    case 2:
                    case 7: {
                        // A type-6 column two cells high lets the hero hide (action 13). In state
                        // 6, isSightBlocked reports every sight line as blocked.
                        if (this.tileTypes[this.stageMap[this.playerCol][this.playerRow]] == 6 && this.tileTypes[this.stageMap[this.playerCol][this.playerRow - 1]] == 6) {
                            this.pendingAction = 13;
                            break;
                        }
                        // Standing on a type-2 cell with a type-2 or type-3 cell above starts
                        // climbing (1).
                        if (this.tileTypes[this.stageMap[this.playerCol][this.playerRow]] == 2 && (this.tileTypes[this.stageMap[this.playerCol][this.playerRow - 1]] == 2 || this.tileTypes[this.stageMap[this.playerCol][this.playerRow - 1]] == 3)) {
                            this.pendingAction = 1;
                            break;
                        }
                        // The remaining up cases are jumps. They need the cell overhead to be
                        // neither type 4 nor a platform; otherwise the case ends with 0 below.
                        if (this.tileTypes[this.stageMap[this.playerCol][this.playerRow - 1]] != 4 && !this.isPlatformAt(this.playerCol, this.playerRow - 1)) {
                            // A type-5 cell directly overhead, with the hero's own cell not type
                            // 1, gives action 3, which lifts him 16 px in place into state 3.
                            if (this.tileTypes[this.stageMap[this.playerCol][this.playerRow]] != 1 && this.tileTypes[this.stageMap[this.playerCol][this.playerRow - 1]] == 5) {
                                this.pendingAction = 3;
                                break;
                            }
                            if (this.facingDir == this.dirWest) {
                                // At the left map edge, the only jump possible goes straight up
                                // and back down (5).
                                if (this.playerCol - 1 < 0) {
                                    this.pendingAction = 5;
                                    break;
                                }
                                // A type-5 cell at head height ahead, over a non-type-1 foot cell,
                                // gives the forward up-jump 4 into state 3.
                                if (this.tileTypes[this.stageMap[this.playerCol - 1][this.playerRow]] != 1 && this.tileTypes[this.stageMap[this.playerCol - 1][this.playerRow - 1]] == 5) {
                                    this.pendingAction = 4;
                                    break;
                                }
                                // The next three tests read the column ahead at head height (row -
                                // 1), two rows up (row - 2) and at foot height (row). A wall two
                                // high ahead leaves only the jump in place (5). A blocked
                                // head-height cell with no type 1 above gives 6, which lifts the
                                // hero onto it into state 4. A blocked foot cell under an open
                                // head-height cell gives 7, a step up onto it.
                                if (this.tileTypes[this.stageMap[this.playerCol - 1][this.playerRow - 1]] != 1 && this.tileTypes[this.stageMap[this.playerCol - 1][this.playerRow - 1]] != 4 && !this.isPlatformAt(this.playerCol - 1, this.playerRow - 1) || this.tileTypes[this.stageMap[this.playerCol - 1][this.playerRow - 2]] != 1) {
                                    if (this.tileTypes[this.stageMap[this.playerCol - 1][this.playerRow - 1]] != 1 && this.tileTypes[this.stageMap[this.playerCol - 1][this.playerRow - 1]] != 4 && this.tileTypes[this.stageMap[this.playerCol - 1][this.playerRow - 1]] != 3 && !this.isPlatformAt(this.playerCol - 1, this.playerRow - 1) || this.tileTypes[this.stageMap[this.playerCol - 1][this.playerRow - 2]] == 1) {
                                        if (this.tileTypes[this.stageMap[this.playerCol - 1][this.playerRow]] != 1 && this.tileTypes[this.stageMap[this.playerCol - 1][this.playerRow]] != 4 && this.tileTypes[this.stageMap[this.playerCol - 1][this.playerRow]] != 3 && !this.isPlatformAt(this.playerCol - 1, this.playerRow) || this.tileTypes[this.stageMap[this.playerCol - 1][this.playerRow - 1]] == 1 || this.tileTypes[this.stageMap[this.playerCol - 1][this.playerRow - 1]] == 4 || this.isPlatformAt(this.playerCol - 1, this.playerRow - 1)) {
                                            // Otherwise the hero jumps over the ground ahead, and
                                            // the loop traces the arc. Facing left, jumpHeight
                                            // starts at 1 when the hero is tile-aligned (subX 0)
                                            // and at 0 otherwise.
                                            this.jumpLen = 0;
                                            this.jumpHeight = (this.subX > 0) ? (byte)0 : (byte)1;
                                            this.jumpExtra = 0;
                                            // Arc scan. Traced from subX 0, the path cells are
                                            // (col-1, r), (col-2, r+1), (col-3, r+2), then (col-4,
                                            // r+3), (col-4, r+4), (col-5, r+5): after the first
                                            // three columns the arc drops one row per pass and
                                            // gains a column every second pass. The while test
                                            // stops the scan at the map bottom and the left edge.
                                            while (this.playerRow + this.jumpLen + this.jumpExtra < this.stageRows && this.playerCol - 2 - this.jumpLen - this.jumpHeight / 2 >= 0) {
                                                // A path cell of type 1, 4 or 3, or a platform, ends
                                                // the jump on it: action 10.
                                                if (this.tileTypes[this.stageMap[this.playerCol - 1 - this.jumpLen - this.jumpHeight / 2][this.playerRow + this.jumpLen + this.jumpExtra]] != 1 && this.tileTypes[this.stageMap[this.playerCol - 1 - this.jumpLen - this.jumpHeight / 2][this.playerRow + this.jumpLen + this.jumpExtra]] != 4 && this.tileTypes[this.stageMap[this.playerCol - 1 - this.jumpLen - this.jumpHeight / 2][this.playerRow + this.jumpLen + this.jumpExtra]] != 3 && !this.isPlatformAt(this.playerCol - 1 - this.jumpLen - this.jumpHeight / 2, this.playerRow + this.jumpLen + this.jumpExtra)) {
                                                    // Next, the column beyond the path is checked one
                                                    // row up and at path height, each against the cell
                                                    // above it. A blocked cell one row up with type 1
                                                    // above is a high wall, so the hero falls to the
                                                    // ground instead (8); with anything else above it is
                                                    // a ledge to grab (11). A blocked cell at path
                                                    // height with no type 1 above is a step to land on
                                                    // (12). If none of these apply, the arc continues.
                                                    if (this.tileTypes[this.stageMap[this.playerCol - 2 - this.jumpLen - this.jumpHeight / 2][this.playerRow - 1 + this.jumpLen + this.jumpExtra]] != 1 && this.tileTypes[this.stageMap[this.playerCol - 2 - this.jumpLen - this.jumpHeight / 2][this.playerRow - 1 + this.jumpLen + this.jumpExtra]] != 4 && this.tileTypes[this.stageMap[this.playerCol - 2 - this.jumpLen - this.jumpHeight / 2][this.playerRow - 1 + this.jumpLen + this.jumpExtra]] != 3 && !this.isPlatformAt(this.playerCol - 2 - this.jumpLen - this.jumpHeight / 2, this.playerRow - 1 + this.jumpLen + this.jumpExtra) || this.tileTypes[this.stageMap[this.playerCol - 2 - this.jumpLen - this.jumpHeight / 2][this.playerRow - 2 + this.jumpLen + this.jumpExtra]] != 1) {
                                                        if (this.tileTypes[this.stageMap[this.playerCol - 2 - this.jumpLen - this.jumpHeight / 2][this.playerRow - 1 + this.jumpLen + this.jumpExtra]] != 1 && this.tileTypes[this.stageMap[this.playerCol - 2 - this.jumpLen - this.jumpHeight / 2][this.playerRow - 1 + this.jumpLen + this.jumpExtra]] != 4 && this.tileTypes[this.stageMap[this.playerCol - 2 - this.jumpLen - this.jumpHeight / 2][this.playerRow - 1 + this.jumpLen + this.jumpExtra]] != 3 && !this.isPlatformAt(this.playerCol - 2 - this.jumpLen - this.jumpHeight / 2, this.playerRow - 1 + this.jumpLen + this.jumpExtra) || this.tileTypes[this.stageMap[this.playerCol - 2 - this.jumpLen - this.jumpHeight / 2][this.playerRow - 2 + this.jumpLen + this.jumpExtra]] == 1) {
                                                            if (this.tileTypes[this.stageMap[this.playerCol - 2 - this.jumpLen - this.jumpHeight / 2][this.playerRow + this.jumpLen + this.jumpExtra]] != 1 && this.tileTypes[this.stageMap[this.playerCol - 2 - this.jumpLen - this.jumpHeight / 2][this.playerRow + this.jumpLen + this.jumpExtra]] != 4 && this.tileTypes[this.stageMap[this.playerCol - 2 - this.jumpLen - this.jumpHeight / 2][this.playerRow + this.jumpLen + this.jumpExtra]] != 3 && !this.isPlatformAt(this.playerCol - 2 - this.jumpLen - this.jumpHeight / 2, this.playerRow + this.jumpLen + this.jumpExtra) || this.tileTypes[this.stageMap[this.playerCol - 2 - this.jumpLen - this.jumpHeight / 2][this.playerRow - 1 + this.jumpLen + this.jumpExtra]] == 1) {
                                                                if (this.jumpLen < 2) {
                                                                    ++this.jumpLen;
                                                                    continue;
                                                                }
                                                                ++this.jumpHeight;
                                                                ++this.jumpExtra;
                                                                continue;
                                                            }
                                                            this.pendingAction = 12;
                                                            break decide;
                                                        }
                                                        this.pendingAction = 11;
                                                        break decide;
                                                    }
                                                    this.pendingAction = 8;
                                                    break decide;
                                                }
                                                this.pendingAction = 10;
                                                break decide;
                                            }
                                            // The scan ran out of map without a landing, so the
                                            // jump ends in a fall (8). applyAction treats that as
                                            // death when no ground is found below.
                                            this.pendingAction = 8;
                                            break;
                                        }
                                        this.pendingAction = 7;
                                        break;
                                    }
                                    this.pendingAction = 6;
                                    break;
                                }
                                this.pendingAction = 5;
                                break;
                            }
                            // The right-facing branch mirrors the left one with columns counted
                            // rightward. Here jumpHeight starts at 1 when subX is non-zero.
                            if (this.facingDir == this.dirEast) {
                                if (this.playerCol + 1 >= this.stageCols) {
                                    this.pendingAction = 5;
                                }
                                else if (this.tileTypes[this.stageMap[this.playerCol + 1][this.playerRow]] != 1 && this.tileTypes[this.stageMap[this.playerCol + 1][this.playerRow - 1]] == 5) {
                                    this.pendingAction = 4;
                                }
                                else if (this.tileTypes[this.stageMap[this.playerCol + 1][this.playerRow - 1]] != 1 && this.tileTypes[this.stageMap[this.playerCol + 1][this.playerRow - 1]] != 4 && !this.isPlatformAt(this.playerCol + 1, this.playerRow - 1) || this.tileTypes[this.stageMap[this.playerCol + 1][this.playerRow - 2]] != 1) {
                                    if (this.tileTypes[this.stageMap[this.playerCol + 1][this.playerRow - 1]] != 1 && this.tileTypes[this.stageMap[this.playerCol + 1][this.playerRow - 1]] != 4 && this.tileTypes[this.stageMap[this.playerCol + 1][this.playerRow - 1]] != 3 && !this.isPlatformAt(this.playerCol + 1, this.playerRow - 1) || this.tileTypes[this.stageMap[this.playerCol + 1][this.playerRow - 2]] == 1) {
                                        if (this.tileTypes[this.stageMap[this.playerCol + 1][this.playerRow]] != 1 && this.tileTypes[this.stageMap[this.playerCol + 1][this.playerRow]] != 4 && this.tileTypes[this.stageMap[this.playerCol + 1][this.playerRow]] != 3 && !this.isPlatformAt(this.playerCol + 1, this.playerRow) || this.tileTypes[this.stageMap[this.playerCol + 1][this.playerRow - 1]] == 1 || this.tileTypes[this.stageMap[this.playerCol + 1][this.playerRow - 1]] == 4 || this.isPlatformAt(this.playerCol + 1, this.playerRow - 1)) {
                                            this.jumpLen = 0;
                                            this.jumpHeight = (this.subX == 0) ? (byte)0 : (byte)1;
                                            this.jumpExtra = 0;
                                            while (this.playerRow + this.jumpLen + this.jumpExtra < this.stageRows && this.playerCol + 2 + this.jumpLen + this.jumpHeight / 2 < this.stageCols) {
                                                if (this.tileTypes[this.stageMap[this.playerCol + 1 + this.jumpLen + this.jumpHeight / 2][this.playerRow + this.jumpLen + this.jumpExtra]] != 1 && this.tileTypes[this.stageMap[this.playerCol + 1 + this.jumpLen + this.jumpHeight / 2][this.playerRow + this.jumpLen + this.jumpExtra]] != 4 && this.tileTypes[this.stageMap[this.playerCol + 1 + this.jumpLen + this.jumpHeight / 2][this.playerRow + this.jumpLen + this.jumpExtra]] != 3 && !this.isPlatformAt(this.playerCol + 1 + this.jumpLen + this.jumpHeight / 2, this.playerRow + this.jumpLen + this.jumpExtra)) {
                                                    if (this.tileTypes[this.stageMap[this.playerCol + 2 + this.jumpLen + this.jumpHeight / 2][this.playerRow - 1 + this.jumpLen + this.jumpExtra]] != 1 && this.tileTypes[this.stageMap[this.playerCol + 2 + this.jumpLen + this.jumpHeight / 2][this.playerRow - 1 + this.jumpLen + this.jumpExtra]] != 4 && this.tileTypes[this.stageMap[this.playerCol + 2 + this.jumpLen + this.jumpHeight / 2][this.playerRow - 1 + this.jumpLen + this.jumpExtra]] != 3 && !this.isPlatformAt(this.playerCol + 2 + this.jumpLen + this.jumpHeight / 2, this.playerRow - 1 + this.jumpLen + this.jumpExtra) || this.tileTypes[this.stageMap[this.playerCol + 2 + this.jumpLen + this.jumpHeight / 2][this.playerRow - 2 + this.jumpLen + this.jumpExtra]] != 1) {
                                                        if (this.tileTypes[this.stageMap[this.playerCol + 2 + this.jumpLen + this.jumpHeight / 2][this.playerRow - 1 + this.jumpLen + this.jumpExtra]] != 1 && this.tileTypes[this.stageMap[this.playerCol + 2 + this.jumpLen + this.jumpHeight / 2][this.playerRow - 1 + this.jumpLen + this.jumpExtra]] != 4 && this.tileTypes[this.stageMap[this.playerCol + 2 + this.jumpLen + this.jumpHeight / 2][this.playerRow - 1 + this.jumpLen + this.jumpExtra]] != 3 && !this.isPlatformAt(this.playerCol + 2 + this.jumpLen + this.jumpHeight / 2, this.playerRow - 1 + this.jumpLen + this.jumpExtra) || this.tileTypes[this.stageMap[this.playerCol + 2 + this.jumpLen + this.jumpHeight / 2][this.playerRow - 2 + this.jumpLen + this.jumpExtra]] == 1) {
                                                            if (this.tileTypes[this.stageMap[this.playerCol + 2 + this.jumpLen + this.jumpHeight / 2][this.playerRow + this.jumpLen + this.jumpExtra]] != 1 && this.tileTypes[this.stageMap[this.playerCol + 2 + this.jumpLen + this.jumpHeight / 2][this.playerRow + this.jumpLen + this.jumpExtra]] != 4 && this.tileTypes[this.stageMap[this.playerCol + 2 + this.jumpLen + this.jumpHeight / 2][this.playerRow + this.jumpLen + this.jumpExtra]] != 3 && !this.isPlatformAt(this.playerCol + 2 + this.jumpLen + this.jumpHeight / 2, this.playerRow + this.jumpLen + this.jumpExtra) || this.tileTypes[this.stageMap[this.playerCol + 2 + this.jumpLen + this.jumpHeight / 2][this.playerRow - 1 + this.jumpLen + this.jumpExtra]] == 1) {
                                                                if (this.jumpLen < 2) {
                                                                    ++this.jumpLen;
                                                                    continue;
                                                                }
                                                                ++this.jumpHeight;
                                                                ++this.jumpExtra;
                                                                continue;
                                                            }
                                                            this.pendingAction = 12;
                                                            break decide;
                                                        }
                                                        this.pendingAction = 11;
                                                        break decide;
                                                    }
                                                    this.pendingAction = 8;
                                                    break decide;
                                                }
                                                this.pendingAction = 10;
                                                break decide;
                                            }
                                            this.pendingAction = 8;
                                        }
                                        else {
                                            this.pendingAction = 7;
                                        }
                                    }
                                    else {
                                        this.pendingAction = 6;
                                    }
                                }
                                else {
                                    this.pendingAction = 5;
                                }
                            }
                            break;
                        }
                        // The cell overhead is type 4 or a platform, so up does nothing.
                        this.pendingAction = 0;
                        break;
                    }
                    // From state 4, up climbs fully onto the ledge ahead (7), unless that
                    // head-height cell is type 4 or a platform.
                    case 4: {
                        if (this.tileTypes[this.stageMap[this.playerCol - 1][this.playerRow - 1]] != 4 && !this.isPlatformAt(this.playerCol - 1, this.playerRow - 1) && this.facingDir == this.dirWest || this.tileTypes[this.stageMap[this.playerCol + 1][this.playerRow - 1]] != 4 && !this.isPlatformAt(this.playerCol + 1, this.playerRow - 1) && this.facingDir == this.dirEast) {
                            this.pendingAction = 7;
                            break;
                        }
                        this.pendingAction = 0;
                        break;
                    }
                    case 5: {
                        this.pendingAction = 1;
                        break;
                    }
                    // In an aiming state, up raises the aim by 10 (29).
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18: {
                        this.pendingAction = 29;
                        break;
                    }
                    default: {
                        this.pendingAction = 0;
                        break;
                    }
                }
                break;
            }
            case 1: {
                switch (this.playerState) {
                    case 1:
                    case 8: {
                        // Down from the lower stance climbs down (2) only when the cell below is
                        // type 2 or type 3.
                        if (this.tileTypes[this.stageMap[this.playerCol][this.playerRow + 1]] != 2 && this.tileTypes[this.stageMap[this.playerCol][this.playerRow + 1]] != 3) {
                            this.pendingAction = 0;
                            break;
                        }
                        this.pendingAction = 2;
                        break;
                    }
                    case 2:
                    case 7: {
                        // Down from standing takes the lower stance (16). From state 3 or 4 it
                        // lets go (20, 21), while climbing (5) it continues down, hidden (6) it
                        // comes out (14), and in an aiming state it lowers the aim (30).
                        this.pendingAction = 16;
                        break;
                    }
                    case 3: {
                        this.pendingAction = 20;
                        break;
                    }
                    case 4: {
                        this.pendingAction = 21;
                        break;
                    }
                    case 5: {
                        this.pendingAction = 2;
                        break;
                    }
                    case 6: {
                        this.pendingAction = 14;
                        break;
                    }
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18: {
                        this.pendingAction = 30;
                        break;
                    }
                    default: {
                        this.pendingAction = 0;
                        break;
                    }
                }
                break;
            }
            case 2: {
                switch (this.playerState) {
                    case 1:
                    case 8:
                    case 15:
                    case 16:
                    case 17:
                    case 18: {
                        // Left while facing right only turns the hero round (18).
                        if (this.facingDir == this.dirEast) {
                            this.pendingAction = 18;
                            break;
                        }
                        // A step is 8 px, so from a non-zero subX a step left stays inside the
                        // hero's own column and needs no map test: at subX 8 it ends at subX 0 in
                        // the same column. From subX 0 it enters the column to the left, which
                        // must then be clear of type 1, type 4 and platforms.
                        if (this.subX > 0) {
                            this.pendingAction = 17;
                            break;
                        }
                        if (this.playerCol - 1 < 0) {
                            this.pendingAction = 0;
                            break;
                        }
                        if (this.tileTypes[this.stageMap[this.playerCol - 1][this.playerRow]] != 1 && this.tileTypes[this.stageMap[this.playerCol - 1][this.playerRow]] != 4 && !this.isPlatformAt(this.playerCol - 1, this.playerRow)) {
                            // If the cell under that column is open too, the hero walks off the
                            // edge and falls (21); otherwise he steps (17).
                            if (this.tileTypes[this.stageMap[this.playerCol - 1][this.playerRow + 1]] != 1 && this.tileTypes[this.stageMap[this.playerCol - 1][this.playerRow + 1]] != 4 && this.tileTypes[this.stageMap[this.playerCol - 1][this.playerRow + 1]] != 3 && !this.isPlatformAt(this.playerCol - 1, this.playerRow + 1)) {
                                this.pendingAction = 21;
                                break;
                            }
                            this.pendingAction = 17;
                            break;
                        }
                        this.pendingAction = 0;
                        break;
                    }
                    case 2:
                    case 7:
                    case 11:
                    case 12:
                    case 13:
                    case 14: {
                        if (this.facingDir == this.dirEast) {
                            this.pendingAction = 18;
                            break;
                        }
                        if (this.subX > 0) {
                            this.pendingAction = 17;
                            break;
                        }
                        if (this.playerCol - 1 < 0) {
                            this.pendingAction = 0;
                            break;
                        }
                        // Standing also needs the head-height cell to the left to be other than
                        // type 1. After the first step (stepCount above 0), a held key runs (19)
                        // instead of walking.
                        if (this.tileTypes[this.stageMap[this.playerCol - 1][this.playerRow]] != 1 && this.tileTypes[this.stageMap[this.playerCol - 1][this.playerRow]] != 4 && !this.isPlatformAt(this.playerCol - 1, this.playerRow) && this.tileTypes[this.stageMap[this.playerCol - 1][this.playerRow - 1]] != 1) {
                            if (this.tileTypes[this.stageMap[this.playerCol - 1][this.playerRow + 1]] != 1 && this.tileTypes[this.stageMap[this.playerCol - 1][this.playerRow + 1]] != 4 && this.tileTypes[this.stageMap[this.playerCol - 1][this.playerRow + 1]] != 3 && !this.isPlatformAt(this.playerCol - 1, this.playerRow + 1)) {
                                this.pendingAction = 21;
                                break;
                            }
                            if (this.stepCount > 0) {
                                this.pendingAction = 19;
                                break;
                            }
                            this.pendingAction = 17;
                            break;
                        }
                        this.pendingAction = 0;
                        break;
                    }
                    case 3: {
                        // In state 3 the hero moves left only onto a type-5 cell or back to the
                        // tile edge, and his facing follows the move.
                        if (this.tileTypes[this.stageMap[this.playerCol - 1][this.playerRow]] == 5) {
                            this.pendingAction = 17;
                            this.facingDir = this.dirWest;
                            break;
                        }
                        if (this.subX > 0) {
                            this.pendingAction = 17;
                            this.facingDir = this.dirWest;
                            break;
                        }
                        this.pendingAction = 0;
                        break;
                    }
                    // Running (10) continues into a free column, drops off an edge (21), or stops
                    // (24) at a wall or the map edge.
                    case 10: {
                        if (this.playerCol - 1 < 0) {
                            this.pendingAction = 24;
                            break;
                        }
                        if (this.tileTypes[this.stageMap[this.playerCol - 1][this.playerRow]] != 1 && this.tileTypes[this.stageMap[this.playerCol - 1][this.playerRow]] != 4 && this.tileTypes[this.stageMap[this.playerCol - 1][this.playerRow - 1]] != 1 && !this.isPlatformAt(this.playerCol - 1, this.playerRow - 1)) {
                            if (this.tileTypes[this.stageMap[this.playerCol - 1][this.playerRow + 1]] != 1 && this.tileTypes[this.stageMap[this.playerCol - 1][this.playerRow + 1]] != 4 && this.tileTypes[this.stageMap[this.playerCol - 1][this.playerRow + 1]] != 3 && !this.isPlatformAt(this.playerCol - 1, this.playerRow + 1)) {
                                this.pendingAction = 21;
                                break;
                            }
                            this.pendingAction = 19;
                            break;
                        }
                        this.pendingAction = 24;
                        break;
                    }
                    default: {
                        this.pendingAction = 0;
                        break;
                    }
                }
                break;
            }
            case 3: {
                switch (this.playerState) {
                    case 1:
                    case 8:
                    case 15:
                    case 16:
                    case 17:
                    case 18: {
                        // Right-hand mirror of the left move. From subX 0 an 8 px step right stays
                        // inside the column, so this test is the reverse of the one for moving
                        // left.
                        if (this.facingDir == this.dirWest) {
                            this.pendingAction = 18;
                            break;
                        }
                        if (this.subX == 0) {
                            this.pendingAction = 17;
                            break;
                        }
                        if (this.playerCol + 1 >= this.stageCols) {
                            this.pendingAction = 0;
                            break;
                        }
                        if (this.tileTypes[this.stageMap[this.playerCol + 1][this.playerRow]] != 1 && this.tileTypes[this.stageMap[this.playerCol + 1][this.playerRow]] != 4 && !this.isPlatformAt(this.playerCol + 1, this.playerRow)) {
                            if (this.tileTypes[this.stageMap[this.playerCol + 1][this.playerRow + 1]] != 1 && this.tileTypes[this.stageMap[this.playerCol + 1][this.playerRow + 1]] != 4 && this.tileTypes[this.stageMap[this.playerCol + 1][this.playerRow + 1]] != 3 && !this.isPlatformAt(this.playerCol + 1, this.playerRow + 1)) {
                                this.pendingAction = 21;
                                break;
                            }
                            this.pendingAction = 17;
                            break;
                        }
                        this.pendingAction = 0;
                        break;
                    }
                    case 2:
                    case 7:
                    case 11:
                    case 12:
                    case 13:
                    case 14: {
                        if (this.facingDir == this.dirWest) {
                            this.pendingAction = 18;
                            break;
                        }
                        if (this.subX == 0) {
                            this.pendingAction = 17;
                            break;
                        }
                        if (this.playerCol + 1 >= this.stageCols) {
                            this.pendingAction = 0;
                            break;
                        }
                        if (this.tileTypes[this.stageMap[this.playerCol + 1][this.playerRow]] != 1 && this.tileTypes[this.stageMap[this.playerCol + 1][this.playerRow]] != 4 && this.tileTypes[this.stageMap[this.playerCol + 1][this.playerRow - 1]] != 1 && !this.isPlatformAt(this.playerCol + 1, this.playerRow - 1)) {
                            if (this.tileTypes[this.stageMap[this.playerCol + 1][this.playerRow + 1]] != 1 && this.tileTypes[this.stageMap[this.playerCol + 1][this.playerRow + 1]] != 4 && this.tileTypes[this.stageMap[this.playerCol + 1][this.playerRow + 1]] != 3 && !this.isPlatformAt(this.playerCol + 1, this.playerRow + 1)) {
                                this.pendingAction = 21;
                                break;
                            }
                            if (this.stepCount > 0) {
                                this.pendingAction = 19;
                                break;
                            }
                            this.pendingAction = 17;
                            break;
                        }
                        this.pendingAction = 0;
                        break;
                    }
                    // In state 3 the hero moves right only when the cell to the right is type 5.
                    case 3: {
                        if (this.tileTypes[this.stageMap[this.playerCol + 1][this.playerRow]] == 5) {
                            this.pendingAction = 17;
                            this.facingDir = this.dirEast;
                            break;
                        }
                        this.pendingAction = 0;
                        break;
                    }
                    case 10: {
                        if (this.playerCol + 1 >= this.stageCols) {
                            this.pendingAction = 24;
                            break;
                        }
                        if (this.tileTypes[this.stageMap[this.playerCol + 1][this.playerRow]] != 1 && this.tileTypes[this.stageMap[this.playerCol + 1][this.playerRow]] != 4 && this.tileTypes[this.stageMap[this.playerCol + 1][this.playerRow - 1]] != 1 && !this.isPlatformAt(this.playerCol + 1, this.playerRow - 1)) {
                            if (this.tileTypes[this.stageMap[this.playerCol + 1][this.playerRow + 1]] != 1 && this.tileTypes[this.stageMap[this.playerCol + 1][this.playerRow + 1]] != 4 && this.tileTypes[this.stageMap[this.playerCol + 1][this.playerRow + 1]] != 3 && !this.isPlatformAt(this.playerCol + 1, this.playerRow + 1)) {
                                this.pendingAction = 21;
                                break;
                            }
                            this.pendingAction = 19;
                            break;
                        }
                        this.pendingAction = 24;
                        break;
                    }
                    default: {
                        this.pendingAction = 0;
                        break;
                    }
                }
                break;
            }
            // Fire acts from the standing and lower stances and from all aiming states.
            // applyAction then decides between a platform ride, a choke, a shot and the plain fire
            // pose.
            case 4: {
                switch (this.playerState) {
                    case 1:
                    case 2:
                    case 7:
                    case 8:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18: {
                        this.pendingAction = this.FIRE;
                        break;
                    }
                    default: {
                        this.pendingAction = 0;
                        break;
                    }
                }
                break;
            }
            // The four aim keys work from any state except 3-6 and pass straight through as
            // actions 25-28.
            case 25: {
                switch (this.playerState) {
                    case 3:
                    case 4:
                    case 5:
                    case 6: {
                        this.pendingAction = 0;
                        break;
                    }
                    default: {
                        this.pendingAction = 25;
                        break;
                    }
                }
                break;
            }
            case 26: {
                switch (this.playerState) {
                    case 3:
                    case 4:
                    case 5:
                    case 6: {
                        this.pendingAction = 0;
                        break;
                    }
                    default: {
                        this.pendingAction = 26;
                        break;
                    }
                }
                break;
            }
            case 27: {
                switch (this.playerState) {
                    case 3:
                    case 4:
                    case 5:
                    case 6: {
                        this.pendingAction = 0;
                        break;
                    }
                    default: {
                        this.pendingAction = 27;
                        break;
                    }
                }
                break;
            }
            case 28: {
                switch (this.playerState) {
                    case 3:
                    case 4:
                    case 5:
                    case 6: {
                        this.pendingAction = 0;
                        break;
                    }
                    default: {
                        this.pendingAction = 28;
                        break;
                    }
                }
                break;
            }
            // Unknown commands, including -1 from the centre key, do nothing.
            default: {
                this.pendingAction = 0;
                break;
            }
        }
    }
    
    /**
     * Builds the frame list for pendingAction (frameIds, frameDx, frameDy, frameCount) and the
     * resulting playerState. It then plays the list frame by frame, moving the hero or the scroll.
     * Finally it applies fall damage, shots, mine contact, the goal and platform rides. Once
     * playerState is 9, the action code leaves it at 9.
     */
    private void applyAction() {
        // Lives lost on landing. The jump and fall actions set it, and it is applied once after
        // all the frames have played.
        int fallDamage = 0;
        this.frameCount = 0;
        // Cleared here; only the turn branches and the aim branches that turn the hero round set
        // it for this action.
        this.recentreScroll = false;
    action:
        switch (this.pendingAction) {
            // Climb up. From standing, the hero moves onto the climbable cell: one frame 16 px up,
            // with playerX snapped back by subX to the tile edge.
            case 1: {
                switch (this.playerState) {
                    case 2:
                    case 7: {
                        this.frameCount = 1;
                        this.frameIds = new byte[] { 40 };
                        this.frameDx = new byte[] { 0 };
                        this.frameDy = new byte[] { -16 };
                        this.playerX -= this.subX;
                        this.climbHalf = 0;
                        break;
                    }
                    case 5: {
                        // On a type-3 cell the climb ends: four 4 px frames up, then three frames
                        // of standing up. Otherwise four 4 px frames climb one tile, and climbHalf
                        // alternates between the two frame sets.
                        if (this.tileTypes[this.stageMap[this.playerCol][this.playerRow]] == 3) {
                            this.frameCount = 7;
                            if (this.facingDir == this.dirEast) {
                                this.frameIds = new byte[] { 41, 42, 43, 44, 6, 7, 0 };
                            }
                            else {
                                this.frameIds = new byte[] { 100, 101, 102, 103, 73, 74, 67 };
                            }
                            this.frameDx = new byte[] { 0, 0, 0, 0, 0, 0, 0 };
                            this.frameDy = new byte[] { -4, -4, -4, -4, 0, 0, 0 };
                            break;
                        }
                        this.frameCount = 4;
                        this.frameIds = ((this.climbHalf == 0) ? new byte[] { 33, 34, 35, 36 } : new byte[] { 37, 38, 39, 40 });
                        this.frameDx = new byte[] { 0, 0, 0, 0 };
                        this.frameDy = new byte[] { -4, -4, -4, -4 };
                        this.climbHalf ^= 1;
                        break;
                    }
                }
                this.strideHalf = 0;
                // The new state is chosen from the cell the hero started in, because the frames
                // have not played yet: type 3 means he ends standing (2), anything else keeps him
                // climbing (5).
                if (this.playerState != 9) {
                    if (this.tileTypes[this.stageMap[this.playerCol][this.playerRow]] == 3) {
                        this.playerState = 2;
                        break;
                    }
                    this.playerState = 5;
                }
                break;
            }
            // Climb down. From the lower stance, five frames take him 16 px down onto the
            // climbable cell, with X snapped to the tile edge.
            case 2: {
                switch (this.playerState) {
                    case 1:
                    case 8: {
                        this.frameCount = 5;
                        if (this.facingDir == this.dirEast) {
                            this.frameIds = new byte[] { 44, 43, 42, 41, 40 };
                        }
                        else {
                            this.frameIds = new byte[] { 103, 102, 101, 100, 40 };
                        }
                        this.frameDx = new byte[] { 0, 0, 0, 0, 0 };
                        this.frameDy = new byte[] { 0, 4, 4, 4, 4 };
                        this.playerX -= this.subX;
                        this.climbHalf = 0;
                        break;
                    }
                    case 5: {
                        // While climbing, the hero continues 16 px down if the cell two below is
                        // open. Otherwise a single 16 px frame puts him on the ground in the
                        // standing frame.
                        if (this.tileTypes[this.stageMap[this.playerCol][this.playerRow + 2]] != 1 && this.tileTypes[this.stageMap[this.playerCol][this.playerRow + 2]] != 4 && this.tileTypes[this.stageMap[this.playerCol][this.playerRow + 2]] != 3 && !this.isPlatformAt(this.playerCol, this.playerRow + 2)) {
                            this.frameCount = 4;
                            this.frameIds = ((this.climbHalf == 0) ? new byte[] { 39, 38, 37, 36 } : new byte[] { 35, 34, 33, 40 });
                            this.frameDx = new byte[] { 0, 0, 0, 0 };
                            this.frameDy = new byte[] { 4, 4, 4, 4 };
                            this.climbHalf ^= 1;
                            break;
                        }
                        this.frameCount = 1;
                        if (this.facingDir == this.dirEast) {
                            this.frameIds = new byte[] { 0 };
                        }
                        else {
                            this.frameIds = new byte[] { 67 };
                        }
                        this.frameDx = new byte[] { 0 };
                        this.frameDy = new byte[] { 16 };
                        break;
                    }
                }
                this.strideHalf = 0;
                if (this.playerState != 9) {
                    // The same test on the cell two below picks climbing (5) or standing (2).
                    if (this.tileTypes[this.stageMap[this.playerCol][this.playerRow + 2]] != 1 && this.tileTypes[this.stageMap[this.playerCol][this.playerRow + 2]] != 4 && this.tileTypes[this.stageMap[this.playerCol][this.playerRow + 2]] != 3 && !this.isPlatformAt(this.playerCol, this.playerRow + 2)) {
                        this.playerState = 5;
                        break;
                    }
                    this.playerState = 2;
                }
                break;
            }
            // Up-jump into state 3: the frames lift the hero 16 px in place in two 8 px steps. The
            // second frame id depends on subX.
            case 3: {
                if (this.playerState != 9) {
                    this.playerState = 3;
                }
                this.frameCount = 3;
                if (this.facingDir == this.dirEast) {
                    if (this.subX == 0) {
                        this.frameIds = new byte[] { 16, 18, 66 };
                        this.frameDx = new byte[] { 0, 0, 0 };
                        this.frameDy = new byte[] { 0, -8, -8 };
                        break;
                    }
                    this.frameIds = new byte[] { 16, 17, 66 };
                    this.frameDx = new byte[] { 0, 0, 0 };
                    this.frameDy = new byte[] { 0, -8, -8 };
                    break;
                }
                if (this.subX == 0) {
                    this.frameIds = new byte[] { 83, 84, 66 };
                    this.frameDx = new byte[] { 0, 0, 0 };
                    this.frameDy = new byte[] { 0, -8, -8 };
                    break;
                }
                this.frameIds = new byte[] { 83, 85, 66 };
                this.frameDx = new byte[] { 0, 0, 0 };
                this.frameDy = new byte[] { 0, -8, -8 };
                break;
            }
            // Forward up-jump into state 3: 16 px up plus a horizontal move that ends on a tile
            // edge. Facing right it moves 16 px from subX 0, or 8 px otherwise; facing left it
            // moves 16 px from subX 0, or 24 px otherwise.
            case 4: {
                if (this.playerState != 9) {
                    this.playerState = 3;
                }
                this.frameCount = 5;
                if (this.facingDir == this.dirEast) {
                    if (this.subX == 0) {
                        this.frameIds = new byte[] { 16, 18, 19, 19, 66 };
                        this.frameDx = new byte[] { 0, 8, 4, 4, 0 };
                        this.frameDy = new byte[] { 0, -4, -4, -4, -4 };
                        break;
                    }
                    this.frameIds = new byte[] { 16, 18, 19, 19, 66 };
                    this.frameDx = new byte[] { 0, 0, 4, 4, 0 };
                    this.frameDy = new byte[] { 0, -4, -4, -4, -4 };
                    break;
                }
                if (this.subX == 0) {
                    this.frameIds = new byte[] { 83, 85, 86, 86, 66 };
                    this.frameDx = new byte[] { 0, 0, -8, 0, -8 };
                    this.frameDy = new byte[] { 0, -4, -4, -4, -4 };
                    break;
                }
                this.frameIds = new byte[] { 83, 85, 86, 86, 66 };
                this.frameDx = new byte[] { 0, -8, -8, 0, -8 };
                this.frameDy = new byte[] { 0, -4, -4, -4, -4 };
                break;
            }
            // Jump in place: eight frames rise 16 px and drop 16 px back, so the row does not
            // change. Facing right the hero ends 8 px into his tile; facing left he ends at its
            // left edge.
            case 5: {
                this.frameCount = 8;
                if (this.facingDir == this.dirEast) {
                    if (this.subX == 0) {
                        this.frameIds = new byte[] { 16, 17, 17, 22, 22, 23, 20, 0 };
                        this.frameDx = new byte[] { 0, 4, 4, 0, 0, 0, 0, 0 };
                        this.frameDy = new byte[] { 0, -8, -8, 0, 8, 8, 0, 0 };
                    }
                    else {
                        this.frameIds = new byte[] { 16, 17, 17, 22, 22, 23, 20, 0 };
                        this.frameDx = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 };
                        this.frameDy = new byte[] { 0, -8, -8, 0, 8, 8, 0, 0 };
                    }
                }
                else if (this.subX == 0) {
                    this.frameIds = new byte[] { 83, 84, 84, 89, 89, 90, 87, 67 };
                    this.frameDx = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0 };
                    this.frameDy = new byte[] { 0, -8, -8, 0, 8, 8, 0, 0 };
                }
                else {
                    this.frameIds = new byte[] { 83, 84, 84, 89, 89, 90, 87, 67 };
                    this.frameDx = new byte[] { 0, -4, -4, 0, 0, 0, 0, 0 };
                    this.frameDy = new byte[] { 0, -8, -8, 0, 8, 8, 0, 0 };
                }
                this.strideHalf = 0;
                if (this.playerState != 9) {
                    this.playerState = 2;
                }
                break;
            }
            // Lift onto the ledge ahead into state 4. Every branch rises 16 px. Facing right from
            // subX 0 it also moves 8 px right, and facing left from a non-zero subX it moves 8 px
            // left.
            case 6: {
                if (this.playerState != 9) {
                    this.playerState = 4;
                }
                this.frameCount = 3;
                if (this.facingDir == this.dirEast) {
                    if (this.subX == 0) {
                        this.frameIds = new byte[] { 16, 18, 24 };
                        this.frameDx = new byte[] { 0, 4, 4 };
                        this.frameDy = new byte[] { 0, -8, -8 };
                        break;
                    }
                    this.frameIds = new byte[] { 16, 17, 24 };
                    this.frameDx = new byte[] { 0, 0, 0 };
                    this.frameDy = new byte[] { 0, 0, -16 };
                    break;
                }
                if (this.subX == 0) {
                    this.frameIds = new byte[] { 83, 84, 91 };
                    this.frameDx = new byte[] { 0, 0, 0 };
                    this.frameDy = new byte[] { 0, 0, -16 };
                    break;
                }
                this.frameIds = new byte[] { 83, 85, 91 };
                this.frameDx = new byte[] { 0, -4, -4 };
                this.frameDy = new byte[] { 0, -8, -8 };
                break;
            }
            // Step up onto the block ahead, from standing or from state 4. If the cell above the
            // new spot (row - 2 in the next column) is type 1, there is no room to stand: the last
            // two frames are dropped and the hero stays in the lower stance (state 1).
            case 7: {
                switch (this.playerState) {
                    case 2:
                    case 7: {
                        if (this.facingDir == this.dirEast) {
                            if (this.subX == 0) {
                                this.frameCount = 9;
                                this.frameIds = new byte[] { 16, 18, 28, 26, 26, 27, 6, 7, 0 };
                                this.frameDx = new byte[] { 0, 4, 4, 8, 0, 0, 0, 0, 0 };
                                this.frameDy = new byte[] { 0, -8, 0, 0, 0, -8, 0, 0, 0 };
                                if (this.playerState != 9) {
                                    this.playerState = 2;
                                }
                                if (this.tileTypes[this.stageMap[this.playerCol + 1][this.playerRow - 2]] == 1) {
                                    if (this.playerState != 9) {
                                        this.playerState = 1;
                                    }
                                    this.frameCount -= 2;
                                }
                                break;
                            }
                            this.frameCount = 7;
                            this.frameIds = new byte[] { 28, 26, 26, 27, 6, 7, 0 };
                            this.frameDx = new byte[] { 0, 8, 0, 0, 0, 0, 0 };
                            this.frameDy = new byte[] { 0, -8, 0, -8, 0, 0, 0 };
                            if (this.playerState != 9) {
                                this.playerState = 2;
                            }
                            if (this.tileTypes[this.stageMap[this.playerCol + 1][this.playerRow - 2]] == 1) {
                                if (this.playerState != 9) {
                                    this.playerState = 1;
                                }
                                this.frameCount -= 2;
                            }
                            break;
                        }
                        if (this.subX == 0) {
                            this.frameCount = 7;
                            this.frameIds = new byte[] { 95, 93, 93, 94, 73, 74, 67 };
                            this.frameDx = new byte[] { 0, -8, 0, 0, 0, 0, 0 };
                            this.frameDy = new byte[] { 0, -8, 0, -8, 0, 0, 0 };
                            if (this.playerState != 9) {
                                this.playerState = 2;
                            }
                            if (this.tileTypes[this.stageMap[this.playerCol - 1][this.playerRow - 2]] == 1) {
                                if (this.playerState != 9) {
                                    this.playerState = 1;
                                }
                                this.frameCount -= 2;
                            }
                            break;
                        }
                        this.frameCount = 9;
                        this.frameIds = new byte[] { 83, 85, 95, 93, 93, 94, 73, 74, 67 };
                        this.frameDx = new byte[] { 0, -4, -4, -8, 0, 0, 0, 0, 0 };
                        this.frameDy = new byte[] { 0, -8, 0, 0, 0, -8, 0, 0, 0 };
                        if (this.playerState != 9) {
                            this.playerState = 2;
                        }
                        if (this.tileTypes[this.stageMap[this.playerCol - 1][this.playerRow - 2]] == 1) {
                            if (this.playerState != 9) {
                                this.playerState = 1;
                            }
                            this.frameCount -= 2;
                        }
                        break;
                    }
                    case 4: {
                        this.frameCount = 7;
                        if (this.facingDir == this.dirEast) {
                            this.frameIds = new byte[] { 25, 26, 26, 27, 6, 7, 0 };
                            this.frameDx = new byte[] { 0, 8, 0, 0, 0, 0, 0 };
                            this.frameDy = new byte[] { 0, -8, 0, -8, 0, 0, 0 };
                            if (this.playerState != 9) {
                                this.playerState = 2;
                            }
                            if (this.tileTypes[this.stageMap[this.playerCol + 1][this.playerRow - 2]] == 1) {
                                if (this.playerState != 9) {
                                    this.playerState = 1;
                                }
                                this.frameCount -= 2;
                            }
                            break;
                        }
                        this.frameIds = new byte[] { 92, 93, 93, 94, 73, 74, 67 };
                        this.frameDx = new byte[] { 0, -8, 0, 0, 0, 0, 0 };
                        this.frameDy = new byte[] { 0, -8, 0, -8, 0, 0, 0 };
                        if (this.playerState != 9) {
                            this.playerState = 2;
                        }
                        if (this.tileTypes[this.stageMap[this.playerCol - 1][this.playerRow - 2]] == 1) {
                            if (this.playerState != 9) {
                                this.playerState = 1;
                            }
                            this.frameCount -= 2;
                        }
                        break;
                    }
                }
                this.strideHalf = 0;
                break;
            }
            // Jump that ends in a fall. The free cells below the end of the arc are counted first.
            // If the count runs off the bottom of the map, the hero dies: state 9 is set directly,
            // past the usual guard.
            case 8: {
                if (this.playerState != 9) {
                    this.playerState = 2;
                }
                int flatTiles = 0;
                int mapCol = (this.facingDir == this.dirEast) ? (this.playerCol + 1 + this.jumpLen + this.jumpHeight / 2) : (this.playerCol - 1 - this.jumpLen - this.jumpHeight / 2);
                int mapRow = this.playerRow - 1 + this.jumpLen + this.jumpExtra;
                // count the free tiles below the landing spot; running off the map is fatal
                while (true) {
                    if (mapRow + 1 >= this.stageRows) {
                        this.playerState = 9;
                        break;
                    }
                    if (this.tileTypes[this.stageMap[mapCol][mapRow + 1]] == 1 || this.tileTypes[this.stageMap[mapCol][mapRow + 1]] == 4 || this.tileTypes[this.stageMap[mapCol][mapRow + 1]] == 3 || this.isPlatformAt(mapCol, mapRow + 1)) {
                        break;
                    }
                    ++flatTiles;
                    ++mapRow;
                }
                if (this.playerState != 9) {
                    // One life is lost per four tiles of drop, counting the arc. For example,
                    // jumpLen 2, jumpExtra 1 and three free cells give (2 + 1 + 3 - 1) / 4 = 1.
                    fallDamage = (this.jumpLen + this.jumpExtra + flatTiles - 1) / 4;
                }
                // Frame layout: three take-off frames (16 px up), 2 x jumpLen flight frames of 8
                // px across and down, 2 x jumpExtra frames of 4 px across and 8 down, one landing
                // frame, 2 x flatTiles frames falling 8 px, and three closing frames. With the
                // numbers above that is 3 + 4 + 2 + 1 + 6 + 3 = 19. The vertical total, 16 x
                // (jumpLen + jumpExtra + flatTiles - 1) px, puts the hero on the last free cell
                // counted.
                this.frameCount = (byte)((this.jumpLen + flatTiles + this.jumpExtra) * 2 + 7);
                this.frameIds = new byte[this.frameCount];
                this.frameDx = new byte[this.frameCount];
                this.frameDy = new byte[this.frameCount];
                if (this.facingDir == this.dirEast) {
                    this.frameIds[0] = 16;
                    this.frameDx[0] = 0;
                    this.frameDy[0] = 0;
                    this.frameIds[1] = 18;
                    this.frameDx[1] = 8;
                    this.frameDy[1] = -8;
                    this.frameIds[2] = 19;
                    this.frameDx[2] = 8;
                    this.frameDy[2] = -8;
                    for (int frame = 3; frame < this.frameCount - 4 - flatTiles * 2 - this.jumpExtra * 2; ++frame) {
                        this.frameIds[frame] = 19;
                        this.frameDx[frame] = 8;
                        this.frameDy[frame] = 8;
                    }
                    for (int frame = this.frameCount - 4 - flatTiles * 2 - this.jumpExtra * 2; frame < this.frameCount - 4 - flatTiles * 2; ++frame) {
                        this.frameIds[frame] = 19;
                        this.frameDx[frame] = 4;
                        this.frameDy[frame] = 8;
                    }
                    this.frameIds[this.frameCount - 4 - flatTiles * 2] = 22;
                    // The landing frame adds 8 px forward when jumpHeight is even, and nothing
                    // when it is odd.
                    this.frameDx[this.frameCount - 4 - flatTiles * 2] = (byte)(8 * ((this.jumpHeight + 1) % 2));
                    this.frameDy[this.frameCount - 4 - flatTiles * 2] = 0;
                    for (int frame = this.frameCount - 3 - flatTiles * 2; frame < this.frameCount - 3; ++frame) {
                        this.frameIds[frame] = 22;
                        this.frameDx[frame] = 0;
                        this.frameDy[frame] = 8;
                    }
                    // A fatal fall keeps dropping 8 px per frame through the last three frames
                    // instead of landing.
                    if (this.playerState == 9) {
                        this.frameIds[this.frameCount - 3] = 22;
                        this.frameDx[this.frameCount - 3] = 0;
                        this.frameDy[this.frameCount - 3] = 8;
                        this.frameIds[this.frameCount - 2] = 22;
                        this.frameDx[this.frameCount - 2] = 0;
                        this.frameDy[this.frameCount - 2] = 8;
                        this.frameIds[this.frameCount - 1] = 22;
                        this.frameDx[this.frameCount - 1] = 0;
                        this.frameDy[this.frameCount - 1] = 8;
                    }
                    else {
                        this.frameIds[this.frameCount - 3] = 23;
                        this.frameDx[this.frameCount - 3] = 0;
                        this.frameDy[this.frameCount - 3] = 0;
                        this.frameIds[this.frameCount - 2] = 20;
                        this.frameDx[this.frameCount - 2] = 0;
                        this.frameDy[this.frameCount - 2] = 0;
                        this.frameIds[this.frameCount - 1] = 0;
                        this.frameDx[this.frameCount - 1] = 0;
                        this.frameDy[this.frameCount - 1] = 0;
                    }
                }
                else {
                    this.frameIds[0] = 83;
                    this.frameDx[0] = 0;
                    this.frameDy[0] = 0;
                    this.frameIds[1] = 85;
                    this.frameDx[1] = -8;
                    this.frameDy[1] = -8;
                    this.frameIds[2] = 86;
                    this.frameDx[2] = -8;
                    this.frameDy[2] = -8;
                    for (int frame = 3; frame < this.frameCount - 4 - flatTiles * 2 - this.jumpExtra * 2; ++frame) {
                        this.frameIds[frame] = 86;
                        this.frameDx[frame] = -8;
                        this.frameDy[frame] = 8;
                    }
                    for (int frame = this.frameCount - 4 - flatTiles * 2 - this.jumpExtra * 2; frame < this.frameCount - 4 - flatTiles * 2; ++frame) {
                        this.frameIds[frame] = 86;
                        this.frameDx[frame] = -4;
                        this.frameDy[frame] = 8;
                    }
                    this.frameIds[this.frameCount - 4 - flatTiles * 2] = 89;
                    this.frameDx[this.frameCount - 4 - flatTiles * 2] = (byte)(-8 * ((this.jumpHeight + 1) % 2));
                    this.frameDy[this.frameCount - 4 - flatTiles * 2] = 0;
                    for (int frame = this.frameCount - 3 - flatTiles * 2; frame < this.frameCount - 3; ++frame) {
                        this.frameIds[frame] = 89;
                        this.frameDx[frame] = 0;
                        this.frameDy[frame] = 8;
                    }
                    if (this.playerState == 9) {
                        this.frameIds[this.frameCount - 3] = 89;
                        this.frameDx[this.frameCount - 3] = 0;
                        this.frameDy[this.frameCount - 3] = 8;
                        this.frameIds[this.frameCount - 2] = 89;
                        this.frameDx[this.frameCount - 2] = 0;
                        this.frameDy[this.frameCount - 2] = 8;
                        this.frameIds[this.frameCount - 1] = 89;
                        this.frameDx[this.frameCount - 1] = 0;
                        this.frameDy[this.frameCount - 1] = 8;
                    }
                    else {
                        this.frameIds[this.frameCount - 3] = 90;
                        this.frameDx[this.frameCount - 3] = 0;
                        this.frameDy[this.frameCount - 3] = 0;
                        this.frameIds[this.frameCount - 2] = 87;
                        this.frameDx[this.frameCount - 2] = 0;
                        this.frameDy[this.frameCount - 2] = 0;
                        this.frameIds[this.frameCount - 1] = 67;
                        this.frameDx[this.frameCount - 1] = 0;
                        this.frameDy[this.frameCount - 1] = 0;
                    }
                }
                this.strideHalf = 0;
                break;
            }
            // Jump that lands on the path cell found by the scan. Damage counts only the arc:
            // jumpLen 2 and jumpExtra 3 give (2 + 3 - 1) / 4 = 1.
            case 10: {
                if (this.playerState != 9) {
                    this.playerState = 2;
                }
                if (this.playerState != 9) {
                    fallDamage = (this.jumpLen + this.jumpExtra - 1) / 4;
                }
                // frameCount is 2 x (jumpLen + jumpExtra) + 4: three take-off frames, flight
                // frames of 8 px down (the last 2 x jumpExtra moving only 4 px across), and a
                // final standing frame.
                this.frameCount = (byte)(this.jumpLen * 2 + this.jumpExtra * 2 + 4);
                this.frameIds = new byte[this.frameCount];
                this.frameDx = new byte[this.frameCount];
                this.frameDy = new byte[this.frameCount];
                if (this.facingDir == this.dirEast) {
                    this.frameIds[0] = 16;
                    this.frameDx[0] = 0;
                    this.frameDy[0] = 0;
                    this.frameIds[1] = 18;
                    this.frameDx[1] = 8;
                    this.frameDy[1] = -8;
                    this.frameIds[2] = 19;
                    this.frameDx[2] = 8;
                    this.frameDy[2] = -8;
                    this.frameIds[3] = 19;
                    this.frameDx[3] = 8;
                    this.frameDy[3] = 8;
                    if (this.jumpLen > 1) {
                        this.frameIds[4] = 19;
                        this.frameDx[4] = 8;
                        this.frameDy[4] = 8;
                    }
                    else {
                        this.frameIds[4] = 23;
                        this.frameDx[4] = 8;
                        this.frameDy[4] = 8;
                    }
                    for (int frame = 5; frame < this.frameCount - 1 - this.jumpExtra * 2; ++frame) {
                        if (this.jumpExtra == 0 && frame == this.frameCount - 2) {
                            this.frameIds[frame] = 23;
                            this.frameDx[frame] = 8;
                            this.frameDy[frame] = 8;
                        }
                        else {
                            this.frameIds[frame] = 19;
                            this.frameDx[frame] = 8;
                            this.frameDy[frame] = 8;
                        }
                    }
                    for (int frame = this.frameCount - 1 - this.jumpExtra * 2; frame < this.frameCount - 1; ++frame) {
                        if (frame != this.frameCount - 2) {
                            this.frameIds[frame] = 19;
                            this.frameDx[frame] = 4;
                            this.frameDy[frame] = 8;
                        }
                        else {
                            this.frameIds[frame] = 23;
                            this.frameDx[frame] = 4;
                            this.frameDy[frame] = 8;
                        }
                    }
                    this.frameIds[this.frameCount - 1] = 0;
                    this.frameDx[this.frameCount - 1] = 0;
                    this.frameDy[this.frameCount - 1] = 0;
                }
                else {
                    this.frameIds[0] = 83;
                    this.frameDx[0] = 0;
                    this.frameDy[0] = 0;
                    this.frameIds[1] = 85;
                    this.frameDx[1] = -8;
                    this.frameDy[1] = -8;
                    this.frameIds[2] = 86;
                    this.frameDx[2] = -8;
                    this.frameDy[2] = -8;
                    this.frameIds[3] = 86;
                    this.frameDx[3] = -8;
                    this.frameDy[3] = 8;
                    if (this.jumpLen > 1) {
                        this.frameIds[4] = 86;
                        this.frameDx[4] = -8;
                        this.frameDy[4] = 8;
                    }
                    else {
                        this.frameIds[4] = 90;
                        this.frameDx[4] = -8;
                        this.frameDy[4] = 8;
                    }
                    for (int frame = 5; frame < this.frameCount - 1 - this.jumpExtra * 2; ++frame) {
                        if (frame == this.frameCount - 2 && this.jumpExtra == 0) {
                            this.frameIds[frame] = 90;
                            this.frameDx[frame] = -8;
                            this.frameDy[frame] = 8;
                        }
                        else {
                            this.frameIds[frame] = 86;
                            this.frameDx[frame] = -8;
                            this.frameDy[frame] = 8;
                        }
                    }
                    for (int frame = this.frameCount - 1 - this.jumpExtra * 2; frame < this.frameCount - 1; ++frame) {
                        if (frame != this.frameCount - 2) {
                            this.frameIds[frame] = 86;
                            this.frameDx[frame] = -4;
                            this.frameDy[frame] = 8;
                        }
                        else {
                            this.frameIds[frame] = 90;
                            this.frameDx[frame] = -4;
                            this.frameDy[frame] = 8;
                        }
                    }
                    this.frameIds[this.frameCount - 1] = 67;
                    this.frameDx[this.frameCount - 1] = 0;
                    this.frameDy[this.frameCount - 1] = 0;
                }
                this.strideHalf = 0;
                break;
            }
            // Jump that ends hanging on the ledge found by the scan, in state 4, with the same end
            // frame (24 or 91) as action 6.
            case 11: {
                if (this.playerState != 9) {
                    this.playerState = 4;
                }
                if (this.playerState != 9) {
                    fallDamage = (this.jumpLen + this.jumpExtra - 1) / 4;
                }
                this.frameCount = (byte)(this.jumpLen * 2 + this.jumpExtra * 2 + 4);
                this.frameIds = new byte[this.frameCount];
                this.frameDx = new byte[this.frameCount];
                this.frameDy = new byte[this.frameCount];
                if (this.facingDir == this.dirEast) {
                    this.frameIds[0] = 16;
                    this.frameDx[0] = 0;
                    this.frameDy[0] = 0;
                    this.frameIds[1] = 18;
                    this.frameDx[1] = 8;
                    this.frameDy[1] = -8;
                    this.frameIds[2] = 19;
                    this.frameDx[2] = 8;
                    this.frameDy[2] = -8;
                    for (int frame = 3; frame < this.frameCount - 1 - 2 * this.jumpExtra; ++frame) {
                        this.frameIds[frame] = 19;
                        this.frameDx[frame] = 8;
                        this.frameDy[frame] = 8;
                    }
                    for (int frame = this.frameCount - 1 - 2 * this.jumpExtra; frame < this.frameCount - 1; ++frame) {
                        this.frameIds[frame] = 19;
                        this.frameDx[frame] = 4;
                        this.frameDy[frame] = 8;
                    }
                    this.frameIds[this.frameCount - 1] = 24;
                    this.frameDx[this.frameCount - 1] = (byte)(8 * ((this.jumpHeight + 1) % 2));
                    this.frameDy[this.frameCount - 1] = 0;
                    break;
                }
                this.frameIds[0] = 83;
                this.frameDx[0] = 0;
                this.frameDy[0] = 0;
                this.frameIds[1] = 85;
                this.frameDx[1] = -8;
                this.frameDy[1] = -8;
                this.frameIds[2] = 86;
                this.frameDx[2] = -8;
                this.frameDy[2] = -8;
                // The left branch first fills every flight frame with 8 px moves, then overwrites
                // the last 2 x jumpExtra of them with 4 px moves, so both branches end with the
                // same layout.
                for (int frame = 3; frame < this.frameCount - 1; ++frame) {
                    this.frameIds[frame] = 86;
                    this.frameDx[frame] = -8;
                    this.frameDy[frame] = 8;
                }
                for (int frame = this.frameCount - 1 - 2 * this.jumpExtra; frame < this.frameCount - 1; ++frame) {
                    this.frameIds[frame] = 86;
                    this.frameDx[frame] = -4;
                    this.frameDy[frame] = 8;
                }
                this.frameIds[this.frameCount - 1] = 91;
                this.frameDx[this.frameCount - 1] = (byte)(-8 * ((this.jumpHeight + 1) % 2));
                this.frameDy[this.frameCount - 1] = 0;
                break;
            }
            // Jump onto the step found by the scan: the flight is laid out as in action 10, then
            // four frames climb onto the block and a last frame stands. frameCount is 2 x (jumpLen
            // + jumpExtra) + 8.
            case 12: {
                if (this.playerState != 9) {
                    this.playerState = 2;
                }
                if (this.playerState != 9) {
                    fallDamage = (this.jumpLen + this.jumpExtra - 1) / 4;
                }
                this.frameCount = (byte)(this.jumpLen * 2 + this.jumpExtra * 2 + 8);
                this.frameIds = new byte[this.frameCount];
                this.frameDx = new byte[this.frameCount];
                this.frameDy = new byte[this.frameCount];
                if (this.facingDir == this.dirEast) {
                    this.frameIds[0] = 16;
                    this.frameDx[0] = 0;
                    this.frameDy[0] = 0;
                    this.frameIds[1] = 18;
                    this.frameDx[1] = 8;
                    this.frameDy[1] = -8;
                    this.frameIds[2] = 19;
                    this.frameDx[2] = 8;
                    this.frameDy[2] = -8;
                    for (int frame = 3; frame < this.frameCount - 5 - this.jumpExtra * 2; ++frame) {
                        this.frameIds[frame] = 19;
                        this.frameDx[frame] = 8;
                        this.frameDy[frame] = 8;
                    }
                    for (int frame = this.frameCount - 5 - this.jumpExtra * 2; frame < this.frameCount - 5; ++frame) {
                        this.frameIds[frame] = 19;
                        this.frameDx[frame] = 4;
                        this.frameDy[frame] = 8;
                    }
                    this.frameIds[this.frameCount - 5] = 26;
                    this.frameDx[this.frameCount - 5] = (byte)(4 + 8 * ((this.jumpHeight + 1) % 2));
                    this.frameDy[this.frameCount - 5] = 8;
                    this.frameIds[this.frameCount - 4] = 27;
                    this.frameDx[this.frameCount - 4] = 4;
                    this.frameDy[this.frameCount - 4] = -8;
                    this.frameIds[this.frameCount - 3] = 6;
                    this.frameDx[this.frameCount - 3] = 0;
                    this.frameDy[this.frameCount - 3] = 0;
                    this.frameIds[this.frameCount - 2] = 7;
                    this.frameDx[this.frameCount - 2] = 0;
                    this.frameDy[this.frameCount - 2] = 0;
                    this.frameIds[this.frameCount - 1] = 0;
                    this.frameDx[this.frameCount - 1] = 0;
                    this.frameDy[this.frameCount - 1] = 0;
                }
                else {
                    this.frameIds[0] = 83;
                    this.frameDx[0] = 0;
                    this.frameDy[0] = 0;
                    this.frameIds[1] = 85;
                    this.frameDx[1] = -8;
                    this.frameDy[1] = -8;
                    this.frameIds[2] = 86;
                    this.frameDx[2] = -8;
                    this.frameDy[2] = -8;
                    for (int frame = 3; frame < this.frameCount - 5 - this.jumpExtra * 2; ++frame) {
                        this.frameIds[frame] = 86;
                        this.frameDx[frame] = -8;
                        this.frameDy[frame] = 8;
                    }
                    for (int frame = this.frameCount - 5 - this.jumpExtra * 2; frame < this.frameCount - 5; ++frame) {
                        this.frameIds[frame] = 86;
                        this.frameDx[frame] = -4;
                        this.frameDy[frame] = 8;
                    }
                    this.frameIds[this.frameCount - 5] = 93;
                    this.frameDx[this.frameCount - 5] = (byte)(-4 - 8 * ((this.jumpHeight + 1) % 2));
                    this.frameDy[this.frameCount - 5] = 8;
                    this.frameIds[this.frameCount - 4] = 94;
                    this.frameDx[this.frameCount - 4] = -4;
                    this.frameDy[this.frameCount - 4] = -8;
                    this.frameIds[this.frameCount - 3] = 73;
                    this.frameDx[this.frameCount - 3] = 0;
                    this.frameDy[this.frameCount - 3] = 0;
                    this.frameIds[this.frameCount - 2] = 74;
                    this.frameDx[this.frameCount - 2] = 0;
                    this.frameDy[this.frameCount - 2] = 0;
                    this.frameIds[this.frameCount - 1] = 67;
                    this.frameDx[this.frameCount - 1] = 0;
                    this.frameDy[this.frameCount - 1] = 0;
                }
                this.strideHalf = 0;
                break;
            }
            // Hide: state 6, with X snapped to the tile edge. isSightBlocked and canTurretReach
            // treat this state as out of sight.
            case 13: {
                if (this.playerState != 9) {
                    this.playerState = 6;
                }
                this.frameCount = 2;
                this.frameIds = new byte[] { 45, 46 };
                this.frameDx = new byte[] { 0, 0 };
                this.frameDy = new byte[] { 0, 0 };
                this.playerX -= this.subX;
                break;
            }
            // Leave hiding: two frames, ending standing.
            case 14: {
                if (this.playerState != 9) {
                    this.playerState = 2;
                }
                this.frameCount = 2;
                if (this.facingDir == this.dirEast) {
                    this.frameIds = new byte[] { 45, 0 };
                    this.frameDx = new byte[] { 0, 0 };
                    this.frameDy = new byte[] { 0, 0 };
                }
                else {
                    this.frameIds = new byte[] { 45, 67 };
                    this.frameDx = new byte[] { 0, 0 };
                    this.frameDy = new byte[] { 0, 0 };
                }
                this.strideHalf = 0;
                break;
            }
            // Stand up from the lower stance: two frames into state 2.
            case 15: {
                if (this.playerState != 9) {
                    this.playerState = 2;
                }
                this.frameCount = 2;
                if (this.facingDir == this.dirEast) {
                    this.frameIds = new byte[] { 7, 0 };
                    this.frameDx = new byte[] { 0, 0 };
                    this.frameDy = new byte[] { 0, 0 };
                }
                else {
                    this.frameIds = new byte[] { 74, 67 };
                    this.frameDx = new byte[] { 0, 0 };
                    this.frameDy = new byte[] { 0, 0 };
                }
                this.strideHalf = 0;
                break;
            }
            // Take the lower stance (state 1): two frames, no movement.
            case 16: {
                if (this.playerState != 9) {
                    this.playerState = 1;
                }
                this.frameCount = 2;
                if (this.facingDir == this.dirEast) {
                    this.frameIds = new byte[] { 7, 6 };
                    this.frameDx = new byte[] { 0, 0 };
                    this.frameDy = new byte[] { 0, 0 };
                    break;
                }
                this.frameIds = new byte[] { 74, 73 };
                this.frameDx = new byte[] { 0, 0 };
                this.frameDy = new byte[] { 0, 0 };
                break;
            }
            // Step of 8 px per action. From the lower stance it takes five frames (4 + 4 px); in
            // state 3 it takes four frames of 2 px.
            case 17: {
                switch (this.playerState) {
                    case 1:
                    case 8:
                    case 15:
                    case 16:
                    case 17:
                    case 18: {
                        if (this.playerState != 9) {
                            this.playerState = 1;
                        }
                        this.frameCount = 5;
                        if (this.facingDir == this.dirEast) {
                            this.frameIds = new byte[] { 29, 29, 30, 30, 6 };
                            this.frameDx = new byte[] { 0, 0, 4, 0, 4 };
                            this.frameDy = new byte[] { 0, 0, 0, 0, 0 };
                            break action;
                        }
                        this.frameIds = new byte[] { 96, 96, 97, 97, 73 };
                        this.frameDx = new byte[] { 0, 0, -4, 0, -4 };
                        this.frameDy = new byte[] { 0, 0, 0, 0, 0 };
                        break action;
                    }
                    case 2:
                    case 7:
                    case 11:
                    case 12:
                    case 13:
                    case 14: {
                        if (this.playerState != 9) {
                            this.playerState = 2;
                        }
                        this.frameCount = 4;
                        if (this.facingDir == this.dirEast) {
                            // strideHalf picks the first or second half of the stride. Each walk
                            // action moves 8 px (four frames of 2).
                            this.frameIds = ((this.strideHalf == 0) ? new byte[] { 1, 2, 3, 4 } : new byte[] { 5, 31, 32, 0 });
                            this.frameDx = new byte[] { 2, 2, 2, 2 };
                            this.frameDy = new byte[] { 0, 0, 0, 0 };
                        }
                        else {
                            this.frameIds = ((this.strideHalf == 0) ? new byte[] { 68, 69, 70, 71 } : new byte[] { 72, 98, 99, 67 });
                            this.frameDx = new byte[] { -2, -2, -2, -2 };
                            this.frameDy = new byte[] { 0, 0, 0, 0 };
                        }
                        this.strideHalf ^= 1;
                        break action;
                    }
                    case 3: {
                        if (this.playerState != 9) {
                            this.playerState = 3;
                        }
                        this.frameCount = 4;
                        if (this.facingDir == this.dirEast) {
                            this.frameIds = new byte[] { 65, 64, 65, 66 };
                            this.frameDx = new byte[] { 2, 2, 2, 2 };
                            this.frameDy = new byte[] { 0, 0, 0, 0 };
                            break action;
                        }
                        this.frameIds = new byte[] { 65, 64, 65, 66 };
                        this.frameDx = new byte[] { -2, -2, -2, -2 };
                        this.frameDy = new byte[] { 0, 0, 0, 0 };
                        break action;
                    }
                    // Any other state plays no frames and leaves the state unchanged.
                    default: {
                        break action;
                    }
                }
            }
            // Turn round in place. The lower stance and its aiming states become 1, or 8 unless
            // the state was already 1; the standing group becomes 2, or 7 unless it was already 2.
            case 18: {
                switch (this.playerState) {
                    case 1:
                    case 8:
                    case 15:
                    case 16:
                    case 17:
                    case 18: {
                        if (this.playerState != 9) {
                            if (this.playerState == 1) {
                                this.playerState = 1;
                            }
                            else {
                                this.playerState = 8;
                            }
                        }
                        this.frameCount = 2;
                        if (this.facingDir == this.dirEast) {
                            this.frameIds = new byte[] { 96, 73 };
                            this.frameDx = new byte[] { 0, 0 };
                            this.frameDy = new byte[] { 0, 0 };
                            this.facingDir = this.dirWest;
                        }
                        else {
                            this.frameIds = new byte[] { 29, 6 };
                            this.frameDx = new byte[] { 0, 0 };
                            this.frameDy = new byte[] { 0, 0 };
                            this.facingDir = this.dirEast;
                        }
                        // recentreScroll makes the frame loop re-centre the scroll over the two
                        // turn frames.
                        this.recentreScroll = true;
                        break action;
                    }
                    case 2:
                    case 7:
                    case 11:
                    case 12:
                    case 13:
                    case 14: {
                        if (this.playerState != 9) {
                            if (this.playerState == 2) {
                                this.playerState = 2;
                            }
                            else {
                                this.playerState = 7;
                            }
                        }
                        this.frameCount = 2;
                        if (this.facingDir == this.dirEast) {
                            this.frameIds = new byte[] { 104, 67 };
                            this.frameDx = new byte[] { 0, 0 };
                            this.frameDy = new byte[] { 0, 0 };
                            this.facingDir = this.dirWest;
                        }
                        else {
                            this.frameIds = new byte[] { 47, 0 };
                            this.frameDx = new byte[] { 0, 0 };
                            this.frameDy = new byte[] { 0, 0 };
                            this.facingDir = this.dirEast;
                        }
                        this.recentreScroll = true;
                        this.strideHalf = 0;
                        break action;
                    }
                    default: {
                        break action;
                    }
                }
            }
            // Run: four frames of 4 px, 16 px per action, in state 10. The two stride halves
            // alternate.
            case 19: {
                if (this.playerState != 9) {
                    this.playerState = 10;
                }
                this.frameCount = 4;
                if (this.facingDir == this.dirEast) {
                    this.frameIds = ((this.strideHalf == 0) ? new byte[] { 8, 9, 10, 11 } : new byte[] { 12, 13, 14, 15 });
                    this.frameDx = new byte[] { 4, 4, 4, 4 };
                    this.frameDy = new byte[] { 0, 0, 0, 0 };
                }
                else {
                    this.frameIds = ((this.strideHalf == 0) ? new byte[] { 75, 76, 77, 78 } : new byte[] { 79, 80, 81, 82 });
                    this.frameDx = new byte[] { -4, -4, -4, -4 };
                    this.frameDy = new byte[] { 0, 0, 0, 0 };
                }
                this.strideHalf ^= 1;
                break;
            }
            // Let go, or walk off an edge (20, 21). From states 3 and 4 the fall is in the hero's
            // own column, otherwise in the column ahead. The free cells below are counted, and
            // running off the map bottom is death.
            case 20:
            case 21: {
                int flatTiles = 0;
                int mapCol;
                if (this.playerState != 4 && this.playerState != 3) {
                    mapCol = (this.facingDir == this.dirEast) ? (this.playerCol + 1) : (this.playerCol - 1);
                }
                else {
                    mapCol = this.playerCol;
                }
                int mapRow = this.playerRow;
                while (true) {
                    if (mapRow + 1 >= this.stageRows) {
                        this.playerState = 9;
                        break;
                    }
                    if (this.tileTypes[this.stageMap[mapCol][mapRow + 1]] == 1 || this.tileTypes[this.stageMap[mapCol][mapRow + 1]] == 4 || this.tileTypes[this.stageMap[mapCol][mapRow + 1]] == 3 || this.isPlatformAt(mapCol, mapRow + 1)) {
                        break;
                    }
                    ++flatTiles;
                    ++mapRow;
                }
                // Frames: three lead-in frames, 2 x flatTiles - 1 frames falling 8 px each, and
                // three closing frames, for a total drop of 16 x flatTiles px.
                this.frameCount = (byte)(flatTiles * 2 + 5);
                this.frameIds = new byte[this.frameCount];
                this.frameDx = new byte[this.frameCount];
                this.frameDy = new byte[this.frameCount];
                if (this.facingDir == this.dirEast) {
                    // When running off an edge, frame 1 adds 12 px forward from subX 0, or 4 px
                    // otherwise. Together with frame 2's 4 px, the hero moves 16 or 8 px and ends
                    // on a tile edge in the next column.
                    if (this.playerState == 10) {
                        this.frameIds[0] = 16;
                        this.frameDx[0] = 0;
                        this.frameDy[0] = 0;
                        this.frameIds[1] = 21;
                        this.frameDx[1] = (this.subX > 0) ? (byte)4 : (byte)12;
                        this.frameDy[1] = 4;
                        this.frameIds[2] = 22;
                        this.frameDx[2] = 4;
                        this.frameDy[2] = 4;
                    }
                    else if (this.playerState != 4 && this.playerState != 3) {
                        this.frameIds[0] = 16;
                        this.frameDx[0] = 0;
                        this.frameDy[0] = 0;
                        this.frameIds[1] = 21;
                        this.frameDx[1] = 4;
                        this.frameDy[1] = 4;
                        this.frameIds[2] = 22;
                        this.frameDx[2] = 4;
                        this.frameDy[2] = 4;
                    }
                    else {
                        this.frameIds[0] = 24;
                        this.frameDx[0] = 0;
                        this.frameDy[0] = 0;
                        this.frameIds[1] = 24;
                        this.frameDx[1] = 0;
                        this.frameDy[1] = 0;
                        this.frameIds[2] = 22;
                        this.frameDx[2] = 0;
                        this.frameDy[2] = 8;
                    }
                    for (int frame = 3; frame < flatTiles * 2 + 2; ++frame) {
                        this.frameIds[frame] = 22;
                        this.frameDx[frame] = 0;
                        this.frameDy[frame] = 8;
                    }
                    if (this.playerState == 9) {
                        this.frameIds[this.frameCount - 3] = 22;
                        this.frameDx[this.frameCount - 3] = 0;
                        this.frameDy[this.frameCount - 3] = 8;
                        this.frameIds[this.frameCount - 2] = 22;
                        this.frameDx[this.frameCount - 2] = 0;
                        this.frameDy[this.frameCount - 2] = 8;
                        this.frameIds[this.frameCount - 1] = 22;
                        this.frameDx[this.frameCount - 1] = 0;
                        this.frameDy[this.frameCount - 1] = 8;
                    }
                    else {
                        this.frameIds[this.frameCount - 3] = 23;
                        this.frameDx[this.frameCount - 3] = 0;
                        this.frameDy[this.frameCount - 3] = 0;
                        this.frameIds[this.frameCount - 2] = 20;
                        this.frameDx[this.frameCount - 2] = 0;
                        this.frameDy[this.frameCount - 2] = 0;
                        this.frameIds[this.frameCount - 1] = 0;
                        this.frameDx[this.frameCount - 1] = 0;
                        this.frameDy[this.frameCount - 1] = 0;
                    }
                }
                else {
                    if (this.playerState == 10) {
                        this.frameIds[0] = 83;
                        this.frameDx[0] = 0;
                        this.frameDy[0] = 0;
                        this.frameIds[1] = 88;
                        this.frameDx[1] = (this.subX > 0) ? (byte)-12 : (byte)-4;
                        this.frameDy[1] = 4;
                        this.frameIds[2] = 89;
                        this.frameDx[2] = -4;
                        this.frameDy[2] = 4;
                    }
                    else if (this.playerState != 4 && this.playerState != 3) {
                        this.frameIds[0] = 83;
                        this.frameDx[0] = 0;
                        this.frameDy[0] = 0;
                        this.frameIds[1] = 88;
                        this.frameDx[1] = -4;
                        this.frameDy[1] = 4;
                        this.frameIds[2] = 89;
                        this.frameDx[2] = -4;
                        this.frameDy[2] = 4;
                    }
                    else {
                        this.frameIds[0] = 91;
                        this.frameDx[0] = 0;
                        this.frameDy[0] = 0;
                        this.frameIds[1] = 91;
                        this.frameDx[1] = 0;
                        this.frameDy[1] = 0;
                        this.frameIds[2] = 89;
                        this.frameDx[2] = 0;
                        this.frameDy[2] = 8;
                    }
                    for (int frame = 3; frame < flatTiles * 2 + 2; ++frame) {
                        this.frameIds[frame] = 89;
                        this.frameDx[frame] = 0;
                        this.frameDy[frame] = 8;
                    }
                    if (this.playerState == 9) {
                        this.frameIds[this.frameCount - 3] = 89;
                        this.frameDx[this.frameCount - 3] = 0;
                        this.frameDy[this.frameCount - 3] = 8;
                        this.frameIds[this.frameCount - 2] = 89;
                        this.frameDx[this.frameCount - 2] = 0;
                        this.frameDy[this.frameCount - 2] = 8;
                        this.frameIds[this.frameCount - 1] = 89;
                        this.frameDx[this.frameCount - 1] = 0;
                        this.frameDy[this.frameCount - 1] = 8;
                    }
                    else {
                        this.frameIds[this.frameCount - 3] = 90;
                        this.frameDx[this.frameCount - 3] = 0;
                        this.frameDy[this.frameCount - 3] = 0;
                        this.frameIds[this.frameCount - 2] = 87;
                        this.frameDx[this.frameCount - 2] = 0;
                        this.frameDy[this.frameCount - 2] = 0;
                        this.frameIds[this.frameCount - 1] = 67;
                        this.frameDx[this.frameCount - 1] = 0;
                        this.frameDy[this.frameCount - 1] = 0;
                    }
                }
                this.strideHalf = 0;
                if (this.playerState != 9) {
                    this.playerState = 2;
                }
                if (this.playerState != 9) {
                    // One life is lost per four tiles fallen, so 9 free cells cost 2.
                    fallDamage = flatTiles / 4;
                }
                break;
            }
            case FIRE: {
                // standing at an elevator control starts the elevator in its own thread
                for (int i = 0; i < this.platformCount; ++i) {
                    // Fire while standing on a platform control cell moves that platform.
                    // Only one platform moves at a time.
                    if (this.platformCols[i] == this.playerCol && this.platformRows[i] == this.playerRow && !this.platformMoving) {
                        this.platformIndex = (byte)i;
                        this.platformMoving = true;
                        new Thread() {
                            public void run() {
                                byte index = platformIndex;
                                // Ride length: four steps per tile of track, so a 64 px track
                                // (four tiles) takes 16 steps of 4 px.
                                int steps = 4;
                                // Direction 0 moves down from platformTop (positive steps);
                                // direction 1 moves up from platformBottom (negative steps).
                                if (platformDir[index] == 0) {
                                    steps *= (platformBottom[index] - platformTop[index]) / tileSize;
                                }
                                else {
                                    steps = -(steps * ((platformBottom[index] - platformTop[index]) / tileSize));
                                }
                                // The platform moves four pixels per step with a 10 ms pause. It
                                // stops early at either end of its track or when platformMoving is
                                // cleared.
                                for (int i = 0; i < Math.abs(steps); ++i) {
                                    platformY[index] += 4 * (steps / Math.abs(steps));
                                    renderFrame();
                                    repaint();
                                    serviceRepaints();
                                    if (!platformMoving) {
                                        return;
                                    }
                                    try {
                                        Thread.sleep(10L);
                                    }
                                    catch (Exception ex) {}
                                    if (platformY[index] == platformTop[index] || platformY[index] == platformBottom[index]) {
                                        break;
                                    }
                                }
                                // The direction flips so the next ride goes back, and
                                // platformMoving is released.
                                platformDir[index] = (byte)(platformDir[index] ^ 0x1);
                                platformMoving = false;
                            }
                        }.start();
                        // The game thread pauses 100 ms and leaves applyAction at once, skipping
                        // the frame loop and the end-of-action checks; the ride thread draws
                        // itself.
                        try {
                            Thread.sleep(100L);
                        }
                        catch (Exception ex) {}
                        return;
                    }
                }
                // Fire from a standing or lower stance first looks for an enemy to choke: alive,
                // in the hero's row, and in his column or the next one ahead.
                switch (this.playerState) {
                    case 1:
                    case 2:
                    case 7:
                    case 8: {
                        if (this.facingDir == this.dirEast) {
                            for (int j = 0; j < this.enemyCount; ++j) {
                                if (this.enemyState[j] != 9 && (this.enemyCol[j] == this.playerCol + 1 || this.enemyCol[j] == this.playerCol) && this.enemyRow[j] == this.playerRow) {
                                    if (this.playerState != 9) {
                                        this.playerState = 2;
                                    }
                                    this.frameCount = 7;
                                    this.frameIds = new byte[] { 52, 53, 54, 55, 56, 57, 0 };
                                    this.frameDx = new byte[] { 0, 0, 0, 0, 0, 0, 0 };
                                    this.frameDy = new byte[] { 0, 0, 0, 0, 0, 0, 0 };
                                    this.chokedEnemy = (byte)j;
                                    // The victim is marked dead at once so that the enemy thread
                                    // skips it. It is hidden (frame -1) while the attack plays and
                                    // moved to the hero's cell. chokedEnemy keeps its index until
                                    // the end of applyAction.
                                    this.enemyState[this.chokedEnemy] = 9;
                                    this.enemyFrame[this.chokedEnemy] = -1;
                                    this.enemyX[this.chokedEnemy] = this.playerCol * this.tileSize;
                                    this.enemyY[this.chokedEnemy] = this.playerRow * this.tileSize;
                                    this.enemyCol[this.chokedEnemy] = (byte)(this.enemyX[j] / this.tileSize);
                                    this.enemyRow[this.chokedEnemy] = (byte)(this.enemyY[j] / this.tileSize);
                                    this.enemySubX[this.chokedEnemy] = (byte)(this.enemyX[j] % this.tileSize);
                                    this.enemySubY[this.chokedEnemy] = (byte)(this.enemyY[j] % this.tileSize);
                                    break;
                                }
                            }
                            // chokedEnemy is -1 unless an enemy was caught above, because loadStage
                            // and the end of each choke reset it.
                            if (this.chokedEnemy >= 0) {
                                break;
                            }
                            // No enemy in reach: the hero shows a level aiming frame (59 into
                            // state 7 when standing, 62 into state 8 from the lower stance), and
                            // the shot is traced after the frames.
                            this.frameCount = 1;
                            if (this.playerState != 1 && this.playerState != 8) {
                                if (this.playerState != 9) {
                                    this.playerState = 7;
                                }
                                this.frameIds = new byte[] { 59 };
                                this.frameDx = new byte[] { 0 };
                                this.frameDy = new byte[] { 0 };
                            }
                            else {
                                if (this.playerState != 9) {
                                    this.playerState = 8;
                                }
                                this.frameIds = new byte[] { 62 };
                                this.frameDx = new byte[] { 0 };
                                this.frameDy = new byte[] { 0 };
                            }
                            this.attackPending = true;
                        }
                        else {
                            for (int j = 0; j < this.enemyCount; ++j) {
                                if (this.enemyState[j] != 9 && (this.enemyCol[j] == this.playerCol - 1 || this.enemyCol[j] == this.playerCol) && this.enemyRow[j] == this.playerRow) {
                                    if (this.playerState != 9) {
                                        this.playerState = 2;
                                    }
                                    this.frameCount = 7;
                                    this.frameIds = new byte[] { 109, 110, 111, 112, 113, 114, 67 };
                                    this.frameDx = new byte[] { 0, 0, 0, 0, 0, 0, 0 };
                                    this.frameDy = new byte[] { 0, 0, 0, 0, 0, 0, 0 };
                                    this.chokedEnemy = (byte)j;
                                    this.enemyState[this.chokedEnemy] = 9;
                                    this.enemyFrame[this.chokedEnemy] = -1;
                                    this.enemyX[this.chokedEnemy] = this.playerCol * this.tileSize;
                                    this.enemyY[this.chokedEnemy] = this.playerRow * this.tileSize;
                                    this.enemyCol[this.chokedEnemy] = (byte)(this.enemyX[j] / this.tileSize);
                                    this.enemyRow[this.chokedEnemy] = (byte)(this.enemyY[j] / this.tileSize);
                                    this.enemySubX[this.chokedEnemy] = (byte)(this.enemyX[j] % this.tileSize);
                                    this.enemySubY[this.chokedEnemy] = (byte)(this.enemyY[j] % this.tileSize);
                                    break;
                                }
                            }
                            if (this.chokedEnemy >= 0) {
                                break;
                            }
                            this.frameCount = 1;
                            if (this.playerState != 1 && this.playerState != 8) {
                                if (this.playerState != 9) {
                                    this.playerState = 7;
                                }
                                this.frameIds = new byte[] { 116 };
                                this.frameDx = new byte[] { 0 };
                                this.frameDy = new byte[] { 0 };
                            }
                            else {
                                if (this.playerState != 9) {
                                    this.playerState = 8;
                                }
                                this.frameIds = new byte[] { 119 };
                                this.frameDx = new byte[] { 0 };
                                this.frameDy = new byte[] { 0 };
                            }
                            this.attackPending = true;
                        }
                        this.strideHalf = 0;
                        break;
                    }
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18: {
                        // In an aiming state the pose and the angle stay as they are; only the
                        // shot is fired.
                        this.attackPending = true;
                        break;
                    }
                }
                this.strideHalf = 0;
                break;
            }
            // Collapse frames, played by the run loop when the hero dies on solid ground;
            // playerState is left as it is.
            case 23: {
                this.frameCount = 3;
                if (this.facingDir == this.dirEast) {
                    this.frameIds = new byte[] { 48, 49, 50 };
                    this.frameDx = new byte[] { 0, 0, 0 };
                    this.frameDy = new byte[] { 0, 0, 0 };
                    break;
                }
                this.frameIds = new byte[] { 105, 106, 107 };
                this.frameDx = new byte[] { 0, 0, 0 };
                this.frameDy = new byte[] { 0, 0, 0 };
                break;
            }
            // Stop running: one standing frame, and state 2.
            case 24: {
                if (this.playerState != 9) {
                    this.playerState = 2;
                }
                this.frameCount = 1;
                if (this.facingDir == this.dirEast) {
                    this.frameIds = new byte[] { 0 };
                    this.frameDx = new byte[] { 0 };
                    this.frameDy = new byte[] { 0 };
                }
                else {
                    this.frameIds = new byte[] { 67 };
                    this.frameDx = new byte[] { 0 };
                    this.frameDy = new byte[] { 0 };
                }
                this.strideHalf = 0;
                break;
            }
            case 25: {
                switch (this.playerState) {
                    case 1:
                    case 8:
                    case 15:
                    case 16:
                    case 17:
                    case 18: {
                        if (this.playerState != 9) {
                            this.playerState = 15;
                        }
                        if (this.facingDir == this.dirEast) {
                            this.frameCount = 2;
                            this.frameIds = new byte[] { 96, 118 };
                            this.frameDx = new byte[] { 0, 0 };
                            this.frameDy = new byte[] { 0, 0 };
                            this.facingDir = this.dirWest;
                            this.recentreScroll = true;
                        }
                        else {
                            this.frameCount = 1;
                            this.frameIds = new byte[] { 118 };
                            this.frameDx = new byte[] { 0 };
                            this.frameDy = new byte[] { 0 };
                        }
                        // Keys 1 and 3 start at angle 70 (up) and keys 7 and 9 at -90 (down). Keys
                        // 1 and 7 face left, 3 and 9 face right. A turn adds a frame and sets
                        // recentreScroll.
                        this.angle = 70;
                        break;
                    }
                    case 2:
                    case 7:
                    case 11:
                    case 12:
                    case 13:
                    case 14: {
                        if (this.playerState != 9) {
                            this.playerState = 11;
                        }
                        if (this.facingDir == this.dirEast) {
                            this.frameCount = 2;
                            this.frameIds = new byte[] { 104, 115 };
                            this.frameDx = new byte[] { 0, 0 };
                            this.frameDy = new byte[] { 0, 0 };
                            this.facingDir = this.dirWest;
                            this.recentreScroll = true;
                        }
                        else {
                            this.frameCount = 1;
                            this.frameIds = new byte[] { 115 };
                            this.frameDx = new byte[] { 0 };
                            this.frameDy = new byte[] { 0 };
                        }
                        this.angle = 70;
                        break;
                    }
                }
                this.strideHalf = 0;
                break;
            }
            case 26: {
                switch (this.playerState) {
                    case 1:
                    case 8:
                    case 15:
                    case 16:
                    case 17:
                    case 18: {
                        if (this.playerState != 9) {
                            this.playerState = 16;
                        }
                        if (this.facingDir == this.dirEast) {
                            this.frameCount = 1;
                            this.frameIds = new byte[] { 61 };
                            this.frameDx = new byte[] { 0 };
                            this.frameDy = new byte[] { 0 };
                        }
                        else {
                            this.frameCount = 2;
                            this.frameIds = new byte[] { 29, 61 };
                            this.frameDx = new byte[] { 0, 0 };
                            this.frameDy = new byte[] { 0, 0 };
                            this.facingDir = this.dirEast;
                            this.recentreScroll = true;
                        }
                        this.angle = 70;
                        break;
                    }
                    case 2:
                    case 7:
                    case 11:
                    case 12:
                    case 13:
                    case 14: {
                        if (this.playerState != 9) {
                            this.playerState = 12;
                        }
                        if (this.facingDir == this.dirEast) {
                            this.frameCount = 1;
                            this.frameIds = new byte[] { 58 };
                            this.frameDx = new byte[] { 0 };
                            this.frameDy = new byte[] { 0 };
                        }
                        else {
                            this.frameCount = 2;
                            this.frameIds = new byte[] { 47, 58 };
                            this.frameDx = new byte[] { 0, 0 };
                            this.frameDy = new byte[] { 0, 0 };
                            this.facingDir = this.dirEast;
                            this.recentreScroll = true;
                        }
                        this.angle = 70;
                        break;
                    }
                }
                this.strideHalf = 0;
                break;
            }
            case 27: {
                switch (this.playerState) {
                    case 1:
                    case 8:
                    case 15:
                    case 16:
                    case 17:
                    case 18: {
                        if (this.playerState != 9) {
                            this.playerState = 17;
                        }
                        if (this.facingDir == this.dirEast) {
                            this.frameCount = 2;
                            this.frameIds = new byte[] { 96, 120 };
                            this.frameDx = new byte[] { 0, 0 };
                            this.frameDy = new byte[] { 0, 0 };
                            this.facingDir = this.dirWest;
                            this.recentreScroll = true;
                        }
                        else {
                            this.frameCount = 1;
                            this.frameIds = new byte[] { 120 };
                            this.frameDx = new byte[] { 0 };
                            this.frameDy = new byte[] { 0 };
                        }
                        this.angle = -90;
                        break;
                    }
                    case 2:
                    case 7:
                    case 11:
                    case 12:
                    case 13:
                    case 14: {
                        if (this.playerState != 9) {
                            this.playerState = 13;
                        }
                        if (this.facingDir == this.dirEast) {
                            this.frameCount = 2;
                            this.frameIds = new byte[] { 104, 117 };
                            this.frameDx = new byte[] { 0, 0 };
                            this.frameDy = new byte[] { 0, 0 };
                            this.facingDir = this.dirWest;
                            this.recentreScroll = true;
                        }
                        else {
                            this.frameCount = 1;
                            this.frameIds = new byte[] { 117 };
                            this.frameDx = new byte[] { 0 };
                            this.frameDy = new byte[] { 0 };
                        }
                        this.angle = -90;
                        break;
                    }
                }
                this.strideHalf = 0;
                break;
            }
            case 28: {
                switch (this.playerState) {
                    case 1:
                    case 8:
                    case 15:
                    case 16:
                    case 17:
                    case 18: {
                        if (this.playerState != 9) {
                            this.playerState = 18;
                        }
                        if (this.facingDir == this.dirEast) {
                            this.frameCount = 1;
                            this.frameIds = new byte[] { 63 };
                            this.frameDx = new byte[] { 0 };
                            this.frameDy = new byte[] { 0 };
                        }
                        else {
                            this.frameCount = 2;
                            this.frameIds = new byte[] { 29, 63 };
                            this.frameDx = new byte[] { 0, 0 };
                            this.frameDy = new byte[] { 0, 0 };
                            this.facingDir = this.dirEast;
                            this.recentreScroll = true;
                        }
                        this.angle = -90;
                        break;
                    }
                    case 2:
                    case 7:
                    case 11:
                    case 12:
                    case 13:
                    case 14: {
                        if (this.playerState != 9) {
                            this.playerState = 14;
                        }
                        if (this.facingDir == this.dirEast) {
                            this.frameCount = 1;
                            this.frameIds = new byte[] { 60 };
                            this.frameDx = new byte[] { 0 };
                            this.frameDy = new byte[] { 0 };
                        }
                        else {
                            this.frameCount = 2;
                            this.frameIds = new byte[] { 47, 60 };
                            this.frameDx = new byte[] { 0, 0 };
                            this.frameDy = new byte[] { 0, 0 };
                            this.facingDir = this.dirEast;
                            this.recentreScroll = true;
                        }
                        this.angle = -90;
                        break;
                    }
                }
                this.strideHalf = 0;
                break;
            }
            // Raise the aim by 10. At the 180 limit no frame plays. The pose follows the band: -30
            // to 30 level, above 30 high, below -30 low. The standing aims (11-14) use frames
            // 58-60 or their mirrors 115-117, the lower aims frames 61-63 or 118-120. playerState
            // does not change here.
            case 29: {
                this.angle += 10;
                if (this.angle > 180) {
                    this.angle = 180;
                    break;
                }
                if (this.facingDir == this.dirEast) {
                    this.frameCount = 1;
                    if (this.playerState != 11 && this.playerState != 12 && this.playerState != 13 && this.playerState != 14) {
                        if (this.angle <= 30 && this.angle >= -30) {
                            this.frameIds = new byte[] { 62 };
                        }
                        else if (this.angle > 30) {
                            this.frameIds = new byte[] { 61 };
                        }
                        else {
                            this.frameIds = new byte[] { 63 };
                        }
                        this.frameDx = new byte[] { 0 };
                        this.frameDy = new byte[] { 0 };
                        break;
                    }
                    if (this.angle <= 30 && this.angle >= -30) {
                        this.frameIds = new byte[] { 59 };
                    }
                    else if (this.angle > 30) {
                        this.frameIds = new byte[] { 58 };
                    }
                    else {
                        this.frameIds = new byte[] { 60 };
                    }
                    this.frameDx = new byte[] { 0 };
                    this.frameDy = new byte[] { 0 };
                    break;
                }
                this.frameCount = 1;
                if (this.playerState != 11 && this.playerState != 12 && this.playerState != 13 && this.playerState != 14) {
                    if (this.angle <= 30 && this.angle >= -30) {
                        this.frameIds = new byte[] { 119 };
                    }
                    else if (this.angle > 30) {
                        this.frameIds = new byte[] { 118 };
                    }
                    else {
                        this.frameIds = new byte[] { 120 };
                    }
                    this.frameDx = new byte[] { 0 };
                    this.frameDy = new byte[] { 0 };
                    break;
                }
                if (this.angle <= 30 && this.angle >= -30) {
                    this.frameIds = new byte[] { 116 };
                }
                else if (this.angle > 30) {
                    this.frameIds = new byte[] { 115 };
                }
                else {
                    this.frameIds = new byte[] { 117 };
                }
                this.frameDx = new byte[] { 0 };
                this.frameDy = new byte[] { 0 };
                break;
            }
            // Lower the aim by 10, down to -180, with the same pose bands and frames as action 29.
            case 30: {
                this.angle -= 10;
                if (this.angle < -180) {
                    this.angle = -180;
                    break;
                }
                if (this.facingDir == this.dirEast) {
                    this.frameCount = 1;
                    if (this.playerState != 11 && this.playerState != 12 && this.playerState != 13 && this.playerState != 14) {
                        if (this.angle <= 30 && this.angle >= -30) {
                            this.frameIds = new byte[] { 62 };
                        }
                        else if (this.angle > 30) {
                            this.frameIds = new byte[] { 61 };
                        }
                        else {
                            this.frameIds = new byte[] { 63 };
                        }
                        this.frameDx = new byte[] { 0 };
                        this.frameDy = new byte[] { 0 };
                        break;
                    }
                    if (this.angle <= 30 && this.angle >= -30) {
                        this.frameIds = new byte[] { 59 };
                    }
                    else if (this.angle > 30) {
                        this.frameIds = new byte[] { 58 };
                    }
                    else {
                        this.frameIds = new byte[] { 60 };
                    }
                    this.frameDx = new byte[] { 0 };
                    this.frameDy = new byte[] { 0 };
                    break;
                }
                this.frameCount = 1;
                if (this.playerState != 11 && this.playerState != 12 && this.playerState != 13 && this.playerState != 14) {
                    if (this.angle <= 30 && this.angle >= -30) {
                        this.frameIds = new byte[] { 119 };
                    }
                    else if (this.angle > 30) {
                        this.frameIds = new byte[] { 118 };
                    }
                    else {
                        this.frameIds = new byte[] { 120 };
                    }
                    this.frameDx = new byte[] { 0 };
                    this.frameDy = new byte[] { 0 };
                    break;
                }
                if (this.angle <= 30 && this.angle >= -30) {
                    this.frameIds = new byte[] { 116 };
                }
                else if (this.angle > 30) {
                    this.frameIds = new byte[] { 115 };
                }
                else {
                    this.frameIds = new byte[] { 117 };
                }
                this.frameDx = new byte[] { 0 };
                this.frameDy = new byte[] { 0 };
                break;
            }
            // Flinch after a hit: two frames, ending standing in state 2.
            case 33: {
                if (this.playerState != 9) {
                    this.playerState = 2;
                }
                this.frameCount = 2;
                if (this.facingDir == this.dirEast) {
                    this.frameIds = new byte[] { 51, 0 };
                    this.frameDx = new byte[] { 0, 0 };
                    this.frameDy = new byte[] { 0, 0 };
                    break;
                }
                this.frameIds = new byte[] { 108, 67 };
                this.frameDx = new byte[] { 0, 0 };
                this.frameDy = new byte[] { 0, 0 };
                break;
            }
        }
        // after turning around, scroll so the hero ends up at a third of the screen
        int lead = 0;
        if (this.recentreScroll) {
            if (this.facingDir == this.dirEast) {
                // Scroll lead for a turn, rounded to a multiple of 8. With playerX 120 facing
                // right, 120 - 58 = 62 rounds to a lead of 56; the view then moves 56 px right and
                // the hero ends at x 64.
                lead = this.playerX - this.screenW / 3 - (this.playerX - this.screenW / 3) % 8;
            }
            else {
                lead = this.playerX - this.screenW * 2 / 3 - (this.playerX - this.screenW * 2 / 3) % 8;
            }
        }
        // leadApplied holds the part of lead already applied in frame 0, so frame 1 applies exactly
        // the rest.
        int leadApplied = 0;
        byte startCol = this.playerCol;
        byte startRow = this.playerRow;
        for (int frame = 0; frame < this.frameCount; ++frame) {
            // The hero moves on screen while he is in the part of the screen behind him: facing
            // right while playerX < 56 (58 rounded down to a multiple of 8), facing left while
            // playerX > 113 (117 rounded down, plus 1). Otherwise the view scrolls and he stays
            // put.
            if (this.facingDir == this.dirEast && this.playerX < this.screenW / 3 - this.screenW / 3 % 8 || this.facingDir == this.dirWest && this.playerX > this.screenW * 2 / 3 - this.screenW * 2 / 3 % 8 + 1) {
                // On-screen moves are clamped to 0..168, keeping the 8 px sprite origin inside the
                // screen.
                this.playerX += this.frameDx[frame];
                if (this.playerX < 0) {
                    this.playerX = 0;
                }
                else if (this.playerX > this.screenW - 8) {
                    this.playerX = this.screenW - 8;
                }
            }
            else {
                if (this.recentreScroll) {
                    // Every action that sets recentreScroll has at least two frames, so lead is
                    // split as a third in frame 0 and the rest in frame 1. With lead 48 the split
                    // is 16 and then 32, and playerX moves back by the same amounts.
                    switch (frame) {
                        case 0: {
                            this.scrollX += this.frameDx[frame] + lead / 3;
                            this.playerX -= lead / 3;
                            leadApplied += lead / 3;
                            break;
                        }
                        case 1: {
                            this.scrollX += this.frameDx[frame] + lead - leadApplied;
                            this.playerX -= lead - leadApplied;
                            break;
                        }
                        default: {
                            this.scrollX += this.frameDx[frame];
                            break;
                        }
                    }
                }
                else {
                    this.scrollX += this.frameDx[frame];
                }
                // The view stops at the map edge, and the part of the move it could not take goes
                // to the hero. With 30 columns the view stops at 480 - 176 = 304.
                if (this.scrollX > this.stageCols * this.tileSize - this.screenW) {
                    this.playerX += this.scrollX - (this.stageCols * this.tileSize - this.screenW);
                    this.scrollX = this.stageCols * this.tileSize - this.screenW;
                }
                else if (this.scrollX < 0) {
                    this.playerX += this.scrollX;
                    this.scrollX = 0;
                }
            }
            // Vertically, the view scrolls down only while the hero is in the lower half (playerY
            // 104 or more) with map left below, and up only while he is in the upper half with map
            // left above; otherwise the hero moves. A frame with no vertical move passes both
            // tests and changes nothing.
            if ((this.playerY >= this.screenH / 2 && this.scrollY + this.screenH < this.stageRows * this.tileSize || this.frameDy[frame] <= 0) && (this.playerY <= this.screenH / 2 && this.scrollY > 0 || this.frameDy[frame] >= 0)) {
                if (this.frameDy[frame] != 0) {
                    this.scrollY += this.frameDy[frame];
                    if (this.scrollY > this.stageRows * this.tileSize - this.screenH) {
                        this.playerY += this.scrollY - (this.stageRows * this.tileSize - this.screenH);
                        this.scrollY = this.stageRows * this.tileSize - this.screenH;
                    }
                    else if (this.scrollY < 0) {
                        this.playerY += this.scrollY;
                        this.scrollY = 0;
                    }
                }
            }
            else {
                this.playerY += this.frameDy[frame];
            }
            // Grid positions are recomputed from world pixels after every frame, so the next
            // action's tests see where these frames ended.
            this.subX = (byte)((this.playerX + this.scrollX) % this.tileSize);
            this.subY = (byte)((this.playerY + this.scrollY) % this.tileSize);
            this.playerCol = (byte)((this.playerX + this.scrollX) / this.tileSize);
            this.playerRow = (byte)((this.playerY + this.scrollY) / this.tileSize);
            this.tileColOffset = (byte)(this.scrollX / this.tileSize);
            this.tileRowOffset = (byte)(this.scrollY / this.tileSize);
            this.pixelOffsetX = (byte)(this.scrollX % this.tileSize);
            this.pixelOffsetY = (byte)(this.scrollY % this.tileSize);
            // The map is redrawn and re-cached on every frame because the view may have moved.
            // currentFrame changes inside the lock, so any renderFrame from another thread draws a
            // consistent hero.
            synchronized (this) {
                this.drawMap();
                this.drawStageObjects();
                this.currentFrame = this.frameIds[frame];
                this.drawHero();
                this.drawEnemies();
                this.drawHud();
            }
            this.repaint();
            this.serviceRepaints();
        }
        // Landing damage is applied once, after all the frames have played.
        if (this.playerState != 9) {
            this.life -= fallDamage;
            if (this.life <= 0) {
                this.playerState = 9;
            }
        }
        if (this.attackPending) {
            this.drawFireAnim();
        }
        // This first trace refreshes the aim line for the aiming states before the redraw, and its
        // result is not used. The second trace below, made only after an attack, decides what was
        // hit.
        this.castProjectile();
        this.renderFrame();
        this.repaint();
        this.serviceRepaints();
        if (this.attackPending) {
            this.attackPending = false;
            this.hitIndex = this.castProjectile();
            // A hit enemy is marked dead at once, and its fall plays on this thread.
            if (this.hitIndex > -1) {
                this.enemyState[this.hitIndex] = 9;
                this.animateHit();
            }
            else if (this.hitIndex < -1) {
                // A mine hit: index -2 - hitIndex (so -5 means mine 3) goes off together with its
                // neighbours in the row.
                this.mineState[-2 - this.hitIndex] = 23;
                this.setOffMinesBeside(this.mineCols[-2 - this.hitIndex], this.mineRows[-2 - this.hitIndex]);
                this.flashMines();
                // The early return skips the goal, mine-contact and platform checks for this
                // action.
                return;
            }
        }
        else if (this.chokedEnemy >= 0) {
            // A choke attack has finished. The victim, hidden at frame -1 while it played, now
            // shows frame 8, and chokedEnemy is released.
            this.enemyFrame[this.chokedEnemy] = 8;
            this.chokedEnemy = -1;
        }
        // Unless the hero is on the goal cell, the end-of-action checks follow: headroom after
        // action 12, then mines, platforms and checkpoints.
        if (this.playerCol != this.goalCol || this.playerRow != this.goalRow) {
            // After a jump onto a step (12) with a type-1 cell overhead, the hero cannot stand. He
            // is put in the lower stance with frame 6 or its mirror 73 and redrawn from the cached
            // map.
            if (this.tileTypes[this.stageMap[this.playerCol][this.playerRow - 1]] == 1 && this.pendingAction == 12) {
                this.playerState = 1;
                this.currentFrame = (this.currentFrame == 0) ? (byte)6 : (byte)73;
                this.restoreScreen();
                this.drawStageObjects();
                this.drawHero();
                this.drawEnemies();
                this.drawHud();
                this.repaint();
                this.serviceRepaints();
            }
            for (int mine = 0; mine < this.mineCount; ++mine) {
                // Stepping onto an active mine cell is fatal. It also sets off that mine and the
                // active mines next to it in the row.
                if (this.mineState[mine] == 2 && this.playerCol == this.mineCols[mine] && this.playerRow == this.mineRows[mine]) {
                    this.playerState = 9;
                    this.mineState[mine] = 23;
                    this.setOffMinesBeside(this.mineCols[mine], this.mineRows[mine]);
                    this.flashMines();
                    return;
                }
            }
            if (this.playerState == 9) {
                return;
            }
            // A ride starts only if the hero changed cell during this action and now stands on top
            // of an idle platform, that is, one whose Y equals the bottom edge of his cell.
            int platform = 0;
            while (true) {
                if (platform >= this.platformCount) {
                    // remember the last checkpoint reached
                    for (int e = 0; e < this.checkpointCount; ++e) {
                        if (this.playerCol == this.checkpointCols[e] && this.playerRow == this.checkpointRows[e]) {
                            this.savedCol = this.playerCol;
                            this.savedRow = this.playerRow;
                            return;
                        }
                    }
                    return;
                }
                if ((Math.abs(startCol - this.playerCol) > 0 || Math.abs(startRow - this.playerRow) > 0) && this.playerCol * this.tileSize == this.platformX[platform] && this.playerRow * this.tileSize + this.tileSize == this.platformY[platform] && !this.platformMoving) {
                    break;
                }
                ++platform;
            }
            // stepped onto an elevator: ride it to the other end
            this.pendingAction = 0;
            // During the ride the hero is shown standing, and the view follows the same vertical
            // scroll rule as the frame loop, with steps of 4 px.
            this.playerState = 2;
            this.currentFrame = (this.facingDir == this.dirWest) ? (byte)67 : (byte)0;
            this.platformIndex = (byte)platform;
            int step = (this.platformDir[this.platformIndex] == 0) ? 4 : -4;
            for (int i = 0; i < (this.platformBottom[this.platformIndex] - this.platformTop[this.platformIndex]) / this.tileSize * 4; ++i) {
                this.platformY[this.platformIndex] += step;
                if ((this.playerY >= this.screenH / 2 && this.scrollY + this.screenH < this.stageRows * this.tileSize || step <= 0) && (this.playerY <= this.screenH / 2 && this.scrollY > 0 || step >= 0)) {
                    if (step != 0) {
                        this.scrollY += step;
                        if (this.scrollY > this.stageRows * this.tileSize - this.screenH) {
                            this.playerY += this.scrollY - (this.stageRows * this.tileSize - this.screenH);
                            this.scrollY = this.stageRows * this.tileSize - this.screenH;
                        }
                        else if (this.scrollY < 0) {
                            this.playerY += this.scrollY;
                            this.scrollY = 0;
                        }
                    }
                }
                else {
                    // When the view cannot scroll the hero moves on screen instead, clamped to
                    // 0..192 (screenH - tileSize).
                    this.playerY += step;
                    if (this.playerY < 0) {
                        this.playerY = 0;
                    }
                    else if (this.playerY > this.screenH - this.tileSize) {
                        this.playerY = this.screenH - this.tileSize;
                    }
                }
                this.subX = (byte)((this.playerX + this.scrollX) % this.tileSize);
                this.subY = (byte)((this.playerY + this.scrollY) % this.tileSize);
                this.playerCol = (byte)((this.playerX + this.scrollX) / this.tileSize);
                this.playerRow = (byte)((this.playerY + this.scrollY) / this.tileSize);
                this.tileColOffset = (byte)(this.scrollX / this.tileSize);
                this.tileRowOffset = (byte)(this.scrollY / this.tileSize);
                this.pixelOffsetX = (byte)(this.scrollX % this.tileSize);
                this.pixelOffsetY = (byte)(this.scrollY % this.tileSize);
                synchronized (this) {
                    this.drawMap();
                    this.drawStageObjects();
                    this.drawHero();
                    this.drawEnemies();
                    this.drawAimLine();
                    this.drawHud();
                }
                this.repaint();
                this.serviceRepaints();
            }
            // The platform has reached the other end of its track, so its direction flips for the
            // next ride.
            this.platformDir[this.platformIndex] ^= 1;
            return;
        }
        // Goal reached: the run loop sees state 19 and moves to the next stage.
        this.playerState = 19;
    }
    
    /**
     * Spreads from column col along the row in both directions. Each adjacent active mine (state 2)
     * is marked as going off (23) until a column without one is reached. With active mines at
     * columns 4, 5, 6 and 8 and a hit at 5, mines 4 and 6 go off but 8 does not. The caller marks
     * the mine at col itself.
     */
    private void setOffMinesBeside(final byte col, final byte row) {
        byte left = col;
        while (true) {
            boolean found = false;
            // The byte column ends the leftward walk at -1 and the rightward walk past the last
            // column, so the search stays inside the map.
            if (--left < 0) {
                break;
            }
            for (int i = 0; i < this.mineCount; ++i) {
                if (this.mineState[i] == 2 && left == this.mineCols[i] && row == this.mineRows[i]) {
                    this.mineState[i] = 23;
                    found = true;
                    break;
                }
            }
            if (!found) {
                break;
            }
        }
        byte right = col;
        while (true) {
            boolean found = false;
            if (++right > this.stageCols - 1) {
                break;
            }
            for (int j = 0; j < this.mineCount; ++j) {
                if (this.mineState[j] == 2 && right == this.mineCols[j] && row == this.mineRows[j]) {
                    this.mineState[j] = 23;
                    found = true;
                    break;
                }
            }
            if (!found) {
                break;
            }
        }
    }
    
    /**
     * Three redraws alternate mineImages 1 and 2 over the mines going off. State 9 then removes
     * them, since drawing and hit tests only look at state 2.
     */
    private void flashMines() {
        for (int i = 0; i < 3; ++i) {
            this.renderFrame();
            for (int j = 0; j < this.mineCount; ++j) {
                if (this.mineState[j] == 23) {
                    this.bufferGraphics.drawImage(this.mineImages[i % 2 + 1], this.mineCols[j] * this.tileSize - this.scrollX + 2, this.mineRows[j] * this.tileSize - this.scrollY + 7, 0);
                }
            }
            this.repaint();
            this.serviceRepaints();
            try {
                Thread.sleep(20L);
            }
            catch (Exception ex) {}
        }
        for (int k = 0; k < this.mineCount; ++k) {
            if (this.mineState[k] == 23) {
                this.mineState[k] = 9;
            }
        }
    }
    
    /**
     * Enemy-thread tick, part one: decides each turret's and each enemy's next move from what it
     * can see. Turret states: 22 means it caught the hero (damage and flash come later), 18 means
     * turn round, 0 means idle. Enemy actions: 0 none, 17 patrol step, 18 turn, 22 shoot, 31 lower
     * the aim.
     */
    private void decideEnemyMoves() {
        for (int i = 0; i < this.turretCount; ++i) {
            // Turrets act only while on screen; off screen they fall back to idle and their timer
            // does not advance.
            if (this.isOnScreen(this.turretCols[i] * this.tileSize, this.turretRows[i] * this.tileSize, 0)) {
                // turretTimer counts on-screen ticks. After six ticks without catching the hero,
                // the turret turns round (state 18, applied in playEnemyMoves).
                ++this.turretTimer[i];
                // A turret that reaches the hero also raises the shared alert and restarts its
                // countdown.
                if (this.canTurretReach(this.turretCols[i], this.turretRows[i], this.turretFacing[i])) {
                    this.enemyAlerted = true;
                    this.alertTimer = 0;
                    this.turretState[i] = 22;
                    this.soundPlayer.playSound(1);
                }
                else if (this.turretTimer[i] > 5) {
                    this.turretTimer[i] = 0;
                    this.turretState[i] = 18;
                }
                else {
                    this.turretState[i] = 0;
                }
            }
            else {
                this.turretState[i] = 0;
            }
        }
        for (int j = 0; j < this.enemyCount; ++j) {
            // Enemies up to two tiles beyond the screen edge get moves; only on-screen ones
            // (margin 0) may shoot or spot the hero.
            if (this.isOnScreen(this.enemyX[j], this.enemyY[j], 2)) {
                switch (this.enemyState[j]) {
                    case 2:
                    case 7: {
                        // The sight line runs from 4 px right of and 2 px above the enemy's origin
                        // to 4 px into the hero, in screen pixels. The target is at y + 6 in the
                        // low states (1, 8, 15-18, 5, 3, 4) and at y - 2 otherwise.
                        this.sightFromX = this.enemyX[j] - this.scrollX + 4;
                        this.sightFromY = this.enemyY[j] - this.scrollY - 2;
                        this.sightToX = this.playerX + 4;
                        this.sightToY = ((this.playerState == 1 || this.playerState == 8 || this.playerState == 15 || this.playerState == 16 || this.playerState == 17 || this.playerState == 18 || this.playerState == 5 || this.playerState == 3 || this.playerState == 4) ? (this.playerY + 6) : (this.playerY - 2));
                        // While alerted, an enemy facing the hero shoots if the line is clear and
                        // it is on screen. With the line blocked it patrols, stands, or lowers its
                        // gun after a shot (31). An enemy with the hero behind it turns round
                        // (kinds 1 and 2).
                        if (this.enemyAlerted) {
                            if (this.enemyKind[j] == 3) {
                                this.enemyAction[j] = 0;
                                break;
                            }
                            // True when the hero is on the side the enemy faces: at or to the
                            // right of it when it faces right (in the same column, with subX at
                            // least the enemy's), and at or to the left when it faces left.
                            if ((this.playerCol >= this.enemyCol[j] && (this.playerCol != this.enemyCol[j] || this.subX >= this.enemySubX[j]) || this.enemyFacing[j] != this.dirEast) && (this.playerCol <= this.enemyCol[j] && (this.playerCol != this.enemyCol[j] || this.subX <= this.enemySubX[j]) || this.enemyFacing[j] != this.dirWest)) {
                                if (this.isSightBlocked(this.sightFromX, this.sightFromY, this.sightToX, this.sightToY)) {
                                    if (this.enemyState[j] == 2) {
                                        if (this.enemyKind[j] == 1) {
                                            this.enemyAction[j] = 0;
                                            break;
                                        }
                                        if (this.enemyKind[j] == 2) {
                                            if (this.enemyFacing[j] == this.dirEast && this.enemyCol[j] < this.enemyRight[j] || this.enemyFacing[j] == this.dirWest && this.enemyCol[j] > this.enemyLeft[j]) {
                                                this.enemyAction[j] = 17;
                                                break;
                                            }
                                            this.enemyAction[j] = 18;
                                        }
                                        break;
                                    }
                                    this.enemyAction[j] = 31;
                                    break;
                                }
                                if (this.isOnScreen(this.enemyX[j], this.enemyY[j], 0)) {
                                    this.enemyAction[j] = this.FIRE;
                                    // Example: from (100, 80) to (40, 50) the slope is 100 x 30 /
                                    // 60 = 50, above 40, so playEnemyMoves picks the high shooting
                                    // pose. Resetting alertTimer keeps the alert alive while
                                    // enemies keep shooting.
                                    this.enemyAimSlope[j] = (this.sightFromX == this.sightToX) ? 0 : (100 * (this.sightFromY - this.sightToY) / Math.abs(this.sightFromX - this.sightToX));
                                    this.alertTimer = 0;
                                    break;
                                }
                                this.enemyAction[j] = 0;
                                break;
                            }
                            if (this.enemyKind[j] == 1) {
                                this.enemyAction[j] = 18;
                                break;
                            }
                            if (this.enemyKind[j] == 2) {
                                this.enemyAction[j] = 18;
                                break;
                            }
                            this.enemyAction[j] = 0;
                            break;
                        }
                        if (this.enemyKind[j] == 3) {
                            this.enemyAction[j] = 0;
                            break;
                        }
                        // Not alerted: the enemy spots the hero if he is ahead of it, in its row
                        // or the row above, on screen and in clear sight. Spotting raises the
                        // alert, with marker and sound, but the enemy only shoots on a later tick.
                        if ((this.playerCol >= this.enemyCol[j] && this.enemyFacing[j] == this.dirEast || this.playerCol <= this.enemyCol[j] && this.enemyFacing[j] == this.dirWest) && (this.playerRow == this.enemyRow[j] || this.playerRow == this.enemyRow[j] - 1) && !this.isSightBlocked(this.sightFromX, this.sightFromY, this.sightToX, this.sightToY) && this.isOnScreen(this.enemyX[j], this.enemyY[j], 0)) {
                            if (!this.enemyAlerted) {
                                this.enemyAlerted = true;
                                this.alertTimer = 0;
                                this.drawAlertMark(j);
                                this.soundPlayer.playSound(1);
                            }
                            this.enemyAction[j] = 0;
                            break;
                        }
                        // Otherwise kind 1 stands, and kind 2 walks on inside its patrol bounds or
                        // turns round at them.
                        if (this.enemyKind[j] == 1) {
                            this.enemyAction[j] = 0;
                            break;
                        }
                        if (this.enemyKind[j] == 2) {
                            if (this.enemyFacing[j] == this.dirEast && this.enemyCol[j] < this.enemyRight[j] || this.enemyFacing[j] == this.dirWest && this.enemyCol[j] > this.enemyLeft[j]) {
                                this.enemyAction[j] = 17;
                                break;
                            }
                            this.enemyAction[j] = 18;
                            break;
                        }
                        this.enemyAction[j] = 0;
                        break;
                    }
                    default: {
                        this.enemyAction[j] = 0;
                        break;
                    }
                }
            }
            else {
                this.enemyAction[j] = 0;
            }
        }
        // The alert lapses after six ticks in which no enemy shoots and no turret catches the hero.
        ++this.alertTimer;
        if (this.enemyAlerted && this.alertTimer >= 6) {
            this.enemyAlerted = false;
        }
    }
    
    /**
     * Plays the shot enemy's fall on the game thread: five frames (4-8, or 16-20 when facing left)
     * that rise 2 px and settle back, 150 ms each. hitIndex stays set until the end so the enemy
     * thread leaves this enemy alone, then it returns to -1; the enemy keeps showing its last
     * frame.
     */
    private void animateHit() {
        if (this.enemyFacing[this.hitIndex] == this.dirEast) {
            this.enemyFrames[this.hitIndex][0] = 4;
            this.enemyFrames[this.hitIndex][1] = 5;
            this.enemyFrames[this.hitIndex][2] = 6;
            this.enemyFrames[this.hitIndex][3] = 7;
            this.enemyFrames[this.hitIndex][4] = 8;
            this.enemyDx[this.hitIndex][0] = 0;
            this.enemyDx[this.hitIndex][1] = 0;
            this.enemyDx[this.hitIndex][2] = 0;
            this.enemyDx[this.hitIndex][3] = 0;
            this.enemyDx[this.hitIndex][4] = 0;
            this.enemyDy[this.hitIndex][0] = -2;
            this.enemyDy[this.hitIndex][1] = 0;
            this.enemyDy[this.hitIndex][2] = 0;
            this.enemyDy[this.hitIndex][3] = 2;
            this.enemyDy[this.hitIndex][4] = 0;
        }
        else {
            this.enemyFrames[this.hitIndex][0] = 16;
            this.enemyFrames[this.hitIndex][1] = 17;
            this.enemyFrames[this.hitIndex][2] = 18;
            this.enemyFrames[this.hitIndex][3] = 19;
            this.enemyFrames[this.hitIndex][4] = 20;
            this.enemyDx[this.hitIndex][0] = 0;
            this.enemyDx[this.hitIndex][1] = 0;
            this.enemyDx[this.hitIndex][2] = 0;
            this.enemyDx[this.hitIndex][3] = 0;
            this.enemyDx[this.hitIndex][4] = 0;
            this.enemyDy[this.hitIndex][0] = -2;
            this.enemyDy[this.hitIndex][1] = 0;
            this.enemyDy[this.hitIndex][2] = 0;
            this.enemyDy[this.hitIndex][3] = 2;
            this.enemyDy[this.hitIndex][4] = 0;
        }
        for (int i = 0; i < 5; ++i) {
            this.enemyFrame[this.hitIndex] = this.enemyFrames[this.hitIndex][i];
            this.enemyX[this.hitIndex] += this.enemyDx[this.hitIndex][i];
            this.enemyY[this.hitIndex] += this.enemyDy[this.hitIndex][i];
            this.enemyCol[this.hitIndex] = (byte)(this.enemyX[this.hitIndex] / this.tileSize);
            this.enemyRow[this.hitIndex] = (byte)(this.enemyY[this.hitIndex] / this.tileSize);
            this.enemySubX[this.hitIndex] = (byte)(this.enemyX[this.hitIndex] % this.tileSize);
            this.enemySubY[this.hitIndex] = (byte)(this.enemyY[this.hitIndex] % this.tileSize);
            this.renderFrame();
            this.repaint();
            this.serviceRepaints();
            try {
                Thread.sleep(150L);
            }
            catch (Exception ex) {}
        }
        this.hitIndex = -1;
    }
    
    /**
     * Enemy-thread tick, part two. It plays the actions chosen by decideEnemyMoves in five steps
     * of 150 ms, shows the muzzle flashes, and then applies damage: one life per shooting enemy
     * and per turret that caught the hero.
     */
    private void playEnemyMoves() {
        for (int i = 0; i < this.turretCount; ++i) {
            switch (this.turretState[i]) {
                case 18: {
                    // The turret turns round: 0 looks left and 1 looks right.
                    this.turretFacing[i] = (byte)(this.turretFacing[i] ^ 0x1);
                    break;
                }
            }
        }
        for (int j = 0; j < this.enemyCount; ++j) {
            // An enemy with no action gets no frames this tick and keeps its last frame.
            this.enemyFrameCount[j] = 0;
            switch (this.enemyAction[j]) {
                // Patrol step: 8 px in four frames of 2 px, to the right or left according to its
                // facing.
                case 17: {
                    this.enemyState[j] = 2;
                    this.enemyFrameCount[j] = 4;
                    if (this.enemyFacing[j] == this.dirEast) {
                        this.enemyFrames[j][0] = 1;
                        this.enemyFrames[j][1] = 2;
                        this.enemyFrames[j][2] = 3;
                        this.enemyFrames[j][3] = 0;
                        this.enemyDx[j][0] = 2;
                        this.enemyDx[j][1] = 2;
                        this.enemyDx[j][2] = 2;
                        this.enemyDx[j][3] = 2;
                        this.enemyDy[j][0] = 0;
                        this.enemyDy[j][1] = 0;
                        this.enemyDy[j][2] = 0;
                        this.enemyDy[j][3] = 0;
                        break;
                    }
                    this.enemyFrames[j][0] = 13;
                    this.enemyFrames[j][1] = 14;
                    this.enemyFrames[j][2] = 15;
                    this.enemyFrames[j][3] = 12;
                    this.enemyDx[j][0] = -2;
                    this.enemyDx[j][1] = -2;
                    this.enemyDx[j][2] = -2;
                    this.enemyDx[j][3] = -2;
                    this.enemyDy[j][0] = 0;
                    this.enemyDy[j][1] = 0;
                    this.enemyDy[j][2] = 0;
                    this.enemyDy[j][3] = 0;
                    break;
                }
                // Turn: three frames. The facing flips at once, so the frames already show the new
                // side.
                case 18: {
                    this.enemyState[j] = 2;
                    this.enemyFrameCount[j] = 3;
                    if (this.enemyFacing[j] == this.dirEast) {
                        this.enemyFrames[j][0] = 13;
                        this.enemyFrames[j][1] = 13;
                        this.enemyFrames[j][2] = 12;
                        this.enemyDx[j][0] = 0;
                        this.enemyDx[j][1] = 0;
                        this.enemyDx[j][2] = 0;
                        this.enemyDy[j][0] = 0;
                        this.enemyDy[j][1] = 0;
                        this.enemyDy[j][2] = 0;
                        this.enemyFacing[j] = this.dirWest;
                        break;
                    }
                    this.enemyFrames[j][0] = 1;
                    this.enemyFrames[j][1] = 1;
                    this.enemyFrames[j][2] = 0;
                    this.enemyDx[j][0] = 0;
                    this.enemyDx[j][1] = 0;
                    this.enemyDx[j][2] = 0;
                    this.enemyDy[j][0] = 0;
                    this.enemyDy[j][1] = 0;
                    this.enemyDy[j][2] = 0;
                    this.enemyFacing[j] = this.dirEast;
                    break;
                }
                // Shoot: state 7 and one pose chosen from enemyAimSlope: above 40 high, below -40
                // low, otherwise level.
                case FIRE: {
                    this.enemyState[j] = 7;
                    this.enemyFrameCount[j] = 1;
                    if (this.enemyFacing[j] == this.dirEast) {
                        if (this.enemyAimSlope[j] > 40) {
                            this.enemyFrames[j][0] = 11;
                        }
                        else if (this.enemyAimSlope[j] < -40) {
                            this.enemyFrames[j][0] = 10;
                        }
                        else {
                            this.enemyFrames[j][0] = 9;
                        }
                        this.enemyDx[j][0] = 0;
                        this.enemyDy[j][0] = 0;
                        break;
                    }
                    if (this.enemyAimSlope[j] > 40) {
                        this.enemyFrames[j][0] = 23;
                    }
                    else if (this.enemyAimSlope[j] < -40) {
                        this.enemyFrames[j][0] = 22;
                    }
                    else {
                        this.enemyFrames[j][0] = 21;
                    }
                    this.enemyDx[j][0] = 0;
                    this.enemyDy[j][0] = 0;
                    break;
                }
                // Lower the gun: back to the plain frame and state 2.
                case 31: {
                    this.enemyState[j] = 2;
                    this.enemyFrameCount[j] = 1;
                    if (this.enemyFacing[j] == this.dirEast) {
                        this.enemyFrames[j][0] = 0;
                        this.enemyDx[j][0] = 0;
                        this.enemyDy[j][0] = 0;
                        break;
                    }
                    this.enemyFrames[j][0] = 12;
                    this.enemyDx[j][0] = 0;
                    this.enemyDy[j][0] = 0;
                    break;
                }
            }
        }
        // Up to five steps of 150 ms; an enemy with fewer frames holds its last one.
        for (int k = 0; k < 5; ++k) {
            for (int l = 0; l < this.enemyCount; ++l) {
                // All enemies advance together. The caught enemy (chokedEnemy) and the one being
                // shot (hitIndex) are animated by the game thread and skipped here.
                if (l != this.chokedEnemy && l != this.hitIndex && this.enemyState[l] != 9 && k < this.enemyFrameCount[l]) {
                    this.enemyFrame[l] = this.enemyFrames[l][k];
                    this.enemyX[l] += this.enemyDx[l][k];
                    this.enemyY[l] += this.enemyDy[l][k];
                    this.enemyCol[l] = (byte)(this.enemyX[l] / this.tileSize);
                    this.enemyRow[l] = (byte)(this.enemyY[l] / this.tileSize);
                    this.enemySubX[l] = (byte)(this.enemyX[l] % this.tileSize);
                    this.enemySubY[l] = (byte)(this.enemyY[l] % this.tileSize);
                }
            }
            // The game thread may pause or end play between steps. Checking before and after the
            // draw stops the tick early, which also skips the flashes and the damage.
            if (!this.gameRunning) {
                return;
            }
            this.renderFrame();
            this.repaint();
            this.serviceRepaints();
            if (!this.gameRunning) {
                return;
            }
            try {
                Thread.sleep(150L);
            }
            catch (Exception ex) {}
        }
        this.drawEnemyFire();
        this.drawTurretShots();
        // Damage is one life per enemy that shot this tick and one per turret that caught the
        // hero. No trace is made for these shots; the sight test already made that decision.
        int hits = 0;
        for (int enemy = 0; enemy < this.enemyCount; ++enemy) {
            if (this.enemyAction[enemy] == this.FIRE && this.enemyState[enemy] != 9) {
                ++hits;
            }
        }
        for (int turret = 0; turret < this.turretCount; ++turret) {
            if (this.turretState[turret] == 22) {
                ++hits;
            }
        }
        this.life -= hits;
        // Death when lives run out. Otherwise a hit on a hero who stands idle between actions asks
        // the game thread for a flinch.
        if (this.life <= 0 || hits <= 0) {
            if (this.life <= 0) {
                this.playerState = 9;
            }
        }
        else if (this.inputPhase && this.playerState == 2) {
            this.flinchRequest = 33;
        }
    }
    
    /**
     * x and y are in world pixels. margin widens the test by that many tiles on every side:
     * margin 2 accepts points up to 32 px outside the screen.
     */
    private boolean isOnScreen(final int x, final int y, final int margin) {
        return x - this.scrollX < this.screenW + margin * this.tileSize && x - this.scrollX >= -margin * this.tileSize && y - this.scrollY < this.screenH + margin * this.tileSize && y - this.scrollY >= -margin * this.tileSize;
    }
    
    /**
     * Returns true when the sight line from (x1, y1) to (x2, y2), in screen pixels, is blocked, and
     * false when the walk reaches the far end with nothing in the way. Callers read false as "the
     * enemy can see the hero". A hero in state 6 always counts as blocked.
     */
    private boolean isSightBlocked(int x1, int y1, int x2, int y2) {
        if (this.playerState == 6) {
            return true;
        }
        // A vertical line counts as clear only within one tile, that is, less than 16 px apart.
        if (x1 == x2) {
            if (Math.abs(y1 - y2) < this.tileSize) {
                return false;
            }
            return true;
        }
        // Integer division decides the steepness test: dy 40 over dx 15 gives 2 and is blocked,
        // while dy 30 over dx 16 gives 1 and is traced.
        if (Math.abs(y1 - y2) / Math.abs(x1 - x2) > 1) {
            return true;
        }
        // Slope in units of 1/10000: dy 30 over dx 60 gives 5000, so after 10 steps y has moved 5
        // px.
        final int slope = Math.abs(y2 - y1) * 10000 / Math.abs(x2 - x1);
        int step = 0;
        // There is one copy of the same walk per quadrant. Each step moves x one pixel toward x2
        // and moves y along the slope. A type-1 tile blocks anywhere. A type-4 tile blocks only in
        // its top six pixel rows (y % 16 <= 5), and a platform cell only in its top seven.
        // Reaching x2 without a hit returns false.
        if (x1 < x2 && y1 < y2) {
            do {
                ++step;
                if (++x1 >= x2) {
                    return false;
                }
            } while (this.tileTypes[this.stageMap[(x1 + this.scrollX) / this.tileSize][(y1 + step * slope / 10000 + this.scrollY) / this.tileSize]] != 1 && (this.tileTypes[this.stageMap[(x1 + this.scrollX) / this.tileSize][(y1 + step * slope / 10000 + this.scrollY) / this.tileSize]] != 4 || (y1 + step * slope / 10000 + this.scrollY) % this.tileSize > 5) && (!this.isPlatformAt((x1 + this.scrollX) / this.tileSize, (y1 + step * slope / 10000 + this.scrollY) / this.tileSize) || (y1 + step * slope / 10000 + this.scrollY) % this.tileSize > 6));
            return true;
        }
        if (x1 < x2 && y1 >= y2) {
            do {
                ++step;
                if (++x1 >= x2) {
                    return false;
                }
            } while (this.tileTypes[this.stageMap[(x1 + this.scrollX) / this.tileSize][(y1 - step * slope / 10000 + this.scrollY) / this.tileSize]] != 1 && (this.tileTypes[this.stageMap[(x1 + this.scrollX) / this.tileSize][(y1 - step * slope / 10000 + this.scrollY) / this.tileSize]] != 4 || (y1 - step * slope / 10000 + this.scrollY) % this.tileSize > 5) && (!this.isPlatformAt((x1 + this.scrollX) / this.tileSize, (y1 - step * slope / 10000 + this.scrollY) / this.tileSize) || (y1 - step * slope / 10000 + this.scrollY) % this.tileSize > 6));
            return true;
        }
        if (x1 >= x2 && y1 < y2) {
            do {
                ++step;
                if (--x1 <= x2) {
                    return false;
                }
            } while (this.tileTypes[this.stageMap[(x1 + this.scrollX) / this.tileSize][(y1 + step * slope / 10000 + this.scrollY) / this.tileSize]] != 1 && (this.tileTypes[this.stageMap[(x1 + this.scrollX) / this.tileSize][(y1 + step * slope / 10000 + this.scrollY) / this.tileSize]] != 4 || (y1 + step * slope / 10000 + this.scrollY) % this.tileSize > 5) && (!this.isPlatformAt((x1 + this.scrollX) / this.tileSize, (y1 + step * slope / 10000 + this.scrollY) / this.tileSize) || (y1 + step * slope / 10000 + this.scrollY) % this.tileSize > 6));
            return true;
        }
        do {
            ++step;
            if (--x1 <= x2) {
                return false;
            }
        } while (this.tileTypes[this.stageMap[(x1 + this.scrollX) / this.tileSize][(y1 - step * slope / 10000 + this.scrollY) / this.tileSize]] != 1 && (this.tileTypes[this.stageMap[(x1 + this.scrollX) / this.tileSize][(y1 - step * slope / 10000 + this.scrollY) / this.tileSize]] != 4 || (y1 - step * slope / 10000 + this.scrollY) % this.tileSize > 5) && (!this.isPlatformAt((x1 + this.scrollX) / this.tileSize, (y1 - step * slope / 10000 + this.scrollY) / this.tileSize) || (y1 - step * slope / 10000 + this.scrollY) % this.tileSize > 6));
        return true;
    }
    
    /**
     * Returns the screen x where a turret's beam in row - 1 ends: the face of the first type-1
     * tile in direction facing (0 left, otherwise right), or the screen edge.
     */
    private int findBeamEndX(byte col, final byte row, final byte facing) {
        if (facing == 0) {
            do {
                --col;
                // The walk stops at the left screen edge (0); a type-1 cell ends the beam at that
                // cell's right face.
                if (col * this.tileSize - this.scrollX < 0) {
                    return 0;
                }
            } while (this.tileTypes[this.stageMap[col][row - 1]] != 1);
            return (col + 1) * this.tileSize - this.scrollX;
        }
        do {
            ++col;
            if (col * this.tileSize - this.scrollX > this.screenW) {
                return this.screenW;
            }
        } while (this.tileTypes[this.stageMap[col][row - 1]] != 1);
        return col * this.tileSize - this.scrollX;
    }
    
    /**
     * True when the turret's beam along row - 1 reaches the hero before a type-1 tile or the
     * screen edge. The hero counts in the turret's row while standing, running or standing-aiming
     * (2, 7, 10-14), or, in most states, in row - 1.
     */
    private boolean canTurretReach(byte col, final byte row, final byte facing) {
        if (facing == 0) {
            do {
                --col;
                // The scan gives up at the screen edge or at a type-1 cell in the beam row.
                if (col * this.tileSize - this.scrollX <= 0) {
                    return false;
                }
                if (this.tileTypes[this.stageMap[col][row - 1]] == 1) {
                    return false;
                }
                if (col == this.playerCol && row == this.playerRow) {
                    if (this.playerState == 2 || this.playerState == 7) {
                        return true;
                    }
                    if (this.playerState == 10 || this.playerState == 11 || this.playerState == 12 || this.playerState == 13 || this.playerState == 14) {
                        return true;
                    }
                }
            } while (col != this.playerCol || row - 1 != this.playerRow || this.playerState == 6);
            return true;
        }
        do {
            ++col;
            if (col * this.tileSize - this.scrollX >= this.screenW) {
                return false;
            }
            if (this.tileTypes[this.stageMap[col][row - 1]] == 1) {
                return false;
            }
            if (col == this.playerCol && row == this.playerRow) {
                if (this.playerState == 2 || this.playerState == 7) {
                    return true;
                }
                if (this.playerState == 10 || this.playerState == 11 || this.playerState == 12 || this.playerState == 13 || this.playerState == 14) {
                    return true;
                }
            }
        } while (col != this.playerCol || row - 1 != this.playerRow || this.playerState == 6);
        return true;
    }
    
    /**
     * Traces the shot pixel by pixel in screen coordinates and stores its visible end in
     * bulletEndX/Y for drawAimLine. Returns -1 when nothing is hit or the hero is not in a firing
     * state, the enemy index when an enemy is hit, or -2 - j for mine j (mine 0 gives -2, mine 3
     * gives -5). Map lookups add scrollX/scrollY to reach world pixels.
     */
    private byte castProjectile() {
        if (this.playerState != 11 && this.playerState != 12 && this.playerState != 13 && this.playerState != 14 && this.playerState != 7) {
            if (this.playerState != 15 && this.playerState != 16 && this.playerState != 17 && this.playerState != 18 && this.playerState != 8) {
                return -1;
            }
            this.bulletX = this.playerX + 4;
            this.bulletY = this.playerY + 6;
        }
        else {
            this.bulletX = this.playerX + 4;
            this.bulletY = this.playerY - 2;
        }
        this.hasLine = true;
        int angle;
        // A plain shot from state 7 or 8 (fire without aiming) is level; the aiming states use
        // angle.
        if (this.playerState == 7 || this.playerState == 8) {
            angle = 0;
        }
        else {
            angle = this.angle;
        }
        int step = 0;
        if (this.facingDir == this.dirWest) {
            // The shot starts 4 px ahead, offset vertically by the aim, then advances one pixel
            // across per step while y follows angle / 100.
            this.bulletX -= 4;
            this.bulletY -= 4 * angle / 100;
            while (true) {
                ++step;
                // The trace ends at the screen edges; bulletEnd is then set from the last step
                // reached.
                if (this.bulletX - step <= 0 || this.bulletY - step * angle / 100 <= 0 || this.bulletY - step * angle / 100 >= this.screenH) {
                    break;
                }
                // This is the same blocking rule as isSightBlocked: type 1 anywhere, type 4 in its
                // top six rows, a platform cell in its top seven.
                if (this.tileTypes[this.stageMap[(this.bulletX - step + this.scrollX) / this.tileSize][(this.bulletY - step * angle / 100 + this.scrollY) / this.tileSize]] == 1 || (this.tileTypes[this.stageMap[(this.bulletX - step + this.scrollX) / this.tileSize][(this.bulletY - step * angle / 100 + this.scrollY) / this.tileSize]] == 4 && (this.bulletY - step * angle / 100 + this.scrollY) % this.tileSize <= 5) || (this.isPlatformAt((this.bulletX - step + this.scrollX) / this.tileSize, (this.bulletY - step * angle / 100 + this.scrollY) / this.tileSize) && (this.bulletY - step * angle / 100 + this.scrollY) % this.tileSize <= 6)) {
                    this.bulletEndX = this.bulletX - (step - 1);
                    this.bulletEndY = this.bulletY - (step - 1) * angle / 100;
                    return -1;
                }
                for (int i = 0; i < this.enemyCount; ++i) {
                    // Enemy hit box in screen pixels: 8 px wide from the enemy's x, and from 8 px
                    // above to 16 px below its y.
                    if (this.enemyState[i] != 9 && this.bulletX - step >= this.enemyX[i] - this.scrollX && this.bulletX - step <= this.enemyX[i] - this.scrollX + 8 && this.bulletY - step * angle / 100 >= this.enemyY[i] - this.scrollY - 8 && this.bulletY - step * angle / 100 <= this.enemyY[i] - this.scrollY + 16) {
                        this.bulletEndX = this.bulletX - (step - 1);
                        this.bulletEndY = this.bulletY - (step - 1) * angle / 100;
                        return (byte)i;
                    }
                }
                // An active mine (state 2) is hit only in the lower half of its cell, where y % 16
                // > 7.
                for (int j = 0; j < this.mineCount; ++j) {
                    if (this.mineState[j] == 2 && (this.bulletX - step + this.scrollX) / this.tileSize == this.mineCols[j] && (this.bulletY - step * angle / 100 + this.scrollY) / this.tileSize == this.mineRows[j] && (this.bulletY - step * angle / 100 + this.scrollY) % this.tileSize > 7) {
                        this.bulletEndX = this.bulletX - (step - 1);
                        this.bulletEndY = this.bulletY - (step - 1) * angle / 100;
                        return (byte)(-2 - j);
                    }
                }
            }
            this.bulletEndX = this.bulletX - (step - 1);
            this.bulletEndY = this.bulletY - (step - 1) * angle / 100;
            return -1;
        }
        // Right-facing trace, with the same starting offset and blocking rules as the left one.
        this.bulletX += 4;
        this.bulletY -= 4 * angle / 100;
        while (true) {
            ++step;
            if (this.bulletX + step >= this.screenW || this.bulletY - step * angle / 100 <= 0 || this.bulletY - step * angle / 100 >= this.screenH) {
                break;
            }
            if (this.tileTypes[this.stageMap[(this.bulletX + step + this.scrollX) / this.tileSize][(this.bulletY - step * angle / 100 + this.scrollY) / this.tileSize]] == 1 || (this.tileTypes[this.stageMap[(this.bulletX + step + this.scrollX) / this.tileSize][(this.bulletY - step * angle / 100 + this.scrollY) / this.tileSize]] == 4 && (this.bulletY - step * angle / 100 + this.scrollY) % this.tileSize <= 5) || (this.isPlatformAt((this.bulletX + step + this.scrollX) / this.tileSize, (this.bulletY - step * angle / 100 + this.scrollY) / this.tileSize) && (this.bulletY - step * angle / 100 + this.scrollY) % this.tileSize <= 6)) {
                this.bulletEndX = this.bulletX + (step - 1);
                this.bulletEndY = this.bulletY - (step - 1) * angle / 100;
                return -1;
            }
            for (int k = 0; k < this.enemyCount; ++k) {
                if (this.enemyState[k] != 9 && this.bulletX + step >= this.enemyX[k] - this.scrollX && this.bulletX + step <= this.enemyX[k] - this.scrollX + 8 && this.bulletY - step * angle / 100 >= this.enemyY[k] - this.scrollY - 8 && this.bulletY - step * angle / 100 <= this.enemyY[k] - this.scrollY + 16) {
                    this.bulletEndX = this.bulletX + (step - 1);
                    this.bulletEndY = this.bulletY - (step - 1) * angle / 100;
                    return (byte)k;
                }
            }
            // A mine hit is encoded as -2 - l so that it cannot be confused with -1 or an enemy
            // index.
            for (int l = 0; l < this.mineCount; ++l) {
                if (this.mineState[l] == 2 && (this.bulletX + step + this.scrollX) / this.tileSize == this.mineCols[l] && (this.bulletY - step * angle / 100 + this.scrollY) / this.tileSize == this.mineRows[l] && (this.bulletY - step * angle / 100 + this.scrollY) % this.tileSize > 7) {
                    this.bulletEndX = this.bulletX + (step - 1);
                    this.bulletEndY = this.bulletY - (step - 1) * angle / 100;
                    return (byte)(-2 - l);
                }
            }
        }
        this.bulletEndX = this.bulletX + (step - 1);
        this.bulletEndY = this.bulletY - (step - 1) * angle / 100;
        return -1;
    }
    
    /**
     * Returns 1, 0, 1, 0 and so on across calls; paint and drawHud share this counter.
     */
    private int nextBlink() {
        ++this.blinkFrame;
        if (this.blinkFrame > 1) {
            this.blinkFrame = 0;
        }
        return this.blinkFrame;
    }
    
    /**
     * Returns 1, 2, 0, 1, 2, 0 across calls.
     */
    private int nextRingFrame() {
        ++this.ringFrame;
        if (this.ringFrame > 2) {
            this.ringFrame = 0;
        }
        return this.ringFrame;
    }
    
    /**
     * Returns 1 to 9, then 0, across calls.
     */
    private int nextTick() {
        ++this.clockTick;
        if (this.clockTick > 9) {
            this.clockTick = 0;
        }
        return this.clockTick;
    }
    
    /**
     * A cell counts only when some platform's current world position is exactly that cell's
     * corner, so a platform between rows matches no cell.
     */
    private boolean isPlatformAt(final int col, final int row) {
        for (int i = 0; i < this.platformCount; ++i) {
            if (col * this.tileSize == this.platformX[i] && row * this.tileSize == this.platformY[i]) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Reads /stageData<stage>.bin. The fields in order are: columns and rows; the map row by row;
     * the hero's start column and row; two unused bytes. Then come the enemies (x, y, kind, facing,
     * left range, right range), the goal column and row, and the mines (column, row). After them
     * come the platforms (control column, control row, x column, top row, bottom row, direction),
     * the turrets (column, row, facing) and the checkpoints (column, row). Every value is one
     * signed byte, so counts and coordinates stay within 127. A read error is only logged; the
     * input state is still reset.
     */
    private void loadStage(final int stage) {
        try {
            // The resource name is /stageData followed by the stage number, for example
            // /stageData3.bin.
            final InputStream inputStream = this.getClass().getResourceAsStream("/stageData" + stage + ".bin");
            final DataInputStream dataInputStream = new DataInputStream(inputStream);
            this.stageCols=dataInputStream.readByte();
            this.stageRows=dataInputStream.readByte();
            this.stageMap=new byte[this.stageCols][this.stageRows];
            // The file stores the map row by row, while the grid is indexed [col][row].
            for (int i = 0; i < this.stageRows; ++i) {
                for (int col = 0; col < this.stageCols; ++col) {
                    this.stageMap[col][i] = dataInputStream.readByte();
                }
            }
            this.playerCol=dataInputStream.readByte();
            this.playerRow=dataInputStream.readByte();
            // On a restart after death the start cell is the saved one; either way the chosen
            // start then becomes the saved cell.
            if (this.resumeFlag) {
                this.playerCol = this.savedCol;
                this.playerRow = this.savedRow;
            }
            this.savedCol = this.playerCol;
            this.savedRow = this.playerRow;
            // The first view centres the hero and is clamped to the map. Start column 3 gives 3 -
            // 5 = -2, clamped to 0; start column 28 in a 30-column map gives 23, clamped to 30 -
            // 11 = 19.
            this.tileColOffset = (byte)(this.playerCol - this.tilesAcross / 2);
            this.tileRowOffset = (byte)(this.playerRow - this.tilesDown / 2);
            if (this.tileColOffset < 0) {
                this.tileColOffset=0;
            }
            else if (this.tileColOffset > this.stageCols - this.tilesAcross) {
                this.tileColOffset = (byte)(this.stageCols - this.tilesAcross);
            }
            if (this.tileRowOffset < 0) {
                this.tileRowOffset=0;
            }
            else if (this.tileRowOffset > this.stageRows - this.tilesDown) {
                this.tileRowOffset = (byte)(this.stageRows - this.tilesDown);
            }
            // The hero's screen position follows from the view: column 28 with offset 19 gives
            // playerX 144.
            this.playerX=(this.playerCol - this.tileColOffset) * this.tileSize;
            this.playerY=(this.playerRow - this.tileRowOffset) * this.tileSize;
            this.scrollX=this.tileColOffset * this.tileSize;
            this.scrollY=this.tileRowOffset * this.tileSize;
            this.subX=(byte)((this.playerX + this.scrollX) % this.tileSize);
            this.subY=(byte)((this.playerY + this.scrollY) % this.tileSize);
            this.pixelOffsetX=(byte)(this.scrollX % this.tileSize);
            this.pixelOffsetY=(byte)(this.scrollY % this.tileSize);
            // Resets the hero for a new or restarted stage: standing, facing right, three lives,
            // and no pending attack, choke or aim line.
            this.playerState=2;
            this.pendingAction=0;
            this.flinchRequest=0;
            this.facingDir=this.dirEast;
            this.life=3;
            this.attackPending=false;
            this.hitIndex=-1;
            this.chokedEnemy=-1;
            this.recentreScroll=false;
            this.strideHalf=0;
            this.climbHalf=0;
            this.hasLine=false;
            this.currentFrame=0;
            dataInputStream.readByte();
            dataInputStream.readByte();
            this.enemyCount=dataInputStream.readByte();
            this.enemyKind=new byte[this.enemyCount];
            this.enemyAlerted=false;
            this.enemyX=new int[this.enemyCount];
            this.enemyY=new int[this.enemyCount];
            this.enemyCol=new byte[this.enemyCount];
            this.enemyRow=new byte[this.enemyCount];
            this.enemySubX=new byte[this.enemyCount];
            this.enemySubY=new byte[this.enemyCount];
            this.enemyLeft=new byte[this.enemyCount];
            this.enemyRight=new byte[this.enemyCount];
            this.enemyState=new byte[this.enemyCount];
            this.enemyAction=new byte[this.enemyCount];
            this.enemyFacing=new byte[this.enemyCount];
            this.enemyAimSlope=new int[this.enemyCount];
            this.enemyFrame=new byte[this.enemyCount];
            this.enemyFrames=new byte[this.enemyCount][5];
            this.enemyDx=new byte[this.enemyCount][5];
            this.enemyDy=new byte[this.enemyCount][5];
            this.enemyFrameCount=new byte[this.enemyCount];
            for (int j = 0; j < this.enemyCount; ++j) {
                // Enemies start on whole cells, so their subX and subY begin at 0.
                this.enemyX[j] = dataInputStream.readByte() * this.tileSize;
                this.enemyY[j] = dataInputStream.readByte() * this.tileSize;
                this.enemyKind[j] = dataInputStream.readByte();
                this.enemyCol[j] = (byte)(this.enemyX[j] / this.tileSize);
                this.enemyRow[j] = (byte)(this.enemyY[j] / this.tileSize);
                this.enemySubX[j] = (byte)(this.enemyX[j] % this.tileSize);
                this.enemySubY[j] = (byte)(this.enemyY[j] % this.tileSize);
                this.enemyState[j] = 2;
                this.enemyAction[j] = 0;
                this.enemyFacing[j] = dataInputStream.readByte();
                this.enemyAimSlope[j] = 0;
                // Right-facing enemies start on frame 0, left-facing ones on the mirrored frame
                // 12.
                this.enemyFrame[j] = ((this.enemyFacing[j] == this.dirEast) ? (byte)0 : (byte)12);
                this.enemyLeft[j] = (byte)(this.enemyCol[j] - dataInputStream.readByte());
                this.enemyRight[j] = (byte)(this.enemyCol[j] + dataInputStream.readByte());
            }
            this.goalCol=dataInputStream.readByte();
            this.goalRow=dataInputStream.readByte();
            this.mineCount=dataInputStream.readByte();
            if (this.mineCount > 0) {
                this.mineCols=new byte[this.mineCount];
                this.mineRows=new byte[this.mineCount];
                this.mineState=new byte[this.mineCount];
                for (int k = 0; k < this.mineCount; ++k) {
                    this.mineCols[k] = dataInputStream.readByte();
                    this.mineRows[k] = dataInputStream.readByte();
                    this.mineState[k] = 2;
                }
            }
            this.platformCount=dataInputStream.readByte();
            if (this.platformCount > 0) {
                this.platformCols=new byte[this.platformCount];
                this.platformRows=new byte[this.platformCount];
                this.platformX=new int[this.platformCount];
                this.platformY=new int[this.platformCount];
                this.platformTop=new int[this.platformCount];
                this.platformBottom=new int[this.platformCount];
                this.platformDir=new byte[this.platformCount];
                for (int l = 0; l < this.platformCount; ++l) {
                    this.platformCols[l] = dataInputStream.readByte();
                    this.platformRows[l] = dataInputStream.readByte();
                    this.platformX[l] = dataInputStream.readByte() * this.tileSize;
                    // Track ends are stored as rows. Each is turned into the bottom edge of that
                    // row (row x 16 + 16), which is the height of the feet of a hero standing in
                    // it.
                    this.platformTop[l] = dataInputStream.readByte() * this.tileSize + this.tileSize;
                    this.platformBottom[l] = dataInputStream.readByte() * this.tileSize + this.tileSize;
                    this.platformDir[l] = dataInputStream.readByte();
                    // A platform starts at the end its direction moves away from: the top for 0,
                    // the bottom for 1.
                    if (this.platformDir[l] == 0) {
                        this.platformY[l] = this.platformTop[l];
                    }
                    else {
                        this.platformY[l] = this.platformBottom[l];
                    }
                }
            }
            this.turretCount=dataInputStream.readByte();
            if (this.turretCount > 0) {
                this.turretCols=new byte[this.turretCount];
                this.turretRows=new byte[this.turretCount];
                this.turretFacing=new byte[this.turretCount];
                this.turretTimer=new byte[this.turretCount];
                this.turretState=new byte[this.turretCount];
                for (int turret = 0; turret < this.turretCount; ++turret) {
                    this.turretCols[turret] = dataInputStream.readByte();
                    this.turretRows[turret] = dataInputStream.readByte();
                    this.turretFacing[turret] = dataInputStream.readByte();
                    this.turretTimer[turret] = 0;
                    this.turretState[turret] = 0;
                }
            }
            this.checkpointCount=dataInputStream.readByte();
            if (this.checkpointCount > 0) {
                this.checkpointCols=new byte[this.checkpointCount];
                this.checkpointRows=new byte[this.checkpointCount];
                for (int index = 0; index < this.checkpointCount; ++index) {
                    this.checkpointCols[index] = dataInputStream.readByte();
                    this.checkpointRows[index] = dataInputStream.readByte();
                }
            }
            inputStream.close();
        }
        catch (Exception ex) {
            System.out.println("read stageData Error " + ex);
        }
        // These input resets run even when reading failed, so play starts with no held or queued
        // key.
        this.moveCommand=-1;
        this.pendingKey=-1;
        this.inputPhase=true;
        this.keyReleasedFlag=false;
        this.holdingKey=false;
        this.stepCount=0;
    }
    
    /**
     * Tile types and images are shared by groups of three stages, chosen by stageNo / 3 (stages
     * 0-2, 3-5, 6-7); stage is not read. Both tables are 1-based and index 0 stays unset, matching
     * map value 0 as empty.
     */
    private void loadTiles(final int stage) {
        try {
            final InputStream resourceAsStream = this.getClass().getResourceAsStream("/mapStatus" + this.stageNo / 3 + ".bin");
            final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
            // The first byte is the number of entries; entries fill indices 1 to count.
            final byte count = dataInputStream.readByte();
            this.tileTypes=new byte[count + 1];
            for (int i = 1; i < count + 1; ++i) {
                this.tileTypes[i] = dataInputStream.readByte();
            }
            resourceAsStream.close();
        }
        catch (Exception ex) {
            System.out.println("read mapStatus Error " + ex);
        }
        try {
            final InputStream resourceAsStream = this.getClass().getResourceAsStream("/map" + this.stageNo / 3 + ".mpng");
            final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
            final byte count = dataInputStream.readByte();
            this.mapImages=new Image[count + 1];
            for (int j = 1; j < count + 1; ++j) {
                // Each image is preceded by its byte length as two bytes, low byte first: bytes 52
                // and 2 give 52 + 2 x 256 = 564.
                final int length = dataInputStream.readUnsignedByte() + ((dataInputStream.readUnsignedByte() & 0xFF) << 8);
                final byte[] bytes = new byte[length];
                dataInputStream.read(bytes);
                this.mapImages[j]=Image.createImage(bytes, 0, length);
            }
            resourceAsStream.close();
        }
        catch (Exception ex) {
            System.out.println("create mapImage Error " + ex);
        }
    }
    
    /**
     * Loads every image that does not depend on the stage while a progress bar fills. The bar is
     * an 80 x 12 box at y 150 under the loading text (载入中), filled 13, 26, 39, 52, 65 and 78 px as
     * each group finishes.
     */
    private void loadImages() {
        this.bufferGraphics.setColor(0, 255, 0);
        this.bufferGraphics.fillRect((this.screenW - 80) / 2, 150, 80, 12);
        this.bufferGraphics.setColor(255, 0, 0);
        this.bufferGraphics.drawString("载入中", (this.screenW - 51) / 2, 130, 0);
        this.bufferGraphics.fillRect((this.screenW - 80) / 2 + 1, 151, 13, 10);
        this.repaint();
        this.serviceRepaints();
        try {
            final InputStream resourceAsStream = this.getClass().getResourceAsStream("/hero.mpng");
            final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
            final byte count = dataInputStream.readByte();
            this.heroImages=new Image[count];
            for (int i = 0; i < count; ++i) {
                final int length = dataInputStream.readUnsignedByte() + ((dataInputStream.readUnsignedByte() & 0xFF) << 8);
                final byte[] bytes = new byte[length];
                dataInputStream.read(bytes);
                this.heroImages[i]=Image.createImage(bytes, 0, length);
            }
            resourceAsStream.close();
        }
        catch (Exception ex) {
            System.out.println("create heroImage Error " + ex);
        }
        this.bufferGraphics.fillRect((this.screenW - 80) / 2 + 1, 151, 26, 10);
        this.repaint();
        this.serviceRepaints();
        // heroOffsets has 121 entries, one per frame id 0-120, including the mirrored ids.
        this.heroOffsets=new byte[][] { { -2, -8 }, { -2, -8 }, { -2, -8 }, { -2, -8 }, { -2, -8 }, { -2, -8 }, { -3, 0 }, { -2, -6 }, { -5, -8 }, { -4, -8 }, { -3, -8 }, { -5, -8 }, { -4, -7 }, { -3, -8 }, { -3, -7 }, { -5, -7 }, { -2, -8 }, { -3, -13 }, { -4, 0 }, { -6, -6 }, { -2, -6 }, { -6, 0 }, { -5, -9 }, { -4, 0 }, { 0, 0 }, { -2, -8 }, { -6, -2 }, { -5, 6 }, { -2, -6 }, { -4, 0 }, { -5, 0 }, { -2, -8 }, { -2, -8 }, { 1, 0 }, { 1, 0 }, { 1, 0 }, { 1, 0 }, { 1, 0 }, { 1, 0 }, { 1, 0 }, { 1, 0 }, { 1, 3 }, { 1, 8 }, { 1, 8 }, { 1, 3 }, { 3, -8 }, { 6, -8 }, { -2, -8 }, { 1, 1 }, { 0, 4 }, { -2, 11 }, { 0, -7 }, { -3, -9 }, { -1, -8 }, { -2, -15 }, { -2, -14 }, { -3, -15 }, { -4, -15 }, { -1, -8 }, { 0, -8 }, { -1, -8 }, { -2, -1 }, { 0, 0 }, { -2, -1 }, { 0, 0 }, { 0, 0 }, { 0, 0 }, { -2, -8 }, { -2, -8 }, { -2, -8 }, { -2, -8 }, { -2, -8 }, { -2, -8 }, { -3, 0 }, { -2, -6 }, { -5, -8 }, { -4, -8 }, { -3, -8 }, { -5, -8 }, { -4, -7 }, { -3, -8 }, { -3, -7 }, { -5, -7 }, { -2, -8 }, { -3, -13 }, { -4, 0 }, { -6, -6 }, { -2, -6 }, { -8, 0 }, { -5, -9 }, { -4, 0 }, { 0, 0 }, { -2, -8 }, { 2, -2 }, { -5, 6 }, { -2, -6 }, { -4, 0 }, { -5, 0 }, { -2, -8 }, { -2, -8 }, { 1, 3 }, { 1, 8 }, { 1, 8 }, { 1, 3 }, { -2, -8 }, { 1, 1 }, { 0, 4 }, { -2, 11 }, { 0, -7 }, { -3, -9 }, { -1, -8 }, { -2, -15 }, { -2, -14 }, { -3, -15 }, { -4, -15 }, { -10, -8 }, { -6, -8 }, { -10, -8 }, { -10, -1 }, { -6, 0 }, { -10, -1 } };
        try {
            final InputStream resourceAsStream = this.getClass().getResourceAsStream("/enemy.mpng");
            final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
            final byte count = dataInputStream.readByte();
            this.enemyImages=new Image[count];
            for (int j = 0; j < count; ++j) {
                final int length = dataInputStream.readUnsignedByte() + ((dataInputStream.readUnsignedByte() & 0xFF) << 8);
                final byte[] bytes = new byte[length];
                dataInputStream.read(bytes);
                this.enemyImages[j]=Image.createImage(bytes, 0, length);
            }
            resourceAsStream.close();
        }
        catch (Exception ex) {
            System.out.println("create enemyImage Error " + ex);
        }
        this.bufferGraphics.fillRect((this.screenW - 80) / 2 + 1, 151, 39, 10);
        this.repaint();
        this.serviceRepaints();
        // Only 12 enemy offsets are stored; mirrored frames 12-23 use entry id - 12.
        this.enemyOffsets=new byte[][] { { -2, -9 }, { -2, -9 }, { -2, -9 }, { -2, -9 }, { 0, -8 }, { 0, -6 }, { 0, -6 }, { 0, -2 }, { 0, 8 }, { 0, -9 }, { 0, -9 }, { 0, -10 } };
        try {
            final InputStream resourceAsStream = this.getClass().getResourceAsStream("/fire.mpng");
            final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
            final byte count = dataInputStream.readByte();
            this.fireImages=new Image[count];
            for (int k = 0; k < count; ++k) {
                final int length = dataInputStream.readUnsignedByte() + ((dataInputStream.readUnsignedByte() & 0xFF) << 8);
                final byte[] bytes = new byte[length];
                dataInputStream.read(bytes);
                this.fireImages[k]=Image.createImage(bytes, 0, length);
            }
            resourceAsStream.close();
        }
        catch (Exception ex) {
            System.out.println("create fireImage Error " + ex);
        }
        this.bufferGraphics.fillRect((this.screenW - 80) / 2 + 1, 151, 52, 10);
        this.repaint();
        this.serviceRepaints();
        try {
            final InputStream resourceAsStream = this.getClass().getResourceAsStream("/other.mpng");
            final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
            final byte count = dataInputStream.readByte();
            for (int l = 0; l < count; ++l) {
                final int length = dataInputStream.readUnsignedByte() + ((dataInputStream.readUnsignedByte() & 0xFF) << 8);
                final byte[] bytes = new byte[length];
                dataInputStream.read(bytes);
                // other.mpng entries are assigned by position: 0-1 alertIcons, 2 turretImage, 3
                // platformImage, 4 alertMarkImage, 5-7 mineImages, 8-9 ringImages, 10 controlImage.
                switch (l) {
                    case 0: {
                        this.alertIcons[0]=Image.createImage(bytes, 0, length);
                        break;
                    }
                    case 1: {
                        this.alertIcons[1]=Image.createImage(bytes, 0, length);
                        break;
                    }
                    case 2: {
                        this.turretImage=Image.createImage(bytes, 0, length);
                        break;
                    }
                    case 3: {
                        this.platformImage=Image.createImage(bytes, 0, length);
                        break;
                    }
                    case 4: {
                        this.alertMarkImage=Image.createImage(bytes, 0, length);
                        break;
                    }
                    case 5: {
                        this.mineImages[0]=Image.createImage(bytes, 0, length);
                        break;
                    }
                    case 6: {
                        this.mineImages[1]=Image.createImage(bytes, 0, length);
                        break;
                    }
                    case 7: {
                        this.mineImages[2]=Image.createImage(bytes, 0, length);
                        break;
                    }
                    case 8: {
                        this.ringImages[0]=Image.createImage(bytes, 0, length);
                        break;
                    }
                    case 9: {
                        this.ringImages[1]=Image.createImage(bytes, 0, length);
                        break;
                    }
                    case 10: {
                        this.controlImage=Image.createImage(bytes, 0, length);
                        break;
                    }
                }
                // The three menu pictures are loaded inside this loop, one on each of its first
                // three passes.
                if (l < 3) {
                    this.menuIcons[l]=Image.createImage("/menu" + l + ".png");
                }
            }
            resourceAsStream.close();
        }
        catch (Exception ex) {
            System.out.println("create ring/eMark/sleepImage Error " + ex);
        }
        this.bufferGraphics.fillRect((this.screenW - 80) / 2 + 1, 151, 65, 10);
        this.repaint();
        this.serviceRepaints();
        try {
            final InputStream resourceAsStream = this.getClass().getResourceAsStream("/bg.mpng");
            final DataInputStream dataInputStream = new DataInputStream(resourceAsStream);
            final byte count = dataInputStream.readByte();
            this.bgImages=new Image[count + 1];
            for (int i = 1; i < count + 1; ++i) {
                final int length = dataInputStream.readUnsignedByte() + ((dataInputStream.readUnsignedByte() & 0xFF) << 8);
                final byte[] bytes = new byte[length];
                dataInputStream.read(bytes);
                this.bgImages[i]=Image.createImage(bytes, 0, length);
            }
            // The backdrop grid follows the images: 13 rows of 11 bytes, stored row by row.
            this.bgMap=new byte[11][13];
            for (int row = 0; row < 13; ++row) {
                for (int col = 0; col < 11; ++col) {
                    this.bgMap[col][row] = dataInputStream.readByte();
                }
            }
            resourceAsStream.close();
            this.endImage=Image.createImage("/end.png");
        }
        catch (Exception ex) {
            System.out.println("create bgImage Error " + ex);
        }
        this.bufferGraphics.fillRect((this.screenW - 80) / 2 + 1, 151, 78, 10);
        this.repaint();
        this.serviceRepaints();
    }
    
    /**
     * Two splash animations drawn into the buffer at 20 ms per frame. First the slogan image is
     * revealed 5 px wider on each of 24 frames, then the logo slides in from the right 7 px per
     * frame over 19 frames. The clip is reset after each draw so later drawing is not cut off.
     */
    private void showLogo() {
        try {
            Image sloganImage = Image.createImage("/slogan.png");
            Image monternetImage = Image.createImage("/monternet.png");
            Image logoImage = Image.createImage("/logo.png");
            Image boxImage = Image.createImage("/bbox50.png");
            for (int i = 1; i <= 24; ++i) {
                this.bufferGraphics.setColor(255, 255, 255);
                this.bufferGraphics.fillRect(0, 0, this.screenW, this.screenH);
                this.bufferGraphics.drawImage(monternetImage, (this.screenW - 120) / 2, (this.screenH - 72 - 20 - 20) / 2, 0);
                this.bufferGraphics.setClip((this.screenW - 120) / 2, (this.screenH - 72 - 20 - 20) / 2 + 72 + 20, i * 5, 20);
                this.bufferGraphics.drawImage(sloganImage, (this.screenW - 120) / 2, (this.screenH - 72 - 20 - 20) / 2 + 72 + 20, 0);
                this.bufferGraphics.setClip(0, 0, this.screenW, this.screenH);
                this.repaint();
                this.serviceRepaints();
                Thread.sleep(20L);
            }
            for (int j = 1; j <= 19; ++j) {
                this.bufferGraphics.setColor(255, 255, 255);
                this.bufferGraphics.fillRect(0, 0, this.screenW, this.screenH);
                this.bufferGraphics.drawImage(boxImage, 4, 18, 0);
                this.bufferGraphics.setClip(this.screenW - j * 7 - 18, 90, j * 7 + 18, 27);
                this.bufferGraphics.drawImage(logoImage, this.screenW - j * 7 - 18, 90, 0);
                this.bufferGraphics.setClip(0, 0, this.screenW, this.screenH);
                this.repaint();
                this.serviceRepaints();
                Thread.sleep(20L);
            }
            // The references are dropped so the splash images can be collected.
            sloganImage = null;
            monternetImage = null;
            logoImage = null;
            boxImage = null;
        }
        catch (Exception ex) {
            System.out.println("show logo Error");
        }
    }
    
    /**
     * Stores progress as one record (id 1) holding a single byte, stageNo, in the record store
     * "action".
     */
    private void writeSave() {
        try {
            this.recordStore = RecordStore.openRecordStore("action", true);
            byte[] record;
            try {
                final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
                dataOutputStream.writeByte(this.stageNo);
                record = byteArrayOutputStream.toByteArray();
                dataOutputStream.close();
            }
            catch (IOException ex) {
                throw new RecordStoreException();
            }
            // addRecord creates record 1 on first use; setRecord then writes it in every case.
            if (this.recordStore.getNumRecords() == 0) {
                this.recordStore.addRecord(record, 0, 1);
            }
            this.recordStore.setRecord(1, record, 0, 1);
            this.recordStore.closeRecordStore();
        }
        catch (RecordStoreException ex) {
            System.out.println("writeStore Error");
        }
    }
    
    /**
     * Reads that byte into stageNo. With no record, or when reading fails, stageNo keeps its
     * current value.
     */
    private void readSave() {
        try {
            this.recordStore = RecordStore.openRecordStore("action", true);
            if (this.recordStore.getNumRecords() == 0) {
                this.recordStore.closeRecordStore();
                return;
            }
            try {
                final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(this.recordStore.getRecord(1)));
                this.stageNo=dataInputStream.readByte();
                dataInputStream.close();
            }
            catch (IOException ex) {}
            this.recordStore.closeRecordStore();
        }
        catch (RecordStoreException ex) {
            System.out.println("readStore Error");
        }
    }
    
    /**
     * True when the store already holds a record; opening it creates the store if needed, and any
     * error counts as no save.
     */
    private boolean hasSave() {
        boolean found = false;
        try {
            this.recordStore = RecordStore.openRecordStore("action", true);
            if (this.recordStore.getNumRecords() != 0) {
                found = true;
            }
            this.recordStore.closeRecordStore();
        }
        catch (RecordStoreException ex) {}
        return found;
    }
    
    /**
     * Acts as a left soft key press during play, so play pauses into the in-game menu. On other
     * screens, where that key would take the highlighted entry, and once exiting is set, it does
     * nothing.
     */
    protected void hideNotify() {
        if (!this.exiting && this.screenState == 3) {
            this.keyPressed(-6);
        }
    }
    
    /**
     * Enemy thread: while play is running it performs one decide-and-animate tick, then waits 200
     * ms. An exception only skips that tick.
     */
    private class EnemyUpdater implements Runnable
    {
        public void run() {
            while (true) {
                if (GameCanvas.this.gameRunning) {
                    try {
                        GameCanvas.this.decideEnemyMoves();
                        GameCanvas.this.playEnemyMoves();
                    }
                    catch (Exception ex) {
                        System.out.println("Error in enemy Thread! " + ex);
                    }
                }
                System.gc();
                Thread.yield();
                try {
                    Thread.sleep(200L);
                }
                catch (Exception ex) {}
            }
        }
    }
}
