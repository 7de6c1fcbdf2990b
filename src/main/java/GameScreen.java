/*
 * Runs a rhythm game on one full-screen canvas. A thread started by the constructor advances an
 * integer state machine about ten times a second, while paint and keyPressed read and change the
 * same fields from the UI side. In play, each round first shows a random row of direction notes,
 * then gives a little under two seconds to press them in order; a wrong key or a timeout costs one
 * of five lives. Images are loaded and dropped in groups per screen, and the chosen MIDI track is
 * loaded lazily. An unlock counter and the five best scores persist in two record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends GameCanvas implements Runnable {
	static {
		Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);
		font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);
	}

	public String port;
	public String text;
	/**
	 * unlockCount, savedIndex and savedMode are the three ints kept in the CAT store. An
	 * unlockCount below 1 sends menu entry 0 to the purchase screen instead of play.
	 */
	public static int unlockCount;
	public static int savedIndex;
	public int savedMode;

	private Midlet midlet = null; 
	/**
	 * Must be true for the -7 soft key to leave a running game for the menu.
	 */
	public boolean mediaReady = true; 
	private Thread gameThread = null;
	/**
	 * Screen codes: 0 intro, 2 main menu, 3 stage banner, 4 playing, 5 game over, 7 help text, 8
	 * high scores, 9 end after stage 5, 10 a text page, 11 music switch, 12 song choice, 17 exit,
	 * 18 purchase.
	 */
	private int state = 0;
	/**
	 * Main-menu row from 0 to 7, wrapping both ways. It is also the row offset into the three menu
	 * image strips.
	 */
	private int menuCursor = 0;
	/**
	 * Flipped by the -6 key in play and by hideNotify. It picks which soft-key label row is drawn,
	 * and while false it blocks the -7 exit from play.
	 */
	private boolean softKeysVisible = true;
	private RecordStore recordStore;
	private Random random = new Random();
	/**
	 * Counts run-loop passes of roughly 100 ms. Screens reset it on entry and run wraps it past
	 * 10000, so it is only compared with nearby values.
	 */
	private int tick = 0;
	/**
	 * Never reset; it times the three-pass move pose independently of tick resets.
	 */
	private int globalTick = 0;
	private int screenWidth = 240;
	private int screenHeight = 320;
	private int halfWidth = screenWidth >> 1;
	private int halfHeight = screenHeight >> 1;
	/**
	 * Per note: [0] clip x, [1] direction 0 to 3 (8 marks no key), [2] x at which the note strip
	 * is drawn so the frame for that direction shows.
	 */
	private int[][] notes = new int[20][3];
	/**
	 * playerX is the fixed left edge of the idle sprite. roundsLeft counts down from roundTotal,
	 * and noteCount is the size of the current round.
	 */
	private int playerX = 94, roundsLeft, noteCount;
	private boolean musicOn = true;
	private int lives = 5;
	/**
	 * 0 while the notes are being revealed, 1 while input is taken.
	 */
	private int phase = 1;
	/**
	 * When set, run builds a new round on its next pass.
	 */
	private boolean nextRoundPending = true;
	private boolean playerMoving = false;
	private int moveDir = 0;
	/**
	 * Index of the next note the player must match.
	 */
	private int noteIndex;
	/**
	 * Cleared by a miss; run then waits 15 passes before the next round.
	 */
	private boolean inRound;
	private long lastFrameTime;
	private long frameNow;
	/**
	 * Milliseconds of play time, plus 20 per pass. It restarts at each phase change and after the
	 * intro.
	 */
	private int elapsed;
	private int score = 0;
	/**
	 * moveStartTick is taken from globalTick; restTick is taken from tick when a miss happens.
	 */
	private int moveStartTick;
	private int restTick;
	/**
	 * Stage 1 to 5. Each stage sets the round count and difficulty on its banner screen.
	 */
	private int stage = 1;
	/**
	 * A round has randomInt(noteRange) + noteBase notes.
	 */
	private int noteRange;
	private int roundTotal;
	private int noteBase = 2;
	/**
	 * Divisor in drawNote. Every stage sets it to 1 before play, so that test always passes.
	 */
	private int beatRate;
	/**
	 * Menu scroll position, moved 5 per pass while an arrow is pending.
	 */
	private int scrollOffset;
	/**
	 * Makes the game-over and end screens store the score once.
	 */
	private boolean endPending;
	/**
	 * At most one of these is set, and only until the menu scroll reaches its next 15-step.
	 */
	private boolean upPressed = false, downPressed = false;

	/**
	 * x of the feet image and end of the line on the stage banner. It is reset on the menu and
	 * before each banner.
	 */
	public int scrollX;
	/**
	 * Chosen track, 0 to 2, from the song screen.
	 */
	public byte musicIndex;
	public static Font font;
	public int frameCount;
	/**
	 * Set by the round-count checks in paintPlaying to show the level-up banner.
	 */
	public boolean showLevelUp;
	/**
	 * Horizontal margin that centres a row of noteCount 20 px notes.
	 */
	public int centerOffset;
	/**
	 * Highlighted song row, 0 to 2.
	 */
	public int menuIndex;

	/**
	 * Each image is null until loadImages creates it. unloadImages nulls groups to free memory.
	 */
	private Image logoImage = null;
	private Image startupImage = null;
	private Image menuImage = null;
	private Image menuBarImage = null;
	private Image menu3Image = null;
	private Image menu4Image = null;
	private Image menu5Image = null;
	private Image heroImage = null;
	private Image helpImage = null;
	private Image digitsImage = null;
	private Image backgroundImage = null;
	private Image playerImage = null;
	private Image player1Image = null;
	private Image player2Image = null;
	private Image npc1Image = null;
	private Image npc2Image = null;
	private Image hanImage = null;
	private Image over1Image = null;
	private Image back2Image = null;
	private Image ziImage = null;
	private Image timeBarImage = null;
	private Image lifeImage = null;
	private Image scoreImage = null;
	private Image goImage = null;
	private Image feetImage = null;
	private Image levelUpImage = null;

	/**
	 * Notes revealed so far in phase 0. Once it reaches noteCount, run switches to phase 1.
	 */
	private int beatCounter = 0;
	/**
	 * hitIndices maps each slot to the note revealed there; hitFlags marks matched slots. Both are
	 * 20 long, like notes.
	 */
	private int[] hitIndices;
	private boolean[] hitFlags;
	/**
	 * Number of reveal slots filled in this round.
	 */
	private int hitCount = 0;

	/**
	 * Scratch array for the sorted top five in saveTopScores.
	 */
	private int[] topScores = new int[5];
	/**
	 * Slots 0 to 4 hold the stored best scores; slot 5 takes the new score while sorting.
	 */
	private static int[] scoreRecords = new int[5 + 1];

	/**
	 * null means the track must be loaded before it can play. closeMusic returns it to null.
	 */
	public Player musicPlayer = null;
	/**
	 * Top-left of the blinking outline on the song screen; each row lies 40 px lower.
	 */
	public int selectorX = 49, selectorY = 117;
	/**
	 * blinkTick drives the outline colour. introTick counts intro paints.
	 */
	public int blinkTick = 0;
	public int introTick = 0;

	/**
	 * Stores the three progress ints as one 12-byte record. If the store already has records it
	 * overwrites record 1; otherwise it adds the record, which becomes record 1 of the new store.
	 * Failures only print a message.
	 */
	private void saveProgress() {
		try {
			RecordStore store = RecordStore.openRecordStore("CAT", true);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream stream = new DataOutputStream(out);
			stream.writeInt(unlockCount);
			stream.writeInt(savedIndex);
			stream.writeInt(savedMode);
			byte[] data = out.toByteArray();
			if (store.getNumRecords() > 0) {
				store.setRecord(1, data, 0, data.length);
			} else {
				store.addRecord(data, 0, data.length);
			}
			out.close();
			store.closeRecordStore();
		} catch (Exception e) {
			System.out.println("Can't save Role RMS");
		}
	}

	/**
	 * Reads the three ints back when a record exists. A new or empty store leaves the static
	 * fields unchanged, which is 0 on first run. An exception partway through keeps the values
	 * already read.
	 */
	private void loadProgress() {
		try {
			RecordStore store = RecordStore.openRecordStore("CAT", true);
			if (store.getNumRecords() > 0) {
				ByteArrayInputStream in = new ByteArrayInputStream(
						store.getRecord(1));
				DataInputStream stream = new DataInputStream(in);
				// same order as written by saveProgress
				unlockCount = stream.readInt();
				savedIndex = stream.readInt();
				savedMode = stream.readInt();
				stream.close();
				in.close();
			}
			store.closeRecordStore();
		} catch (Exception e) {
			System.out.println("Can't load Role RMS");
		}
	}

	/**
	 * Restores progress and scores and loads the intro images, so the first paint has what state 0
	 * needs. The game thread starts last, after all fields are set.
	 */
	public GameScreen(Midlet midlet) {
		// false keeps keyPressed calls coming for the game keys.
		super(false);
		String[] messages = { "是否继续舞步", "短信发送中" };
		loadProgress();
		setFullScreenMode(true);
		loadTopScores();
		state = 0;
		loadImages(0);
		lastFrameTime = System.currentTimeMillis();
		this.midlet = midlet;
		hitIndices = new int[20];
		hitFlags = new boolean[20];

		try {
			// This image appears on nearly every screen and is never unloaded. A failed load is
			// ignored here.
			if (ziImage == null) {
				ziImage = Image.createImage("/zi.png");
			}
		} catch (Exception e) {
		}

		System.out.println("String s_port" + port + "String s_txt" + text);
		gameThread = new Thread(this);
		gameThread.start();
	}

	/**
	 * Resumes the track if one is loaded and music is on. It also resets lastFrameTime, so the
	 * next elapsed update measures from now.
	 */
	public final void showNotify() {
		if (musicOn && musicPlayer != null) {
			startMusic();
		}
		softKeysVisible = true;
		lastFrameTime = System.currentTimeMillis();
	}

	public final void hideNotify() {
		// Flips the flag rather than clearing it, so a show after a hide draws the other label row
		// until showNotify sets it back.
		softKeysVisible = !softKeysVisible;
		if (musicOn) {
			pauseMusic();
		}
	}

	/**
	 * Enters play in the intro with phase 0 and nextRoundPending set. Once run counts the intro
	 * down, the first round is generated at once. noteIndex -1 is harmless, since key checks need
	 * phase 1 before they read notes.
	 */
	private final void beginRound() {
		elapsed = 0;
		phase = 0;
		beatCounter = 0;
		tick = 3;
		inRound = true;
		noteIndex = -1;
		playerMoving = false;
		nextRoundPending = true;
		lastFrameTime = System.currentTimeMillis();
		state = 4;
	}

	/**
	 * Draws the banner between stages and leads into play. Each paint makes sure the selected
	 * track is loaded and playing, shows the stage's row of back2Image, and moves the feet 3 px
	 * right. Once tick, reset to 0 on entry, reaches 100 (about ten seconds), it loads the play
	 * images, drops the banner ones and calls beginRound.
	 */
	private final void paintStage(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(0, 0, screenWidth, screenHeight);
		g.setColor(0x000000);
		g.drawLine(0, screenHeight - 45, scrollX, screenHeight - 45);

		// A track loads only while musicPlayer is null. Returning to the menu calls closeMusic,
		// which is what lets a newly chosen song take effect. startMusic does nothing when the
		// track is already playing.
		switch (musicIndex) {
		case 0:
			if (musicOn) {
				if (musicPlayer == null) {
					loadMusic("/beatit.mid");
				}
				startMusic();
			}
			break;
		case 1:
			if (musicOn) {
				if (musicPlayer == null) {
					loadMusic("/billiejean.mid");
				}
				startMusic();
			}
			break;
		case 2:
			if (musicOn) {
				if (musicPlayer == null) {
					loadMusic("/SmoothCriminal.mid");
				}
				startMusic();
			}
			break;
		default:
			break;
		}

		// back2Image is a column of 47 px rows, and stage n is drawn n-1 rows up. For example,
		// stage 3 is drawn at 60-94=-34, so the 47 px clip at y 60 shows image rows 94 to 140.
		switch (stage) {
		case 1:
			g.setClip(58, 60, 121, 47);
			g.drawImage(back2Image, 58, 60, 0);
			break;
		case 2:
			g.setClip(58, 60, 121, 47);
			g.drawImage(back2Image, 58, 60 - ((stage - 1) * 47), 0);
			break;
		case 3:
			g.setClip(58, 60, 121, 47);
			g.drawImage(back2Image, 58, 60 - ((stage - 1) * 47), 0);
			break;
		case 4:
			g.setClip(58, 60, 121, 47);
			g.drawImage(back2Image, 58, 60 - ((stage - 1) * 47), 0);
			break;
		case 5:
			g.setClip(58, 60, 121, 47);
			g.drawImage(back2Image, 58, 60 - ((stage - 1) * 47), 0);
			break;
		default:
			break;
		}

		g.setClip(scrollX, screenHeight - 80, 40, 38);
		g.drawImage(feetImage, scrollX, screenHeight - 80, Graphics.TOP | Graphics.LEFT);
		scrollX += 3;
		if (tick >= 100) {
			if (loadImages(4)) {
				unloadImages(3);
				beginRound();
			}
		}
	}

	/**
	 * Each of the three strips is clipped to one row and shifted up by menuCursor rows. For
	 * example, menuCursor 2 draws menu3Image at screenHeight-65-54, so its third 27 px row fills
	 * the window.
	 */
	private final void paintMenu(Graphics g) {
		g.drawImage(menuImage, 0, 0, 0);
		g.setClip(80, screenHeight - 87, 120, 20);
		g.drawImage(menu5Image, 80, screenHeight - 87 - (menuCursor * 20),
				Graphics.TOP | Graphics.LEFT);
		g.setClip(65, screenHeight - 65, 120, 27);
		g.drawImage(menu3Image, 65, screenHeight - 65 - (menuCursor * 27),
				Graphics.TOP | Graphics.LEFT);
		g.setClip(80, screenHeight - 35, 120, 20);
		g.drawImage(menu4Image, 80, screenHeight - 35 - (menuCursor * 20),
				Graphics.TOP | Graphics.LEFT);
	}

	/**
	 * Draws one frame of play: stage difficulty bumps, lives, a five-digit score, then one of four
	 * scenes. The scenes are the intro with the sliding go banner, the finished stage, the rest
	 * after a miss, and the active round. Soft-key labels and the level-up banner are drawn on
	 * top.
	 */
	private final void paintPlaying(Graphics g) {
		// With music switched off, this stops a track that may still be running.
		if (!musicOn) {
			pauseMusic();
		}
		switch (stage) {
		case 1:
			// This runs on every paint, so the banner stays up while roundsLeft sits at 30 or 15.
			// A larger noteRange lengthens later rounds: in stage 1, 2 to 3 notes become 2 to 4 at
			// 30 remaining and 2 to 5 at 15. showLevelUp is cleared once phase 1 is drawn.
			if (roundsLeft == 30) {
				showLevelUp = true;
				noteRange = 3;
			} else if (roundsLeft == 15) {
				showLevelUp = true;
				noteRange = 4;
			}
			break;
		case 2:
			// Stage 2 and 3 bumps work like stage 1, from noteRange 5 and 8 respectively.
			if (roundsLeft == 30) {
				showLevelUp = true;
				noteRange = 6;
			} else if (roundsLeft == 15) {
				showLevelUp = true;
				noteRange = 7;
			}
			break;
		case 3:
			if (roundsLeft == 30) {
				showLevelUp = true;
				noteRange = 9;
			} else if (roundsLeft == 15) {
				showLevelUp = true;
				noteRange = 10;
			}
			break;
		default:
			break;
		}

		frameCount++;
		g.drawImage(backgroundImage, 0, 0, 0);

		// One 15 px heart per remaining life, from the left edge.
		for (int i = 0; i < lives; i++) {
			g.drawImage(lifeImage, 0 + (i * 15), 0, 0);
		}

		// score digits are cut from a strip of 9 px wide glyphs
		g.drawImage(scoreImage, screenWidth - scoreImage.getWidth(), 0, 0);
		g.setClip(screenWidth - 50, 5, 9, 12);
		// The glyph for digit d sits d*9 px into the strip, so drawing it d*9 left places it under
		// the clip. For score 1234, the tens digit is (34)/10=3, so the strip is drawn at 220-27.
		g.drawImage(digitsImage, screenWidth - 50 - ((score % 100000) / 10000)
				* 9, 5, 0);
		g.setClip(screenWidth - 40, 5, 9, 12);
		g.drawImage(digitsImage, screenWidth - 40 - ((score % 10000) / 1000)
				* 9, 5, 0);
		g.setClip(screenWidth - 30, 5, 9, 12);
		g.drawImage(digitsImage, screenWidth - 30 - ((score % 1000) / 100) * 9,
				5, 0);
		g.setClip(screenWidth - 20, 5, 9, 12);
		g.drawImage(digitsImage, screenWidth - 20 - ((score % 100) / 10) * 9, 5,
				0);
		g.setClip(screenWidth - 10, 5, 9, 12);
		g.drawImage(digitsImage, screenWidth - 10 - (score % 10) * 9, 5, 0);

		// roundsLeft equal to roundTotal means the intro. 0 or less means all rounds are done and
		// the stage is waiting to end. inRound false means a miss is being rested.
		if (roundsLeft == roundTotal) {
			g.setClip(playerX, halfHeight, 54, 135);
			// The idle sprite alternates between two 54 px frames, changing every three ticks.
			g
					.drawImage(playerImage, playerX - ((tick / 3) % 2) * 54,
							halfHeight, Graphics.TOP | Graphics.LEFT);

			// goImage holds four 57 px frames. Each 2000 ms of elapsed time moves it 57 px left
			// under the fixed window, so frames 0 to 3 show in turn.
			if (elapsed < 2000) {
				g.setClip(90, halfHeight - 30, 57, 20);
				g.drawImage(goImage, 90, halfHeight - 30, 0);
			} else if (elapsed < 4000) {
				g.setClip(90, halfHeight - 30, 57, 20);
				g.drawImage(goImage, 33, halfHeight - 30, 0);
			} else if (elapsed < 6000) {
				g.setClip(90, halfHeight - 30, 57, 20);
				g.drawImage(goImage, -24, halfHeight - 30, 0);
			} else {
				g.setClip(90, halfHeight - 30, 57, 20);
				g.drawImage(goImage, -81, halfHeight - 30, 0);
			}

		} else if (roundsLeft <= 0) {
			g.setClip(playerX, halfHeight, 54, 135);
			g
					.drawImage(playerImage, playerX - ((tick / 3) % 2) * 54,
							halfHeight, Graphics.TOP | Graphics.LEFT);
			g.setClip(28, 40, 121, 47);
			// Drawing at -195 under a clip at y 40 shows image rows from 235 down, the sixth 47 px
			// row.
			g.drawImage(back2Image, 28, -195, 0);

		} else if (!inRound) {
			g.setClip(playerX, halfHeight + 20, 54, 115);
			g.drawImage(player2Image, playerX, halfHeight + 20,
					Graphics.TOP | Graphics.LEFT);
			g.setClip(playerX + 40, halfHeight + 45, 8, 23);
			g.drawImage(hanImage, playerX + 40, halfHeight + 45,
					Graphics.TOP | Graphics.LEFT);

		} else {
			// For example, 3 notes give (240-60)/2=90. Half of that, 45, is the extra x for every
			// note.
			centerOffset = (screenWidth - (noteCount * 20)) / 2;

			if (phase == 0) {
				// Phase 0 records reveal slots through drawNote, 70 px right of the note x.
				drawNote(g, 70);
			}

			if (phase == 1) {
				for (int i = 0; i < noteCount; i++) {
					// Slot i sits at notes[...][0] + centerOffset/2 + i*20. The strip is drawn at
					// notes[...][2], so the window shows frame [1] of npc1 (pending) or npc2
					// (matched).
					g.setClip(notes[hitIndices[i]][0] + (centerOffset / 2)
							+ (i * 20), halfHeight - 35, 20, 20);
					if (!hitFlags[i]) {
						g
								.drawImage(npc1Image, notes[hitIndices[i]][2]
										+ (centerOffset / 2) + (i * 20),
										halfHeight - 35, 0);
					} else {
						g
								.drawImage(npc2Image, notes[hitIndices[i]][2]
										+ (centerOffset / 2) + (i * 20),
										halfHeight - 35, 0);
					}
				}
				// The level-up banner ends once the first input phase of the bumped round is
				// drawn.
				showLevelUp = false;
				g.setClip(95, halfHeight - 60, 50, 8);
				g.drawImage(timeBarImage, 95, halfHeight - 60, 0);
				// The filled bar grows to elapsed/40 px: 2000 ms gives 50 px, the full bar width,
				// just as run ends the input window.
				g.setClip(95, halfHeight - 59, elapsed * 2 / 80, 6);
				g.drawImage(timeBarImage, 95, (halfHeight - 59) - 9, 0);
			}

			// While the pose lasts, the 75 px frame for moveDir is shown: 0 left, 1 down, 2 up, 3
			// right.
			if (playerMoving) {
				g.setClip(63, halfHeight - 5, 75, 143);
				g.drawImage(player1Image, 63 - moveDir * 75, halfHeight - 5,
						Graphics.TOP | Graphics.LEFT);
			} else {
				g.setClip(playerX, halfHeight, 54, 135);
				g.drawImage(playerImage, playerX - ((tick / 3) % 2) * 54,
						halfHeight, Graphics.TOP | Graphics.LEFT);
			}
		}

		// The left label is a 12 px row of menuBarImage chosen by softKeysVisible: drawn at -36 it
		// shows rows 24 to 35, at -24 rows 12 to 23. The right label always shows row 0.
		if (softKeysVisible) {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(ziImage, 0, screenHeight - ziImage.getHeight(),
					Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(ziImage, screenWidth - ziImage.getWidth(), screenHeight
					- ziImage.getHeight(), Graphics.TOP | Graphics.LEFT);
			g.setClip(2, screenHeight - 12, 24, 12);
			g.drawImage(menuBarImage, 2, screenHeight - 36, 0);
			g.setClip(screenWidth - 24, screenHeight - 12, 24, 12);
			g.drawImage(menuBarImage, screenWidth - 24, screenHeight - 12, 0);
		} else {
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(ziImage, 0, screenHeight - ziImage.getHeight(),
					Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(ziImage, screenWidth - ziImage.getWidth(), screenHeight
					- ziImage.getHeight(), Graphics.TOP | Graphics.LEFT);
			g.setClip(2, screenHeight - 12, 24, 12);
			g.drawImage(menuBarImage, 2, screenHeight - 24, 0);
			g.setClip(screenWidth - 24, screenHeight - 12, 24, 12);
			g.drawImage(menuBarImage, screenWidth - 24, screenHeight - 12, 0);
		}

		if (showLevelUp) {
			g.setClip(60, 30, 127, 34);
			g.drawImage(levelUpImage, 60, 30, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Game-over scene: the resting pose, with the over banner sliding down from y 70 to 90 over
	 * the first 20 ticks and then holding.
	 */
	private final void paintEnding(Graphics g) {
		g.drawImage(backgroundImage, 0, 0, 0);
		g.setClip(playerX, halfHeight + 20, 54, 115);
		g.drawImage(player2Image, playerX, halfHeight + 20, Graphics.TOP | Graphics.LEFT);
		g.setClip(playerX + 40, halfHeight + 45, 8, 23);
		g.drawImage(hanImage, playerX + 40, halfHeight + 45,
				Graphics.TOP | Graphics.LEFT);

		if (tick < 20) {
			g.setClip((screenWidth >> 1) - 60, 70 + tick, 118, 27);
			g.drawImage(over1Image, (screenWidth >> 1) - 60, 70 + tick, 0);
		} else {
			g.setClip((screenWidth >> 1) - 60, 90, 118, 27);
			g.drawImage(over1Image, (screenWidth >> 1) - 60, 90, 0);
		}

		g.setClip(0, 0, screenWidth, screenHeight);
		g.drawImage(ziImage, 0, screenHeight - ziImage.getHeight(),
				Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, screenWidth, screenHeight);
		g.drawImage(ziImage, screenWidth - ziImage.getWidth(), screenHeight
				- ziImage.getHeight(), Graphics.TOP | Graphics.LEFT);
		g.setClip(2, screenHeight - 12, 24, 12);
		g.drawImage(menuBarImage, 2, screenHeight - 24, 0);
		g.setClip(screenWidth - 24, screenHeight - 12, 24, 12);
		g.drawImage(menuBarImage, screenWidth - 24, screenHeight - 12, 0);
	}

	/**
	 * Clears to black, then draws the screen for the current state. Sub-painters set their own
	 * clips, and states without a case show only the black fill.
	 */
	public final void paint(Graphics g) {
		g.setColor(0, 0, 0);
		g.fillRect(0, 0, screenWidth, screenHeight);

		switch (state) {
		case 0:
			// The startup image shows for the first 24 intro paints, then the logo. run moves on
			// to the menu by tick count, not by this counter.
			introTick++;
			if (introTick < 25) {
				g.drawImage(startupImage, (screenWidth >> 1)
						- (startupImage.getWidth() >> 1), (screenHeight >> 1)
						- (startupImage.getHeight() >> 1), 0);
				return;
			}
			g.drawImage(logoImage, screenWidth >> 1, 90, Graphics.HCENTER
					| Graphics.TOP);
			break;
		case 1:
			break;
		case 2:
			// Leaving for the menu resets the intro counter and the banner scroll.
			introTick = 0;
			scrollX = 0;
			paintMenu(g);
			break;
		case 3:
			paintStage(g);
			break;
		case 4:
			paintPlaying(g);
			break;
		case 5:
			paintEnding(g);
			break;
		case 7:
			g.setColor(0x000000);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(0xcfb53b);
			g.setFont(font);
			g.drawString("2,4,6,8或者方向", (screenWidth >> 1) - 60,
					(screenHeight >> 1) - 40, 0);
			g.drawString("键控制人物动作", (screenWidth >> 1) - 60,
					screenHeight >> 1, 0);
			g.drawString("在曲目选择中", (screenWidth >> 1) - 60,
					(screenHeight >> 1) + 40, 0);
			g
					.drawString("你可以购买其他歌曲", (screenWidth >> 1) - 60,
							(screenHeight >> 1) + 80, 0);
			g.drawString("返回", screenWidth - 40, screenHeight - 20, 0);
			break;
		case 8:
			g.drawImage(heroImage, 0, 0, 0);
			// Five rows 40 px apart, each a five-digit score cut from the digit strip as in
			// paintPlaying.
			for (int i = 0; i < 5; i++) {
				g.setClip((-30 + halfWidth) + 5, 95 + (i * 40), 9, 12);
				g.drawImage(digitsImage, (-30 + halfWidth) + 5
						- (scoreRecords[i] % 100000) / 10000 * 9, 95 + (i * 40),
						0);
				g.setClip((-30 + halfWidth) + 15, 95 + (i * 40), 9, 12);
				g.drawImage(digitsImage, (-30 + halfWidth) + 15
						- (scoreRecords[i] % 10000) / 1000 * 9, 95 + (i * 40),
						0);
				g.setClip((-30 + halfWidth) + 25, 95 + (i * 40), 9, 12);
				g.drawImage(digitsImage, (-30 + halfWidth) + 25
						- (scoreRecords[i] % 1000) / 100 * 9, 95 + (i * 40), 0);
				g.setClip((-30 + halfWidth) + 35, 95 + (i * 40), 9, 12);
				g.drawImage(digitsImage, (-30 + halfWidth) + 35
						- (scoreRecords[i] % 100) / 10 * 9, 95 + (i * 40), 0);
				g.setClip((-30 + halfWidth) + 45, 95 + (i * 40), 9, 12);
				g.drawImage(digitsImage, (-30 + halfWidth) + 45
						- (scoreRecords[i] % 10) * 9,
						95 + (i * 40), 0);
			}
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(ziImage, screenWidth - ziImage.getWidth(), screenHeight
					- ziImage.getHeight(), Graphics.TOP | Graphics.LEFT);
			g.setClip(screenWidth - 24, screenHeight - 12, 24, 12);
			g.drawImage(menuBarImage, screenWidth - 24, screenHeight - 12, 0);
			break;
		case 9:
			g.setClip(0, 0, screenWidth, screenHeight);
			g.drawImage(ziImage, screenWidth - ziImage.getWidth(), screenHeight
					- ziImage.getHeight(), Graphics.TOP | Graphics.LEFT);
			g.setClip(screenWidth - 24, screenHeight - 12, 24, 12);
			g.drawImage(menuBarImage, screenWidth - 24, screenHeight - 12, 0);
			break;
		case 10:
			g.setColor(0x000000);
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(0xcfb53b);
			g.setFont(font);
			g.drawString("返回", screenWidth - 40, screenHeight - 30, 0);
			break;
		case 11:
			g.fillRect(0, 0, screenWidth, screenHeight);
			g.setColor(0xffffff);
			g.drawString("MUSIC:", (screenWidth >> 1) - 20, screenHeight >> 1,
					Graphics.HCENTER | Graphics.TOP);
			if (musicOn) {
				g.drawString("ON", (screenWidth >> 1) + 60, screenHeight >> 1,
						Graphics.HCENTER | Graphics.TOP);
			} else {
				g
						.drawString("OFF", (screenWidth >> 1) + 60,
								screenHeight >> 1, Graphics.HCENTER
										| Graphics.TOP);
			}
			g.drawString("更改", 0, screenHeight - 30, Graphics.TOP
					| Graphics.LEFT);
			g.drawString("确认", screenWidth - 50, screenHeight - 30,
					Graphics.TOP | Graphics.LEFT);
			break;
		case 12:
			g.drawImage(menuImage, 0, 0, Graphics.TOP | Graphics.LEFT);
			g.setColor(0xcfb53b);
			g.drawString("BEATIT", halfWidth >> 1, halfHeight - 40, 0);
			g.drawString("BILLIEJEAN", halfWidth >> 1, halfHeight, 0);
			g.drawString("SMOOTHCRIMINAL", halfWidth >> 1, halfHeight + 40, 0);
			g.drawString("确认选择该音乐", (screenWidth >> 1)
					- g.getFont().stringWidth("BEATIT") - 15, screenHeight - 30,
					Graphics.TOP | Graphics.LEFT);
			// The colour flips on every paint, and the counter wraps at 100 so it stays small.
			if (blinkTick < 100) {
				blinkTick++;
			}
			int outlineColor = (blinkTick % 2 == 0) ? 0xFFFFFF : 0xFF0000;
			if (blinkTick == 100) {
				blinkTick = 0;
			}
			g.setColor(outlineColor);
			// The outline moves 40 px per row, matching the song text rows.
			g.drawRect(selectorX, selectorY + (menuIndex * 40), 172, 30);
			break;
		}
	}

	/**
	 * Touch input only logs the coordinates.
	 */
	public final void pointerPressed(int x, int y) {
		System.out.println("x" + x);
		System.out.println("y" + y);
	}

	/**
	 * Creates the images of one group: 0 intro, 2 menu, help and scores, 3 stage banner, 4 play.
	 * Only null fields are created, so repeated calls are cheap. A failure stops the rest of that
	 * group and leaves those fields null. Ids without a case do nothing, and the result is always
	 * true.
	 */
	private boolean loadImages(int id) {
		switch (id) {
		case 0:
			try {
				if (startupImage == null) {
					startupImage = Image.createImage("/startup.png");
				}
				if (logoImage == null) {
					logoImage = Image.createImage("/logo.png");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		case 2:
			try {
				if (menuImage == null) {
					menuImage = Image.createImage("/menu.png");
				}
				if (menuBarImage == null) {
					menuBarImage = Image.createImage("/menu2.png");
				}
				if (menu3Image == null) {
					menu3Image = Image.createImage("/menu3.png");
				}
				if (menu4Image == null) {
					menu4Image = Image.createImage("/menu4.png");
				}
				if (menu5Image == null) {
					menu5Image = Image.createImage("/menu5.png");
				}
				if (heroImage == null) {
					heroImage = Image.createImage("/hero.png");
				}
				if (helpImage == null) {
					helpImage = Image.createImage("/help.png");
				}
				if (digitsImage == null) {
					digitsImage = Image.createImage("/fen.png");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		case 3:
			try {
				if (back2Image == null) {
					back2Image = Image.createImage("/back2.png");
				}
				if (feetImage == null) {
					feetImage = Image.createImage("/feet.png");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		case 4:
			try {
				if (menuBarImage == null) {
					menuBarImage = Image.createImage("/menu2.png");
				}
				if (digitsImage == null) {
					digitsImage = Image.createImage("/fen.png");
				}
				if (backgroundImage == null) {
					backgroundImage = Image.createImage("/beijing.png");
				}
				if (playerImage == null) {
					playerImage = Image.createImage("/player.png");
				}
				if (player1Image == null) {
					player1Image = Image.createImage("/player1.png");
				}
				if (player2Image == null) {
					player2Image = Image.createImage("/player2.png");
				}
				if (npc1Image == null) {
					npc1Image = Image.createImage("/npc1.png");
				}
				if (npc2Image == null) {
					npc2Image = Image.createImage("/npc2.png");
				}
				if (hanImage == null) {
					hanImage = Image.createImage("/han.png");
				}
				if (over1Image == null) {
					over1Image = Image.createImage("/over1.png");
				}
				if (timeBarImage == null) {
					timeBarImage = Image.createImage("/time.png");
				}
				if (lifeImage == null) {
					lifeImage = Image.createImage("/life3.png");
				}
				if (scoreImage == null) {
					scoreImage = Image.createImage("/score.png");
				}
				if (goImage == null) {
					goImage = Image.createImage("/go.png");
				}
				if (levelUpImage == null) {
					levelUpImage = Image.createImage("/LevelUp.png");
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;

		default:
			break;
		}

		return true;
	}

	/**
	 * Drops the references of a group and runs gc before and after so the memory can be reclaimed.
	 * Ids without a case only run gc. A later loadImages recreates any dropped image.
	 */
	private final void unloadImages(int id) {
		System.gc();
		switch (id) {
		case 0:
			logoImage = null;
			startupImage = null;
			break;
		case 2:
			menuImage = null;
			menuBarImage = null;
			menu3Image = null;
			heroImage = null;
			helpImage = null;
			digitsImage = null;
			break;
		case 4:
			menuBarImage = null;
			digitsImage = null;
			backgroundImage = null;
			playerImage = null;
			player1Image = null;
			player2Image = null;
			npc1Image = null;
			hanImage = null;
			over1Image = null;
			timeBarImage = null;
			lifeImage = null;
			scoreImage = null;
			goImage = null;
			break;
		default:
			break;
		}
		System.gc();
	}

	public final void keyReleased(int key) {
	}

	/**
	 * Handles keys by screen. Arrow codes -1 to -4, digit keys, select -5 and soft keys -6 and -7
	 * are read, and most screens simply set state for run and paint to pick up.
	 */
	public final void keyPressed(int key) {
		switch (state) {
		case 0:
			break;
		case 1:
			break;
		case 2:
			// An arrow starts a scroll step that run finishes a few passes later; the opposite
			// arrow is ignored until then.
			if (key == -1 || key == KEY_NUM2) {
				if (!downPressed) {
					upPressed = true;
				}
			}
			if (key == -2 || key == KEY_NUM8) {
				if (!upPressed) {
					downPressed = true;
				}
			}
			// Select is ignored while a scroll step is pending, so it acts on the row that is
			// actually shown.
			if (!upPressed && !downPressed && (key == -5 || key == KEY_NUM5)) {
				switch (menuCursor) {
				case 0:
					// Without an unlock, the purchase screen opens. run returns to the menu after
					// it whether or not the payment succeeds.
					if (unlockCount < 1) {
						state = 18;
						return;
					}
					state = 3;
					tick = 0;
					// Banner images replace the menu ones. Tick 0 starts the banner's ten-second
					// count.
					unloadImages(2);
					loadImages(3);
					return;
				case 1:
					state = 11;
					return;
				case 2:
					state = 12;
					return;
				case 3:
					state = 8;
					return;
				case 4:
					state = 7;
					return;
				case 5:
					state = 10;
					return;
				case 6:
					state = 17;
					return;
				case 7:
					state = 17;
					return;
				default:
					break;
				}
			}
			break;
		case 3:
			break;
		case 4:
			if (inRound) {
				// Each direction arrives either as -1 to -4 or as the digit keys 2, 8, 4, 6.
				switch (key) {
				case -4:
				case KEY_NUM6:
					playerMoving = true;
					moveStartTick = globalTick;
					moveDir = 3;
					// A hit needs phase 1 and the direction of the next note; it marks the slot
					// and advances. Anything else, including any key in phase 0, is a miss: it
					// loses a life and starts the 15-pass rest.
					if (phase == 1 && notes[noteIndex][1] == 3) {
						hitFlags[noteIndex] = true;
						noteIndex++;
					} else {
						inRound = false;
						lives--;
						restTick = tick;
					}
					break;
				case -3:
				case KEY_NUM4:
					playerMoving = true;
					moveStartTick = globalTick;
					moveDir = 0;
					if (phase == 1 && notes[noteIndex][1] == 0) {
						hitFlags[noteIndex] = true;
						noteIndex++;
					} else {
						inRound = false;
						lives--;
						restTick = tick;
					}
					break;
				case -2:
				case KEY_NUM8:
					playerMoving = true;
					moveStartTick = globalTick;
					moveDir = 1;
					if (phase == 1 && notes[noteIndex][1] == 1) {
						hitFlags[noteIndex] = true;
						noteIndex++;
					} else {
						inRound = false;
						lives--;
						restTick = tick;
					}
					break;
				case -1:
				case KEY_NUM2:
					playerMoving = true;
					moveStartTick = globalTick;
					moveDir = 2;
					if (phase == 1 && notes[noteIndex][1] == 2) {
						hitFlags[noteIndex] = true;
						noteIndex++;
					} else {
						inRound = false;
						lives--;
						restTick = tick;
					}
					break;
				default:
					break;
				}
			}

			switch (key) {
			// -6 flips the label flag and stops the music. The music restarts, and the frame clock
			// resets, only when the flag comes back on.
			case -6:
				softKeysVisible = !softKeysVisible;
				pauseMusic();
				if (softKeysVisible) {
					lastFrameTime = System.currentTimeMillis();
					startMusic();
				}
				break;
			default:
				break;
			}

			// Leaving play resets stage, score and lives and closes the track, so the next game
			// starts fresh and can load another song.
			if (mediaReady) {
				if (key == -7 && softKeysVisible) {
					stage = 1;
					score = 0;
					lives = 5;
					state = 2;
					closeMusic();
					loadImages(2);
					return;
				}
			}
			break;
		case 5:
			// Both soft keys return to a fresh game on the menu. -6 also clears tick.
			if (key == -6) {
				stage = 1;
				score = 0;
				lives = 5;
				tick = 0;
				state = 2;
				closeMusic();
				loadImages(2);
				unloadImages(5);
			}
			if (key == -7) {
				stage = 1;
				score = 0;
				lives = 5;
				state = 2;
				closeMusic();
				loadImages(2);
				unloadImages(5);
				return;
			}
			break;
		case 7:
			if (key == -7) {
				state = 2;
				return;
			}
			break;
		case 8:
			if (key == -7) {
				state = 2;
				return;
			}
			break;
		case 9:
			if (key == -7) {
				stage = 1;
				score = 0;
				lives = 5;
				state = 2;
				closeMusic();
				loadImages(2);
				unloadImages(9);
				return;
			}
			break;
		case 10:
			if (key == -7) {
				state = 2;
				return;
			}
			break;
		case 11:
			// This only flips the setting. paintStage and paintPlaying start or stop the track
			// from it on later paints.
			if (key == -6) {
				musicOn = !musicOn;
				return;
			}
			if (key == -7) {
				state = 2;
				return;
			}
			break;
		case 12:
			// Down moves to the next song row and up to the previous one, wrapping within 0 to 2
			// below.
			if (key == -2 || key == KEY_NUM8) {
				menuIndex++;
			}

			if (key == -1 || key == KEY_NUM2) {
				menuIndex--;
			}

			if (key == -5 || key == KEY_NUM5) {
				// Choosing a song returns to the menu with the cursor on the first entry. The
				// track itself loads on the next stage banner.
				switch (menuIndex) {
				case 0:
					musicIndex = 0;
					state = 2;
					menuCursor = 0;
					break;
				case 1:
					musicIndex = 1;
					state = 2;
					menuCursor = 0;
					break;
				case 2:
					musicIndex = 2;
					state = 2;
					menuCursor = 0;
					break;
				default:
					break;
				}
			}
			System.out.println("whichmusic" + musicIndex);

			if (menuIndex > 2) {
				menuIndex = 0;
			}

			if (menuIndex < 0) {
				menuIndex = 2;
				return;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Game loop: one pass roughly every 100 ms updates timers and state for the current screen,
	 * then requests a repaint. keyPressed and paint change the same fields from the UI thread
	 * between passes.
	 */
	public final void run() {
		for (;;) {
			if (tick > 10000)
				tick = 0;

			tick++;
			globalTick++;
			try {
				Thread.sleep(100L);
			} catch (Exception e) {
				e.printStackTrace();
			}

			switch (state) {
			// After about five seconds, the intro gives way to the menu; the menu images are
			// already loaded by then.
			case 0:
				loadImages(2);
				if (tick > 50) {
					state = 2;
					unloadImages(0);
				}
			case 1:
				break;
			case 2:
				// Each pass moves 5 px; the cursor steps when the offset reaches a multiple of 15.
				// For example, 0 to -5 to -10 to -15 bumps menuCursor on the third pass and ends
				// the step. The resets at -150 and 75 keep the value bounded.
				if (upPressed) {
					scrollOffset -= 5;
					if (scrollOffset == -150) {
						scrollOffset = 0;
					}
					if (Math.abs(scrollOffset) % 15 == 0) {
						menuCursor++;
						if (menuCursor > 7) {
							menuCursor = 0;
						}
						upPressed = false;
					}
				}
				if (downPressed) {
					scrollOffset += 5;
					if (scrollOffset == 75) {
						scrollOffset = 0;
					}
					if (Math.abs(scrollOffset) % 15 == 0) {
						menuCursor--;
						if (menuCursor < 0) {
							menuCursor = 7;
						}
						downPressed = false;
					}
				}
				break;
			case 3:
				// The round count and difficulty for the coming stage are set on every banner
				// pass, so they are fresh when play begins. Stages 2 to 4 leave noteBase as it
				// was.
				switch (stage) {
				case 1:
					noteRange = 2;
					noteBase = 2;
					beatRate = 1;
					roundsLeft = 50;
					roundTotal = roundsLeft;
					break;
				case 2:
					noteRange = 5;
					beatRate = 1;
					roundsLeft = 55;
					roundTotal = roundsLeft;
					break;
				case 3:
					noteRange = 8;
					beatRate = 1;
					roundsLeft = 21;
					roundTotal = roundsLeft;
					break;
				case 4:
					noteRange = 5;
					beatRate = 1;
					roundsLeft = 26;
					roundTotal = roundsLeft;
					break;
				case 5:
					noteRange = 4;
					noteBase = 4;
					beatRate = 1;
					roundsLeft = 31;
					roundTotal = roundsLeft;
					break;
				default:
					break;
				}

				break;
			case 4:
				// Adds the real time since the last pass plus 20, so each pass usually adds a
				// little over 120 ms.
				frameNow = System.currentTimeMillis();
				elapsed += (int) (frameNow - lastFrameTime) + 20;
				lastFrameTime = frameNow;

				// Losing the last life switches to the game over screen and turns music off. That
				// screen saves the score once through endPending.
				if (lives == 0) {
					pauseMusic();
					state = 5;
					musicOn = false;
					endPending = true;
				}
				// This block runs once the intro has used its count.
				if (roundsLeft != roundTotal) {
					if (inRound) {
						// When every note is revealed, the input phase begins, and elapsed
						// restarts so the two-second window is measured from here.
						if (beatCounter >= noteCount) {
							beatCounter = 0;
							if (phase == 0) {
								phase++;
								elapsed = 0;
								lastFrameTime = System.currentTimeMillis();
							}
						}

						if (phase == 1) {
							// When elapsed passes 2000, the round ends. It is a success if all
							// notes were matched; otherwise it is a miss.
							if (noteIndex == noteCount && elapsed * 2 > 4000) {
								nextRoundPending = true;
							}

							if (noteIndex < noteCount && elapsed * 2 > 4000) {
								inRound = false;
								lives--;
								restTick = tick;
							}
						}
					} else if (restTick + 15 == tick) {
						nextRoundPending = true;
					}
				}
				// While roundsLeft equals roundTotal, the intro with the go banner is shown. Once
				// elapsed passes 8000, one count is used up. Because beginRound left
				// nextRoundPending set, the first round starts on the next pass.
				if (roundsLeft == roundTotal) {
					if (elapsed > 8000) {
						roundsLeft--;
						elapsed = 0;
					}
				} else if (nextRoundPending) {
					nextRoundPending = false;
					phase = 0;
					beatCounter = 0;
					hitCount = 0;
					clearHits();
					tick = 3;
					inRound = true;
					// Note count is randomInt(noteRange) + noteBase. Stage 1 starts with noteRange 2
					// and noteBase 2, giving 2 or 3 notes. The result must stay within the 20
					// slots of notes, hitIndices and hitFlags.
					noteCount = randomInt(noteRange) + noteBase;
					noteIndex = 0;
					// All notes start at x 40. Slots are spread by position in paintPlaying.
					initNotes(noteCount, 40);
					roundsLeft--;
				}

				// The move pose lasts three passes.
				if (playerMoving && (moveStartTick + 3 == globalTick)) {
					playerMoving = false;
				}

				// Points scale with round length: 2 notes give 5, and each further note adds 5
				// more, up to 25 for 6. Other counts add nothing. The round stays on until its
				// time runs out, so notes marked 8 below show it has been scored already.
				if (noteIndex == noteCount && inRound && notes[0][1] != 8) {
					switch (noteCount) {
					case 2:
						score += 5;
						break;
					case 3:
						score += 10;
						break;
					case 4:
						score += 15;
						break;
					case 5:
						score += 20;
						break;
					case 6:
						score += 25;
						break;
					}

					for (int i = 0; i < noteCount; i++) {
						notes[i][1] = 8;
					}
				}

				// A stage ends 6000 ms after its last round. Stages 1 to 4 go to the next banner;
				// stage 5 goes to the end screen, which stores the score.
				switch (stage) {
				case 1:
					if (roundsLeft <= 0 && elapsed > 6000) {
						loadImages(3);
						state = 3;
						tick = 0;
						stage++;
						scrollX = 0;
					}

					break;
				case 2:
					if (roundsLeft <= 0 && elapsed > 6000) {
						loadImages(3);
						state = 3;
						tick = 0;
						stage++;
						scrollX = 0;
					}

					break;
				case 3:
					if (roundsLeft <= 0 && elapsed > 6000) {
						loadImages(3);
						state = 3;
						tick = 0;
						stage++;
						scrollX = 0;
					}

					break;
				case 4:
					if (roundsLeft <= 0 && elapsed > 6000) {
						loadImages(3);
						state = 3;
						tick = 0;
						stage++;
						scrollX = 0;
					}

					break;
				case 5:
					if (roundsLeft <= 0 && elapsed > 6000) {
						loadImages(9);
						state = 9;
						endPending = true;
					}
					break;
				default:
					break;
				}
				break;
			case 5:
				// The score is stored and the table reloaded once; clearing the flag keeps later
				// passes from inserting it again.
				if (endPending) {
					saveTopScores(score);
					loadTopScores();
					endPending = !endPending;
				}
				break;
			case 9:
				if (endPending) {
					saveTopScores(score);
					loadTopScores();
					endPending = !endPending;
				}
				break;
			case 17:
				// shows the exit screen, then quits
				AdDialog.show(midlet, this, "APP_ID", "[MJ舞步]", "10", screenWidth,
						screenHeight, -21, -22);
				midlet.destroyApp(true);
				break;
			case 18:
				// On success, the unlock is recorded and the count persisted; in either case the
				// screen returns to the menu.
				boolean res = PaymentHelper.pay(midlet, this,
						"买MJ舞步，需要600拉币（6元RMB），是否支付？", "APP_ID", "3", "3",
						600, false);
				if (res) {
					PaymentHelper.recordPurchase("3", 0);
					unlockCount++;
					saveProgress();
				}
				state = 2;
				break;
			case 19:
				AdDialog.show(midlet, this, "test", "[测试样例]", "10", screenWidth,
						screenHeight, -6, -7);
				midlet.notifyDestroyed();
				break;
			default:
				break;
			}
			// A repaint is requested every pass, so screens animate at the loop rate.
			repaint();
		}
	}

	/**
	 * Each note gets a random direction 0 to 3. Its draw x is its clip x minus 20 per direction
	 * step, so a direction of 3 puts the strip at 40-60=-20 and the fourth frame shows.
	 */
	private final void initNotes(int count, int startX) {
		for (int i = 0; i < count; i++) {
			notes[i][0] = startX;
			notes[i][1] = randomInt(4);
			notes[i][2] = notes[i][0] - (20 * notes[i][1]);
		}
		// Direction 8 in the slot after the last note matches no key, so a key after a finished
		// round is a miss and noteIndex stays within the round.
		notes[count][1] = 8;
	}

	/**
	 * With beatRate 1, each call records the note being revealed into the current slot. On passes
	 * where tick%3 is 2, it moves to the next note and slot, so a note is revealed about every
	 * three passes.
	 */
	private final void drawNote(Graphics g, int offsetX) {
		if (((tick / 3) % beatRate) == 0) {
			g.setClip((notes[beatCounter][0] + offsetX) - 3, halfHeight - 35, 20,
					20);
			hitIndices[hitCount] = beatCounter;
			if (tick % 3 == 2) {
				beatCounter++;
				hitCount++;
			}
		}
	}

	/**
	 * range must be positive. The remainder lies strictly between -range and range, so its
	 * absolute value is 0 to range-1; for example, -7 % 4 = -3 gives 3.
	 */
	private int randomInt(int range) {
		return Math.abs(random.nextInt() % range);
	}

	/**
	 * Reads up to five 4-byte records from the op store into scoreRecords 0 onward, in whatever
	 * order the enumeration yields. Slots without a record keep their previous values. Errors are
	 * ignored.
	 */
	private void loadTopScores() {
		try {
			recordStore = openStore("op");
			RecordEnumeration enumeration = recordStore.enumerateRecords(null,
					null, false);
			int count = enumeration.numRecords();
			if (count > 5)
				count = 5;

			for (int i = 0; i < count; i++) {
				readScore(enumeration.nextRecord(), i);
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * A record that can't be read leaves its slot unchanged.
	 */
	private static void readScore(byte[] buffer, int index) {
		try {
			ByteArrayInputStream in = new ByteArrayInputStream(buffer);
			DataInputStream stream = new DataInputStream(in);
			scoreRecords[index] = stream.readInt();
			stream.close();
			in.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Adds newScore as a sixth candidate, then picks the largest five by repeatedly taking the
	 * maximum and marking it -1. For example, 50,40,30,20,10 plus 35 gives 50,40,35,30,20. Equal
	 * scores go to the first slot found.
	 */
	private void saveTopScores(int newScore) {
		try {
			scoreRecords[5] = newScore;
			for (int i = 0; i < 5; i++) {
				int maxIndex = 0;
				int maxValue = scoreRecords[0];
				for (int j = 0; j < 6; j++) {
					if (maxValue < scoreRecords[j]) {
						maxIndex = j;
						maxValue = scoreRecords[j];
					}
				}
				topScores[i] = scoreRecords[maxIndex];
				scoreRecords[maxIndex] = -1;
			}

			// The store is deleted and rebuilt so it holds exactly five records, added from the
			// lowest score to the highest.
			deleteStore("op");
			recordStore = openStore("op");
			for (int i = 4; i >= 0; i--) {
				scoreRecords[i] = topScores[i];
				byte[] data = encodeScore(i);
				recordStore.addRecord(data, 0, data.length);
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {
		}
	}

	/**
	 * Encodes one score as a 4-byte big-endian int. The result is null if writing fails.
	 */
	private static byte[] encodeScore(int index) {
		byte[] buffer = null;
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream stream = new DataOutputStream(out);
			stream.writeInt(scoreRecords[index]);
			buffer = out.toByteArray();
			stream.close();
			out.close();
		} catch (Exception e) {
		}
		return buffer;
	}

	/**
	 * Record store names are limited to 32 characters; longer names, or a store that fails to
	 * open, return null.
	 */
	private static RecordStore openStore(String name) {
		if (name.length() > 32) {
			return null;
		}
		try {
			return RecordStore.openRecordStore(name, true);
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Returns false for an overlong name or when the delete fails, such as when no store exists.
	 */
	private static boolean deleteStore(String name) {
		if (name.length() > 32)
			return false;

		try {
			RecordStore.deleteRecordStore(name);
			return true;
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Builds a MIDI player from a bundled resource and realizes and prefetches it so that start
	 * responds quickly. Failures only print a message.
	 */
	private void loadMusic(String name) {
		try {
			InputStream inputStream = getClass().getResourceAsStream(name);
			musicPlayer = Manager.createPlayer(inputStream, "audio/midi");
			musicPlayer.realize();
			musicPlayer.prefetch();
			inputStream.close();
		} catch (Exception e) {
			System.out.println("sound create fail");
		}
	}

	/**
	 * Starts only a loaded player that is not already playing, which makes calling it on every
	 * paint cheap.
	 */
	private void startMusic() {
		if (musicPlayer == null)
			return;

		if (musicPlayer.getState() != Player.STARTED) {
			try {
				musicPlayer.start();
			} catch (MediaException e) {
			}
		}
	}

	/**
	 * Stops the player only while it is playing; a later start resumes it.
	 */
	private void pauseMusic() {
		if (musicPlayer == null)
			return;

		if (musicPlayer.getState() == Player.STARTED) {
			try {
				musicPlayer.stop();
			} catch (MediaException e) {
			}
		}
	}

	/**
	 * Frees the player and sets it back to null, so the next stage banner loads the currently
	 * chosen track.
	 */
	private void closeMusic() {
		if (musicPlayer == null)
			return;

		try {
			musicPlayer.close();
			musicPlayer = null;
			System.gc();
		} catch (Exception e) {
		}
	}

	/**
	 * Clears all 20 slots, not just those of the last round.
	 */
	private void clearHits() {
		for (int i = 0; i < hitFlags.length; i++) {
			hitFlags[i] = false;
		}
	}
}
