/*
 * Runs a MIDP game loop on its own thread, turns key and pointer events into per-button flag
 * arrays, and draws each frame into the GameCanvas off-screen buffer. run calls initGame once,
 * then repeats updateState, renderFrame and a yield-wait. renderFrame calls paint, which calls
 * updateRenderer, which draws either the loading overlay or the game render. Key codes reach
 * buttons through keyToButton, which selectMap fills from a map resource. Button, ButtonDown and
 * ButtonUp are static arrays shared with the rest of the game, and clearFlags resets them. Hide
 * and show events, the event lock time and the suspended flag control when the canvas stops and
 * resumes sound and queues script commands.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

public class MainCanvas extends GameCanvas implements Runnable, PlayerListener {
  
  /**
   * Graphics of the off-screen buffer, taken in the constructor. paint compares its argument with
   * this to tell its own frame draws from repaints requested by the system.
   */
  public static Graphics g;
  public static boolean ready = true;
  public static int counter = 0;
  Image splash;
  public boolean splashDrawn = false;
  
  // debug stuff
  public static int lastCommand = -1;
  public static String str = "";
  public static String statusMsg = "";
  /**
   * Time in milliseconds until which keyPressed and keyReleased clear the button flags and drop
   * the event.
   */
  public static long keysLockedUntil = 0;
  
  public static boolean resumeGame = false;
  /**
   * Three key codes per button slot: entries i, i+1 and i+2 belong to button i/3, so 90 entries
   * give 30 buttons. selectMap writes only the first 81, leaving entries 81 to 89 at 0, which
   * never match because handleKey returns on key code 0.
   */
  private static short[] keyToButton;
  /**
   * Button records a press since the last clear, ButtonDown the current held state, and ButtonUp a
   * release since the last clear. Index 30 is raised with any button change, 31 by hide and show,
   * 32 by the pointer, and 33 by key code 32.
   */
  public static byte[] Button;
  public static byte[] ButtonUp;
  public static byte[] ButtonDown;
  public static int lastKeyCode;
  public static int lastButtonDown;
  public static int APP_CFG_ID = 0;
  public static int APP_CFG = 0;
  public static int APP_CFG_EXT = 0;
  public static int TARGET_FPS = 0;
  /**
   * Frame length in milliseconds that run uses while TARGET_FPS is 0 or less.
   */
  public static int frameDelayMs = 46;
  private Thread gameThread;
  public static boolean RELOAD_RES = false;
  public static long INIT_TIME;
  public static long LAST_EVENT_TIME;
  private static boolean isPaused = false;
  private long s_befFps = 0;
  private long s_nowFps = 0;
  private long s_frameNo = 0;
  public static int s_fps;
  private int s_fpps;
  private long s_befRfps = 0;
  private long s_nowRfps = 0;
  private long s_rendererFrameNo = 0;
  private int s_rfps;
  /**
   * Map bytes from 1 to 19 are 1-based indices into this table, so a map byte of 1 becomes
   * keyCodesUsed[0]. initGame fills it before the first selectMap call.
   */
  public static int[] keyCodesUsed = new int[10];
  public static boolean resetScreen = true;
  /**
   * initGame picks map number close << 1, so 0 selects map 0 and 1 selects map 2.
   */
  public static byte close = 0;
  public static long startTimeMs = 0;

  // scrolling support
  public static int barNo = 0;
  /**
   * The scrollStart value seen on the previous auto-scroll step. A change resets barY.
   */
  public static int befBarNo = 0;
  /**
   * Pixel offset of auto-scroll. It advances by scrollStep on each call and wraps within
   * scrollCount * scrollStep.
   */
  public static int barY = 0;
  public static boolean scrollReset = false;
  
  /**
   * When true, showNotify and hideNotify only count the event and set killGameSignal, without
   * running the show or hide handling.
   */
  public static boolean noHiding = false;
  /**
   * When true, any key release also releases every button still held, including the pointer slot.
   */
  public static boolean releaseAllOnKeyUp = false;
  
  public static int selectLastSoftkey = 0;
  public static int showProgressBar = 0;
  public static int useCustomSoftkey = 0;
  public static String forcedOrientation = null;
  
  // map support
  public static int g_loadedMapId = -1;
  public static int g_mapDataVer = -1;
  public static boolean g_mapDataVarsVer = false;
  
  private boolean m_isInited = false;
  public static int moveKeys = 0;
  public static int pressX = 0;
  public static int pressY = 0;
  /**
   * Direction button made up from the current drag, or -1 for none. setButtonState ignores
   * negative keys, so releasing -1 has no effect.
   */
  public static int dragButton = -1;
  public static boolean killGameSignal = false;
  /**
   * -1 means no state is saved. Otherwise 1 or 0 stores CGame.active as it was at the first hide,
   * and doShowEvent restores it.
   */
  public static byte stateBeforeHiding = -1;

  public static int cntShow = 0;
  public static int cntHide = 0;      
  
  /**
   * Guards updateRenderer against re-entry while a frame is being drawn. paint, resetFlags and
   * doShowEvent clear it so a broken frame cannot block drawing for good.
   */
  static boolean isPainting = false;

  static boolean isRendering = false;

  private boolean waitingRenderer = false;

  public static int paused = 0;

  public int showSplashCount = 0;

  boolean bCalcDebug = false;

  /**
   * updateRenderer returns early until frameNo reaches this value. frameNo is still incremented on
   * those calls.
   */
  public static int skipUntilFrame = 0;

  public static int frameNo = 0;

  public static boolean isHidden = false;
      
  public static long testTime = 0;
  
  private static long afterTime = 0;
  private static long iniTime = 0;
  
  private long befSEvnM = 0;
  
  public static int useZoomScreen = 1;
  
  /**
   * Ring of the last 16 per-second fps samples. s_fpps holds their running sum.
   */
  private int FPSStrArray[] = new int[16];
  private int FPSStrIdx = 0;
  
  private static boolean startMIDletCalled = false;
  public static String lastErrorStr = "";
    
  /**
   * Swaps width and height while the screen is in the wrong orientation, so callers always get
   * sizes for the forced orientation.
   */
  public int getCanvasHeight()
  {
    if(isCorrectOrientation())
      return getHeight();
    else
      return getWidth();
  }
  
  public int getCanvasWidth()
  {
    if(isCorrectOrientation())
      return getWidth();
    else
      return getHeight();
  }
  
  /**
   * "landscape" needs a width strictly greater than the height, and "portrait" a height strictly
   * greater than the width. A square screen fails either one, and null or any other value passes.
   * Example: a 240x320 screen with "landscape" has h >= w, so the result is false.
   */
  public static boolean isCorrectOrientation()
  {
    int w = CGame.canvas.getWidth();
    int h = CGame.canvas.getHeight();
    if(forcedOrientation != null
        && ((forcedOrientation.equals("landscape") && h>=w)
            || (forcedOrientation.equals("portrait") && h<=w)))
    {
      return false;
    }
    return true;  
  }

  /**
   * The resource is a run of records, each one id byte followed by 81 data bytes. Records are read
   * in order until the id matches. Each data byte then becomes a key code: 0 stays 0 (no key), 1
   * to 19 go through keyCodesUsed, and 20 or more are used as the code itself. The result is false
   * on a missing file, an unknown id or a read error.
   */
  public static boolean selectMap(int mapId)
  {
    // Nothing is reread when the same map id is asked for and both data versions are unchanged
    // since the last load.
    if( (g_loadedMapId == mapId) && (g_mapDataVer == GameUtil.mapDataVersion) 
       && (g_mapDataVarsVer == GameUtil.mapDataVarsVersion) )    // if the map is already loaded just leave
    {
      return true;
    }
    int i;
    int b;
    try
    {      
      b = -1;
      i = -1;
      InputStream is = GameUtil.openResource("/k.map");
      if(is==null)
        return false;
      // The id and versions are stored before the search. A failed search resets only
      // g_loadedMapId to -1, so the next call reads the file again.
      APP_CFG_ID = mapId;
      g_loadedMapId = mapId;
      g_mapDataVer = GameUtil.mapDataVersion;          // remember version of data
      g_mapDataVarsVer = GameUtil.mapDataVarsVersion;
		
	while(b !=  mapId )
	{
	  b = is.read(); // read map id
	  if(b == -1)
	  {
	    is.close();
	    g_loadedMapId = -1;
	    return false;
	  }
	  if(mapId != b)
	  {
	    // Jumps over the 81 data bytes of a record whose id does not match, landing on the next id
	    // byte.
	    is.skip(81);  // go to next map
	    continue;
	  }
	}
			
	for( i = 0; i < 81; ++i )
	{
	  b = is.read();
	  if(b < 20 && b != 0)
	  {
            b = keyCodesUsed[b-1];
	  }
	  // Data byte i fills slot i % 3 of button i / 3. For example, byte 7 is the second code of
	  // button 2.
	  keyToButton[i] = (short)b;
	}
			
	is.close();
    }
    catch( Exception e )
    {
      g_loadedMapId = -1;
      return false;
    }

    return true;
  }
  
  /////////////////////////////////////
  /////////////////////////////////////  
  public MainCanvas()
  {
    // Passing false keeps game keys delivered to keyPressed and keyReleased rather than
    // suppressed.
    super(false);
    
    super.setFullScreenMode(true);
    // getGraphics on a GameCanvas returns the off-screen buffer's Graphics, and flushGraphics
    // later copies that buffer to the display.
    g = super.getGraphics();
    
    keyToButton = new short[ 90 ];
    ButtonDown = new byte[ 34 ];
    Button = new byte[ 34 ];
    ButtonUp = new byte[ 34 ];    
    // The thread is only created here. startGameThread starts it, and run calls initGame first if
    // it has not yet run.
    gameThread = new Thread(this);
  }
  
  public void startGameThread()
  {
    try
    {
      // Thread.start throws IllegalThreadStateException when called a second time. That exception
      // is swallowed here, so later calls do nothing.
      gameThread.start();      
    }
    catch(Exception e)
    {

    }
  }

  /**
   * Opens the script bundle and compares its first four bytes, read by GameUtil.readInt4, with a
   * fixed signature. A missing resource gives false.
   */
  public static boolean hasScriptFile()
  {
    int signature;
    try
    {
      InputStream is = GameUtil.openResource("allscripts1.bin");
      if (is == null)
        return false;
      signature = GameUtil.readInt4(is);
      is.close();
      if( signature == 1313423954)
        return true;
      else
        return false;      
    }
    catch( Exception exception )
    {
      return true;
    }
  }
  
  /**
   * Order matters here. The flag arrays and keyCodesUsed must be set before selectMap, and the
   * canvas size before the screen size derived from it. The script objects load last, only when
   * the signature check passes. INIT_TIME is reset and m_isInited is set only at the end.
   */
  public void initGame()
  {
    startTimeMs = System.currentTimeMillis();

    {
      Bootstrap.loadStoreNames();
      clearFlags(false);
      
      GameUtil.initialize();  
      GameUtil.configure(1);
    
      CGame.running = true;      
      // IMPORTANT: Set up supported keyCodesUsed here
      keyCodesUsed[0] = -3;
      keyCodesUsed[1] = -4;
      keyCodesUsed[2] = -1;
      keyCodesUsed[3] = -2;
      keyCodesUsed[4] = -5;
      keyCodesUsed[5] = -6;
      keyCodesUsed[6] = -7;
      keyCodesUsed[7] = -8;
      keyCodesUsed[8] = -10;
      keyCodesUsed[9] = 0;   
      SoundPlayer.setSoundFlags(31);
      // Needs keyCodesUsed filled just above, because map bytes 1 to 19 are looked up in it.
      selectMap((byte)(close << 1));

      CGame.ensureSoundPlayer();
      
      GameUtil.canvasWidth = getCanvasWidth();
      GameUtil.canvasHeight = getCanvasHeight();
      if( GameUtil.screenWidth ==0 )
        GameUtil.screenWidth = GameUtil.canvasWidth;
      if( GameUtil.screenHeight ==0 )
        GameUtil.screenHeight = GameUtil.canvasHeight;

      // The logical screen is the canvas divided by screenScale, which must not be 0. For example,
      // a 360-pixel-wide canvas with scale 2 gives a screenWidth of 180.
      GameUtil.screenWidth = GameUtil.canvasWidth / GameUtil.screenScale;
      GameUtil.screenHeight = GameUtil.canvasHeight / GameUtil.screenScale;
      GameUtil.offsetX = 0;
      GameUtil.offsetY = 0;
      GameUtil.viewWidthPx = GameUtil.screenWidth;
      GameUtil.viewHeightPx = GameUtil.screenHeight;

      clearFlags(false);
      // Loading the main script is skipped when the bundle signature does not match.
      GameUtil.scriptsLoaded = hasScriptFile();      
      if( GameUtil.scriptsLoaded )
      {
        GameUtil.renderEnabled = ( 1 == 1);
        InputRecorder.clearObjects();
        InputRecorder.loadMainScript();
      }
    }    
    
    INIT_TIME = 0;
    LAST_EVENT_TIME = System.currentTimeMillis();
    m_isInited = true;    
  }

  /**
   * Casts the raw code to short unchanged. handleKey treats a result of 0 as no key.
   */
  public short toKeyCode(int rawKey)
  { 
    return (short)rawKey;
  }
  
  /**
   * s set to anything but 0 means a press, and 0 means a release. Every button whose three codes
   * include keyCode changes, so one code can drive several buttons. With scripts loaded, a
   * positive raw code is queued with type 5 on press and 6 on release, and each matching button
   * index with type 3 or 4.
   */
  public void handleKey(int rawKey, byte s, boolean bFilter)
  {
    if(!isCorrectOrientation())
      return;    

    short keyCode = toKeyCode(rawKey);    
    if(keyCode==0)
      return;       

    int i=0;
     
    // send Button information to the Manager 
    if(s!=0) 
    {
      if(GameUtil.scriptsLoaded && keyCode>0)
        InputRecorder.queueTypedCommand(keyCode, 5);    

      // reserved keypad code
      if(keyCode==32)
      {
        // mark as active
        ButtonDown[33] = 1;
        // Key code 32 drives button slot 33 directly, whatever the map table says.
        ButtonDown[30] = 1;
        Button[33] = 1;
        Button[30] = 1;
      }
      // choose active Button
      for( i = 0; i < keyToButton.length; i+=3 )
      {
        // Example: if keyCodesUsed[0] = -3 was stored at entry 7, key code -3 matches at i = 6 and
        // sets button 2.
        if( keyToButton[ i ] == keyCode
            || keyToButton[ i+1 ] == keyCode
            || keyToButton[ i+2 ] == keyCode
            )
        {
          if(GameUtil.scriptsLoaded)
          {
            InputRecorder.queueTypedCommand(i/3, 3);    
          }
          ButtonDown[ i/3 ] = 1;
          ButtonDown[ 30 ] = 1;
          Button[ i/3 ] = 1;
          Button[ 30 ] = 1;
          // Only buttons 0 to 12 are remembered as the last pressed button.
          if(i/3<13)
          {
            lastButtonDown = i/3;
          }
        }
      }
    }
    else  // s==0
    {
      if(GameUtil.scriptsLoaded && keyCode>0)
      {
        InputRecorder.queueTypedCommand(keyCode, 6);
      }
      
      if(keyCode==32)
      {
        ButtonDown[33] = 0;
        ButtonDown[30] = 0;
        ButtonUp[33] = 1;
        ButtonUp[30] = 1;
      }
      // On release, held flags are cleared and ButtonUp is raised. Button is left set until
      // clearFlags runs.
      for( i = 0; i < keyToButton.length; i+=3 )
      {
        if( keyToButton[ i ] == keyCode
            || keyToButton[ i+1 ] == keyCode
            || keyToButton[ i+2 ] == keyCode
          )
        {
          if(GameUtil.scriptsLoaded)
          {          
            InputRecorder.queueTypedCommand(i/3, 4);    
          }
          ButtonDown[ i/3 ] = 0;
          ButtonDown[ 30 ] = 0;
          ButtonUp[ i/3 ] = 1;
          ButtonUp[ 30 ] = 1;
        }
      }

      // ButtonUp is raised only for buttons that were still held, so buttons already released get
      // no second release.
      if(releaseAllOnKeyUp)
      {
        for(i = 0; i < ButtonDown.length; i++ )
        {
          if( ButtonDown[ i ] != 0 )
          {
            ButtonDown[ i ] = 0;
            ButtonUp[ i ] = (byte)1;
          }
        }
      }
    }
  }

  // negative keys are ignored (-1 means no active button)
  public void setButtonState(int key, boolean pressed)
  {
    // Key codes 23 to 26 are diagonals, split into a vertical button i (21 up, 22 down) and a
    // horizontal button k (19 left, 20 right). For example, 24 presses 21 and 20. With scripts
    // loaded, the pointer press must lie inside the script's active area, and the script's
    // direction table may replace the button.
    if(key<0)
      return;
    
    int i = -1, k = -1;
    
    if(key==23)
    {
      i = 21;
      k = 19;
    }
    else if(key==25)
    {
      i = 22;
      k = 19;
    }
    else if(key==24)
    {
      i = 21;
      k = 20;
    }
    else if(key==26)
    {
      i = 22;
      k = 20;
    }    
    else
    {
      i = key;
    }    
      
    ///////////////////////////////////////
    if(GameUtil.scriptsLoaded)
    {
      // Reads, from the script heap, the object stored in the root object's slot for
      // symbolIds[76], then the four values of that object that are used as the area's x and y
      // origin and its x and y size.
      int activeArea = BlockAllocator.heap[BlockAllocator.blockStart[InputRecorder.rootObjectId] + InputRecorder.symbolIds[76]];
      int areaXOrig = BlockAllocator.heap[BlockAllocator.blockStart[activeArea] + InputRecorder.symbolIds[71]];
      int areaYOrig = BlockAllocator.heap[BlockAllocator.blockStart[activeArea] + InputRecorder.symbolIds[72]];
      int areaXSize = BlockAllocator.heap[BlockAllocator.blockStart[activeArea] + InputRecorder.symbolIds[73]];
      int areaYSize = BlockAllocator.heap[BlockAllocator.blockStart[activeArea] + InputRecorder.symbolIds[74]];
      // An area with a zero width or height does not restrict input. Otherwise the bounds checks
      // below include both edges.
      if(areaXSize!=0 && areaYSize!=0)
      {
        if(pressX<areaXOrig) return;
        if(pressX>(areaXOrig+areaXSize)) return;
        if(pressY<areaYOrig) return;
        if(pressY>(areaYOrig+areaYSize)) return;
      }

      // The root object's slot for symbolIds[75] holds the table that maps the eight directions,
      // in the order shown below, to button numbers.
      int directionMap = BlockAllocator.heap[BlockAllocator.blockStart[InputRecorder.rootObjectId] + InputRecorder.symbolIds[75]];
      int inputKey=-1;
      if(key==23) 
        inputKey = 0; // up-left
      else if(key==21) 
        inputKey = 1; // up
      else if(key==24) 
        inputKey = 2; // up-right
      else if(key==19) 
        inputKey = 3; // left
      else if(key==20) 
        inputKey = 4; // right
      else if(key==25) 
        inputKey = 5; // down-left
      else if(key==22) 
        inputKey = 6; // down
      else if(key==26) 
        inputKey = 7; // down-right

      if(inputKey!=-1)
      {
        int mapping = InputRecorder.readInt(directionMap, inputKey);        
        // A mapped direction becomes a single button, so k is dropped and a diagonal no longer
        // sets two buttons.
        i = mapping;
        k = -1;
        // A mapping outside 0 to 33, such as -1, is only queued as a script command, and the
        // button arrays stay untouched.
        if(mapping<0 || mapping>=Button.length)
        {
          if(pressed)
            InputRecorder.queueTypedCommand(i, 3);
          else
            InputRecorder.queueTypedCommand(i, 4);

          return;
        }
      }
    }
    ///////////////////////////////////////

    
    if(pressed) // pressed
    {
      if(i!=-1)
      {
        Button[ i ] = (byte)1;
        ButtonDown[ i ] = (byte)1;     
        
        if(GameUtil.scriptsLoaded)
          InputRecorder.queueTypedCommand(i, 3);
      }
      if(k!=-1)
      {
        Button[ k ] = (byte)1;
        ButtonDown[ k ] = (byte)1;
        
        if(GameUtil.scriptsLoaded)
          InputRecorder.queueTypedCommand(k, 3);        
      }
      
      // Slot 30 changes with any direction press and with any direction release.
      Button[ 30 ] = (byte)1;
      ButtonDown[ 30 ] = (byte)1;      
    }
    else
    {
      if(i!=-1)
      {
        ButtonUp[ i ] = (byte)1;
        ButtonDown[ i ] = (byte)0;
      
        if(GameUtil.scriptsLoaded)
        {
          InputRecorder.queueTypedCommand(i, 4);
        }
      }
      
      if(k!=-1)
      {
        ButtonUp[ k ] = (byte)1;      
        ButtonDown[ k ] = (byte)0;
      
        if(GameUtil.scriptsLoaded)
        {
          InputRecorder.queueTypedCommand(k, 4);
        }      
      }
           
      ButtonUp[ 30 ] = (byte)1;
      ButtonDown[ 30 ] = (byte)0;
    }
  }
  
  public void resetFlags()
  {
    // After an interruption, the painting guards are cleared so the next frame is not skipped.
    if(CGame.interrupted)
    {
      CGame.interrupted = false;
      isPainting = false;
      isRendering = false;
    }
  }
  
  /////////////////////////////////////
  /////////////////////////////////////  
  public void keyPressed( int keyCode )
  {    
    // resetFlags runs before the lock check, so guards are cleared even for key presses that are
    // dropped.
    resetFlags();

    if(keysLockedUntil>System.currentTimeMillis())
    {
      clearFlags(false);
      return;
    }

    lastKeyCode = keyCode;
    LAST_EVENT_TIME = System.currentTimeMillis();

    handleKey(keyCode,(byte)1, true);
  }

  /**
   * Stores the pointer position in CGame.lastX and CGame.lastY, which the pointer handlers then
   * read back for the press origin and the drag offsets.
   */
  public static void setMousePointerPos( int x, int y )
  {
    CGame.lastX = x;
    CGame.lastY = y;
  }

  /**
   * Releases the pointer slot 32 and any direction button the drag created, then clears dragButton
   * so the next drag starts fresh.
   */
  public void pointerReleased( int x, int y )
  {    
    if(!isCorrectOrientation())
      return;
    
    setMousePointerPos( x, y );
    ButtonUp[ 32 ] = (byte)1;
    ButtonUp[ 30 ] = (byte)1;    
    ButtonDown[ 32 ] = 0;
    setButtonState(dragButton, false);
    dragButton = -1;
    if(GameUtil.scriptsLoaded)
      InputRecorder.queueReleaseCommand(0, CGame.lastX, CGame.lastY);
  }

  /**
   * Records the press point, which later drags measure against, and clears any previous drag
   * direction.
   */
  protected void pointerPressed( int x, int y )
  {    
    if(!isCorrectOrientation())
      return;
    
    resetFlags();
    setMousePointerPos( x, y );
    Button[ 32 ] = (byte)1;
    Button[ 30 ] = (byte)1;
    ButtonDown[ 32 ] = (byte)1;
    pressX = CGame.lastX;
    pressY = CGame.lastY;
    dragButton = -1;

    if(GameUtil.scriptsLoaded)
      InputRecorder.queuePressCommand(0, CGame.lastX, CGame.lastY);
  }

  protected void pointerDragged( int x, int y )
  {    
    if(!isCorrectOrientation())
      return;
    
    setMousePointerPos( x, y );
    ButtonDown[ 32 ] = (byte)1;

    if(GameUtil.scriptsLoaded)
      InputRecorder.queueDragCommand(0, CGame.lastX, CGame.lastY);

    if( moveKeys == 0 ) // "DISABLED 0", "DIAGONAL 1", "ALLDIRS 2"
      return;

    // generate impulse relative to the position where the pointer was pressed
    int diffX = CGame.lastX - pressX;
    // Example with moveKeys 2: a press at (100,100) dragged to (85,130) gives diffX 15 and diffY
    // 30. Both exceed 10, so tmpX is -15, tmpY is 30, and the result is 25 (down-left). With
    // moveKeys 1, tmpX becomes 0 and the result is 22 (down).
    int diffY = CGame.lastY - pressY;

    if( diffX < 0 )
    {
      diffX = -diffX;
    }

    if( diffY < 0 )
    {
      diffY = -diffY;
    }

    int tmp = -1;

    // generate impulse -> pressedKey
    int tmpX = 0;
    int tmpY = 0;

    // An axis contributes only after moving more than 10 pixels. This leaves a dead zone around
    // the press point.
    if(diffX>10)
      tmpX=CGame.lastX - pressX;
    if(diffY>10)
      tmpY=CGame.lastY - pressY;
    
    // When the two offsets are equal, the vertical axis wins, because only a strictly larger diffX
    // keeps the horizontal one.
    if(moveKeys==1) //DIAGONAL
    {
      // reset Y direction if abs() is smaller X
      if( diffX > diffY )
      {
        tmpY = 0;
      }
      else
        tmpX = 0;       
    }

    // impulse is set only if diffX>10 or diffY>10
    if( ( diffX > 10 || diffY > 10 ) )
    {
      // When both axes are within 10 pixels, tmp stays -1, so moving back near the press point
      // releases the current drag direction.
      if( tmpY == 0 )
      {
        if( tmpX < 0 )
          tmp = 19; // LEFT
        else
          tmp = 20;  // RIGHT
      }
      else if( tmpX == 0 )
      {
        if( tmpY < 0 )
          tmp = 21; // UP
        else
          tmp = 22; // DOWN
      }
      else
      {
        if( tmpX < 0 )
        {
          if( tmpY < 0 )
            tmp = 23; // UPLEFT
          else
            tmp = 25; // DOWNLEFT
        }
        else
        {
          if( tmpY < 0 )
            tmp = 24; // UPRIGHT
          else
            tmp = 26; // DOWNRIGHT
        }
      }
    }

    // new key different from previous one - reset old / set new key
    if( tmp != dragButton )
    {
      // Buttons change only when the direction changes, so one drag direction gives one press and
      // one release, not one per drag event.
      setButtonState( dragButton, false);
      setButtonState( tmp, true);
      dragButton = tmp;
    }
  }
  /////////////////////////////////////
  /////////////////////////////////////
  public void keyReleased( int keyCode )
  {
    if(keysLockedUntil>System.currentTimeMillis())
    {
      clearFlags(false);
      return;
    }

    LAST_EVENT_TIME = System.currentTimeMillis();
    handleKey(keyCode,(byte)0,true);
  }

  public static void clearFlags(boolean keepHideButton)
  {
    // clear the ButtonUp/ButtonDown arrays
    for( int i = 0 ; i < 33; i++ )
    {
      // Slots 0 to 32 are cleared, and slot 33 is kept. keepHideButton also keeps slot 31, which
      // the hide and show handlers set.
      if(i==31&&keepHideButton)
        continue;
      ButtonUp[ i ] = 0;
      ButtonDown[ i ] = 0;      
      Button[ i ] = 0;      
    }    
  }

  // when application was hidden and shown again
  public static void doShowEvent()
  {
    // Returns without doing anything during the event lock window or while suspended. It restores
    // CGame.active from stateBeforeHiding, closes all players, and resumes the background music
    // only if it was playing at hide time. The show command is queued whether or not scripts are
    // loaded.
    System.err.println("###### showEvent");
    if(System.currentTimeMillis()<GameUtil.eventLockTime)
    {
      return;
    }
    
    if(GameUtil.suspended)
    {
      return;
    }

    isHidden = false;

    clearFlags(true);

    // ButtonUp[31] marks a show, while doHideEvent sets Button[31] for a hide.
    ButtonUp[ 31 ] = (byte)1;
    ButtonUp[ 30 ] = (byte)1;

    if (stateBeforeHiding != -1)
    {
      if(stateBeforeHiding == 0)
        CGame.active = false;
      else
        CGame.active = true;
    }

    stateBeforeHiding = -1;

    if( CGame.soundPlayer != null )
    {
      CGame.soundPlayer.closeAllPlayers();
      if(SoundPlayer.bgWasPlaying)
      {
        SoundPlayer.resumeBgMusic();
      }
    }

    isPainting = false;
    isRendering = false;

    isHidden = false;
    
    // tell the scripts the game is shown again
    InputRecorder.queueShowCommand();
  }

  public static void doHideEvent()
  {
    System.err.println("###### hideEvent");
    if (System.currentTimeMillis() < GameUtil.eventLockTime)
        return;
    
    if(GameUtil.suspended)
    {
      return;
    }

    clearFlags(true);

    Button[ 31 ] = 1;
    Button[ 30 ] = 1;

    isHidden = true;

    // Only the first hide saves the state, so a second hide without a show cannot overwrite it
    // with the false that the first hide set.
    if (stateBeforeHiding == -1)
    {
        stateBeforeHiding = CGame.active ? (byte)1:0;
        CGame.active = false;
    }
    
    if( CGame.soundPlayer != null )
    {
      CGame.soundPlayer.closeAllPlayers();
      // Whether the music was playing is saved before it is paused, so doShowEvent knows whether
      // to resume it.
      SoundPlayer.bgWasPlaying = SoundPlayer.bgPlaying;
      SoundPlayer.pauseBgMusic();
    }

    InputRecorder.queueHideCommand();	
  }

  protected void showNotify()
  {
    // The counter and killGameSignal update even when noHiding or the lock makes the rest of this
    // method return early.
    cntShow++;
    killGameSignal = false;
    System.err.println("showNotify 1 "+noHiding);
    if (noHiding)
    {
        return;
    }
    
    resetFlags();
    if(System.currentTimeMillis()<GameUtil.eventLockTime)
    {
      return;
    }
    if(GameUtil.suspended)
    {
      return;
    }
      
    // Resets the clip to the full logical canvas before the show handling and the next paint.
    g.setClip(0, 0, getCanvasWidth(), getCanvasHeight());
    doShowEvent();
  }

  protected void hideNotify()
  {
    cntHide++;
    killGameSignal = true;
    System.err.println("hideNotify 1 "+noHiding);
    if (noHiding)
    {
        return;
    }

    if(System.currentTimeMillis()<GameUtil.eventLockTime)
    {
      return;
    }
    if(GameUtil.suspended)
    {
      return;
    }
    doHideEvent();
  }
  
  /**
   * Calls doHideEvent directly, skipping the noHiding check in hideNotify, though the event lock
   * and suspended flag still apply. run uses it on shutdown.
   */
  public void requestHide()
  {
    doHideEvent();
  }
  
  protected void sizeChanged(int w, int h)
  {
    System.err.println("onSizeChanged");
  }

  // anchor bits: 1 = bottom, 2 = right, 4 = centered
  public static int drawWrappedText(Graphics g, String s, int x, int y, int anchor, boolean withBackground)
  {
    // Both '|' and '\n' start a new line. Anchor bits 1 and 4 act on the vertical axis with bottom
    // first, and bits 2 and 4 on the horizontal axis with right first. The return value is the
    // height of the explicit lines only, without extra lines added by width wrapping.
    g.setClip(0, 0, CGame.canvas.getWidth(), CGame.canvas.getHeight());
    String str = s.replace('\n', '|');
    int nMaxWidth = CGame.canvas.getWidth();
    
    // Count how many | we have 
    int nNL = 1;
    // The last character is not checked, so a trailing '|' adds no line to the height.
    for (int i = 0; i < str.length() -1; i++)
    {
      if (str.charAt(i) == '|')
      {
        nNL++;
      }
    }
    
    Font f = Font.getDefaultFont();
    int fontHeight = f.getHeight();
    // Example: "A|B" with a 16-pixel font gives nNL 2 and tdheight 32. Anchor 4 then starts at y -
    // 16.
    int tdheight = fontHeight * nNL;
    int lineY = y;
    if ((anchor & 1) != 0)
    {
      lineY = lineY - tdheight;
    }
    else if ((anchor & 4) != 0)
    {
      lineY = lineY - tdheight / 2;
    }
    
    int nEnd;
    do
    {
      // Each pass takes the text up to the next '|' and keeps the rest in str for the following
      // passes.
      nEnd = str.indexOf('|', 0);
      String currentLine;
      
      if (nEnd == -1)
      {
        currentLine = str;
        str = "";
      }
      else
      {
        currentLine = str.substring(0, nEnd);
        str = str.substring(nEnd + 1);
      }
      
      int strWidth = f.charsWidth(currentLine.toCharArray(), 0, currentLine.length());
      // A line wider than the canvas is cut. breakPos grows while the prefix still fits, and on
      // overflow it falls back to the last space seen.
      if (strWidth > nMaxWidth)
      {
        int nSpace = -1;
        int spaceWidth = -1;
        int breakPos = 0;
        int i = 0;
        while (i < currentLine.length()-1)
        {
          String subString = currentLine.substring(0, i);
          strWidth = f.charsWidth(subString.toCharArray(), 0, subString.length());

          if (currentLine.charAt(i) == ' ')
          {
            nSpace = i;
            spaceWidth = strWidth;
          }

          if (strWidth < nMaxWidth)
          {
            breakPos = i;
            i++;
            continue;
          }

          // too wide: prefer breaking at the last space
          if (nSpace != -1)
          {
            breakPos = nSpace;
            strWidth = spaceWidth;
          }
          break;
        }
        // A breakPos of 0 means no cut point was found, so the line is drawn whole even if it is
        // too wide.
        if (breakPos != 0)
        {
          // move the rest to the next line
          str = currentLine.substring(breakPos) + str;
          currentLine = currentLine.substring(0, breakPos);
          // Setting nEnd to a non-negative value keeps the loop going to draw the moved remainder,
          // even when no '|' is left.
          nEnd = breakPos;
        }
      }// big string
      int lineX = x;
      if ((anchor & 2) != 0)
      {
        lineX = lineX - strWidth;
      }
      else if ((anchor & 4) != 0)
      {
        lineX = lineX - strWidth / 2;
      }
      // The background is a black box as wide as strWidth, and the text is then drawn in white.
      // Without a background, the caller's color is used.
      if(withBackground)
      {
        g.setColor(0, 0, 0);
        g.fillRect(lineX, lineY, strWidth, fontHeight); //rect

        g.setColor(255, 255, 255);
      }
      char[] chars = currentLine.toCharArray();
      g.drawChars(chars, 0 , chars.length, lineX, lineY, Graphics.LEFT | Graphics.TOP);
      lineY += fontHeight;
    }
    while (nEnd != -1);
    
    return tdheight;
  }  
  
  /**
   * Fills a square as large as the longer side, so the black background covers the screen in
   * either orientation.
   */
  public void drawCenteredMessage(Graphics g, String string)
  {
    int w = getWidth();
    int h = getHeight();

    int max = w>h ? w : h;

    g.setClip(0,0,max,max);
    g.setColor(0,0,0);
    g.fillRect(0,0,max,max);
    g.setColor(255,255,255);
    drawWrappedText(g,string,w/2,h/2,4,true);
  }

  public void renderFrame()
  {
    // While paused, nothing is drawn or flushed, so the display keeps its last frame.
    if(paused>0)
      return;
    paint(g);
    flushGraphics();
  }

  /**
   * With auto-scroll, barNo is pos + barY and barY wraps at cnt * step. For example, pos 0, cnt 3
   * and step 2 give 0, 2, 4, 0. Otherwise, progress is clamped to 0 to 100. With cnt 4 and 50
   * percent, barNo is pos + step * 2, because cnt * percent / 100 is truncated.
   */
  public void updateScroll()
  {
    int pos = GameUtil.scrollStart;
    int cnt = GameUtil.scrollCount;
    int pixels = GameUtil.scrollStep;
    int percent = 0;
      
    if(GameUtil.autoScroll) // Auto-scrolling
    {
      if(pos != befBarNo && pos != befBarNo)
      {
        barY = 0;
      }
      befBarNo = pos;
      barNo = barY+pos;
      barY+=pixels;
      if(barY>=(cnt*pixels))
      {
        barY=0;        
      }
      if(barY<0)
      {
        barY=(cnt-1)*pixels;        
      }
    }
    else
    {
      percent = GameUtil.progress;
      if(percent<0) percent = 0;
      if(percent>100) percent = 100;

      barNo = pos + pixels* (cnt*percent/100);
    }
  }

  public void drawScrollOverlay( Graphics g )
  {
    if( !GameUtil.overlayActive || GameUtil.scrollList == null )
    {
      return;
    }

    updateScroll();
    
    boolean bUseList = false;
    boolean bUseAll = false;
    // Drawing happens only when the sprite list has its first image loaded.
    if((GameUtil.scrollList.images != null && GameUtil.scrollList.images[0] != null) || bUseList)
    {
      bUseAll = true;
    }

    if( barNo < GameUtil.scrollList.spriteCount && (bUseAll || bUseList ) )
    {
      // Apply full screen clip
      g.setClip( 0,0,getCanvasWidth(),getCanvasHeight());
      int posX = GameUtil.scrollX;
      int posY = GameUtil.scrollY;

      // Draw scroll rows
      for( int i = 0; i < GameUtil.scrollStep; i++ )
      {
        // Draws scrollStep consecutive sprites from barNo, all at the same position, and advances
        // barNo past them. The next updateScroll recomputes barNo.
        GameUtil.scrollList.drawSpriteClipped( g, barNo, posX, posY, false );
        barNo++;
      }
    }
  }

  public void drawOverlay( Graphics g )
  {
    // draw background
    if( GameUtil.drawBackground )
    {
      g.setClip( 0, 0, GameUtil.screenWidth, GameUtil.screenHeight );
      g.setColor( GameUtil.bgRed, GameUtil.bgGreen, GameUtil.bgBlue );
      // The fill uses the longer side so the background also covers a rotated view.
      int max = GameUtil.screenWidth>GameUtil.screenHeight?GameUtil.screenWidth:GameUtil.screenHeight;
      g.fillRect( 0, 0, max+1, max+1 );
    }

    // draw scroll
    if( GameUtil.drawScroll )
    {
      drawScrollOverlay( g );
    }

    // draw progress bar
    if( GameUtil.drawProgressBar && GameUtil.progress >= 0 )
    {
      int w = GameUtil.screenWidth;
      int h = GameUtil.screenHeight;

      // bar coords
      int x = GameUtil.barMarginLeft;
      // The bar sits twice the bottom margin above the bottom edge of the logical screen.
      int y = h - 2 * GameUtil.barMarginBottom;
      int width = w - GameUtil.barMarginLeft - GameUtil.barMarginRight;
      int height = GameUtil.barHeight;
      int percent = GameUtil.progress;
      if (percent > 100) // never draw more than a full bar
      {
          percent = 100; 
      }
      // Worked example: width 200, border 2 and 50 percent give (200 - 4) * 50 / 100 = 98 pixels
      // of fill, drawn 97 pixels wide.
      int progress = ( width - ( 2 * GameUtil.barBorder ) ) * percent / 100;
      g.setClip(GameUtil.barMarginLeft-1, y-1, width+2, height + 2);
      // This equals height - 2 * barBorder.
      int hpadd = (height - ( 2 * GameUtil.barBorder )-1)+1;

      // draw bar
      if( GameUtil.fillBarBackground )
      {
        g.setColor( GameUtil.barBgRed, GameUtil.barBgGreen, GameUtil.barBgBlue );
        g.fillRect( x, y, width, height );
      }
      g.setColor( GameUtil.barFrameRed, GameUtil.barFrameGreen, GameUtil.barFrameBlue );
      g.drawRect( GameUtil.barMarginLeft-1, y-1, width+1, height+1 );

      // draw progress
      g.setColor( GameUtil.barTrackRed, GameUtil.barTrackGreen, GameUtil.barTrackBlue );
      g.fillRect( x + GameUtil.barBorder, y + GameUtil.barBorder, width - ( 2 * GameUtil.barBorder ) -1, hpadd );
      g.setColor( GameUtil.barFillRed, GameUtil.barFillGreen, GameUtil.barFillBlue );
      g.fillRect( x + GameUtil.barBorder, y + GameUtil.barBorder, progress-1, hpadd );
    }

    // draw progress bar text
    drawStatusText( g );
  }

  /**
   * The first "%d" and the one character after it are replaced by the progress, capped at 100. For
   * example, "Loading %d%%" at 42 percent becomes "Loading 42%". Anchor 5 places the text's bottom
   * edge at y and centers it on x.
   */
  public void drawStatusText( Graphics g )
  {
    // check if progress bar/text is enabled
    if( !GameUtil.showStatusText )
    {
      return;
    }

    // text coords in progress bar
    int x = GameUtil.screenWidth / 2;
    int y = GameUtil.screenHeight - 2 * GameUtil.barMarginBottom - 5;

    // set color
    g.setClip( 0, 0, GameUtil.screenWidth, GameUtil.screenHeight );
    g.setColor( GameUtil.textRed, GameUtil.textGreen, GameUtil.textBlue );

    // replace %d with the percentage complete
    String str = GameUtil.statusText.indexOf( "%d" )==-1 ?
      GameUtil.statusText : (GameUtil.statusText.substring(0, GameUtil.statusText.indexOf("%d")) + (GameUtil.progress<=100?GameUtil.progress:100) + (GameUtil.statusText.indexOf("%d")+3>=GameUtil.statusText.length() ? "" : GameUtil.statusText.substring(GameUtil.statusText.indexOf("%d")+2+1, GameUtil.statusText.length())));
    // draw status string
    drawWrappedText(g,str,x,y,5,false);
  }

  // true if any pixel is neither fully transparent nor fully opaque
  public static boolean hasTranslucentPixels(Image img)
  {
    // Reads every ARGB pixel and returns true at the first alpha strictly between 0 and 255, such
    // as 128. Any exception gives false.
    try
    {
      int w = img.getWidth();
      int h = img.getHeight();
      int size = w * h;
      int[] pixels = new int[size];
      img.getRGB(pixels, 0, w, 0, 0, w, h);
      for(int i = 0; i < size; i++)
      {
        int alpha = pixels[ i ] >> 24 & 0xff;
        if(alpha != 0 && alpha != 255)
          return true;
      }
      return false;
    }
    catch( Exception e )
    {
      return false;
    }
  }
	
  /**
   * Copies the f by r region at (ix, iy) and sets every pixel's alpha to k percent. For example, k
   * 50 gives 127. Pixels whose RGB equals 0xff00ff keep their source ARGB. The result is null when
   * the image is null or the copy fails.
   */
  public static Image createAlphaImage(Image img, int ix, int iy, int f , int r, int k)
  {
    if (img == null)
    {
      return null;
    }
    if( k < 0 )
      k = 0;
    if( k > 100 )
      k = 100;

    // convert transparency percentage to integer 0-255 alpha, and clip.
    k = k * 255 / 100;

    // k is clamped to 0 to 100 first, so the alpha fits in the top byte.
    int mask = 0xffffff;
    int compare = 0xff00ff;
    int alpha = k << 24;
    Image a = null;

    try
    {
      int ff = f * r;
      int[] ib = new int[ff];

      // The scan length equals the region width f, so the buffer holds exactly f * r pixels in row
      // order.
      img.getRGB(ib, 0, f, ix, iy, f, r);

      for(int j = 0; j < ff; j++)
      {
        int px = ib[ j ] & mask; // pixel color

        if(px != compare)
        { // if not the magic RGB, do transparency on it
          ib[ j ] = px | alpha | 0;
        }
      }

      // true keeps the alpha channel of the buffer in the new image.
      a = Image.createRGBImage( ib, f, r, true );
    }
    catch( Exception e )
    {
      System.err.println("alpha img ex " + e.toString());
      System.err.println("image size: " + img.getWidth() + "x" + img.getHeight());
      System.err.println("coords: " + ix + "x" + iy + " size: " + f + "x" + r);
    }

    return a;
  }

  public void drawSplash( Graphics g )
  {
    // The image is centered horizontally at the top, because splashType is fixed at 0. It is
    // released after its third draw.
    if( splash == null )
      return;
    
    splashDrawn = true;

    int sw = GameUtil.screenWidth;
    int sh = GameUtil.screenHeight;

    int w = splash.getWidth();
    int h = splash.getHeight();
    int x = 0;
    int y = 0;
    int splashType = 0;

    if( splashType == 0 )
      x = ( sw - w ) / 2;
    else if( splashType == 1 )
    {
      x = ( sw - w ) / 2;
      y = ( sh - h ) / 2;
    }

    g.drawImage( splash, x, y, 0 );
    showSplashCount++;
    if(showSplashCount>2)
      splash = null;
  }

  public void paint(Graphics g)
  {
    // Repaints requested by the system go to GameCanvas, which shows the off-screen buffer as it
    // is. Only renderFrame's calls with the buffer's own Graphics draw a new frame.
    if(g != MainCanvas.g) // a repaint of the display shows the off-screen buffer
    {
      super.paint(g);
      return;
    }
    // A pending message replaces the whole frame, even before the game is running.
    if(GameUtil.showMessage)
    {
      drawCenteredMessage(g, GameUtil.message);
      return;
    }
    
    if(!CGame.running)
      return;
          
    if(!isCorrectOrientation())
    {
      drawCenteredMessage(g, "Please switch your" + "|" + "screen to continue.");
      return;      
    }
    // While paused, the splash can still be drawn. Otherwise, the frame is skipped and the guards
    // are cleared.
    if(paused>0 && splash==null)
    {
      isPainting = false;
      isRendering = false;
      return;
    }
    
    g.setClip(0, 0, getCanvasWidth(), getCanvasHeight());
    
    try
    {
      // Exceptions from rendering are swallowed, so the splash is still drawn and the guards are
      // still cleared below.
      updateRenderer(g);
      drawWrappedText(g,"dummy",0,-10,1,false);
    } 
    catch (Exception e)
    {
    }

    // show splash
    drawSplash(g);
    
    // now signal that the current frame isn't drawn anymore
    isPainting = false;
    isRendering = false;
  }
  
  public void updateRenderer(Graphics g)
  {
    if( CGame.interrupted )
      return;
    
    // frameNo counts every call that is not interrupted, including calls skipped by
    // skipUntilFrame.
    frameNo++;
    if (frameNo < skipUntilFrame)
        return;

    // resetScreen clears to white once. After that, a nonzero view offset clears to black on each
    // frame so the area outside the view is not left stale.
    if(resetScreen || GameUtil.offsetX!=0 || GameUtil.offsetY!=0)
    {
      g.setClip(0, 0, getCanvasWidth(), getCanvasHeight());
      if( resetScreen )
        g.setColor(255, 255, 255);
      else
        g.setColor(0, 0, 0);
      g.fillRect(0, 0, getCanvasWidth(), getCanvasHeight());
      resetScreen = false;
    }

    if( !CGame.running )
    {
      return;
    }

    // While the loading overlay is active, it replaces the game render and the guards are not
    // touched.
    if(GameUtil.overlayActive)
    {
      drawOverlay(g);
      return;
    }

    waitingRenderer = true;

    if( !m_isInited )
    {
      return;
    }

    // A frame already being drawn makes this call return without drawing.
    if( isPainting )
    {
      return;
    }

    isPainting = true;
    

    try
    {
      {
        if (GameUtil.renderEnabled)
        {
          GameUtil.render(g);
        }
        
        s_nowRfps = System.currentTimeMillis();
        s_rendererFrameNo++;
        // Counts renderer frames in windows of more than 999 milliseconds. Because s_befRfps
        // starts at 0, the first window closes on the first frame.
        if(s_nowRfps - s_befRfps > 999)
        {
          s_rfps = (int)s_rendererFrameNo;
          s_rendererFrameNo = 0;
          s_befRfps = System.currentTimeMillis();
        }         
      }
    }
    catch( Exception e )
    {
      e.printStackTrace();
    }
    isPainting = false;
    isRendering = false;
  }

  /**
   * Nearest-neighbour scaling: each target pixel gets a 1x1 clip, and the source is drawn shifted
   * so the chosen source pixel lands there. Image.createImage(width, height) returns a mutable,
   * opaque image, so source transparency is not kept.
   */
  public static Image scaleImage(Image source, int width, int height)
  {
    int sw	= source.getWidth();	// source image width
    int sh	= source.getHeight();	// source image height
    Image ret	= Image.createImage(width,height);
    Graphics tg	= ret.getGraphics();
    int sy = 0;
    int sx = 0;
    
    // draw each pixel from the source to the destination image
    for(int y=0; y<height; y++)
    {
      // Example: a 100-pixel source scaled to 50 maps target x 10 to source x 20.
      sy = y * sh / height; // calculate y offset for the source image 
      for(int x=0; x<width; x++)
      {
        // calculate the x offset for the source image
        sx = x * sw / width;
        tg.setClip(x,y,1,1);
        // Drawing the source at x - sx puts source pixel sx exactly at target x, and the clip
        // keeps only that pixel.
        tg.drawImage( source, x-sx, y-sy, 0 );
      } // end for
    } // end for

    return ret;
  }
  
  /////////////////////////////////////
  /////////////////////////////////////  
  public void updateState()
  {      
    // The splash is loaded only once. When found, a frame is rendered at once, and when missing,
    // splashDrawn stops further attempts.
    if(!splashDrawn && splash==null )
    {
      splash = GameUtil.loadImage("default.png", null);
        
      if( splash != null )
      {
        System.err.println("default.png loaded");
        renderFrame();
      }
      else
      {
        System.err.println("default.png not found");
        splashDrawn = true;
      }
    }
    
    if(CGame.interrupted)
      return;
        
    if( resumeGame && !CGame.interrupted )
    {
      try
      {
        // For the next 3 seconds, show and hide events are ignored, including those caused by
        // setCurrent just below.
        GameUtil.eventLockTime = System.currentTimeMillis() + 3000;
        
        // show current screen on the display
        Display.getDisplay( CGame.instance ).setCurrent( CGame.canvas );
        setFullScreenMode( true );

        resumeGame=false;
      }
      catch( Exception e )
      {
      }
    }

    if(paused>0)    
      return;
        
    // Waits one second after the canvas becomes visible again before clearing isHidden.
    if (isHidden && CGame.canvas.isShown())
    {
      try { Thread.sleep(1000); } catch( InterruptedException ignored ) { }
      isHidden = false;
    }

    if( RELOAD_RES )
    {
      GameUtil.reloadResources();
    }

    // Counts updates in windows of more than 999 milliseconds into s_fps, in the same way as the
    // renderer counter.
    s_nowFps = System.currentTimeMillis();
    s_frameNo++;
    if(s_nowFps - s_befFps > 999)
    {
      s_fps = (int)s_frameNo;
      s_frameNo = 0;
      s_befFps = System.currentTimeMillis();
    }    
  } 
  
  public void run()
  {
    if( !m_isInited )
    {
      setFullScreenMode( true );
      initGame();
      
    }
    
    try
    {
      while(CGame.running)
      {
        // iniTime is set only on the first loop pass, because the flag is static.
        if(!startMIDletCalled)
        {
          iniTime = System.currentTimeMillis();
          startMIDletCalled = true;
        }
                      
        long nowTime = System.currentTimeMillis();
      
        // ## periodic update now ##  
        updateState();
        
        // rolling sum of the last 16 fps samples
        FPSStrIdx++;
        // The mask keeps the index in 0 to 15. The sample leaving the ring is subtracted before
        // the new one is added.
        FPSStrIdx &= 0xf;
        s_fpps -= FPSStrArray[FPSStrIdx];
        s_fpps += s_fps;
        FPSStrArray[FPSStrIdx] = s_fps;

        renderFrame();

        afterTime = System.currentTimeMillis();
        int frameTime = frameDelayMs;
        if (TARGET_FPS > 0)
          frameTime = 1000 / TARGET_FPS;
        // Example: TARGET_FPS 25 gives 40 ms per frame, and 30 ms of work leaves 10 ms to wait.
        // The wait never drops below 5 ms.
        long diff = frameTime - (afterTime - nowTime);
        if (diff<=5)
          diff = 5;
        // The remaining time is spent yielding in a loop rather than sleeping.
        long WAIT__=System.currentTimeMillis()+diff; 
        do
        {
          Thread.yield();
        }
        while( System.currentTimeMillis() <= WAIT__ );
      }
    }
    catch( Throwable throwedexc )
    {
        throwedexc.printStackTrace();

        // Only the first error is kept, together with lastCommand and the debug string.
        if (lastErrorStr.length() == 0)
        {
            lastErrorStr = "crashed: \n" + throwedexc.toString() + " \n" + throwedexc.getMessage ();
            lastErrorStr += "\nlastCommand=" + lastCommand;
            lastErrorStr += "\n" + MainCanvas.str;
        }
    }

    if (lastErrorStr.length() != 0)
    {
	// The error text is saved in record 500000 before shutdown.
	GameUtil.saveRecord(500000, lastErrorStr);
    }
    // Both a normal end of the loop and a crash end with the hide handling and then
    // CGame.shutdown.
    CGame.canvas.requestHide();
    CGame.shutdown();
  }

  public void playerUpdate(Player player, String event, Object eventData)
  {
    // When the audio device becomes unavailable, a hide is run and then, 100 ms later, a show, so
    // players are closed and the background music is resumed as on a real show. Other events are
    // ignored.
    if (event.equals(PlayerListener.DEVICE_UNAVAILABLE ))
    {
    try
    {
      doHideEvent();
      Thread.sleep(100);
      
      doShowEvent();
    }
    catch( InterruptedException e )
    {

    }
    }
  }
}
