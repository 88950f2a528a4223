/*
 * Singleton full-screen canvas that runs the game's main loop on the thread that calls run. Each
 * pass updates the current GameScreen, repaints and waits for the paint, applies any pending music
 * change and holds the rate to one frame per 40 ms. Screen changes are deferred: setNextScreen
 * stores the screen, and updateFrame disposes the old one and enters the new one at the start of
 * the next frame. Input lives in the static keyState bitmask; keyPressed and keyReleased set and
 * clear it through keyToMask, and isKeyHeld and consumeKey read it. Hiding the canvas pauses the
 * game until any key is pressed, and startWipe draws a transition over the screen.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable
{
	private boolean running = true;
	
	/**
	 * Milliseconds counted since the last collectGarbage, at least 40 per frame.
	 */
	private long idleTime;
	
	private boolean hidden = false;
	
	private boolean awaitingKey = false;
	
	private GameScreen currentScreen;
	
	private GameScreen nextScreen;
	
	public boolean fastMode = false;

	public static int keyState;
	
	public static int frameCount;
	
	public boolean wiping = false;
	
	/**
	 * Wipe state: 0 cell size, 1 row count, 2 direction, 3 pattern, 4 current step.
	 */
	private int[] wipeParams = new int[5];
	
	private static GameCanvas instance;
	
	public static boolean firstRun = true;
	
	/**
	 * Frames left for which bit 16384 stays set after bit 16 is released.
	 */
	private byte keyRepeat;
	
	private GameCanvas()
	{
		this.setFullScreenMode(true);
	}
	
	public static GameCanvas getInstance()
	{
		if(GameCanvas.instance == null)
		{
			GameCanvas.instance = new GameCanvas();
			GameCanvas.instance.init();
		}
		
		return(GameCanvas.instance);
	}
	
	private void init()
	{
		// Config is loaded before the splash screen enters and before canSendSms is asked.
		SmsShop.loadConfig();
		this.enterScreen(SplashScreen.getInstance());
		
		if(SmsShop.canSendSms()) GameCanvas.firstRun = false;
		
		ResourceLoader.loadSettings();
	}
	
	public final void hideNotify()
	{
		// While SmsShop.sending is set the pause is not armed, but held keys are still cleared so
		// none stays set.
		if(!SmsShop.sending)
		{
			this.hidden = true;
			this.awaitingKey = true;
		}

		GameCanvas.keyState = 0;
	}
	
	public final void showNotify()
	{
		this.hidden = false;
		GameCanvas.keyState = 0;
	}
	
	public final void openUrl(String url)
	{
		try
		{
			if(Midlet.instance.platformRequest(url))
			{
				this.quit();
			}
			else
			{
				// Pauses without hiding: a host that leaves the canvas on screen sends no
				// showNotify, and a hidden canvas would never run again.
				this.hideNotify();
				this.showNotify();
			}
		}
		catch(Exception exception) { }
	}
	
	public final void quit()
	{
		MusicPlayer.stopMusic();
		
		this.running = false;
	}
	
	private void gameLoop()
	{
		long frameStart;
		long frameDelta = 0L;
	
		while(this.running)
		{
			// While hidden, no update or repaint happens.
			if(this.hidden) continue;
			
			frameStart = System.currentTimeMillis();
			
			this.updateFrame();

			this.repaint();
			this.serviceRepaints();
			
			if(MusicPlayer.reloadPending)
			{
				MusicPlayer.playCurrent();
				MusicPlayer.reloadPending = false;
			}
			
			// Cap the frame rate at one frame per 40 ms
			if(!this.fastMode)
			{
				frameDelta = System.currentTimeMillis() - frameStart;
				// Each frame adds at least 40 ms: a 25 ms frame sleeps 15 and adds 40, while a 55
				// ms frame does not sleep and adds 55. Past 15000 ms, about 375 frames, the heap
				// is collected.
				this.idleTime += frameDelta > 40L ? frameDelta : 40L;
				
				if(this.idleTime > 15000L) this.collectGarbage();
				
				if(frameDelta < 40L)
				{
					try
					{
						Thread.sleep(40L - frameDelta);
					}
					catch(Exception exception) { }
				}
			}
		}
	}
	
	private void updateFrame()
	{
		// While paused, frameCount and the screen stay still. The key that resumes is discarded,
		// and the menu and play screen are marked for a full redraw.
		if(this.awaitingKey)
		{
			if(GameCanvas.keyState == 0)
			{
				return;
			}
			else
			{
				this.awaitingKey = false;
				GameMenu.needsRedraw = true;
				PlayScreen.markRedraw();
				GameCanvas.keyState = 0;
			}
		}
		
		GameCanvas.frameCount++;
		
		if(this.nextScreen != null)
		{
			if(this.currentScreen != null)
			{
				// The old screen is disposed before the new one gets its enter call.
				this.currentScreen.dispose();
				this.currentScreen = null;
			}

			this.currentScreen = this.nextScreen;
			this.nextScreen = null;

			// A null nextScreen keeps the current screen; init sets currentScreen, so update
			// always has a target.
			this.currentScreen.enter();
		}
		
		this.currentScreen.update();
	}
	
	public final void updateKeyRepeat()
	{
		// After bit 16 is released, four more calls keep bit 16384 set and the fifth clears it.
		if(isKeyHeld(16))
		{
			this.keyRepeat = 4;
		}
		else
		{
			if(this.keyRepeat > 0)
			{
				this.keyRepeat--;
				
				GameCanvas.keyState |= 16384;
			}
			else
			{
				GameCanvas.keyState &= -16385;
			}
		}
	}
	
	private void drawFrame(Graphics graphics)
	{
		if(this.awaitingKey)
		{
			// Once quit has run, nothing is drawn while paused.
			if(this.running)
			{
				UiRenderer.fillRectColor(graphics, 0, 0, 0, 240, 320);

				UiRenderer.drawText(graphics, "游戏暂停", 120, 160 - GameFont.fontHeight, 17, 16777215);
				UiRenderer.drawText(graphics, "按任意键继续", 120, 160, 17, 16777215);
			}
			
			return;
		}
		
		this.currentScreen.render(graphics);
		
		// The wipe is drawn after the screen so it covers it.
		if(this.wiping) this.drawWipe(graphics);
	}
	
	/**
	 * Covers the screen with an 8 by wipeParams[1] grid of cells, each 30 px wide. Direction 1
	 * shrinks the cells and -1 grows them.
	 */
	private void drawWipe(Graphics graphics)
	{
		graphics.setColor(0);

		int size = 0;
		
		for(int i = 0;i < 8;i++)
		{
			for(int j = 0;j < this.wipeParams[1];j++)
			{
				// Direction -1 starts each cell at 0 and direction 1 at full size. The pattern
				// then adds (position - step) * direction and clamps the result to 0 through the
				// cell size.
				switch(this.wipeParams[2])
				{
					case -1:
						size = 0;
						break;
						
					case 1:
						size = this.wipeParams[0];
						break;

					default:
						break;
				}

				// Patterns 0 to 3 order cells by row or column, forward or back, and 4 to 7 by
				// half the sum of row and column along the four diagonals. For direction -1,
				// pattern 0, row 3 and step 10 the size is 7.
				switch(this.wipeParams[3])
				{
					case 0:
						if((size += (j - this.wipeParams[4]) * this.wipeParams[2]) < 0)
						{
							size = 0;
						}
						else if(size > this.wipeParams[0])
						{
							size = this.wipeParams[0];
						}
						break;
						
					case 1:
						if((size += (this.wipeParams[1] - j - this.wipeParams[4]) * this.wipeParams[2]) < 0)
						{
							size = 0;
						}
						else if(size > this.wipeParams[0])
						{
							size = this.wipeParams[0];
						}
						break;
						
					case 2:
						if((size += (i - this.wipeParams[4]) * this.wipeParams[2]) < 0)
						{
							size = 0;
						}
						else if(size > this.wipeParams[0])
						{
							size = this.wipeParams[0];
						}
						break;
						
					case 3:
						if((size += (8 - i - this.wipeParams[4]) * this.wipeParams[2]) < 0)
						{
							size = 0;
						}
						else if(size > this.wipeParams[0])
						{
							size = this.wipeParams[0];
						}
						break;
						
					case 4:
						if((size += ((i + j >> 1) - this.wipeParams[4]) * this.wipeParams[2]) < 0)
						{
							size = 0;
						}
						else if(size > this.wipeParams[0])
						{
							size = this.wipeParams[0];
						}
						break;
						
					case 5:
						if((size += ((8 - i + j >> 1) - this.wipeParams[4]) * this.wipeParams[2]) < 0)
						{
							size = 0;
						}
						else if(size > this.wipeParams[0])
						{
							size = this.wipeParams[0];
						}
						break;
						
					case 6:
						if((size += ((i + this.wipeParams[1] - j >> 1) - this.wipeParams[4]) * this.wipeParams[2]) < 0)
						{
							size = 0;
						}
						else if(size > this.wipeParams[0])
						{
							size = this.wipeParams[0];
						}
						break;
						
					case 7:
						if((size += ((8 - i + this.wipeParams[1] - j >> 1) - this.wipeParams[4]) * this.wipeParams[2]) < 0)
						{
							size = 0;
						}
						else if(size > this.wipeParams[0])
						{
							size = this.wipeParams[0];
						}
						break;
						
					default:
						break;
				}
				
				// Each square is centred in its cell: size 7 in a 30 px cell starts 11 px in.
				graphics.fillRect(this.wipeParams[0] * i + (this.wipeParams[0] - size >> 1), this.wipeParams[0] * j + (this.wipeParams[0] - size >> 1), size, size);
			}
		}
		
		this.wipeParams[4] += 2;

		// Steps by 2 until past 40, so a wipe lasts 21 frames.
		if(this.wipeParams[4] > 40) this.wiping = false;
	}
	
	private int toGameAction(int key)
	{
		// Digits, both soft keys, * and # keep their raw codes; every other key becomes a game
		// action.
		if(key >= 48 && key <= 57 || Math.abs(key) == Math.abs(-6) || Math.abs(key) == Math.abs(-7) || key == 35 || key == 42)
		{
			return(key);
		}
		else
		{
			return(this.getGameAction(key));
		}
	}
	
	private void enterScreen(GameScreen screen)
	{
		this.currentScreen = screen;
		this.currentScreen.enter();
	}
	
	public final void setNextScreen(GameScreen screen)
	{
		this.nextScreen = screen;
		
		// Clears keys so a press on the old screen does not reach the new one.
		GameCanvas.keyState = 0;
	}
	
	public final void collectGarbage()
	{
		System.gc();

		this.idleTime = 0L;
	}
	
	public final void startWipe(int direction)
	{
		this.wipeParams[0] = 30;
		// 319 / 30 + 1 gives 11 rows, or 330 px, enough to cover a 320 px height.
		this.wipeParams[1] = 319 / this.wipeParams[0] + 1;
		
		this.wipeParams[2] = direction;
		
		this.wipeParams[3] = MathUtil.randomRange(0, 7);
		this.wipeParams[4] = 0;
		
		this.wiping = true;
	}
	
	// Maps key codes and game actions to bits of keyState
	private static int keyToMask(int key)
	{
		// Cases 1, 2, 5, 6 and 8 are the Canvas actions UP, LEFT, RIGHT, DOWN and FIRE. Digits 2,
		// 4, 6, 8 and 5 share their bits, so releasing either key of a pair clears the shared bit.
		switch(key)
		{
			case -7:
				return(8192);
				
			case -6:
				return(4096);
				
			case 1:
			case 50:
				return(8);

			case 2:
			case 52:
				return(2);

			case 5:
			case 54:
				return(1);

			case 6:
			case 56:
				return(4);

			case 8:
			case 53:
				return(16);
				
			case 35:
				return(2048);
				
			case 42:
				return(1024);
				
			case 48:
				return(512);
				
			case 49:
				return(32);
				
			case 51:
				return(64);
				
			case 55:
				return(128);
				
			case 57:
				return(256);
				
			default:
				if(Math.abs(key) == Math.abs(-6))
				{
					return(4096);
				}
				else if(Math.abs(key) == Math.abs(-7))
				{
					return(8192);
				}
				else
				{
					return(0);
				}
		}
	}
	
	public final void keyPressed(int key)
	{
		GameCanvas.keyState |= keyToMask(this.toGameAction(key));
	}
	
	public final void keyReleased(int key)
	{
		GameCanvas.keyState &= ~keyToMask(this.toGameAction(key));
	}
	
	public static boolean isKeyHeld(int key)
	{
		if((GameCanvas.keyState & key) != 0) return(true);
		
		return(false);
	}
	
	public static boolean consumeKey(int key)
	{
		// Clears the tested bits so a held key reports true only once. With several bits in the
		// mask, any one counts and all of them are cleared.
		if(isKeyHeld(key))
		{
			GameCanvas.keyState &= ~key;
			return(true);
		}
		
		return(false);
	}
	
	public final void run()
	{
		this.gameLoop();
		
		// Runs after quit ends the loop, tearing down the MIDlet and dropping its static
		// reference.
		Midlet.instance.destroyApp(true);
		Midlet.instance = null;
	}
	
	public final void paint(Graphics graphics)
	{
		// The font is set on every paint before the screen draws.
		graphics.setFont(GameFont.font);
		this.drawFrame(graphics);
	}
}
