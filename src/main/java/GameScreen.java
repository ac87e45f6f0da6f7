/*
 * Runs a full-screen game canvas that owns the frame loop, the screen-state machine and the
 * screens around actual play: loading splash, intro picture, language list, main menu, help text,
 * high-score table and name entry. The constructor starts a thread whose run method loads
 * resources and then loops: update takes at most one buffered key and routes it to the handler of
 * the current screenState, GameLogic.tick advances play, and paint draws that state into the
 * off-screen buffer and flushes it. All state lives in static fields shared by the event callbacks
 * and that thread, with busy, painting and lastKey coordinating them. changeScreen is the only
 * method that assigns screenState, and codes it does not handle itself go to GameLogic. Language,
 * sound, name and GameLogic state persist in the record "Cfg".
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

public final class GameScreen extends GameCanvas implements Runnable, CommandListener{
    /**
     * Graphics of the paint pass in progress; paint copies cachedGraphics into it before any
     * drawing method runs.
     */
    private static Graphics graphics;
    /**
     * Receives destroyApp once the frame loop in run has ended.
     */
    public static Init midlet;
    /**
     * The single canvas, set in the constructor; static methods use it to repaint, flush and fetch
     * graphics.
     */
    private static GameScreen instance;
    public static Thread gameThread;
    public static Font font;
    public static Font smallFont;
    public static KeyInput keyInput;
    public static ScoreTable highScores;
    public static Menu menu;
    public static SoundPlayer player;
    public static LocalizedStrings textBank;
    private static Image cornerImage;
    /**
     * Filled by drawAbout from the help string plus fixed text, scrolled by handleAboutKey.
     */
    public static ScrollingText aboutBox = new ScrollingText();
    public Display display;
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Minimum milliseconds per loop iteration: 80 outside play, GameLogic.gameDelay while
     * screenState is 2.
     */
    private static int frameDelay = 80;
    /**
     * Percentage for the splash loading bar, kept in 0..100 and only raised by setProgress.
     */
    private static int loadProgress;
    /**
     * Colours cycled by indexes taken modulo its 16 entries; the values climb to a peak and fall
     * back, so stepping through them gives a pulsing effect.
     */
    public final static int[] palette = {2105376,4210752,6316128,8421504,10526880,12632256,14737632,15790320,16777215,15790320,14737632,12632256,10526880,8421504,6316128,4210752};
    /**
     * Index into LocalizedStrings.getNames(), used both as the highlighted row of the language
     * list and as the saved choice.
     */
    public static int selectedIndex;
    /**
     * Scroll offset last painted in drawAbout; -1 makes the next frame repaint the text.
     */
    private static int lastAboutOffset = -1;
    /**
     * Alternates 0 and 1 so drawAbout spends one frame on a waiting label before it builds the
     * text.
     */
    private static int loadingPhase;
    /**
     * Screen-state codes of the main menu, set by loadMenu; negative entries are separators that
     * neither draw nor take the cursor.
     */
    public static byte[] menuItems;
    /**
     * Level handed to GameLogic.startLevel each time play starts fresh.
     */
    public static int pendingState = 3;
    /**
     * Source id from registerSource; -1 until loadResources has registered the title tune.
     */
    private static int titleMusic = -1;
    public static Image background;
    public static int backgroundX;
    public static int backgroundY;
    /**
     * Position in menuItems, not a row number, of the highlighted entry; index 2 holds code 2, the
     * start entry.
     */
    public static int cursor = 2;
    /**
     * Copy of cursor taken when the menu hands over to a GameLogic state, restored on return from
     * a state above 50.
     */
    public static int savedCursor;
    /**
     * Label shown in the colour-cycling highlight of the language list; after a sound toggle it
     * holds the refreshed menu label.
     */
    private static String selectedText;
    private static int introDone;
    private static String okLabel;
    private static String cancelLabel;
    /**
     * Current screen code. Handled here: 0 splash, 1 menu, 2 play, 3 help, 5 exit, 11 intro, 12
     * language list, 40 scores, 41 name entry; others are drawn and updated by GameLogic.
     */
    private static int screenState = 0;
    /**
     * Set to 1 as the last step of loadResources; from then on system paints only show the buffer
     * and splash keys can advance.
     */
    private static int initialized;
    /**
     * 1 while paint is drawing into the buffer; update and further paint calls stay out meanwhile.
     */
    private static int painting;
    public static int paused;
    public static int soundOff;
    /**
     * Track last started by playMusic; -2 after stopMusic so any track, including the same one,
     * starts again.
     */
    private static int lastMusic;
    private static int vibrationOn;
    /**
     * 1 while a game can be resumed; decides whether menu code 4 is shown and which label it gets.
     */
    public static int hasSave;
    /**
     * 1 once a "Cfg" record has been read or written; without it the language list is offered at
     * start.
     */
    private static int hasConfig;
    /**
     * 1 makes drawAbout rebuild its text; set by changeScreen and sizeChanged.
     */
    private static int redrawRequested = 1;
    /**
     * handleListKey sets both flags so that drawList first shows a waiting label, then on the next
     * call applies the language.
     */
    private static int showListRequest;
    private static int submitRequest;
    /**
     * Ends the loop in run, which then stops music, saves config and destroys the app.
     */
    private static int exitRequested;
    /**
     * Set when pauseGame runs during a paint; drawFrame then calls GameLogic.suspendGame after
     * drawing instead.
     */
    private static int pendingSuspend;
    private static int musicSlot = -1;
    /**
     * True until run has measured the screen and while update handles a key; paint draws nothing
     * while it is set.
     */
    public static boolean busy = true;
    /**
     * Requests a full redraw; drawing methods clear it and otherwise repaint only the parts that
     * change.
     */
    public static boolean needsRepaint = true;
    /**
     * Off-screen Graphics of the GameCanvas, fetched once and reused by every frame.
     */
    private static Graphics cachedGraphics;
    private static int titleX;
    private static int titleY;
    private static int colorIndex;
    private static int listWidth;
    private static int listHeight;
    /**
     * Vertical offset of the score list inside its viewport; starts at the viewport height so the
     * list enters from below.
     */
    private static int scrollY = -1;
    /**
     * Direction of the score scroll: 0 moves the list up, 1 moves it down.
     */
    private static int scrollDir;
    private static int lineHeight;
    private static int listX;
    private static int viewTop;
    private static int listAreaHeight;
    private static int lineLength;
    private static int scoreColumnWidth;
    private static int infoRequested;
    private static int saveRequested;
    /**
     * Zero-based row of the score just entered, drawn with a tint in the table; -1 marks none.
     */
    private static int newScoreRow = -1;
    private static int scoreLabelX;
    private static int rankLabelX;
    private static int line1Y;
    private static int line2Y;
    private static long startTime;
    private static Image logo;
    private static Image loadingBar;
    private static Image introImage;
    /**
     * Time the intro picture appeared; 0 means its timer has not started.
     */
    private static long introStart;
    public static int scoresMusic = -1;
    private static Font boldFont;
    private static Image menuBackground;
    private static String scoresTitle;
    private static StringBuffer[] scoreLines;
    private static int newScore;
    private static int editPos;
    private static String charset;
    private static String scoreLabel;
    private static String rankLabel;
    /**
     * Five-character name, persisted in "Cfg" and used to prefill name entry.
     */
    private static String playerName = "PLAYR";
    private static Font nameFont;
    /**
     * Position in charset of the letter at editPos, so Up and Down step from the letter shown.
     */
    private static int letterIdx;
    private static int charWidth;
    private static int charHeight;
    private static int charGap;
    private static int nameX;
    private static int nameY;
    /**
     * The five letters being edited; their count fixes the name length used throughout name entry.
     */
    private static char[] nameChars;
    private static int cursorWidth;
    /**
     * Distance of the bobbing arrows from the edited letter, cycling each frame.
     */
    private static int cursorAnim;
    private static int lastSelected;
    private static int listTop;
    /**
     * Vertical gap between language rows; -1 makes drawList compute it once.
     */
    private static int lineGap = -1;
    private static int colorPhase;
    public static int musicRequested;
    public static Command okCommand;
    public static Command backCommand;
    private static int okWidth;
    private static int cancelWidth;
    /**
     * Pixels the corner image has slid out; -1 after it is fully gone, which hides it until
     * changeScreen resets this to 0.
     */
    private static int idleTicks;
    public static Image titleImage;
    public static int menuCount;
    private static int spaceWidth;
    private static int lineH;
    /**
     * Time of the first key in play, scores or help; 0 means the slide-out timer has not started.
     */
    private static long idleStart;
    private static Image slideImage;
    /**
     * Width of one scroller character; loadMenu and measureArrows set it for the characters their
     * screen uses.
     */
    private static int arrowWidth;
    private static int scrollOffset = 0;
    private static int textX;
    /**
     * Colour position shared by every drawScroller call, advanced by one per call.
     */
    private static int sweepPos;
	
    /**
     * Builds the canvas, shows it at once, loads the splash images and starts the frame thread
     * last, after instance is set for it to use. super(false) keeps key events flowing to
     * keyPressed.
     */
    public GameScreen(Init app, Display targetDisplay) {
        super(false);                
        setFullScreenMode(true);
        GraphicsHelper.setCanvas(this);
        midlet = app;
        display = targetDisplay;
        display.setCurrent(this);
                
        logo = GraphicsHelper.loadImage("/de1.png");
        loadingBar = GraphicsHelper.loadImage("/de2.png");
        cornerImage = GraphicsHelper.loadImage("/xb.png");
        nameChars = new char[5];
        instance = this;
        System.gc();
        gameThread = new Thread(this);
        gameThread.start();
    }
	
    /**
     * Called when the canvas is hidden: a running game is paused, held keys are cleared so none
     * stay stuck, and music stops.
     */
    public final void hideNotify() {
		
        needsRepaint = true;
		
        // pauseGame also moves to the menu, so the player returns to a paused game.
        if(screenState == 2 && paused == 0) {
            pauseGame();
        }
				
        if(keyInput != null)
            KeyInput.keyState = 0;
		
        stopMusic();
		
    }
	
    /**
     * Called when the canvas becomes visible again: a full redraw is forced and musicRequested
     * lets the current screen restart its tune.
     */
    public final void showNotify() {
		
        needsRepaint = true;
		
        // A game still marked as running here is paused and sent to the menu as well.
        if(screenState == 2) {
            pauseGame();
        }
				
        musicRequested = 1;
        if(keyInput != null)
            KeyInput.keyState = 0;
		
    }
	
    public final void paint(Graphics graphics){
		
        // flushGraphics() hands the screen in, and once loaded the game thread draws every frame: show the off-screen buffer
        if((painting == 1 || initialized == 1) && graphics != cachedGraphics) {
            super.paint(graphics);
            return;
        }

        // State 5 sets exitRequested during paint; later paints only clear painting so update is
        // not held back.
        if(exitRequested == 1) {
            painting = 0;
            return;
        }

        // Skips drawing while another pass runs or while a key is being handled, so no
        // half-changed state reaches the screen.
        if(painting == 1 || busy) {
            return;
        }
		
        painting = 1;
		
        if(cachedGraphics == null)
            cachedGraphics = getGraphics();
		
        GameScreen.graphics = cachedGraphics;
		
        if(font != null)
            GraphicsHelper.setFont(GameScreen.graphics, font);
		
        // Drawing methods narrow the clip for partial redraws, so each frame starts from the full
        // screen.
        GameScreen.graphics.setClip(0, 0, screenWidth, screenHeight);

	
        switch(screenState) {
            case 41:
                drawNameEntry(GameScreen.graphics);
                break;
             case 40:
                drawScores(GameScreen.graphics);
                break;
            case 3:
                drawAbout(GameScreen.graphics);
                break;

            // Exit screen: blanks the buffer on a full redraw and sets exitRequested so the loop
            // in run ends.
            case 5:
                 {
                         if(needsRepaint) {
                                 GraphicsHelper.setColor(GameScreen.graphics, 0);
                                 GraphicsHelper.fillRect(GameScreen.graphics, 0, 0, screenWidth, screenHeight);
                         }

                         exitRequested = 1;
                         return;
                 }

             case 0:
                 drawSplash(GameScreen.graphics);
                 break;

             case 11:
                 drawIntro(GameScreen.graphics);
                 break;


             case 2:
                  {
                         if(paused == 0)
                                 drawFrame(GameScreen.graphics);

                      break;
                  }

             case 12:
                 drawList(GameScreen.graphics);
                 break;
				
             // Main menu: plays the title tune once per request unless muted, then draws the menu
             // and the title image on top of it.
             case 1:
                 {
                         if(musicRequested == 1 && soundOff == 0) {
                                 musicRequested = 0;
                                 playMusic(titleMusic, 0);
                                 needsRepaint = true;
                         }

                         // The menu area starts 20 pixels below the title image and is half the
                         // screen tall; the last two numbers are the normal and highlighted text
                         // colours.
                         drawMenu(GameScreen.graphics, menuItems, 0, titleImage.getHeight() + 20, screenWidth, screenHeight / 2, 11382110, 15724463);
                         // Title image centred horizontally at y=3; width 0 makes drawButton use
                         // the screen width.
                         drawButton(GameScreen.graphics, 0, 3, 0, 0, titleImage, 0, 0, 0, 0, null, 0);
                         break;
                 }

             default: {
                 GameLogic.drawState(GameScreen.graphics, screenState);
             }
        }
		
        // Only reached after a drawing case, so an early return above shows nothing new this
        // frame.
        flushGraphics();
		
        painting = 0;
		
        return;
		
    }
	
    public final void keyPressed(int keyCode){
		
        if(keyInput != null)
            KeyInput.pressKey(keyCode);
		
        // Only the latest non-zero key is kept; update consumes it once per frame, so several
        // presses within one frame collapse to the last.
        if(keyCode != 0)
            lastKey = keyCode;
    }
	
    public final void keyReleased(int keyCode){
	
        if(keyInput != null)
            KeyInput.releaseKey(keyCode);
		
    }
	
    public final void commandAction(Command command, Displayable displayable){
		
        // Maps the two commands onto the soft-key codes so they follow the same path as physical
        // keys.
        if(okCommand != null && okCommand.getLabel() == command.getLabel()) {
            instance.keyPressed(KeyInput.getLeftSoftKeyCode());
            return;
        }
		
        if(backCommand != null && backCommand.getLabel() == command.getLabel()) {
            instance.keyPressed(KeyInput.getRightSoftKeyCode());
        }
		
    }
	
    /**
     * Hands the new size to GameLogic as well and forces a full rebuild, including the help text
     * layout.
     */
    public final void sizeChanged(int width, int height){
        
        GameLogic.setScreenSize(width, height);
        
        screenWidth = width;
        screenHeight = height;
		
        needsRepaint = true;
        redrawRequested = 1;
		
    }
	
    /**
     * Body of the frame thread: prepares the buffer, measures the screen, loads resources while
     * the splash shows progress, then runs frames until exitRequested is set.
     */
    public final void run() {
		
        pendingSuspend = 0;
        if(cachedGraphics == null)
            cachedGraphics = getGraphics();
		
        // Serves any pending system paint before the size is read; paint returns early because
        // busy is still true.
        repaint();
        serviceRepaints();
				
        screenWidth = getWidth();
        screenHeight = getHeight();
        GameLogic.setScreenSize(screenWidth, screenHeight);

        // Lifting busy here lets the repaints requested by setProgress draw the splash during
        // loading, since initialized is still 0.
        busy = false;
				
        loadResources();
        
        long frameStart;

        // Each frame handles input, advances play only when running and unpaused, draws, then
        // sleeps the rest of frameDelay; e.g. with 80 ms and 30 ms of work it sleeps 50 ms, and
        // work over 80 ms gives no sleep.
        while(exitRequested == 0) {
            frameStart = System.currentTimeMillis();
            update();
            if(screenState == 2 && paused == 0)
                GameLogic.tick();

            paint(cachedGraphics);
			
            long elapsed;
            if((elapsed = System.currentTimeMillis() - frameStart) < frameDelay) {
				
                try {
                    Thread.sleep(frameDelay - elapsed);
                } catch(Exception e) {}
            }	
			
        }

        // After the loop the config is saved once more so the latest settings persist.
        stopMusic();
        saveConfig();
        midlet.destroyApp(false);
    }
	
	
    /**
     * Handles at most one buffered key per frame, only when no paint is in progress and busy is
     * clear, by routing it to the handler of screenState.
     */
    private static void update()
    {

        if(lastKey != 0 && painting != 1 && !busy) {
            if(keyInput == null)
                return;
							
            // The key is cleared before handling, so a key pressed meanwhile waits for the next
            // frame.
            int key = lastKey;
            lastKey = 0;
            // busy holds paint off while handlers change state.
            busy = true;

            int stateResult = -1;

            // The first key in play, scores or help starts the timer after which drawSlide moves
            // the corner image out.
            if((screenState == 2 || screenState == 40 || screenState == 3) && idleStart == 0L)
                idleStart = System.currentTimeMillis();
			

            switch(screenState) {
				
                case 41:
                    handleNameKey(key);
                    break;				
                case 40:
                    handleScoresKey(key);
                    break;				
				
                case 3:
                    handleAboutKey(key);
                    break;
					
                case 0:
                    handleSplashKey(key);
                    break;
                    
                 // On the exit screen any key ends the loop.
                 case 5:
                    exitRequested = 1;
                     return;
                    
                case 11:
                         endIntro();

                         break;
                    
                    
                    case 2:
						
                         {
                                 handleGameKey(key);
								
                                 break;
                         }
                                 
                    case 12:
						
                        handleListKey(key);
						
                         break;

                    case 1:
						
                         handleMenuNav(key, menuItems, 0);

                         break;
					
                    // GameLogic returns the state to switch to, or -1 to stay.
                    default:
                            stateResult = GameLogic.updateState(key, screenState);
                                 
            }
			
            if(stateResult > -1)
                changeScreen(stateResult);
						
            busy = false;
            return;
        }
					
    }
	
    /**
     * Raises the splash progress and repaints at once, clamped to 100; a value not above the
     * current one is ignored, so after 15 a call with 14 changes nothing.
     */
    public static void setProgress(int percent) {
        if(percent <= loadProgress) {
            return;
        } else {
            if(percent > 100) {
                loadProgress = 100;
            } else {
                loadProgress = percent;
            }
			
            // repaint plus serviceRepaints draws synchronously, so the bar advances while this
            // thread is still loading.
            instance.repaint();
            instance.serviceRepaints();
        }
	
    }

    /**
     * Loads fonts, input, saved config, sound, menu, scores, strings, images and music in that
     * order, reporting progress to the splash; the guard makes it run once.
     */
    private static void loadResources() {
	
        if(initialized == 1)
            return;

        lastMusic = -2;
        smallFont = GraphicsHelper.createFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        spaceWidth = GraphicsHelper.charWidth(smallFont, ' ');
        lineH = smallFont.getHeight();
		
        // Font sizes follow the screen: both sides above 230 use large, above 120 medium,
        // otherwise small; e.g. 240x320 gets large and 176x208 medium. nameFont is a size larger
        // except on the largest screens.
        if(screenHeight > 120 && screenWidth > 120) {
            if(screenHeight > 230 && screenWidth > 230) {
                font = GraphicsHelper.createFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
                boldFont = GraphicsHelper.createFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE);
                nameFont = GraphicsHelper.createFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
            } else {
                font = GraphicsHelper.createFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                boldFont = GraphicsHelper.createFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
                nameFont = GraphicsHelper.createFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
            }
        } else {
            font = GraphicsHelper.createFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            boldFont = GraphicsHelper.createFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            nameFont = GraphicsHelper.createFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_MEDIUM);
        }
		
        setProgress(0);
        keyInput = new KeyInput(instance);
        instance.setCommandListener(instance);
        setProgress(5);
        // Config is read before the sound player exists so a saved mute is applied right after
        // creating it.
        hasConfig = loadConfig();
	
        setProgress(10);
	
        player = new SoundPlayer(17);
	
        
        player.setVolume(20);
        if(hasConfig == 1 && soundOff == 1) {
            player.setMuted(true);
        }
	
        setProgress(15);
	
        setProgress(14);
	
        menu = new Menu(instance.display);
	
        setProgress(17);
	
        setProgress(21);
        highScores = new ScoreTable("HiS", 10);
        setProgress(28);
	
        // An empty score table makes GameLogic reset its progress.
        if(highScores.getEntryCount() == 0) {
				
            setProgress(35);
            GameLogic.resetProgress();
        }
		
        setProgress(38);
        GraphicsHelper.loadBitmapFont("/ft.9.png");
        GraphicsHelper.setBitmapFont(true);
        // Measured again through GraphicsHelper once the bitmap font is enabled, since it now
        // supplies the metrics.
        spaceWidth = GraphicsHelper.charWidth(smallFont, ' ');
        lineH = GraphicsHelper.getFontHeight(smallFont);
        setProgress(42);
        
	
        textBank = new LocalizedStrings("/t");
        setProgress(49);

        // The saved language is applied only when its index is still within the available names.
        if(hasConfig == 1 && selectedIndex < LocalizedStrings.getCount()) {
            LocalizedStrings.selectByName((String)LocalizedStrings.getNames().elementAt(selectedIndex));
        }
		
        setProgress(56);
        background = GraphicsHelper.loadImage("/m.png");
        menuBackground = background;
         
		
        setProgress(59);
	
        setProgress(70);
				
        if(menuBackground == null)
            menuBackground = GraphicsHelper.loadImage("/m.png");
		
        setProgress(63);
        
        titleMusic = player.registerSource("/ti.mid");
        scoresMusic = player.registerSource("/hs.mid");
        
        GameLogic.loadLevels();
        slideImage = GraphicsHelper.loadImage("/mb.png");
	
        setProgress(100);
        System.gc();
		
        // startTime starts the one-second hold after which drawSplash moves on.
        startTime = System.currentTimeMillis();
	
        musicRequested = 1;
        // Set last, so paint only switches to showing the buffer once everything above exists.
        initialized = 1;
    }
	
    /**
     * Switches to screen state and runs that state's entry work. Code 10 toggles sound instead of
     * switching, code 4 resumes play as state 2, and codes not handled here go through
     * GameLogic.enterState, which may return a different state.
     */
    private static void changeScreen(int state)
    {		
        boolean freshStart = false;

        // Returning from a GameLogic state above 50 puts the menu cursor back where it was.
        if(screenState > 50 && state == 1)
            cursor = savedCursor;
		
        // state 10 toggles the sound without leaving the menu
        if(state == 10) {

            if(soundOff == 1) {
                soundOff = 0;
                player.setMuted(false);
                player.setVolume(20);
                musicRequested = 1;
            } else {
                player.setVolume(0);
                soundOff = 1;
                player.setMuted(true);
            }
			
            // Persists the sound choice and refreshes the label of the entry under the cursor so
            // it shows the new setting.
            saveConfig();
            selectedText = menuLabel(menuItems[cursor]);
			
            return;
        }
		
        // Checked after the sound toggle, so code 10 works from the menu without leaving it.
        if(screenState == state)
            return;
		
        // A new screen resets the slide-out timer, so the corner image shows again in full.
        idleStart = 0L;
        idleTicks = 0;
        redrawRequested = 1;
	
        if(state == 5) {
            stopMusic();
        } else if(state == 1) {
            loadMenu();
        } else if(state == 4) {
            GameLogic.resumeGame();
            paused = 0;
            state = 2;
        } else if(state == 40) {
            // Coming from name entry the scores tune is already playing, so it is not requested
            // again.
            if(screenState != 41)
                musicRequested = 1;
						
            scoreLines = null;
        } else if(state == 41) {
            loadScoreLabels();
        } else if(state == 12) {
            measureArrows();
        } else if(state == 3) {
            ;
        } else if(state == 2) {
            freshStart = true;
        } else if(state != 11) {
            if(screenState == 1)
                savedCursor = cursor;
			
            state = GameLogic.enterState(state);
			
            if(state == 2)
                freshStart = true;
        }
		
        screenState = state;
        needsRepaint = true;
		
        // Play runs at GameLogic's speed without music; other screens run at 80 ms per frame.
        if(state == 2) {
            frameDelay = GameLogic.gameDelay;
            stopMusic();
			
            if(freshStart) {
                restoreState();
            }
        } else
            frameDelay = 80;
		
        System.gc();
        return;
    }
	
    /**
     * Draws a game frame through GameLogic; the returned flag decides whether the corner image is
     * drawn on top.
     */
    private static void drawFrame(Graphics graphics){
        boolean visible = GameLogic.drawOverlay(graphics, needsRepaint);
		
        if(screenState == 2) {
            needsRepaint = false;
            frameDelay = GameLogic.gameDelay;
        }
		
        if(visible){
			
            // While the image slides out, GameLogic redraws the corner area under it so no trail
            // remains.
            if(idleTicks > 0 && idleStart != 0L)
                GameLogic.drawSlideArea(graphics, screenWidth - slideImage.getWidth(), screenHeight - slideImage.getHeight(), slideImage.getWidth(), slideImage.getHeight());
			
            drawSlide(graphics);
        }
		
        // A pause that arrived during this paint is applied only now, after the frame is complete.
        if(pendingSuspend == 1) {
			
            GameLogic.suspendGame();
            pendingSuspend = 0;
        }
		
    }
	
    /**
     * Starts the level in pendingState and marks a game as resumable, which shows the resume entry
     * in the menu.
     */
    private static void restoreState(){
        GameLogic.startLevel(pendingState);
        paused = 0;
        hasSave = 1;
    }
	
    private static void handleGameKey(int keyCode)
    {
        if(KeyInput.isRightSoftKey(keyCode))
            pauseGame();
        else
            GameLogic.handleKey(keyCode);
    }
	
    /**
     * Suspends the game once, or defers that to drawFrame when a paint is running, then opens the
     * menu with the cursor on index 1, the resume entry.
     */
    private static void pauseGame(){
		
        if(paused == 0) {
            paused = 1;
            if(painting == 1)
                pendingSuspend = 1;
            else
                GameLogic.suspendGame();
        }
		
        cursor = 1;
        changeScreen(1);
    }
	
    /**
     * Right soft key quits from the splash; any other key skips the remaining hold, but only once
     * loading is complete.
     */
    private static void handleSplashKey(int keyCode)
    {
        if(keyInput == null)
            return;
		
        if(KeyInput.isRightSoftKey(keyCode)) {
            stopMusic();
            exitRequested = 1;
            return;
        }
		
        if(initialized == 1)
            advanceIntro();
    }
	
    /**
     * Called when a round ends. A qualifying score opens name entry, or straight the table when
     * rankFor returns 0; otherwise the menu opens. hasSave is cleared since the game cannot be
     * resumed.
     */
    public static void finishRound(boolean qualified, int score) {
        hasSave = 0;
        cursor = 2;
		
        if(qualified) {
            if(highScores.rankFor(score) == 0) {
                changeScreen(40);
            } else {
                // charset null makes drawNameEntry rebuild its layout and reload the name for this
                // entry.
                editPos = 0;
                charset = null;
                saveRequested = 0;
                infoRequested = 0;
                newScore = score;
                changeScreen(41);
            }
        } else {
            loadMenu();
            changeScreen(1);
        }
    }
	
    /**
     * Leaves the splash for the intro picture when one is loaded, else the language list when
     * several languages exist and no valid one is saved, else the menu; then frees the splash
     * images.
     */
    private static void advanceIntro() {
		
        if(introImage != null) {
            introStart = 0L;
            changeScreen(11);
        } else if(LocalizedStrings.getCount() > 1 && (hasConfig != 1 || selectedIndex >= LocalizedStrings.getCount())) {
            selectedIndex = LocalizedStrings.defaultIndex;
            changeScreen(12);
        } else {
            changeScreen(1);
        }
		
        logo = null;
        loadingBar = null;
		
        if(musicSlot >= 0)
            player.removeSource(musicSlot);
		
        System.gc();
	
    }
    
    private static final void drawSplash(Graphics graphics) {
        int height;
        int coverWidth;
        int barY;
	
        update();
									
        GraphicsHelper.setColor(graphics, 0);

        int width = instance.getWidth();
              	  
        height = instance.getHeight();
		
        // startTime stays 0 until loading finishes, so the splash holds until then and for one
        // second after.
        if(startTime != 0L && startTime + 1000L < System.currentTimeMillis()){
														
            advanceIntro();
            return;
		
        }
		
        GraphicsHelper.fillRect(graphics, 0, 0, width, height);
        if(logo != null) {
            // Logo and bar are stacked with a 3-pixel gap and centred vertically as one block.
            GraphicsHelper.drawImage(graphics, logo, 0, (height - (logo.getHeight() + loadingBar.getHeight() + 3)) / 2, 1);
        }
		
        // the loading bar is revealed from the centre outwards
        if(loadingBar != null && loadProgress != 0) {
            // Both ends are covered by black strips; e.g. a 100-pixel bar at 40% gets coverWidth
            // (100-40)/2 = 30 on each side, leaving 40 pixels shown.
            coverWidth = (loadingBar.getWidth() - loadingBar.getWidth() * loadProgress / 100) / 2;
            barY = (height - (logo.getHeight() + loadingBar.getHeight() + 3)) / 2 + logo.getHeight() + 3;
            int barX = (width - loadingBar.getWidth()) / 2;
            GraphicsHelper.drawImage(graphics, loadingBar, barX, barY, 0);
            if(loadProgress < 100) {
                GraphicsHelper.setColor(graphics, 0);
                GraphicsHelper.fillRect(graphics, barX, barY, coverWidth, loadingBar.getHeight());
                GraphicsHelper.setColor(graphics, 0);
                GraphicsHelper.fillRect(graphics, barX + loadingBar.getWidth() - coverWidth, barY, coverWidth, loadingBar.getHeight());
            }
        }
		
        // Corner image in the bottom-right corner of the screen.
        GraphicsHelper.drawImage(graphics, cornerImage, screenWidth - cornerImage.getWidth(), screenHeight - cornerImage.getHeight(), 0);
	
    }
	
    /**
     * Shows the intro picture for three seconds from its first frame, then moves on through
     * showNextScreen; a key press in update ends it early.
     */
    private static void drawIntro(Graphics graphics) {
			
        if(introStart == 0L)
            introStart = System.currentTimeMillis();
		
        if(introImage == null || introStart != 0L && introStart + 3000L < System.currentTimeMillis()) {
            showNextScreen();
            return;
        }
		
        if(needsRepaint) {
            needsRepaint = false;
            GraphicsHelper.setColor(graphics, 0);
            GraphicsHelper.fillRect(graphics, 0, 0, screenWidth, screenHeight);
        }
		
        GraphicsHelper.drawImage(graphics, introImage, 0, 0, 3);
		
    }
	
    /**
     * Same choice as advanceIntro between language list and menu, and frees the intro picture.
     */
    private static void showNextScreen() {
		
        if(LocalizedStrings.getCount() > 1 && (hasConfig != 1 || selectedIndex >= LocalizedStrings.getCount())) {
            selectedIndex = LocalizedStrings.defaultIndex;
            changeScreen(12);
        } else {
            changeScreen(1);
        }
		
        introImage = null;
        System.gc();
		
    }
	
    private static void endIntro() {
        showNextScreen();
    }
	
    /**
     * Linear search in charset; a character not found maps to index 0, the first letter.
     */
    private static int indexOfChar(char ch) {
        for(int i = 0; i < charset.length(); ++i) {
            if(charset.charAt(i) == ch)
                return i;
        }
		
        return 0;
    }
	
    /**
     * Clears to black, then draws the menu background if loaded; used under name entry and the
     * score list.
     */
    private static void drawBackground(Graphics graphics) {
        GraphicsHelper.setColor(graphics, 0);
        GraphicsHelper.fillRect(graphics, 0, 0, screenWidth, screenHeight);
		
        if(menuBackground != null)
            GraphicsHelper.drawImage(graphics, menuBackground, 0, 0, 3);
		
    }
	
    /**
     * Labels and widths for the two buttons of name entry, plus a request for the scores tune.
     */
    private static void loadScoreLabels() {
        okLabel = LocalizedStrings.getString("mok");
        cancelLabel = LocalizedStrings.getString("mca");
        okWidth = GraphicsHelper.stringWidth(smallFont, okLabel);
        cancelWidth = GraphicsHelper.stringWidth(smallFont, cancelLabel);
        musicRequested = 1;
    }

    /**
     * Draws the five-letter name editor. The first call per entry builds the layout; confirming
     * takes two frames, one for a waiting label and one that saves the score and opens the table.
     */
    private static void drawNameEntry(Graphics graphics) {
        
        GraphicsHelper.setFont(graphics, nameFont);
	
        if(charset == null) {
            charset = LocalizedStrings.getString("sch");
            scoreLabel = LocalizedStrings.getString("sti");
            rankLabel = LocalizedStrings.getString("sgr");

            int pos;
            // The stored name fills the slots; any left over get the first charset letter.
            for(pos = 0; pos < nameChars.length && pos < playerName.length(); ++pos) {
                nameChars[pos] = playerName.charAt(pos);
            }
	    
            while(pos < nameChars.length){
                nameChars[pos] = charset.charAt(0);
                ++pos;
            }
            letterIdx = indexOfChar(nameChars[editPos]);

            charWidth = 0;

            int i;

            for(i = 0; i < charset.length(); ++i) {
                int width = GraphicsHelper.charWidth(nameFont, charset.charAt(i));
                if(width > charWidth)
                    charWidth = width;
            }

            // charWidth is the widest charset letter rounded up to even; e.g. a widest letter of
            // 11 gives 12.
            if((charWidth & 1) != 0)
                ++charWidth;
	    
            charHeight = GraphicsHelper.getFontHeight(nameFont);
            cursorWidth = charWidth;
            cursorWidth &= -2;
            // Leftover width after five cells and two cells of margin is spread over the four gaps
            // and capped at one cell; e.g. screen 240 with cells of 12: 240-60-24 = 156, /4 = 39,
            // capped to 12.
            charGap = screenWidth - charWidth * nameChars.length - 2 * charWidth;
            if(charGap > 0) {
                charGap /= nameChars.length - 1;
                if(charGap > charWidth)
                    charGap = charWidth;
            } else {
                charGap = 0;
            }

            nameX = (screenWidth - charWidth * nameChars.length - charGap * (nameChars.length - 1)) / 2;
            scoreLabelX = (screenWidth - GraphicsHelper.stringWidth(font, scoreLabel)) / 2;
            rankLabelX = (screenWidth - GraphicsHelper.stringWidth(font, rankLabel)) / 2;
            // Name row sits at two-thirds of the height; the two labels divide the space above it.
            nameY = screenHeight * 2 / 3;

            line1Y = (nameY - 2 * charHeight) / 2;
            line2Y = (nameY - line1Y - charHeight) / 2 + line1Y;
        }
	 
	
        String label;
		
        // OK sets infoRequested; this frame only shows a waiting label and arms saveRequested for
        // the next frame.
        if(infoRequested == 1) {
            infoRequested = 0;
            saveRequested = 1;
            drawBackground(graphics);
            if((label = LocalizedStrings.getTagAt(selectedIndex)) == null)
                label = "...";
			
            GraphicsHelper.setFont(graphics, smallFont);
            GraphicsHelper.setColor(graphics, 16777215);
            GraphicsHelper.drawText(graphics, label, 0, 0, 131);
            return;
        } else if(saveRequested == 1) {
            saveRequested = 0;
            // Rank is taken before the name is stored, converted to a zero-based row for the
            // highlight.
            newScoreRow = highScores.rankFor(newScore) - 1;
            playerName = new String(nameChars);
            saveConfig();
            // trim removes padding spaces before the name enters the table.
            highScores.setName(playerName.trim(), newScore);
            highScores.save();
            changeScreen(40);
            return;
        }
	
        // A full redraw uses the whole screen; other frames clip to the band around the name and
        // its arrows.
        if(needsRepaint) {
            if(musicRequested == 1) {
                musicRequested = 0;
                playMusic(scoresMusic, 0);
            }
						
            needsRepaint = false; 
            graphics.setClip(0, 0, screenWidth, screenHeight);
        } else {
            graphics.setClip(nameX - charWidth, nameY - charHeight, charWidth * (nameChars.length + 2) + (nameChars.length - 1) * charGap, 3 * GraphicsHelper.getFontHeight(nameFont));
        }

        drawBackground(graphics);
        GraphicsHelper.setColor(graphics, 16777215);
		
        for(int i = 0; i < nameChars.length; ++i) {
            int offset = 1 + (charWidth - GraphicsHelper.charWidth(nameFont, nameChars[i])) / 2;
            GraphicsHelper.setColor(graphics, 16777215);
            GraphicsHelper.drawChar(graphics, nameChars[i], nameX + i * charWidth + i * charGap + offset, nameY, 128);
        }

        // colorIndex advances one palette entry per frame to pulse the edited letter and its
        // arrows.
        if(++colorIndex >= palette.length)
            colorIndex = 0;
		
        GraphicsHelper.setFont(graphics, font);
        GraphicsHelper.setColor(graphics, 16777215);
        GraphicsHelper.drawText(graphics, scoreLabel, scoreLabelX, line1Y, 128);
        GraphicsHelper.drawText(graphics, rankLabel, rankLabelX, line2Y, 128);
        GraphicsHelper.setFont(graphics, nameFont);
        GraphicsHelper.setColor(graphics, palette[colorIndex]);
        // The arrows bob from 2 up to cursorWidth/4+2 pixels away; e.g. cursorWidth 12 gives 2, 3,
        // 4, 5 and back to 2.
        if(cursorAnim++ >= cursorWidth / 4 + 2)
            cursorAnim = 2;
        int cursorOffset = 1 + (charWidth - GraphicsHelper.charWidth(nameFont, nameChars[editPos])) / 2;
        int cursorX = nameX + editPos * charWidth + editPos * charGap;
	
        // arrows above and below the letter being edited
        for(int d = -1; d < 2; ++d) {
            // The three passes with d from -1 to 1 make each chevron three pixels thick, one above
            // and one below the letter.
            graphics.drawLine(2 + cursorX + d, 1 + nameY - cursorAnim, 2 + cursorX + cursorWidth / 2 + d, 1 + nameY - cursorAnim - cursorWidth / 2);
			
            graphics.drawLine(2 + cursorX + cursorWidth / 2 + d, 1 + nameY - cursorAnim - cursorWidth / 2, 2 + cursorX + cursorWidth + d, 1 + nameY - cursorAnim);
            graphics.drawLine(2 + cursorX + d, 1 + nameY + cursorAnim + charHeight, 2 + cursorX + cursorWidth / 2 + d, 1 + nameY + cursorAnim + charHeight + cursorWidth / 2);
            graphics.drawLine(2 + cursorX + cursorWidth / 2 + d, 1 + nameY + cursorAnim + charHeight + cursorWidth / 2, 2 + cursorX + cursorWidth + d, 1 + nameY + cursorAnim + charHeight);
        }
		
        GraphicsHelper.setColor(graphics, palette[colorIndex]);
        GraphicsHelper.drawChar(graphics, nameChars[editPos], cursorX + cursorOffset, nameY, 128);
		
        // Both buttons get the width of the wider label plus a space; OK is drawn bottom-left and
        // cancel bottom-right.
        int buttonWidth;
        if(cancelWidth > okWidth)
            buttonWidth = cancelWidth + spaceWidth;
        else
            buttonWidth = okWidth + spaceWidth;
		
			
        GraphicsHelper.setFont(graphics, smallFont);
        lineH = GraphicsHelper.getFontHeight(smallFont);
        GraphicsHelper.setColor(graphics, 16711680);
        graphics.fillRoundRect(screenWidth - buttonWidth, screenHeight - lineH, buttonWidth, lineH, 5, 5);
		
        GraphicsHelper.setColor(graphics, 16777215);
		
        GraphicsHelper.drawText(graphics, cancelLabel, screenWidth - buttonWidth + (buttonWidth - cancelWidth) / 2, screenHeight - lineH, 0);
			
        GraphicsHelper.setColor(graphics, 16711680);
			
        graphics.fillRoundRect(0, screenHeight - lineH, buttonWidth, lineH, 5, 5);
			
        GraphicsHelper.setColor(graphics, 16777215);
			
        GraphicsHelper.drawText(graphics, okLabel, (buttonWidth - okWidth) / 2, screenHeight - lineH, 0);
		
    }
	
    /**
     * Right soft key leaves without saving; Left and Right move between the five slots without
     * wrapping; Up and Down cycle through charset with wrap; OK or fire starts the two-frame save.
     */
    private static void handleNameKey(int keyCode)
    {
	    
        if(KeyInput.isRightSoftKey(keyCode)) {
            changeScreen(1);
        } else if(KeyInput.isLeft(keyCode)) {
            if(editPos > 0)
                --editPos;
			
            letterIdx = indexOfChar(nameChars[editPos]);
        } else if(KeyInput.isRight(keyCode)) {
            ++editPos;
            if(editPos >= 5)
                editPos = 4;
			
            letterIdx = indexOfChar(nameChars[editPos]);
        } else if(KeyInput.isDown(keyCode)) {
            if(letterIdx > 0)
                --letterIdx;
            else
                letterIdx = charset.length() - 1;
			
            nameChars[editPos] = charset.charAt(letterIdx);
        } else if(KeyInput.isUp(keyCode)) {
            ++letterIdx;
            if(letterIdx >= charset.length())
                letterIdx = 0;
			
            nameChars[editPos] = charset.charAt(letterIdx);
        } else if((KeyInput.isLeftSoftKey(keyCode) || KeyInput.isFire(keyCode))) {
            infoRequested = 1;
        }
    }
	
    /**
     * Draws the high-score table as a list that scrolls up and down inside a clipped viewport,
     * with colours rolling through its rows. Lines and layout are built once per visit, since
     * scoreLines is cleared on entry and exit.
     */
    private static void drawScores(Graphics graphics)
    {
        int col;
        int startCol;
        
        GraphicsHelper.setFont(graphics, boldFont);
	
        if(scoreLines == null) {
	
            startCol = 0;
			
            scrollDir = 0;
			
            StringBuffer nameBuf = new StringBuffer(16);
            StringBuffer scoreBuf = new StringBuffer(16);
            scoreLines = new StringBuffer[highScores.getEntryCount()];
			
            int i;
            for(i = 0; i < scoreLines.length; ++i)
                scoreLines[i] = new StringBuffer(20);

            for(i = 1; i <= highScores.getEntryCount(); ++i) 
            {
                // Names are padded or cut to exactly five characters, so the score always begins
                // at column 5.
                nameBuf.setLength(0);
                nameBuf.append(highScores.getName(i));
		
                int pad;
                for(pad = nameBuf.length(); pad < 5; ++pad)
                    nameBuf.append(' ');
					
                nameBuf.setLength(5);
                scoreBuf.setLength(0);
                scoreBuf.append(highScores.getScore(i));

                // scores are right-aligned to the width of the best one
                if(i == 1)
                    scoreColumnWidth = scoreBuf.length();
                else
                    for(pad = scoreBuf.length(); pad < scoreColumnWidth; ++pad)
                        scoreBuf.insert(0, ' ');

                scoreLines[i - 1].append(nameBuf);
                scoreLines[i - 1].append(scoreBuf);
            }
			
            scoresTitle = LocalizedStrings.getString("msc");
            titleX = (screenWidth - GraphicsHelper.stringWidth(boldFont, scoresTitle)) / 2;
            lineHeight = GraphicsHelper.getFontHeight(boldFont);

            listHeight = scoreLines.length * lineHeight;
            listWidth = screenWidth - 14;
            listX = (screenWidth - listWidth) / 2;
            lineLength = scoreLines[0].length();
            // Three lines are reserved above the list for the title and one below; the row height
            // is then raised by half.
            viewTop = 3 * lineHeight;
            listAreaHeight = screenHeight - viewTop - lineHeight;
            lineHeight += lineHeight / 2;
            listHeight = scoreLines.length * lineHeight;
		
            if(listHeight < listAreaHeight) 
            {
                // A list that fits spreads the spare height over its rows; e.g. row height 15,
                // area 280, 10 rows: (280-150-1)/10 = 12 extra, so rows of 27.
                lineHeight += (listAreaHeight - listHeight - 1) / scoreLines.length;
                listHeight = scoreLines.length * lineHeight;
            }
			
            scrollY = listAreaHeight;
            // Title centred in the header band, kept at least at y=1.
            titleY = (viewTop - lineHeight) / 2;
            if(titleY <= 0)
                titleY = 1;
	    
        }
	
        // A full redraw is also needed while the corner image slides out, since it moves over the
        // list.
        if(needsRepaint || idleTicks > 0 && idleStart != 0L) {
			
            if(musicRequested == 1) {
                musicRequested = 0;
                playMusic(scoresMusic, 0);
            }
	    
            needsRepaint = false;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            drawBackground(graphics);
            graphics.setClip(0, viewTop - 1, screenWidth, listAreaHeight + 1);
			
        } else {
            graphics.setClip(0, viewTop - 1, screenWidth, listAreaHeight + 1);
            drawBackground(graphics);
        }
		
        int colorIdx;

        if(++colorIndex >= palette.length)
            colorIndex = 0;
		
        // A taller list bounces between top-aligned (scrollY 0) and bottom-aligned (listAreaHeight
        // - listHeight); a list that fits scrolls up until its top meets the viewport top and
        // stays there.
        if(scrollDir == 0){
	    
            if(listAreaHeight - listHeight > 0) {
                if(--scrollY <= 0)
                    scrollDir ^= 1;
            } else if(--scrollY < listAreaHeight - listHeight)
                scrollDir ^= 1;
			
        } 
        else if(listAreaHeight - listHeight < 0 && ++scrollY >= 0)
        {
            scrollDir ^= 1;
        }

        // Each row shifts the colour one step from the previous one, in the scroll direction, so
        // the colour wave moves with the list.
        colorIdx = colorIndex;
		
        for(int row = 0; row < scoreLines.length; ++row) {
            int y = scrollY + viewTop + row * lineHeight;
	    
            // Rows entirely outside the viewport are skipped.
            if(viewTop > y + lineHeight || viewTop + listAreaHeight < y)
                continue;

            String line = scoreLines[row].toString();
            startCol = lineLength - scoreColumnWidth;
            int end;

            if(scrollDir == 0) {
                --colorIdx;
                if(colorIdx < 0)
                    colorIdx = palette.length - 1;
            } else {
                ++colorIdx;
                if(colorIdx >= palette.length)
                    colorIdx = 0;
            }

            // Leading spaces of the score column are skipped so the digits can be right-aligned to
            // the list edge.
            col = startCol;
            for(end = scoreColumnWidth; col < end && line.charAt(col) == ' '; ++col);

            // The newly entered score is combined with a fixed bit mask to stand out.
            if(row == newScoreRow)
                GraphicsHelper.setColor(graphics, palette[colorIdx] | 15728640);
            else
                GraphicsHelper.setColor(graphics, palette[colorIdx]);
	
            GraphicsHelper.drawSubstring(graphics, line, 0, 5, listX, y, 0);
            GraphicsHelper.drawSubstring(graphics, line, col, line.length() - col, listX + listWidth - GraphicsHelper.stringWidth(boldFont, line.substring(col, col + (line.length() - col))), y, 0);
	   
        }
	
        // The title is drawn after the clip is reset, outside the scrolling viewport.
        graphics.setClip(0, 0, screenWidth, screenHeight);
        GraphicsHelper.setColor(graphics, palette[colorIndex]);
        GraphicsHelper.drawText(graphics, scoresTitle, titleX, titleY, 128);
        drawSlide(graphics);
    }
	
    /**
     * OK, back or fire returns to the menu and frees the built lines.
     */
    private static void handleScoresKey(int keyCode)
    {
        if(KeyInput.isLeftSoftKey(keyCode) || KeyInput.isRightSoftKey(keyCode) || KeyInput.isFire(keyCode)) {
            changeScreen(1);
            scoreLines = null;
            System.gc();
        }
    }
	
    /**
     * Shows the help text. A rebuild takes two frames: one with a waiting label, one that parses
     * and lays out the text. Later frames repaint only when forced, scrolled or while the corner
     * image moves.
     */
    private static void drawAbout(Graphics graphics){
	    
        if(idleTicks > 0 && idleStart != 0L)
            needsRepaint = true;
		
        if(musicRequested == 1) {
            musicRequested = 0;
            playMusic(titleMusic, 0);
        }
		
        // the first pass only shows a waiting text, the second builds the page
        if(redrawRequested == 1) {
            if(loadingPhase == 0) { 
                loadingPhase = 1;
                GraphicsHelper.setColor(graphics, 0);
                GraphicsHelper.fillRect(graphics, 0, 0, screenWidth, screenHeight);
                GraphicsHelper.setColor(graphics, 16777215);
		    
                String label;
                if((label = LocalizedStrings.getTagAt(selectedIndex)) == null)
                    label = "...";

                GraphicsHelper.drawText(graphics, label, (screenWidth - GraphicsHelper.stringWidth(GraphicsHelper.getFont(graphics), label)) / 2, (screenHeight - GraphicsHelper.getFontHeight(GraphicsHelper.getFont(graphics))) / 2, 0);

                return;
            } else {
                loadingPhase = 0;
                lastAboutOffset = -1;
                redrawRequested = 0;
		
                aboutBox.reset();
                // Help text comes from the string "h"; fixed lines are appended after it.
                aboutBox.parseText(LocalizedStrings.getString("h"));
                aboutBox.parseText("\n\nAbout\n\n%bArkanoid%b\n\n\u00a9 2006\n\n#\n&\n\n\nV1.2.5");
                GraphicsHelper.layoutText(aboutBox, screenWidth, screenHeight);
            }
        }
	
        if(needsRepaint || lastAboutOffset != aboutBox.scrollOffset || idleTicks > 0 && idleTicks < slideImage.getHeight())	{
	    
            // When only the corner image changed, just its area is cleared and redrawn.
            if(!needsRepaint && lastAboutOffset == aboutBox.scrollOffset)
                graphics.setClip(screenWidth - slideImage.getWidth(), screenHeight - slideImage.getHeight(), slideImage.getWidth(), slideImage.getHeight());
			
            lastAboutOffset = aboutBox.scrollOffset;
            needsRepaint = false;
            GraphicsHelper.setColor(graphics, 0);
            GraphicsHelper.fillRect(graphics, 0, 0, screenWidth, screenHeight);
            GraphicsHelper.setColor(graphics, 16777215);
            aboutBox.paint(graphics, true, true);
   
        }

        drawSlide(graphics);
    }
	
    /**
     * Up and Down scroll by a line, Left and Right by a page; any other key resets the text and
     * returns to the menu.
     */
    private static void handleAboutKey(int keyCode)
    {
        if(KeyInput.isUp(keyCode)) {
            aboutBox.scrollBy(-1);
        } else if(KeyInput.isDown(keyCode)) {
            aboutBox.scrollBy(1);
        } else if(KeyInput.isLeft(keyCode)) {
            aboutBox.pageUp();
        } else if(KeyInput.isRight(keyCode)) {
            aboutBox.pageDown();
        } else {
            aboutBox.reset();
            changeScreen(1);
        }
    }
	
    /**
     * Width of the wider of the two arrow characters of the language list.
     */
    private static void measureArrows() {
        arrowWidth = Math.max(GraphicsHelper.charWidth(font, '<'), GraphicsHelper.charWidth(font, '>'));
    }

    private static void handleListKey(int keyCode)
    {
        if(KeyInput.isUp(keyCode)) {
            if(selectedIndex > 0) {
                --selectedIndex;
            } else
                return;
        } else
        if(KeyInput.isDown(keyCode)) {
            ++selectedIndex;
            if(selectedIndex >= LocalizedStrings.getCount()) {
                selectedIndex = LocalizedStrings.getCount() - 1;
            } else
                return;
        } else
        if(KeyInput.isLeftSoftKey(keyCode) || KeyInput.isFire(keyCode) || KeyInput.isRightSoftKey(keyCode)) {
		
            // Choosing the language already in use just returns to the menu; otherwise a waiting
            // label is drawn and flushed at once, and the next drawList applies the choice.
            if(hasConfig != 0 && LocalizedStrings.getCurrentName() != null && LocalizedStrings.getCurrentName().compareTo((String)LocalizedStrings.getNames().elementAt(selectedIndex)) == 0) {
                changeScreen(1);
				
            } else {
                
                showListRequest = 1;
                submitRequest = 1;
						
                drawList(instance.getGraphics());
                instance.flushGraphics();
            }
        }
    }
	
    /**
     * Draws the language names centred with a colour-cycling highlight and arrows on the selected
     * one; the flags from handleListKey turn a call into the waiting label or into applying the
     * choice.
     */
    private static void drawList(Graphics graphics){
	    
        String label;
	
        if(showListRequest == 1) {
            showListRequest = 0;
            GraphicsHelper.setColor(graphics, 0);
            GraphicsHelper.fillRect(graphics, 0, 0, screenWidth, screenHeight);
            GraphicsHelper.setColor(graphics, 16777215);
            if((label = LocalizedStrings.getTagAt(selectedIndex)) == null)
                label = "...";
				
            GraphicsHelper.drawText(graphics, label, 0, 0, 3);
            return;
	    
        }	
        if(submitRequest == 1) {
		
            submitRequest = 0;
            // Selecting by name, then saving, persists the new index in "Cfg".
            LocalizedStrings.selectByName((String)LocalizedStrings.getNames().elementAt(selectedIndex));
            changeScreen(1);
            saveConfig();
            return;
		
        }


        // The whole list is redrawn only on request, on a new selection or while the corner image
        // moves; other frames redraw just the highlighted row.
        if(needsRepaint || selectedIndex != lastSelected || idleTicks > 0 && idleStart != 0L) {
            
            Font listFont = GraphicsHelper.getFont(graphics);
            int height = listFont.getHeight();
            int count = LocalizedStrings.getCount();
            Vector names = LocalizedStrings.getNames();
            lastSelected = selectedIndex;
            needsRepaint = false;
				
            if(lineGap < 0) {
                lineGap = (screenHeight - height * count) / (count - 1);
                if(lineGap > height)
                    lineGap = height;
                else if(lineGap < 0)
                    lineGap = 0;
            }
		
            listTop = (screenHeight - height * count - (count - 1) * lineGap) / 2;
            if(listTop < 0)
                listTop = 0;
	    
            GraphicsHelper.setColor(graphics, 0);
            GraphicsHelper.fillRect(graphics, 0, 0, screenWidth, screenHeight);
            GraphicsHelper.setColor(graphics, 16777215);

            for(int i = 0; i < count; ++i) {
                
                label = (String)names.elementAt(i);
                if(i == selectedIndex) {
                    drawScroller(graphics, 1, '<', '>', listTop + i * (height + lineGap), arrowWidth / 2, label, palette, true, 1);
                    selectedText = label;
                }
			
                GraphicsHelper.setColor(graphics, 16777215);
                GraphicsHelper.drawText(graphics, label, 0, listTop + i * (height + lineGap), 129);
            }
			
            // listTop is moved to the selected row so the per-frame highlight below lands on it.
            listTop += selectedIndex * (height + lineGap);
	    
        }
	
        ++colorPhase;
        colorPhase %= palette.length;
        GraphicsHelper.setColor(graphics, palette[colorPhase]);
        GraphicsHelper.drawText(graphics, selectedText, 0, listTop, 129);
        drawScroller(graphics, 1, '<', '>', listTop, arrowWidth / 2, selectedText, palette, true, 0);
        drawSlide(graphics);
    }
	
    /**
     * Sets the menu codes, counts the entries that will show and loads the title image. Code 4
     * shows only with a resumable game and code 12 only with more than one language; e.g. with
     * neither, 6 of the 8 codes count.
     */
    private static void loadMenu()
    {
        // Width of the underline characters drawn under the highlighted entry.
        arrowWidth = Math.max(GraphicsHelper.charWidth(font, '_'), GraphicsHelper.charWidth(font, ' '));
		
        // The title tune restarts when coming from play, scores or name entry.
        if(screenState == 2 || screenState < 1 && introDone == 0 || screenState == 40 || screenState == 41)
            musicRequested = 1;
		
        menuItems = new byte[]{-1, 4, 2, 100, 3, 40, -1, 10, -1, 12, 5, -1};
        menuCount = 0;
		
        for(int i = 0; i < menuItems.length; ++i) {
            if(menuItems[i] >= 0 && (menuItems[i] != 4 || hasSave != 0) && (menuItems[i] != 12 || LocalizedStrings.getCount() > 1))
                menuCount++;
        }
			
        titleImage = GraphicsHelper.loadImage("/tit.png");
    }
	
    /**
     * Draws the visible menu entries spread over the given area; when not all fit, it draws a
     * window chosen so the cursor stays near its middle.
     */
    private static void drawMenu(Graphics graphics, byte[] items, int x, int y, int width, int height, int color, int selectedColor){
	
        int areaHeight;
        int gap;
        int itemHeight;
        int visible;
        int top;
	
        graphics.setClip(0, 0, screenWidth, screenHeight);
        GraphicsHelper.setColor(graphics, 0);
        GraphicsHelper.fillRect(graphics, 0, 0, screenWidth, screenHeight);
	
        if(background != null)
        {
            backgroundX = (screenWidth - background.getWidth()) / 2;
            backgroundY = (screenHeight - background.getHeight()) / 2; 
            GraphicsHelper.drawImage(graphics, background, backgroundX, backgroundY, 0);
        }
	    
        if(height == 0) {
            areaHeight = screenHeight - y;
        } else {
            areaHeight = height;
        }
      
        itemHeight = GraphicsHelper.getFontHeight(GraphicsHelper.getFont(graphics));

        // Drops entries until their lines fit the area.
        for(visible = menuCount; visible * itemHeight > areaHeight; --visible)
            ;

        gap = (areaHeight - visible * itemHeight) / (menuCount - 1);
        top = y + (areaHeight - (visible * itemHeight + (visible - 1) * gap)) / 2;
	   
        // index is the position just before the first row drawn, because the draw loop steps
        // forward first; 0 works when all fit since menuItems[0] is a separator.
        int following = 0;
        int index = 0;
        if(visible == 1)
        {
            index = cursor;
        } 
        // not every entry fits: scroll the window so the cursor stays near its middle
        else if(visible != menuCount){
            
            int pos;
            for(pos = cursor + 1; pos < menuItems.length; ++pos)
            {
                if(items[pos] >= 0 && (items[pos] != 4 || hasSave != 0) && (items[pos] != 12 || LocalizedStrings.getCount() > 1))
                    ++following;
            }

            int extra;
            // Few entries below the cursor pull the window up; e.g. visible 3 with one entry below
            // gives remaining 1 (one above), with none below remaining 2 (two above).
            if(following < visible - visible / 2)
            {
                extra = visible / 2 - following;
            } 
            else {
                extra = 0;
            }
            int remaining = extra + (visible - visible / 2 - 1);

            for(pos = cursor; pos >= 0; --pos)
            {
                if(items[pos] >= 0 && (items[pos] != 4 || hasSave != 0) && (items[pos] != 12 || LocalizedStrings.getCount() > 1))
                {
                    if(remaining == 0)
                    {
                        index = pos - 1;
                        break;
                    }

                    --remaining;
                }
            }
        }

        int row = 0;

        do {
            if(row >= visible)
                break;
	   
            // Steps to the next entry that is shown, skipping separators and the hidden codes.
            do {
                ++index;
            } while(items[index] < 0 || items[index] == 4 && hasSave == 0 || items[index] == 12 && LocalizedStrings.getCount() <= 1);

            int textColor;
            if(index == cursor)
                textColor = selectedColor;
            else
                textColor = color;

            GraphicsHelper.setFont(graphics, font);
            GraphicsHelper.setColor(graphics, textColor);
            GraphicsHelper.drawText(graphics, menuLabel(items[index]), x + width / 2, top + row * (gap + itemHeight), 135);
	   
            // Underline scroller beneath the highlighted entry, recentred on its label.
            if(index == cursor)
                drawScroller(graphics, 1, '_', ' ', top + row * (gap + itemHeight) - GraphicsHelper.getFontHeight(GraphicsHelper.getFont(graphics)) / 2, 1, menuLabel(items[index]), palette, false, 1);

            ++row;
        } while(true);
        
    }
	
    /**
     * Draws an image, optionally with text to its right, or text alone. With text, width 0 centres
     * image plus text on the screen; without text the image is centred in width (the screen when
     * 0). srcX and srcY select a frame and the clip limits drawing to imageWidth by imageHeight.
     */
    public static void drawButton(Graphics graphics, int x, int y, int width, int height, Image image, int srcX, int srcY, int imageWidth, int imageHeight, String text, int color)
    {
        GraphicsHelper.setColor(graphics, color);

        if(image != null) {
            if(imageWidth == 0)
                imageWidth = image.getWidth();

            if(imageHeight == 0)
                imageHeight = image.getHeight();

            if(height == 0)
                height = imageHeight;

            if(text != null) {
                if(width == 0) {
                    width = imageWidth + GraphicsHelper.stringWidth(font, text);
                    x += (screenWidth - width) / 2;
                }
		    
                graphics.setClip(x, y, imageWidth, imageHeight);
                GraphicsHelper.drawImage(graphics, image, x - srcX, y - srcY, 0);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                GraphicsHelper.drawText(graphics, text, x + width - GraphicsHelper.stringWidth(font, text), y + imageHeight / 2, 134);
            } else {
                if(width == 0)
                    width = screenWidth;
			    
                graphics.setClip(x + (width - imageWidth) / 2, y + (height - imageHeight) / 2, imageWidth, imageHeight);
                GraphicsHelper.drawImage(graphics, image, x + width / 2, y + height / 2, 7);
                graphics.setClip(0, 0, screenWidth, screenHeight);
            }
        } else if(text != null) {
            GraphicsHelper.drawText(graphics, text, x, y, 135);
        }

    }
	
    private static void handleMenuNav(int keyCode, byte[] items, int mode)
    {
        // skip separators and entries that are hidden in the main menu, wrapping at the ends
        if(KeyInput.isDown(keyCode) || mode == 1 && KeyInput.isRight(keyCode)) {
            // Moving down past the last index resets to 0, and the next step lands on index 1;
            // e.g. from the last entry the search continues at the top.
            while(items[++cursor] < 0 || screenState == 1 && items[cursor] == 4 && hasSave == 0 || screenState == 1 && items[cursor] == 12 && LocalizedStrings.getCount() <= 1) {
                if(cursor == items.length - 1)
                    cursor = 0;
            }
            return;
        }

        if(KeyInput.isUp(keyCode) || mode == 1 && KeyInput.isLeft(keyCode)) {
            // Moving up past index 0 resets to the last index, so the search continues from the
            // bottom.
            while(items[--cursor] < 0 || screenState == 1 && items[cursor] == 4 && hasSave == 0 || screenState == 1 && items[cursor] == 12 && LocalizedStrings.getCount() <= 1) {
                if(cursor == 0)
                    cursor = items.length - 1;
            }
            return;
        }

        // OK or fire switches to the state code under the cursor.
        if(KeyInput.isLeftSoftKey(keyCode) || KeyInput.isFire(keyCode)) {
            changeScreen(items[cursor]);
            return;
        }
    }
	
    /**
     * Text for a menu code; outside the main menu, and for codes not listed, GameLogic supplies
     * it.
     */
    private static String menuLabel(int item) {
		
        if(screenState == 1) {
            switch(item) {
					
                case 2:
                    return LocalizedStrings.getString("mst");
                case 3:
                    return LocalizedStrings.getString("mhe");
				
                case 4:
                    if(hasSave == 1) {
                        return LocalizedStrings.getString("mre");
                    } else {
                        // Without a resumable game the cursor is moved to the start entry and its
                        // label is returned.
                        cursor = 2;
                        return LocalizedStrings.getString("mst");
                    }
			
                case 5:
                    return LocalizedStrings.getString("mqu");
                case 10:
                    {
                        StringBuffer label;

                        (label = new StringBuffer(LocalizedStrings.getString("mso"))).append(" ");
                        // Sound entry shows its current setting after the label.
                        return label.append(soundOff == 1 ? LocalizedStrings.getString("off") : LocalizedStrings.getString("on")).toString();
                    }

                case 12:
                    return LocalizedStrings.getString("mla");
			
                case 40:
                    return LocalizedStrings.getString("msc");
                default:
                    return GameLogic.stateLabel(item);
            }
        } else {
            return GameLogic.stateLabel(item);
        }
    }
    
    // draws rows of colour-cycling characters to the left and right of a text
    private static void drawScroller(Graphics graphic, int count, char leftChar, char rightChar, int y, int inset, String text, int[] colors, boolean mirrored, int measure)
    {
        // Measured lazily from the given characters if nobody set it.
        if(arrowWidth == 0)
            arrowWidth = Math.max(GraphicsHelper.charWidth(font, leftChar), GraphicsHelper.charWidth(font, rightChar));
		
        if(measure == 1)
            textX = (screenWidth - GraphicsHelper.stringWidth(GraphicsHelper.getFont(graphic), text)) / 2;
		
        // count 0 fills from the text out to the screen edge; e.g. textX 60 and arrowWidth 10 give
        // 7 characters per side.
        if(count == 0)
            count = textX / arrowWidth + 1;
		
        ++sweepPos;
		
        sweepPos %= colors.length;
		
        if(mirrored) {
            char swap = leftChar;
            leftChar = rightChar;
            rightChar = swap;
        }

        // The two colour indexes run in opposite directions through colors, so the two sides cycle
        // as mirror images.
        int forward = sweepPos;

        int backward;
        if((backward = sweepPos + count) >= colors.length)
            backward -= colors.length;

        int start = textX - inset + scrollOffset;

        for(int i = 0; i < count; ++i) {
            ++forward;
            forward %= colors.length;

            if(--backward < 0)
                backward = colors.length - 1;

            int rightColor;
            int leftColor;
            if(mirrored) {
                rightColor = forward;
                leftColor = backward;
            } else {
                leftColor = forward;
                rightColor = backward;
            }

            // Left characters run leftwards from start and right ones mirror them about the screen
            // centre; e.g. count 1, arrowWidth 10, start 50: left at 40, right at screenWidth-50.
            int leftX = start + (i - count) * arrowWidth;
            int rightX = screenWidth + i * arrowWidth - start;
            GraphicsHelper.setColor(graphic, colors[leftColor]);
            GraphicsHelper.drawChar(graphic, leftChar, leftX, y, 0);
            GraphicsHelper.setColor(graphic, colors[rightColor]);
            GraphicsHelper.drawChar(graphic, rightChar, rightX, y, 0);
        }

    }
	
    /**
     * With mode 0 a track starts only when it differs from the last one started, so repeated
     * requests do not restart it; any other mode always plays and then clears lastMusic so the
     * next mode-0 request plays too. Nothing is started while sound is off.
     */
    public static void playMusic(int track, int mode){
		
        if(mode != 0 || lastMusic != track) {
            if(player == null)
                return;
                
            if(soundOff == 0) {
                lastMusic = track;
                player.playIfUnmuted(track, mode);
            }
			
            if(mode != 0 && lastMusic > -1)
                lastMusic = -1;
        }		
    }
	
    /**
     * lastMusic -2 matches no track, so the next playMusic starts whatever is asked.
     */
    private static void stopMusic() {
        lastMusic = -2;
        if(player != null)
            player.stopAll();
    }
	
    /**
     * Tiles image across the clip area. With centerX or centerY set, partial tiles are split
     * evenly between both edges; e.g. tile 32 on width 240: rest 16 shifts x by -8. Whole tiles
     * left of or above the clip are skipped, e.g. clipX 100 from x 0 jumps to 96.
     */
    public static void tileImage(Graphics graphics, Image image, int x, int y, int centerX, int centerY)
    {	
        int width = image.getWidth();
        int height = image.getHeight();
	
        int rest;
        if(centerX == 1 && (rest = screenWidth % width) != 0)
            x += (rest - width) / 2;
		
        if(centerY == 1 && (rest = screenHeight % height) != 0)
            y += (rest - height) / 2;
		
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipRight = clipX + graphics.getClipWidth();
        int clipBottom = clipY + graphics.getClipHeight();
		
        if(clipX > 0 && clipX > x)
            x += (clipX - x) / width * width;
		
        if(clipY > 0 && clipY > y)
            y += (clipY - y) / height * height;
		
        for(int tx = x; tx < clipRight && tx < screenWidth; tx += width) {
			
            for(int ty = y; ty < clipBottom && ty < screenHeight; ty += height)
                GraphicsHelper.drawImage(graphics, image, tx, ty, 0);
			
        }
		
    }
	
    /**
     * Draws the corner image at the bottom right, lowered by idleTicks pixels once it is sliding
     * out, and restores the caller's clip afterwards.
     */
    private static void drawSlide(Graphics graphics)
    {
        if(idleTicks < 0)
            return;
		
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        graphics.setClip(0, 0, screenWidth, screenHeight);
		
        if(idleStart != 0L){
            long elapsed;
			
            // after 7.5 seconds the image slides out, one pixel per 125 ms
            if((elapsed = System.currentTimeMillis() - idleStart) > 7500L) {
                // e.g. 8000 ms since idleStart gives (8000-7500)/125 = 4 pixels down.
                idleTicks = (int)((System.currentTimeMillis() - idleStart - 7500L) / 125L);
            }
			
            // Fully slid out: hidden until changeScreen resets idleTicks.
            if(idleTicks >= slideImage.getHeight()) {
                idleTicks = -1;
                idleStart = 0L;
                return;
            }
        }
		
        GraphicsHelper.drawImage(graphics, slideImage, screenWidth - slideImage.getWidth(), screenHeight - slideImage.getHeight() + idleTicks, 0);
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }
	
    /**
     * Reads "Cfg" and returns 1 only when a record with a non-zero first byte was read to the end;
     * the field order must match saveConfig. On an exception result stays 0, though fields read
     * before it keep their new values.
     */
    private static int loadConfig() {
        byte[] data;

        if((data = GraphicsHelper.readRecord("Cfg")) == null)
            return 0;
	    
        ByteArrayInputStream bytes = new ByteArrayInputStream(data);
        DataInputStream in = new DataInputStream(bytes);
        int result = 0;
	
        try {
            if(in.readByte() != 0) {
                selectedIndex = in.readInt();
                soundOff = in.readByte();
                vibrationOn = in.readByte();
                playerName = in.readUTF();
                GameLogic.readState(in);
                result = 1;
            }
        } catch(Exception e) {}
		
        try {
            in.close();
        } catch(Exception e) {}
			
        try {
            bytes.close();
        } catch(Exception e) {}
			
        return result;
    }
	
    /**
     * Writes a flag byte of 1, the language index, sound and vibration bytes, the name as UTF and
     * GameLogic's state to "Cfg"; hasConfig is set only once the write call returns.
     */
    private static void saveConfig()
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
	
        try {
            out.writeByte(1);
            out.writeInt(selectedIndex);
            out.writeByte(soundOff);
            out.writeByte(vibrationOn);
            out.writeUTF(playerName);
            GameLogic.writeState(out);
            GraphicsHelper.writeRecord("Cfg", bytes.toByteArray());
            hasConfig = 1;
		
        } catch(Exception e) {}
		
        try {
            out.close();
        } catch(Exception e){}
		
        try {
            bytes.close();
			
            return;
        } catch(Exception e) {
            return;
        }
    }
	
    /**
     * Set by keyPressed on the event thread and taken and cleared by update on the frame thread; 0
     * means no key waiting.
     */
    private static int lastKey = 0;
}
