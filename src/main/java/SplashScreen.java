/*
 * Runs the startup sequence as a state machine on the static phase: three timed image screens, a
 * yes/no choice that sets MusicPlayer.enabled, then an animated title that slides in two images,
 * drops a banner and waits for a key before switching to MenuScreen. update advances the phase and
 * the positions, and render draws what the current phase needs. Each timed phase drops its images
 * when it ends, and render relies on enter having loaded them.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen implements GameScreen {
	/**
	 * Phase runs from -1 to 6. enter loads only the images that the starting phase still needs.
	 */
	private static int phase;
	private static SplashScreen instance;
	/**
	 * Rises by 40 per update in phases -1 to 1, so each lasts 50 updates; in phase 6 it cycles
	 * from 0 to 31 to drive the blinking prompt.
	 */
	public int timer = 0;
	public Image splashLogo;
	public Image titleLogo;
	public Image menuBackground;
	public Image menuTitle;
	public static Image heroImage;
	public static Image wingImage;
	public static Image bannerImage;
	private int heroX;
	private int wingX;
	private int bannerY;
	/**
	 * heroVelX and wingVelX carry sub-unit motion with 8 fractional bits during phase 4.
	 */
	private int heroVelX;
	private int wingVelX;
	private byte step;

	private SplashScreen() {
	}

	public static SplashScreen getInstance() {
		if(instance == null) {
			instance = new SplashScreen();
		}

		return instance;
	}

	public final void dispose() {
		this.splashLogo = null;
		this.titleLogo = null;
		this.menuBackground = null;
		wingImage = null;
		bannerImage = null;
		this.menuTitle = null;
	}

	public final void enter() {
		if(phase < 0) {
			this.splashLogo = MathUtil.loadImage("/l/l0");
		}

		if(phase < 1) {
			this.titleLogo = MathUtil.loadImage("/l/l1");
		}

		this.menuBackground = MathUtil.loadImage("/l/l");
		this.menuTitle = MathUtil.loadImage("/l/c");
		heroImage = MathUtil.loadImage("/l/cv");
		wingImage = MathUtil.loadImage("/l/hi");
		bannerImage = MathUtil.loadImage("/l/ti");
		GameMenu.getInstance().init();
		UiRenderer.loadFont();
	}

	public static void setPhase(int newPhase) {
		phase = newPhase;
	}

	public final void render(Graphics g) {
		switch(phase) {
		case -1:
			UiRenderer.fillRectColor(g, 16777215, 0, 0, 240, 320);
			UiRenderer.drawImageClipped(g, this.splashLogo, 0, 120, 160, 3);
			break;
		case 0:
			UiRenderer.fillRectColor(g, SmsShop.configFlags, 0, 0, 240, 320);
			UiRenderer.drawImageClipped(g, this.titleLogo, 0, 120, 160, 3);
			break;
		case 1:
			UiRenderer.fillRectColor(g, 0, 0, 0, 240, 320);
			UiRenderer.drawImageClipped(g, this.menuBackground, 0, 120, 160, 3);
			UiRenderer.drawImageClipped(g, this.menuTitle, 0, 120, 320, 33);
			break;
		case 2:
			UiRenderer.fillRectColor(g, 0, 0, 0, 240, 320);
			UiRenderer.drawText(g, "\u662f\u5426\u5f00\u542f\u97f3\u4e50", 120, 160, 65, 16439945);
			UiRenderer.drawYesNo(g);
			g.drawString("\u9ed8\u8ba4\u5426", 120, 314 - GameFont.fontHeight, 17);
			break;
		case 3:
			UiRenderer.drawImageClipped(g, heroImage, 0, 120, 160, 3);
			break;
		case 4:
			UiRenderer.drawImageClipped(g, heroImage, 0, this.heroX, 0, 0);
			UiRenderer.drawImageClipped(g, wingImage, 0, this.wingX, 54, 0);
			break;
		case 5:
			UiRenderer.drawImageClipped(g, heroImage, 0, this.heroX, 0, 0);
			UiRenderer.drawImageClipped(g, wingImage, 0, this.wingX, 54, 0);
			UiRenderer.drawImageClipped(g, bannerImage, 0, 120, this.bannerY, 3);
			break;
		case 6:
			UiRenderer.drawImageClipped(g, heroImage, 0, this.heroX, 0, 0);
			UiRenderer.drawImageClipped(g, wingImage, 0, this.wingX, 54, 0);
			UiRenderer.drawImageClipped(g, bannerImage, 0, 120, this.bannerY, 3);
			// Shown while timer is 0 to 15 and hidden while it is 16 to 31.
			if((this.timer >> 4) % 2 == 0) {
				UiRenderer.drawOutlinedText(g, "-\u6309\u4efb\u610f\u952e\u7ee7\u7eed-", 120, 316, 65, 16711680, 16777215);
				// Redraws the same text in colour 0, but only inside a strip at the bottom edge,
				// then restores the full 240 by 320 clip.
				g.setClip(0, 320 - GameFont.halfHeight - 4, 240, GameFont.halfHeight + 4);
				UiRenderer.drawText(g, "-\u6309\u4efb\u610f\u952e\u7ee7\u7eed-", 120, 316, 65, 0);
				g.setClip(0, 0, 240, 320);
			}
		}

	}

	public final void update() {
		switch(phase) {
		case -1:
			this.timer += 40;
			if(this.timer >= 2000) {
				this.timer = 0;
				this.splashLogo = null;
				++phase;
			}
			break;
		case 0:
			this.timer += 40;
			if(this.timer >= 2000) {
				this.timer = 0;
				this.titleLogo = null;
				++phase;
			}
			break;
		case 1:
			this.timer += 40;
			if(this.timer >= 2000) {
				this.timer = 0;
				++phase;
				this.menuBackground = null;
				this.menuTitle = null;
			}
			break;
		case 2:
			// Both key choices request the same music and move to phase 3; they differ only in the
			// enabled value.
			if(GameCanvas.consumeKey(4096)) {
				MusicPlayer.enabled = 2;
				MusicPlayer.requestMusic((byte)2);
				phase = 3;
			} else if(GameCanvas.consumeKey(8208)) {
				MusicPlayer.enabled = 0;
				MusicPlayer.requestMusic((byte)2);
				phase = 3;
			}
			break;
		case 3:
			this.timer = 0;
			++phase;
			this.heroX = 0;
			this.wingX = 12;
			this.bannerY = -126;
			this.step = 0;
			this.heroVelX = 0;
			this.wingVelX = 0;
			break;
		case 4:
			if(this.step > 99) {
				this.step = 0;
				++phase;
				return;
			}

			// Adds the remaining distance over the steps left, in 1/256 units, moves whole units
			// and keeps the fraction, so the image reaches 240 minus its width (the wing reaches
			// -89) on the last of 100 steps; 100 units away at step 0 adds 256 and moves exactly
			// 1.
			this.heroVelX += (-heroImage.getWidth() + 240 - this.heroX << 8) / (100 - this.step);
			this.wingVelX += (-89 - this.wingX << 8) / (100 - this.step);
			if(Math.abs(this.heroVelX >> 8) > 0) {
				this.heroX += this.heroVelX >> 8;
				this.heroVelX -= this.heroVelX >> 8 << 8;
			}

			if(Math.abs(this.wingVelX >> 8) > 0) {
				this.wingX += this.wingVelX >> 8;
				this.wingVelX -= this.wingVelX >> 8 << 8;
			}

			++this.step;
			break;
		case 5:
			if(this.step > 7) {
				this.step = 0;
				this.bannerY = 160;
				++phase;
				return;
			}

			// Steps 0 to 3 close a quarter, a third, a half and then all of the gap to 160, so
			// from -126 it goes to -55, 16, 88 and 160. Steps 4 to 7 jitter to alternating sides
			// of 160 by shrinking random amounts, and then the phase ends with bannerY fixed at
			// 160.
			if(this.step > 3) {
				if(this.bannerY >= 160) {
					this.bannerY = 160 + MathUtil.randomRange(-(9 - this.step) - 3, -(9 - this.step));
				} else {
					this.bannerY = 160 + MathUtil.randomRange(9 - this.step, 9 - this.step + 3);
				}

				++this.step;
			} else {
				this.bannerY += (160 - this.bannerY) / (4 - this.step);
				++this.step;
			}
			break;
		case 6:
			this.timer = ++this.timer > 31?0:this.timer;
			if(GameCanvas.keyState != 0) {
				GameCanvas.keyState = 0;
				GameCanvas.getInstance().setNextScreen(MenuScreen.getInstance());
			}
		}

	}
}
