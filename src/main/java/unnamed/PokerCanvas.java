/*
 * Runs one table of a three-seat card game on a MIDP canvas: stepped asset loading, dealing,
 * bidding for landlord, turn play, settlement and scripted talk. Key and pointer handlers only
 * store a game action in keyAction. update consumes it through processKey, which dispatches on
 * state, or on subState through handleMenuKey while the tool bar is open. update then drives
 * computer seats, bidding and the deal animation and requests a synchronous repaint. paint draws
 * everything from the same fields and also advances the slide, menu and skill-card animations, so
 * those move once per repaint. Item effects are kept as active flags on the shared Share props and
 * are read during play, skill checks and settlement.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas for a three-seat card game in which seat 1 takes key and pointer input. Seats 0 and 2 are
 * drawn left and right. State values are 0 deal, 1 bidding, 2 play, 3 result, 4 end and 5 scripted
 * talk. Input is queued by keyPressed and acted on in update.
 */
public final class PokerCanvas extends BaseScreen {

	//菜单子状态常量定义
	private static final int SUB_TOOL_BAR = 10;
	/**
	 * The sub-states 10 to 17 are only acted on while menuOpen is set or while drawOverlay runs
	 * for the open menu; moving to SUB_INFO_PANEL is what closes the menu.
	 */
	private static final int SUB_INFO_PANEL = 11;
	private static final int SUB_SHOP_PANEL = 12;
	private static final int SUB_SETTING_PANEL = 13;
	private static final int SUB_HELP_PANEL = 14;
	private static final int SUB_EXIT_PANEL = 15;
	private static final int SUB_PICK_PANEL = 16;
	private static final int SUB_STORE_PANEL = 17;
	/**
	 * Changed only inside setState, which also resets the fields belonging to the phase being
	 * entered.
	 */
	private int state;
	/**
	 * Read by handleMenuKey and drawOverlay, and only meaningful while menuOpen is true.
	 */
	private int subState;

	//游戏操作动作缓存
	private int keyAction;

	//屏幕参数及图像资源
	public final int screenWidth;
	/**
	 * These four are copied from GameContext once in the constructor and are not updated
	 * afterwards.
	 */
	public final int screenHeight;
	public final int centerX;
	public final int centerY;
	private GameContext game;
	/**
	 * Indexed rankIndex * 4 + suit, with rankIndex 0 to 12 running from the "3" image to the "2"
	 * image and suits in the order they are loaded. Slots 52 and 53 hold the two joker images.
	 * Filled in loadResource step 0.
	 */
	private CardImage[] cardImages;
	/**
	 * Card-back and deal images used by drawCardBack by index; slot 0 is the one drawn for the
	 * face-down table cards before play.
	 */
	private CardImage[] bottomImages;
	/**
	 * Its frame follows the deal progress: frameCount / 6, capped at 2.
	 */
	private FaceAnimation stackFrame;
	private Archive mainPack;
	/**
	 * One of two background archives, chosen in loadResource by the parity of the current clock.
	 */
	private Archive backPack;
	public CardImage tableBackground;
	/**
	 * One image per digit 0 to 9, used for the card counts on the lanterns.
	 */
	private CardImage[] whiteNumbers;
	/**
	 * Digits 0 to 9 plus the two sign glyphs at 10 and 11.
	 */
	private CardImage[] goldNumbers;
	/**
	 * Sized from the line count of poker.str. Slot i is filled by loadResource step i + 1, and
	 * only when some archive or face set uses it.
	 */
	private Image[] images;
	/**
	 * The frame index is the highlighted tool-bar entry. setSubState swaps between two animations
	 * depending on whether seat 1 has skill uses left.
	 */
	private FaceAnimation menuFrame;
	private FaceAnimation passFrame;
	public int cardWidth;
	public int cardHeight;
	/**
	 * Delay after a bid or an ordinary play before the next seat may act; update and processKey
	 * both wait until remaining() is 0.
	 */
	private Timer turnTimer;
	/**
	 * Tick of the deal animation in update.
	 */
	private Timer idleTimer;
	/**
	 * Length of each speech bubble; canAct is false while it runs, which also holds back turns and
	 * talk lines.
	 */
	public Timer talkTimer;

	//游戏数据对象
	private Player[] players;
	/**
	 * Seat that made currentType. It stays set across passes and is null until the first play of
	 * the session.
	 */
	public Player lastPlayer;
	/**
	 * Set by hasEmptyHand. setState(3) compares it with the landlord to decide who won.
	 */
	private Player emptyPlayer;
	/**
	 * The last packet returned by CardUtil.deal. It is shown face down until play and handed to
	 * the landlord by setState(2).
	 */
	private Card[] tableCards;
	/**
	 * The play to beat. null means the seat on turn leads freely; it is cleared by two passes in a
	 * row and when bidding or play begins.
	 */
	private CardCombo currentType;
	/**
	 * Index into seat 1's hand; paint clamps it to the hand length.
	 */
	private int handCursor;
	/**
	 * Seat on turn, 0 to 2, advanced only by nextTurn and set directly in setState(1) and
	 * setState(2).
	 */
	private int currentTurn;
	private int landlord;
	/**
	 * Highest bid so far, 0 to 3, and the base of the settlement amount.
	 */
	private int highBid;
	/**
	 * Consecutive passes since the last play; reset by applyPlay.
	 */
	private int passCount;
	/**
	 * Doubled by plays of level 2 or more and by the double-money item; reset to 1 when play
	 * begins.
	 */
	private int multiplier = 1;
	/**
	 * Count of nextTurn calls since bidding or play began. Bidding ends once it reaches 2,
	 * maybeUseSkill needs it above 3, and challenge rewards pass roundCount / 3.
	 */
	private int roundCount;
	/**
	 * Number of hint requests this turn, passed to Player.think; cleared by nextTurn.
	 */
	private int actionCount;
	/**
	 * Highlighted bid button, 0 to 3.
	 */
	private int bidIndex;
	/**
	 * 11, 22 and 33 select the story, the statistics and the challenge rules in setState(3); the
	 * story mode also uses score as money.
	 */
	private final int gameMode;
	private boolean menuOpen;
	/**
	 * Deal animation tick count; reaching 18 moves on to bidding.
	 */
	private int frameCount;
	/**
	 * Cell 0 to 5 of the item grid, three cells per row.
	 */
	private int itemIndex;
	/**
	 * Vertical slide of the tool bar, eased toward 100 by drawOverlay and reset to 0 on every
	 * sub-state change.
	 */
	private int menuOffset;
	/**
	 * Horizontal offset of the lanterns. setState(0) sets it to 80, play shrinks it and the result
	 * screen grows it again.
	 */
	private int slideOffset;
	/**
	 * Volume step from 0 to 4; each step is 25 on the SoundPlayer scale.
	 */
	private int volume;
	/**
	 * Lines of the running script, parallel to talkers, which holds the speaking seat for each
	 * line.
	 */
	private String[] talkLines;
	private int[] talkers;
	/**
	 * State entered once the script in state 5 runs out.
	 */
	private int talkNextState;
	private int talkIndex;
	/**
	 * Pause overlay shown by showHint; only key 32768 dismisses it.
	 */
	private boolean hintShown;
	/**
	 * Counters for challenges 2 to 5 in setState(3). They carry across rounds until the matching
	 * goal fails.
	 */
	private int winStreak;
	private int bombCount;
	private int bombStreak;
	private int rocketStreak;

	//滚动文本渲染状态
	private int scrollOffset;
	/**
	 * Paces the item description scroll: a 3000 ms pause after every key in the item panels, then
	 * 500 ms per 3-pixel step.
	 */
	private Timer effectTimer;
	/**
	 * Extra text on the settlement panel; set only when a story or challenge outcome is reached.
	 */
	private String resultText;

	//技能动画状态
	private boolean skillAnimating;
	/**
	 * 1 moves two cards in opposite directions, 2 moves or blinks one card, and 3 moves three
	 * cards at once.
	 */
	private int skillAnimType;
	/**
	 * Remaining blink steps for type 2; -1 means a single move with no blinking.
	 */
	private int animStep = -1;
	/**
	 * Start point of each animated card, taken from getSeatPosition.
	 */
	private int[][] animPositions;
	private Card[] animCards;
	/**
	 * Offsets added to the start points. Each grows by its step every paint until it equals five
	 * steps.
	 */
	private int animX0;
	private int animY0;
	private int stepX0;
	private int stepY0;
	private int animX1;
	private int animY1;
	private int stepX1;
	private int stepY1;
	private int animX2;
	private int animY2;
	private int stepX2;
	private int stepY2;
	/**
	 * How long the cards rest at their end points; 500 ms per blink step for the blinking skills.
	 */
	private Timer animTimer;
	/**
	 * How long the human seat may idle before a computer seat speaks: 30 s from the start of the
	 * turn, then 10 s between repeats.
	 */
	private Timer waitTimer;
	/**
	 * Makes sure setState(2) hands the table cards to the landlord only once per deal.
	 */
	private boolean playStarted;
	/**
	 * Bottom limit for scrolling the help text, computed in setSubState.
	 */
	private int maxScroll;
	/**
	 * Restarted by every keyPressed; keyReleased ignores releases that happen while it is running.
	 */
	private Timer inputTimer;
	/**
	 * Position in seat 0's hand followed by seat 2's hand in the pick panel.
	 */
	private int cardSelect;
	private String popupText;
	private boolean popupVisible;
	/**
	 * Last x at which a drag moved the cursor.
	 */
	public int lastPointerX;
	/**
	 * Set when a bubble was shown while the shared message was still up; update then restarts
	 * talkTimer once that message ends.
	 */
	public boolean isTalking;

	/**
	 * 游戏界面构造方法，初始化所有游戏核心数据
	 */
	public PokerCanvas(PlayerInfo[] playerSpecs, int mode) {
		// Errors are caught below and reported, so a failure leaves later fields such as images
		// null.
		game = GameContext.getInstance();
		screenWidth = game.screenWidth;
		screenHeight = game.screenHeight;
		centerX = game.centerX;
		centerY = game.centerY;
		gameMode = mode;
		idleTimer = new Timer(100L);
		turnTimer = new Timer(800L);
		talkTimer = new Timer(1500L);
		effectTimer = new Timer(500L);
		animTimer = new Timer(1000L);
		waitTimer = new Timer(30000L);
		inputTimer = new Timer(500L);
		try {
			// Taken before the loop so that every seat's story starting score uses the same count.
			int readyCount = Share.countReadyPlayers();
			players = new Player[3];
			for (int index = 0; index < players.length; index++) {
				players[index] = new Player(index, playerSpecs[index], this);
				Player player = players[index];
				int startGold;
				// Story mode start: 40 for every seat once all are ready, otherwise the saved
				// story scores, otherwise 5 + 5 * readyCount (2 ready gives 10 + 5 = 15). Other
				// modes give seat 1 its own money and the two computer seats 100 each.
				if (mode == 11) {
					if (Share.allPlayersReady()) {
						player.score = 40;
					} else {
						if (Share.getInstance().storyState == null) {
							startGold = 5 + 5 * readyCount;
						} else {
							startGold = Share.getInstance().storyState[index];
						}
						players[index].score = startGold;
					}
				} else {
					startGold = index == 1 ? playerSpecs[index].money : 100;
					player.score = startGold;
				}
			}
			System.out.println(new StringBuffer("id=").append(players[0].info.id).toString());
			Share.addFeeSymbol(7);
			// A computer seat has a rival when its rivalName equals the other computer seat's
			// name; speakLine then prefers its special talks.
			players[0].hasRival = players[0].info.rivalName.equals(players[2].info.name);
			players[2].hasRival = players[2].info.rivalName.equals(players[0].info.name);
			// One slot per line of the string table. The slots are filled later by loadResource.
			images = new Image[StringTable.loadLines("/game/poker/poker.str").length];
		} catch (Throwable exception) {
			game.reportError(exception, "GameCanvas()", 1);
		}
	}

	/**
	 * Step 0 loads the archives and the rest load one image slot each, which is the numbering
	 * loadResource uses.
	 */
	public final int getLoadCount() {
		return images.length + 1;
	}

	/**
	 * Step 0 builds every image table from the archives. Every later step fills images[step - 1]
	 * from poker.bin. It returns false after an error, following a reported error and a gc
	 * request.
	 */
	public final boolean loadResource(int step) {
		try {
			if (step == 0) {
				// Picks one of the two background archives by the parity of the current
				// millisecond.
				backPack = Archive.load(new StringBuffer("/game/back_").append(System.currentTimeMillis() % 2L == 0L ? "daytime" : "night").append(".ant").toString());
				mainPack = Archive.load("/game/poker.ant");
				tableBackground = mainPack.getAnimation("牌桌").getFrame().getImage();
				cardImages = new CardImage[54];
				// The outer loop runs to 13 so that the last pass stores the two jokers in slots
				// 52 and 53.
				for (int index = 0; index < 14; index++) {
					if (index < 13) {
						for (int color = 0; color < 4; color++) {
							String suitName;
							String valueName;
							if (color == 0) {
								suitName = "红桃";
							} else if (color == 1) {
								suitName = "黑桃";
							} else if (color == 2) {
								suitName = "方片";
							} else {
								suitName = "梅花";
							}
							// rankIndex 0 to 7 give the number names 3 to 10; the higher indexes
							// are J, Q, K, A and 2.
							if (index < 8) {
								valueName = String.valueOf(index + 3);
							} else if (index == 8) {
								valueName = "J";
							} else if (index == 9) {
								valueName = "Q";
							} else if (index == 10) {
								valueName = "K";
							} else if (index == 11) {
								valueName = "A";
							} else {
								valueName = "2";
							}
							// For example the "2" (rankIndex 12) in the fourth suit goes to slot
							// 12 * 4 + 3 = 51.
							cardImages[index * 4 + color] = mainPack.getAnimation(new StringBuffer(String.valueOf(suitName)).append(valueName).toString()).getFrame().getImage();
						}
					} else {
						cardImages[53] = mainPack.getAnimation("大王").getFrame().getImage();
						cardImages[52] = mainPack.getAnimation("小王").getFrame().getImage();
					}
				}
				bottomImages = new CardImage[4];
				bottomImages[0] = mainPack.getAnimation("底牌").getFrame().getImage();
				bottomImages[1] = mainPack.getAnimation("右侧牌").getFrame().getImage();
				bottomImages[2] = mainPack.getAnimation("左侧牌").getFrame().getImage();
				bottomImages[3] = mainPack.getAnimation("发牌").getFrame().getImage();
				stackFrame = mainPack.getAnimation("牌堆");
				menuFrame = mainPack.getAnimation("菜单");
				passFrame = mainPack.getAnimation("过牌");
				whiteNumbers = new CardImage[10];
				goldNumbers = new CardImage[12];
				for (int digit = 0; digit < 10; digit++) {
					whiteNumbers[digit] = mainPack.getAnimation(new StringBuffer("白字").append(digit).toString()).getFrame().getImage();
					goldNumbers[digit] = mainPack.getAnimation(new StringBuffer("金色").append(digit).toString()).getFrame().getImage();
				}
				goldNumbers[10] = mainPack.getAnimation("+").getFrame().getImage();
				goldNumbers[11] = mainPack.getAnimation("-").getFrame().getImage();
				// Seat 1 is the local player and has no face archive.
				for (int seat = 0; seat < players.length; seat++) {
					if (seat != 1) {
						players[seat].setFaceSet(Archive.load(new StringBuffer("/game/").append(players[seat].info.faceFile).toString()));
					}
				}
				return true;
			}
			int resIndex = step - 1;
			// Slots that no archive or face set refers to are skipped and stay null.
			if (isResourceReady(resIndex)) {
				RawFile res;
				// PNG entries are decoded directly. .pix entries are inflated, parsed and built as
				// RGB images with alpha. Any other name leaves the slot null.
				if ((res = Share.loadResource("/game/", "poker.bin", resIndex)).name.endsWith(".png")) {
					images[resIndex] = Image.createImage(res.data, 0, res.data.length);
				} else if (res.name.endsWith(".pix")) {
					PixelImage pixel = PixelImage.parse(StringUtil.inflate(res.data, 0, res.data.length));
					images[resIndex] = Image.createRGBImage(pixel.pixels, pixel.width, pixel.height, true);
				}
			}
			return true;
		} catch (Throwable exception) {
			game.reportError(exception, new StringBuffer("GameCanvas.loadResource(").append(step).append(")").toString(), 1);
			// Frees memory after a failed load before returning false.
			System.gc();
			return false;
		}
	}

	/**
	 * True when the main pack, the background pack or any seat's face set draws image slot
	 * resIndex.
	 */
	private boolean isResourceReady(int resIndex) {
		if (mainPack.usesImage(resIndex)) {
			return true;
		}
		if (backPack.usesImage(resIndex)) {
			return true;
		}
		for (int seat = 0; seat < players.length; seat++) {
			if (players[seat].usesImage(resIndex)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs after loading. Card size is taken from the first card image, so all card layout assumes
	 * that size.
	 */
	public final void beginPlay() {
		cardWidth = cardImages[0].width;
		cardHeight = cardImages[0].height;
		SoundPlayer.stop();
		// Unloads the current track before loading one of two play tunes chosen by clock parity;
		// the loop count of -1 keeps it repeating.
		SoundPlayer.load(null);
		SoundPlayer.setLoopCount(-1);
		SoundPlayer.load(System.currentTimeMillis() % 2L == 0L ? "/mid/play0.mid" : "/mid/play1.mid");
		SoundPlayer.play();
		// In story mode with a story opponent, while not all players are ready, the intro script
		// for that opponent's id (line id - 1) is played first, and startTalk's next state 0 then
		// deals.
		if (gameMode == 11 && players[0].info.id != 0 && !Share.allPlayersReady()) {
			try {
				String[] storyLines = StringTable.loadLines("/game/storytalk.str");
				startTalk(players[0].seat, storyLines[players[0].info.id - 1], 0);
				return;
			} catch (Exception exception) {
				game.reportError(exception, "GameCanvas.ready()", 1);
				return;
			}
		}
		setState(0);
	}

	public final void paintBackground(Graphics g, int loaded, int total) {
		Share.drawProgress(g, loaded, total);
	}

	/**
	 * Draws the selection image at (x, y) using the offset stored with the image.
	 */
	public final void drawCursor(Graphics g, int x, int y) {
		CardImage selectImage;
		(selectImage = mainPack.getAnimation("选择").getFrame().getImage()).draw(g, images, x, y, x + selectImage.offsetX, y + selectImage.offsetY, selectImage.width, selectImage.height, null, null);
	}

	/**
	 * Turns a Graphics anchor into the reference point passed to CardImage.draw. For example,
	 * anchor 20 (TOP | LEFT) at (10, 10) with a 30 x 40 image gives drawX 10 and drawY 50.
	 */
	public final void drawCardBack(Graphics g, int index, int x, int y, int anchor) {
		// RIGHT shifts left by the full width and HCENTER by half.
		int drawX = x - ((anchor & Graphics.RIGHT) != 0 ? bottomImages[index].width : (anchor & Graphics.HCENTER) != 0 ? bottomImages[index].width >> 1 : 0);
		// y moves down by the full height for TOP and by half for VCENTER.
		int drawY = y + ((anchor & Graphics.TOP) != 0 ? bottomImages[index].height : (anchor & Graphics.VCENTER) != 0 ? bottomImages[index].height >> 1 : 0);
		bottomImages[index].draw(g, images, drawX, drawY, drawX + bottomImages[index].offsetX, drawY + bottomImages[index].offsetY, bottomImages[index].width, bottomImages[index].height, null, null);
	}

	/**
	 * Draws cards face up in one overlapping row. Each card takes slot pixels, at most 10, and the
	 * row is squeezed to fit the screen. Example: width 240, cards 40 wide, 17 cards: slot =
	 * min(10, 200 / 17) = 10 and span = 170 + 40 - 10 = 200, so HCENTER at 120 starts at x 20.
	 * cards must be null or non-empty, since slot divides by its length.
	 */
	public final void drawHand(Graphics g, Card[] cards, int centerX, int centerY, int anchor) {
		if (cards != null) {
			int slot = Math.min(10, (screenWidth - cardWidth) / cards.length);
			int span = Math.min(screenWidth, slot * cards.length + cardWidth - slot);
			int cardH = cardHeight;
			int startX = centerX - ((anchor & Graphics.RIGHT) != 0 ? span : (anchor & Graphics.HCENTER) != 0 ? span >> 1 : 0);
			// BOTTOM keeps centerY, VCENTER raises it by half a card, and anything else lowers it
			// by a full card height.
			int startY = centerY - ((anchor & Graphics.BOTTOM) != 0 ? 0 : (anchor & Graphics.VCENTER) != 0 ? cardH >> 1 : -cardH);
			for (int cardIndex = 0; cardIndex < cards.length; cardIndex++) {
				cards[cardIndex].draw(g, cardImages, images, startX + cardIndex * slot, startY);
			}
		}
	}

	/**
	 * Taps are turned into key codes: any tap while paused resumes, the bottom-left 30 x 20 corner
	 * sends 131072 and the bottom-right 30 x 30 corner sends 262144. Any other tap during play
	 * moves the cursor to the card under the pointer directly, without going through keyAction.
	 */
	public final void pointerPressed(int x, int y) {
		if (hintShown) {
			keyPressed(32768);
			return;
		}
		if (StringUtil.inRect(x, y, 0, screenHeight - 20, 30, 20)) {
			keyPressed(131072);
			return;
		}
		if (StringUtil.inRect(x, y, screenWidth - 30, screenHeight - 30, 30, 30)) {
			keyPressed(262144);
			return;
		}
		int selected;
		if (!menuOpen && isPlaying() && !menuOpen && (selected = players[1].cardIndexAt(x, y)) >= 0) {
			handCursor = selected;
		}
	}

	/**
	 * During play the cursor follows the drag, but only after the pointer has moved at least 10
	 * pixels horizontally since the last move it accepted.
	 */
	public final void handleDrag(int x, int y) {
		if (hintShown) {
			return;
		}
		if (isPlaying() && !menuOpen) {
			if (Math.abs(lastPointerX - x) < 10) {
				return;
			}
			lastPointerX = x;
			int selected;
			if ((selected = players[1].cardIndexAt(x, y)) < 0) {
				return;
			}
			handCursor = selected;
		}
	}

	/**
	 * Every press restarts inputTimer, which keyReleased checks. The pause overlay, the debug keys
	 * and a visible Overlay consume keys before the state check. In states 0 and 5 keys are
	 * dropped. Otherwise only the latest action is stored, so several presses between two updates
	 * leave only the last one.
	 */
	public final void keyPressed(int key) {
		inputTimer.reset();
		inputTimer.start();
		if (hintShown) {
			if (key == 32768) {
				hintShown = false;
				SoundPlayer.play();
			}
			return;
		}
		// Debug mode swallows 65536 and uses 32768 to pass every hand to the next seat.
		if (game.debugMode == 1) {
			if (key == 65536) {
				return;
			}
			if (key == 32768) {
				rotateHands();
				return;
			}
		}
		if (Overlay.getInstance().visible) {
			Overlay.getInstance().keyPressed(key);
			return;
		}
		switch (state) {
		case 1:
		case 2:
		case 3:
		case 4:
			keyAction = game.getGameAction(key);
		default:
			return;
		}
	}

	/**
	 * keyAction is cleared first so that a stored action is handled exactly once, on the next
	 * update.
	 */
	private void processKey(int keyCode) {
		keyAction = 0;
		if (keyCode == 0) {
			return;
		}
		if (menuOpen) {
			handleMenuKey(keyCode);
			return;
		}
		if (isPlaying()) {
			switch (keyCode) {
			case 1:
				// Playing needs the human seat on turn, no skill animation, the turn delay over,
				// no bubble running and no shared message showing. A rejected selection is
				// reported and deselected.
				if (currentTurn == 1 && !skillAnimating && turnTimer.remaining() == 0L && canAct() && canAdvance()) {
					if (!players[1].playCombo(currentType)) {
						showMessage("出牌不符合规则");
						players[1].deselectAll();
					}
					if (players[1].hand != null) {
						// Keeps the cursor inside the smaller hand after cards leave it; for
						// example cursor 12 with 10 cards left becomes 2.
						handCursor %= players[1].hand.length;
						return;
					}
				}
				return;
			case 2:
				players[1].selectCard(handCursor);
				return;
			case 4:
				players[1].deselectCard(handCursor);
				return;
			case 8:
				if (players[1].hand != null) {
					// Wraps around: cursor 0 in a 17-card hand moves to 16, and the right key
					// takes 16 back to 0. With no hand the cursor becomes -1.
					handCursor = (handCursor + players[1].hand.length - 1) % players[1].hand.length;
					return;
				}
				handCursor = -1;
				return;
			case 16:
				if (players[1].hand != null) {
					handCursor = (handCursor + 1) % players[1].hand.length;
					return;
				}
				handCursor = -1;
				break;
			case 32:
				// Asks Player.think for a hint against the current play; actionCount counts the
				// requests so repeated presses pass a growing index.
				if (currentType != null) {
					players[1].think(actionCount++, currentType);
					return;
				}
				return;
			case 131072:
				if (currentTurn == 1 && !skillAnimating && turnTimer.remaining() == 0L && canAct()) {
					setSubState(SUB_TOOL_BAR);
					return;
				}
				return;
			case 262144:
				// Passing needs a play to beat, so the seat that leads cannot pass.
				if (currentType != null && currentTurn == 1 && !skillAnimating && turnTimer.remaining() == 0L && canAct()) {
					players[1].pass();
					return;
				}
				return;
			default:
				return;
			}
		} else {
			if (isBidding() && currentTurn == 1) {
				switch (keyCode) {
				case 1:
				case 131072:
					// bidIndex 0 to 2 bid 3, 2 and 1 points, and 3 declines, matching the button
					// order drawn in paint.
					switch (bidIndex) {
					case 0:
						placeBid(3);
						return;
					case 1:
						placeBid(2);
						return;
					case 2:
						placeBid(1);
						return;
					case 3:
						placeBid(0);
					default:
						return;
					}
				case 8:
					// Bid buttons are clamped to 0 to 3 and do not wrap.
					bidIndex = Math.max(bidIndex - 1, 0);
					return;
				case 16:
					bidIndex = Math.min(bidIndex + 1, 3);
					break;
				case 262144:
					return;
				default:
					return;
				}
			} else {
				if (isShuffling()) {
					return;
				}
				// On the result screen, confirming deals again with the same scores.
				if (isResultScreen()) {
					switch (keyCode) {
					case 1:
					case 131072:
						setState(0);
						return;
					default:
						return;
					}
				} else if (isEndScreen()) {
					switch (keyCode) {
					case 1:
					case 131072:
						// On the end screen, confirming leaves to the menu without the result
						// flag.
						exitToMenu(false);
					default:
						return;
					}
				} else {
					return;
				}
			}
		}
	}

	/**
	 * The tool bar turns the frame index into a panel; the other panels handle scrolling, volume,
	 * picking a card, buying or using items and the exit confirmation. Most panels return to the
	 * tool bar with 262144.
	 */
	private void handleMenuKey(int key) {
		if (subState == SUB_TOOL_BAR) {
			switch (key) {
			case 1:
			case 131072:
				// Frame 0 closes the menu, 1 opens items, 2 uses the skill when canUseSkill allows
				// it, 3 opens settings, 4 help and 5 exit.
				switch (menuFrame.getFrameIndex()) {
				case 0:
					setSubState(SUB_INFO_PANEL);
					return;
				case 1:
					setSubState(SUB_SHOP_PANEL);
					return;
				case 2:
					if (canUseSkill(players[1])) {
						menuFrame = mainPack.getAnimation(players[1].skillUses > 0 ? "菜单" : "菜单灰");
						setSubState(SUB_INFO_PANEL);
						useSkill(players[1]);
						return;
					}
					return;
				case 3:
					setSubState(SUB_SETTING_PANEL);
					return;
				case 4:
					setSubState(SUB_HELP_PANEL);
					return;
				case 5:
					setSubState(SUB_EXIT_PANEL);
				default:
					return;
				}
			case 2:
				menuFrame.setFrame(Math.max(0, menuFrame.getFrameIndex() - 1));
				return;
			case 4:
				// The highest reachable index is frames.length - 2, so the last frame of the menu
				// animation is not a selectable entry.
				menuFrame.setFrame(Math.min(menuFrame.frames.length - 2, menuFrame.getFrameIndex() + 1));
				return;
			case 262144:
				setSubState(SUB_INFO_PANEL);
				return;
			default:
				return;
			}
		} else if (subState == SUB_EXIT_PANEL) {
			switch (key) {
			case 131072:
				exitToMenu(true);
				return;
			case 262144:
				setSubState(SUB_TOOL_BAR);
			default:
				return;
			}
		} else if (subState == SUB_HELP_PANEL) {
			switch (key) {
			case 2:
				scrollOffset = Math.max(0, scrollOffset - 10);
				return;
			case 4:
				scrollOffset = Math.min(scrollOffset + 10, maxScroll);
				return;
			case 262144:
				setSubState(SUB_TOOL_BAR);
			default:
				return;
			}
		} else if (subState == SUB_SETTING_PANEL) {
			switch (key) {
			case 1:
			case 131072:
			case 262144:
				setSubState(SUB_TOOL_BAR);
				return;
			case 8:
				// Going down to 0 mutes the player instead of setting volume 0. Going up from 0 to
				// 1 unmutes, and each step sets volume * 25, so step 3 gives 75.
				--volume;
				if (volume <= 0) {
					volume = 0;
					SoundPlayer.setMuted(true);
					return;
				} else {
					SoundPlayer.setVolume(volume * 25);
					return;
				}
			case 16:
				++volume;
				if (volume > 4) {
					volume = 4;
					return;
				} else {
					if (volume == 1) {
						SoundPlayer.setMuted(false);
					}

					SoundPlayer.setVolume(volume * 25);
					return;
				}
			default:
				return;
			}
		} else if (subState == SUB_PICK_PANEL) {
			// The cursor runs over seat 0's cards followed by seat 2's cards, so totalHand is the
			// range of cardSelect.
			int totalHand = players[0].hand.length + players[2].hand.length;
			switch (key) {
			case 1:
			case 131072:
			case 262144:
				Card picked = null;
				int side = 0;
				// Looks for the selected card in seat 0's hand first and then seat 2's. It stops
				// after seat 2 even if nothing is selected, and in that case nothing moves.
				do {
					for (int cardPos = 0; cardPos < players[side].hand.length; cardPos++) {
						if (players[side].hand[cardPos].selected) {
							picked = players[side].hand[cardPos].copy();
							CardUtil.logAt(2, new StringBuffer("card=").append(picked.id).toString());
							break;
						}
					}
					if (side == 0 && picked == null) {
						side = 2;
					} else if (side == 2) {
						break;
					}
				} while (picked == null);
				if (picked != null) {
					// A copy of the picked card goes to seat 1 and the original is removed from
					// the seat that held it.
					players[1].setHand(CardUtil.addCards(players[1].hand, new Card[] { picked }));
					players[side].setHand(CardUtil.removeCards(players[side].hand, new Card[] { picked }));
					if (Share.getInstance().props[itemIndex].note != null) {
						setSubState(SUB_INFO_PANEL);
						showMessage("偷牌成功");
					}
				}
				return;
			case 2:
			case 4:
			case 8:
			case 16:
				players[0].deselectAll();
				players[2].deselectAll();
				if (key == 8) {
					// Left and right step one card with wrap-around. Up and down jump by seat 0's
					// hand length: with 10 and 8 cards, index 3 becomes 13, which is card 3 of
					// seat 2.
					cardSelect = Math.max(0, (cardSelect + totalHand - 1) % totalHand);
				} else if (key == 16) {
					cardSelect = Math.max(0, (cardSelect + 1) % totalHand);
				} else {
					cardSelect = Math.max(0, (cardSelect + players[0].hand.length) % totalHand);
				}
				if (cardSelect < players[0].hand.length) {
					players[0].selectCard(cardSelect);
					return;
				} else {
					players[2].selectCard(cardSelect - players[0].hand.length);
					return;
				}
			default:
				return;
			}
		} else if (subState == SUB_SHOP_PANEL) {
			// Every key in the item panel restarts the description from its start after a 3000 ms
			// pause.
			scrollOffset = 0;
			effectTimer.duration = 3000L;
			effectTimer.reset();
			effectTimer.start();
			switch (key) {
			case 1:
			case 131072:
				// Items can only be used while neither computer seat is down to one card.
				if (players[0].hand.length != 1 && players[2].hand.length != 1) {
					// With none in stock, one is bought through canAfford and used at once.
					if (Share.getInstance().props[itemIndex].count == 0) {
						if (!canAfford(Share.getInstance().props[itemIndex].price)) {
							showMessage("余额不足");
							return;
						}

						++Share.getInstance().props[itemIndex].count;
					}
					if (Share.getInstance().props[itemIndex].count != 0) {
						Share.getInstance().props[itemIndex].setActive(true);
						showMessage(new StringBuffer("使用").append(Share.getInstance().props[itemIndex].name).toString());
						// The checks run in fixed prop order, not by itemIndex. Props 0, 1, 4 and
						// 5 are cleared as they take effect, while 2 and 3 stay active and are
						// read by update and canUseSkill.
						if (Share.getInstance().props[0].active) {
							Share.getInstance().props[0].setActive(false);
							players[landlord].setLandlord(false, null);
							// The landlord role moves to seat 1. The table cards are not handed
							// over again here.
							landlord = 1;
							players[landlord].setLandlord(true, null);
							showMessage("直接成为地主");
						} else if (Share.getInstance().props[1].active) {
							Share.getInstance().props[1].setActive(false);
							multiplier *= 2;
							showMessage("获得双倍金钱");
						} else if (Share.getInstance().props[4].active) {
							++players[1].skillUses;
							Share.getInstance().props[4].setActive(false);
							showMessage("特技次数加1");
						} else if (Share.getInstance().props[5].active) {
							Share.getInstance().props[5].setActive(false);
							setSubState(SUB_PICK_PANEL);
							return;
						} else if (Share.getInstance().props[2].active) {
							showMessage("他人本轮不能出牌");
						} else if (Share.getInstance().props[3].active) {
							showMessage("他人不可使用技能");
						}

						if (Share.getInstance().props[itemIndex].note != null) {
							setSubState(SUB_INFO_PANEL);
							return;
						}
						return;
					}

					showMessage("储备数量不足");
					return;
				}

				showMessage("条件不符");
				return;
			case 2:
				if (itemIndex >= 3) {
					// The grid is three cells wide; up and down move by 3 only between the two
					// rows, for example from 4 to 1. The final % 6 leaves the already clamped 0 to
					// 5 value unchanged.
					itemIndex = Math.max(itemIndex - 3, 0) % 6;
					return;
				}
				return;
			case 4:
				if (itemIndex < 3) {
					itemIndex = Math.min(itemIndex + 3, 5) % 6;
					return;
				}
				return;
			case 8:
				itemIndex = Math.max(itemIndex - 1, 0) % 6;
				return;
			case 16:
				itemIndex = Math.min(itemIndex + 1, 5) % 6;
				break;
			case 262144:
				setSubState(SUB_TOOL_BAR);
			default:
				return;
			}
		} else if (subState == SUB_STORE_PANEL) {
			// While the popup is shown, only confirm keys do anything, and they only close the
			// popup.
			if (popupVisible) {
				if (key == 1 || key == 131072) {
					popupVisible = false;
				}

				return;
			} else {
				scrollOffset = 0;
				effectTimer.duration = 3000L;
				effectTimer.reset();
				effectTimer.start();
				switch (key) {
				case 1:
				case 131072:
					return;
				case 2:
					if (itemIndex >= 3) {
						itemIndex = Math.max(itemIndex - 3, 0) % 6;
						return;
					}
					break;
				case 4:
					if (itemIndex < 3) {
						itemIndex = Math.min(itemIndex + 3, 5) % 6;
						return;
					}
					break;
				case 8:
					itemIndex = Math.max(itemIndex - 1, 0) % 6;
					return;
				case 16:
					itemIndex = Math.min(itemIndex + 1, 5) % 6;
					break;
				case 262144:
					setSubState(SUB_TOOL_BAR);
				default:
					return;
				}
			}
		}
	}

	/**
	 * Only during play, and only when the key was held past inputTimer's 500 ms, a direction key
	 * repeats its move once on release.
	 */
	public final void keyReleased(int keyCode) {
		if (inputTimer.remaining() != 0L) {
			return;
		}
		switch (state) {
		case 2:
			int gameAction;
			switch (gameAction = game.getGameAction(keyCode)) {
			case 2:
			case 4:
			case 8:
			case 16:
				keyAction = gameAction;
			default:
				return;
			}
		default:
			return;
		}
	}

	public final void onKeyHold(int keyCode) {
	}

	/**
	 * Order per frame: the stored key, then the phase logic (script talk, play, bidding or deal),
	 * then a synchronous repaint. The phase logic is skipped while paused, while the menu is open
	 * or while the Overlay shows.
	 */
	public final void update() {
		// keyPressed only queues an action, and it is acted on here, once per frame.
		processKey(keyAction);
		if (!hintShown && !menuOpen && !Overlay.getInstance().visible) {
			if (state == 5) {
				// Each script line waits for the previous bubble to finish. The line after the
				// last one switches to talkNextState, and a null script switches at once.
				if (talkLines != null && canAct()) {
					if (++talkIndex < talkLines.length) {
						speakText(talkLines[talkIndex], players[talkers[talkIndex]]);
						talkTimer.reset();
						talkTimer.start();
					} else {
						setState(talkNextState);
					}
				} else if (talkLines == null) {
					setState(talkNextState);
				}
			} else if (isPlaying()) {
				// A bubble deferred by speakText or speakLine gets its full talkTimer only after
				// the shared message has ended.
				if (isTalking && canAdvance()) {
					isTalking = false;
					talkTimer.reset();
					talkTimer.start();
				} else if (!skillAnimating && turnTimer.remaining() == 0L && canAct() && canAdvance()) {
					if (hasEmptyHand()) {
						setState(3);
					} else if (players[currentTurn].mustPass) {
						players[currentTurn].mustPass = false;
						players[currentTurn].pass();
					} else if (!players[currentTurn].human) {
						// While prop 2 is active, computer seats pass instead of thinking.
						if (Share.getInstance().props[2].active) {
							players[currentTurn].pass();
							if (currentTurn == 1) {
								Share.getInstance().props[2].setActive(false);
							}
						} else {
							players[currentTurn].think(0, currentType);
						}
					} else if (waitTimer.remaining() == 0L) {
						CardUtil.logAt(2, new StringBuffer("等待时间：").append(waitTimer.duration).toString());
						speakLine(3, players[System.currentTimeMillis() % 2L == 0L ? 0 : 2]);
						waitTimer.duration = 10000L;
						waitTimer.reset();
						waitTimer.start();
					}
				}
			} else if (isBidding()) {
				if (!players[currentTurn].human && turnTimer.remaining() == 0L && canAct()) {
					if (roundCount <= 2) {
						CardUtil.logAt(1, new StringBuffer("玩家：").append(currentTurn).append(" 叫分").toString());
						int bid;
						if ((bid = players[currentTurn].getHandStrength()) > highBid) {
							highBid = bid;
							landlord = currentTurn;
							speakLine(7 + highBid, players[currentTurn]);
							CardUtil.logAt(1, new StringBuffer("玩家：").append(landlord).append(" 分数=").append(highBid).toString());
							if (bid == 3) {
								setState(2);
								return;
							}
						} else {
							speakLine(12, players[currentTurn]);
						}
					}
					// Bids are taken at roundCount 0, 1 and 2. After the third, play starts if
					// anyone bid and the cards are redealt if nobody did. A human bid at
					// roundCount 2 pushes the count to 3, so the next computer turn only runs this
					// check.
					if (roundCount >= 2) {
						if (highBid > 0) {
							setState(2);
							return;
						}
						setState(0);
						return;
					}
					turnTimer.reset();
					turnTimer.start();
					CardUtil.logAt(1, "nextPlayer===>update--JF");
					nextTurn();
				}
			} else if (isShuffling()) {
				if (idleTimer.remaining() == 0L) {
					idleTimer.reset();
					idleTimer.start();
					++frameCount;
					for (int seat = 0; seat < players.length; seat++) {
						players[seat].restoreHand(frameCount);
					}
					stackFrame.setFrame(Math.min(frameCount / 6, 2));
					if (frameCount >= 18) {
						setState(1);
					}
				} else if (idleTimer.done) {
					idleTimer.reset();
					idleTimer.start();
					frameCount = 1;
				}
			}
		}
		// serviceRepaints waits for paint, so the animation fields that paint advances are current
		// when the next update runs.
		game.repaint();
		game.serviceRepaints();
	}

	/**
	 * Besides drawing, this method advances the lantern slide, the cursor clamp and the skill-card
	 * animation, so it must keep running once per update.
	 */
	public final void paint(Graphics g) {
		backPack.getAnimation("back").getFrame().getImage().draw(g, images, 0, 0, 0, 0, screenWidth, screenHeight, null, null);
		if (isPlaying() || isResultScreen()) {
			FaceAnimation lantern;
			(lantern = mainPack.getAnimation("灯笼")).draw(g, images, 30 - slideOffset, centerY >> 1, 0, 0, screenWidth, screenHeight, null);
			lantern.draw(g, images, screenWidth - 30 + slideOffset, centerY >> 1, 0, 0, screenWidth, screenHeight, null);
			Share.drawDigits(g, whiteNumbers, images, players[0].hand == null ? 0 : players[0].hand.length, 30 - slideOffset, centerY >> 1, 33);
			Share.drawDigits(g, whiteNumbers, images, players[2].hand == null ? 0 : players[2].hand.length, screenWidth - 30 + slideOffset, centerY >> 1, 33);
			if (isPlaying()) {
				// During play the offset drops to a third each frame (80, 26, 8, 2, 0) so the
				// lanterns slide in. On the result screen it grows by 10 up to 50, so they slide
				// back out.
				if (slideOffset != 0) {
					this.slideOffset = Math.max(0, slideOffset / 3);
				}
			} else {
				this.slideOffset = slideOffset < 50 ? slideOffset + 10 : 50;
			}
		}
		if (isShuffling()) {
			int stackX = screenWidth >> 1;
			int stackY = screenHeight - 60;
			stackFrame.draw(g, images, stackX, stackY, 0, 0, screenWidth, screenHeight, null);
		} else if (state != 5) {
			FaceAnimation tableFrame;
			(tableFrame = mainPack.getAnimation("底")).draw(g, images, centerX, 0, 0, 0, screenWidth, screenHeight, null);
			if (tableCards != null) {
				// The table frame's extra text holds "x,y;x,y": pixel offsets for the table-card
				// row and for the bid and multiplier digits, with x relative to centerX.
				String layout = tableFrame.getFrame().extra;
				int startX = centerX + Integer.parseInt(layout.substring(0, layout.indexOf(",")));
				int rowY = Integer.parseInt(layout.substring(layout.indexOf(",") + 1, layout.indexOf(";")));
				for (int index = 0; index < tableCards.length; index++) {
					// Table cards are shown face down until play begins and face up during play
					// and on the result screen.
					if (!isPlaying() && !isResultScreen()) {
						drawCardBack(g, 0, startX + index * cardWidth, rowY, 20);
					} else {
						tableCards[index].drawAnchored(g, cardImages, images, startX + index * (1 + cardWidth), rowY, 20);
					}
				}
				String rest = layout.substring(layout.indexOf(";") + 1);
				int digitX = centerX + Integer.parseInt(rest.substring(0, rest.indexOf(",")));
				int digitY = Integer.parseInt(rest.substring(rest.indexOf(",") + 1));
				Share.drawDigits(g, goldNumbers, images, highBid, digitX, digitY, 20);
				Share.drawDigits(g, goldNumbers, images, multiplier, digitX, digitY + 19, 20);
			}
		}
		for (int seat = 0; seat < players.length; seat++) {
			players[seat].drawFace(g, images);
		}
		tableBackground.draw(g, images, 0, screenHeight, 0, 0, screenWidth, screenHeight, null, null);
		players[0].drawHand(g, cardImages, images, handCursor);
		players[2].drawHand(g, cardImages, images, handCursor);
		// Keeps the cursor on a real card after the hand has shrunk; the deal is excluded while
		// hands are still filling in.
		if (!isShuffling() && players[1].hand != null) {
			handCursor = Math.min(handCursor, players[1].hand.length - 1);
		}
		players[1].drawHand(g, cardImages, images, handCursor);
		int bx;
		int by;
		if (isBidding() && currentTurn == 1 && roundCount <= 2) {
			CardImage[] callTexts = new CardImage[2];
			CardImage[] noCallTexts = new CardImage[2];
			callTexts[0] = mainPack.getAnimation("叫分暗").getFrame().getImage();
			callTexts[1] = mainPack.getAnimation("叫分亮").getFrame().getImage();
			noCallTexts[0] = mainPack.getAnimation("不叫暗").getFrame().getImage();
			noCallTexts[1] = mainPack.getAnimation("不叫亮").getFrame().getImage();
			// Starts the four buttons two widths plus 10 pixels left of centre, which roughly
			// centres four buttons with 5-pixel gaps. The first three carry the bids 3, 2 and 1
			// above them.
			bx = centerX - callTexts[0].width * 2 - 10;
			by = screenHeight - 5 - cardHeight - 5;
			int spare = 0;
			for (int bidIdx = 0; bidIdx < 4; bidIdx++) {
				CardImage[] texts = bidIdx == 3 ? noCallTexts : callTexts;
				int selected = bidIndex == bidIdx ? 1 : 0;
				texts[selected].draw(g, images, bx, by, 0, 0, screenWidth, screenHeight, null, null);
				if (bidIdx < 3) {
					Share.drawDigits(g, goldNumbers, images, bidIdx == 0 ? 3 : bidIdx == 1 ? 2 : 1, bx + 3, by - 15, 20);
				}
				bx += texts[selected].width + 5;
			}
		} else if (isPlaying()) {
			FaceAnimation landlordHat = mainPack.getAnimation("地主帽");
			bx = centerX;
			by = screenHeight;
			// The hat sits under seat 1's hand by default and is moved beside seat 0 or seat 2
			// when one of them is landlord.
			if (landlord == 0) {
				bx = 50;
				by -= centerY >> 1;
			} else if (landlord == 2) {
				bx = screenWidth - 50;
				by -= centerY >> 1;
			}
			landlordHat.draw(g, images, bx, by, 0, 0, screenWidth, screenHeight, null);
			if (skillAnimating) {
				if (skillAnimType == 3) {
					// Type 3 moves three cards at once, one from each seat. Each step is a fifth
					// of the distance, and the offset is clamped to exactly five steps; with
					// integer division a 123-pixel distance gives steps of 24 and stops at 120.
					animCards[0].draw(g, cardImages, images, animPositions[0][0] + animX0, animPositions[0][1] + animY0);
					animCards[1].draw(g, cardImages, images, animPositions[1][0] + animX1, animPositions[1][1] + animY1);
					animCards[2].draw(g, cardImages, images, animPositions[2][0] + animX2, animPositions[2][1] + animY2);
					animX0 = Math.abs(animX0) < Math.abs(stepX0) * 5 ? animX0 + stepX0 : stepX0 * 5;
					animY0 = Math.abs(animY0) < Math.abs(stepY0) * 5 ? animY0 + stepY0 : stepY0 * 5;
					animX1 = Math.abs(animX1) < Math.abs(stepX1) * 5 ? animX1 + stepX1 : stepX1 * 5;
					animY1 = Math.abs(animY1) < Math.abs(stepY1) * 5 ? animY1 + stepY1 : stepY1 * 5;
					animX2 = Math.abs(animX2) < Math.abs(stepX2) * 5 ? animX2 + stepX2 : stepX2 * 5;
					animY2 = Math.abs(animY2) < Math.abs(stepY2) * 5 ? animY2 + stepY2 : stepY2 * 5;
					if (animX0 == stepX0 * 5 && animY0 == stepY0 * 5 && animX1 == stepX1 * 5 && animY1 == stepY1 * 5 && animX2 == stepX2 * 5 && animY2 == stepY2 * 5) {
						// Once every card has arrived, the animation waits for animTimer before
						// clearing skillAnimating, which unblocks turns in update and processKey.
						if (animTimer.remaining() == 0L) {
							animTimer.reset();
							animTimer.stop();
							skillAnimating = false;
						} else if (animTimer.done) {
							animTimer.reset();
							animTimer.start();
						}
					}
				} else {
					if (skillAnimType == 1) {
						animCards[0].draw(g, cardImages, images, animPositions[0][0] + animX0, animPositions[0][1] + animY0);
						animCards[1].draw(g, cardImages, images, animPositions[1][0] - animX0, animPositions[1][1] - animY0);
					} else if (skillAnimType == 2) {
						// With animStep 4 and zero-length steps the card stays in place and
						// blinks. It is drawn at steps 4, 2 and 0 and hidden at 3 and 1; each step
						// lasts one 500 ms animTimer run, and the animation ends once animStep has
						// dropped below 0.
						if (animStep < 0) {
							animCards[0].draw(g, cardImages, images, animPositions[0][0] + animX0, animPositions[0][1] + animY0);
						} else if (animStep % 2 == 0) {
							animCards[0].draw(g, cardImages, images, animPositions[0][0] + animX0, animPositions[0][1] + animY0);
						}
					}
					animX0 = Math.abs(animX0) < Math.abs(stepX0) * 5 ? animX0 + stepX0 : stepX0 * 5;
					animY0 = Math.abs(animY0) < Math.abs(stepY0) * 5 ? animY0 + stepY0 : stepY0 * 5;
					if (animX0 == stepX0 * 5 && animY0 == stepY0 * 5) {
						if (animTimer.remaining() == 0L) {
							if (animStep < 0) {
								animTimer.reset();
								animTimer.stop();
								skillAnimating = false;
							} else {
								animTimer.reset();
								animTimer.start();
								animStep--;
							}
						} else if (animTimer.done) {
							animTimer.reset();
							animTimer.start();
						}
					}
				}
			}
		} else if (isResultScreen() || isEndScreen()) {
			// Result panel: the name, the sign and size of the last change and the running score
			// for each seat. The layout comes from the panel frame's extra text "x,y;gap".
			CardImage panel = mainPack.getAnimation("结算框").getFrame().getImage();
			CardImage plus = mainPack.getAnimation("+").getFrame().getImage();
			CardImage minus = mainPack.getAnimation("-").getFrame().getImage();
			int panelX = centerX - (panel.width >> 1);
			int panelY = centerY + (panel.height >> 1);
			g.setColor(16181680);
			g.setClip(panelX, panelY - panel.height, panel.width, panel.height);
			g.fillRect(panelX, panelY + 10 - panel.height, panel.width - 2, panel.height - 10);
			panel.draw(g, images, panelX, panelY, 0, 0, screenWidth, screenHeight, null, null);
			String layout = mainPack.getAnimation("结算框").getFrame().extra;
			int rowGap = 4 + Integer.parseInt(layout.substring(layout.indexOf(";") + 1));
			int textX = panelX + Integer.parseInt(layout.substring(0, layout.indexOf(",")));
			int textY = panelY + Integer.parseInt(layout.substring(layout.indexOf(",") + 1, layout.indexOf(";")));
			for (int seat = 0; seat < players.length; seat++) {
				Share.drawSprite(g, images, mainPack, players[seat].info.name, textX, textY + seat * rowGap, 20);
				int scoreDelta;
				// A change of zero is shown with the minus sign.
				if ((scoreDelta = players[seat].lastScore) > 0) {
					plus.draw(g, images, textX + 50, textY + seat * rowGap + plus.height, 0, 0, screenWidth, screenHeight, null, null);
				} else {
					minus.draw(g, images, textX + 50, textY + seat * rowGap + plus.height, 0, 0, screenWidth, screenHeight, null, null);
				}
				Share.drawDigits(g, goldNumbers, images, Math.abs(scoreDelta), centerX, textY + seat * rowGap, 17);
				Share.drawSignedDigits(g, goldNumbers, images, players[seat].score, textX + panel.width - 25, textY + seat * rowGap, 24, true);
			}
			if (resultText != null) {
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(0);
				Share.drawText(g, resultText, 0, textX, textY + rowGap * 3, panel.width - 10, 47, scrollOffset);
			}
		}
		// Drawn at screenHeight - menuOffset, so it is positioned by the tool bar's slide.
		menuFrame.draw(g, images, 0, screenHeight - menuOffset, 0, 0, screenWidth, screenHeight, null);
		if (isPlaying() && !menuOpen) {
			passFrame.draw(g, images, screenWidth, screenHeight, 0, 0, screenWidth, screenHeight, null);
			mainPack.getAnimation("菜单提示").draw(g, images, 0, screenHeight, 0, 0, screenWidth, screenHeight, null);
		}
		drawOverlay(g);
		Share.getInstance().paintMessage(g);
		Overlay.getInstance().paint(g);
		// The pause overlay is drawn last so it covers the whole table.
		if (hintShown) {
			Share.fillScreen(g, screenWidth, screenHeight);
			g.setFont(GameContext.font);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(16777215);
			g.drawString("*键继续", centerX, centerY, 17);
		}
	}

	/**
	 * Draws the open menu's current panel. For the tool bar it only advances the slide, since the
	 * bar itself is drawn by paint.
	 */
	private void drawOverlay(Graphics g) {
		String popupLine;
		if (menuOpen) {
			g.setClip(0, 0, screenWidth, screenHeight);
			switch (subState) {
			case SUB_TOOL_BAR:
				// 菜单栏滑出动画
				if (menuOffset < 100) {
					// Moves half of the remaining distance toward 100 each paint: 0, 50, 75, 87
					// and so on.
					menuOffset += Math.abs(100 - menuOffset) >> 1;
					return;
				}

				if (menuOffset != 100) {
					menuOffset = 100;
					return;
				}
				break;
			case SUB_SHOP_PANEL:
			case SUB_STORE_PANEL:
				// Both item panels take their layout from the item box's extra text: four
				// semicolon-separated heights for the parts of the box.
				CardImage itemBox = mainPack.getAnimation(subState == SUB_SHOP_PANEL ? "道具框" : "商城框").getFrame().getImage();
				String layout = mainPack.getAnimation("道具框").getFrame().extra;
				int boxX = centerX - (itemBox.width >> 1);
				int boxY = centerY + (itemBox.height >> 1) - 20;
				int topH = Integer.parseInt(layout.substring(0, layout.indexOf(";")));
				String tail;
				int midH = Integer.parseInt((tail = layout.substring(layout.indexOf(";") + 1)).substring(0, tail.indexOf(";")));
				String tail2 = tail.substring(tail.indexOf(";") + 1);
				int totalH = topH + midH + Integer.parseInt(tail2.substring(0, tail2.indexOf(";")));
				String tail3;
				int bottomH = Integer.parseInt(tail3 = tail2.substring(tail2.indexOf(";") + 1));
				int cellX = boxX + 5;
				int cellY = boxY - totalH - bottomH;
				g.setColor(16181680);
				g.fillRect(cellX, boxY - topH - midH, itemBox.width - 10, midH);
				g.fillRect(cellX, cellY, itemBox.width - 10, bottomH);
				if (subState == SUB_SHOP_PANEL) {
					g.fillRect(boxX + 6, boxY + 8, 80, 23);
				}
				g.setColor(16776960);
				// Highlights the cell on a 45-pixel grid: itemIndex 4 is column 1, row 1, at cellX
				// + 45 and cellY + 45.
				g.fillRect(cellX + itemIndex % 3 * 45, cellY + itemIndex / 3 * 45, 47, 47);
				itemBox.draw(g, images, boxX, boxY, 0, 0, screenWidth, screenHeight, null, null);
				if (subState == SUB_SHOP_PANEL) {
					// Story mode shows the seat's score, floored at 0, as its money; the other
					// modes show the stored money.
					Share.drawDigits(g, goldNumbers, images, gameMode == 11 ? Math.max(0, players[1].score) : players[1].info.money, boxX + 27, boxY + 10, 20);
				}
				for (int itemSlot = 0; itemSlot < Share.getInstance().props.length; itemSlot++) {
					Share.drawDigits(g, goldNumbers, images, Share.getInstance().props[itemSlot].count, cellX + 40 + itemSlot % 3 * 45, cellY + 42 + itemSlot / 3 * 45, 40);
				}
				int textWidth;
				// Scrolls the description 3 pixels every 500 ms once the initial pause is over,
				// and returns to the start after passing the width that drawText reports.
				if ((textWidth = Share.drawText(g,
						subState == SUB_SHOP_PANEL ? Share.getInstance().props[itemIndex].description : Share.getInstance().feeTable[itemIndex][Share.getInstance().feeTable[itemIndex].length - 1], 0, cellX + 5, boxY - topH - midH + 5, itemBox.width - 20, 47,
						scrollOffset)) > 0 && (effectTimer.remaining() == 0L || effectTimer.done)) {
					if (scrollOffset < textWidth) {
						scrollOffset += 3;
					} else {
						scrollOffset = 0;
					}
					effectTimer.duration = 500L;
					effectTimer.reset();
					effectTimer.start();
				}
				if (popupVisible) {
					// The popup spans the screen width and is centred vertically, with one wrapped
					// line per font height plus 5.
					int lineHeight = g.getFont().getHeight() + 5;
					String[] popupLines = StringUtil.wrapText(popupText, screenWidth - 10, GameContext.font);
					int popupWidth = screenWidth;
					int popupHeight = lineHeight * popupLines.length;
					int popupY = (screenHeight - popupHeight) / 2;
					Share.drawFrame(g, Share.getShareImages(), Share.getInstance().dialogBorders, 0, popupY, popupWidth, popupHeight, 0);
					g.setClip(0, 0, screenWidth, screenHeight);
					g.setColor(0);
					for (int line = 0; line < popupLines.length; line++) {
						popupLine = popupLines[line];
						g.drawString(popupLine, centerX, popupY + 2 + line * lineHeight, 17);
					}
				}
				mainPack.getAnimation("返回").draw(g, images, screenWidth, screenHeight, 0, 0, screenWidth, screenHeight, null);
				return;
			case SUB_INFO_PANEL:
			default:
				return;
			case SUB_SETTING_PANEL:
				Share.fillScreen(g, screenWidth, screenHeight);
				Share.drawMusicVolume(g, screenWidth >> 1, (screenHeight >> 1) - 25, screenWidth, screenHeight, volume);
				g.setFont(GameContext.font);
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(16777215);
				g.drawString("返回", screenWidth - 5, screenHeight - 10, 72);
				return;
			case SUB_HELP_PANEL:
				Share.fillScreen(g, screenWidth, screenHeight);
				Share.drawText(g, Share.getInstance().helpText, 16777215, 10, 10, screenWidth - 20, screenHeight - 30, scrollOffset);
				String backLabel = "返回";
				int labelX = screenWidth - 5;
				int labelY = screenHeight - 10;
				g.setFont(GameContext.font);
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(16777215);
				g.drawString(backLabel, labelX, labelY, 72);
				return;
			case SUB_EXIT_PANEL:
				Share.fillScreen(g, screenWidth, screenHeight);
				g.setFont(GameContext.font);
				g.setClip(0, 0, screenWidth, screenHeight);
				g.setColor(16777215);
				g.drawString("回主菜单", centerX, centerY, 65);
				g.drawString("返回", screenWidth - 5, screenHeight - 10, 72);
				g.drawString("确定", 5, screenHeight - 10, 68);
				break;
			case SUB_PICK_PANEL:
				// The pick panel shows seat 0's hand face up above the centre and seat 2's below
				// it.
				drawHand(g, players[0].hand, centerX, centerY - 10, 33);
				drawHand(g, players[2].hand, centerX, centerY + 10, 17);
				mainPack.getAnimation("继续").draw(g, images, 0, screenHeight, 0, 0, screenWidth, screenHeight, null);
			}
		}

	}

	/**
	 * Replaces every bubble with this line. If the shared message is still up, the timer is only
	 * reset and isTalking defers it, so update starts the bubble once the message ends.
	 */
	private void speakText(String text, Player player) {
		if (canAct()) {
			clearSelections();
			player.bubbleText = text;
			if (Share.getInstance().messageTimer.remaining() != 0L) {
				talkTimer.reset();
				isTalking = true;
				return;
			}
			talkTimer.reset();
			talkTimer.start();
		}
	}

	public final void speakLine(int index, Player player) {
		if (canAct()) {
			if (player.hasRival && index < 8 && player.info.specialTalks[index] != null) {
				CardUtil.logAt(2, new StringBuffer("特殊对话：").append(player.info.specialTalks[index]).toString());
				startTalk(player.seat, player.info.specialTalks[index], 2);
				return;
			}
			clearSelections();
			String[] lines = StringUtil.split(player.info.talks[index], "|");
			player.bubbleText = lines[CardUtil.random(0, lines.length - 1)];
			CardUtil.logAt(1, new StringBuffer(String.valueOf(player.info.name)).append("说").append(player.bubbleText).toString());
			if (!Share.getInstance().messageTimer.done) {
				CardUtil.logAt(1, "istalk=true");
				talkTimer.reset();
				talkTimer.stop();
				isTalking = true;
				return;
			}
			talkTimer.reset();
			talkTimer.start();
		}
	}

	/**
	 * False only while a bubble has time left and its timer is not done. Turns, script lines and
	 * new bubbles all wait on it.
	 */
	private boolean canAct() {
		if (talkTimer.remaining() != 0L && !talkTimer.done) {
			return false;
		}
		return true;
	}

	/**
	 * The same check as canAct, but on the shared message timer.
	 */
	private static boolean canAdvance() {
		if (Share.getInstance().messageTimer.remaining() != 0L && !Share.getInstance().messageTimer.done) {
			return false;
		}
		return true;
	}

	public final boolean maybeUseSkill(Player player) {
		// A computer seat with uses left, past its fourth turn and with canUseSkill passing, uses
		// its skill on about one roll in ten over 0 to 100.
		if (player.skillUses > 0 && CardUtil.random(0, 100) <= 10 && roundCount > 3 && canUseSkill(player)) {
			CardUtil.log(new StringBuffer(String.valueOf(player.info.name)).append("使用技能").toString());
			useSkill(players[currentTurn]);
			return true;
		}
		return false;
	}

	/**
	 * Checks seats in order 0, 1, 2 and records the first seat with no cards for settlement.
	 */
	private boolean hasEmptyHand() {
		for (int index = 0; index < players.length; index++) {
			if (players[index].hand == null || players[index].hand.length == 0) {
				emptyPlayer = players[index];
				return true;
			}
		}
		return false;
	}

	/**
	 * Every turn change clears the hint count, and each turn of the human seat re-arms the 30 s
	 * idle wait.
	 */
	private void nextTurn() {
		++roundCount;
		actionCount = 0;
		currentTurn = (currentTurn + 1) % players.length;
		if (currentTurn == 1) {
			waitTimer.duration = 30000L;
			waitTimer.reset();
			waitTimer.start();
		}
		System.out.println(new StringBuffer("当前玩家=").append(currentTurn).toString());
	}

	public final Player getNextPlayer() {
		return players[(currentTurn + 1) % 3];
	}

	private boolean isEndScreen() {
		return state == 4;
	}

	private boolean isResultScreen() {
		return state == 3;
	}

	private boolean isBidding() {
		return state == 1;
	}

	public final boolean isShuffling() {
		return state == 0;
	}

	private boolean isPlaying() {
		return state == 2;
	}

	/**
	 * A second consecutive pass clears the play to beat, so the seat that played last leads freely
	 * when its turn comes round.
	 */
	public final void passTurn() {
		++passCount;
		if (passCount >= 2) {
			currentType = null;
		}
		CardUtil.logAt(1, "nextPlayer===>pass");
		nextTurn();
	}

	private void clearSelections() {
		for (int index = 0; index < players.length; index++) {
			players[index].clearBubble();
		}
	}

	/**
	 * The script is '|'-separated. A "name=line" entry is spoken by seat 0 when the name matches
	 * its player and by seat 2 otherwise. Bare entries alternate starting with the given seat, so
	 * seat 2 with "a|b|c" gives seats 2, 0, 2. A null script keeps the previous lines and still
	 * enters state 5.
	 */
	private void startTalk(int seat, String script, int nextState) {
		if (script != null) {
			int otherSeat = seat == 0 ? 2 : 0;
			String[] entries = StringUtil.split(script, "|");
			talkers = new int[entries.length];
			talkLines = new String[entries.length];
			for (int entry = 0; entry < talkers.length; entry++) {
				String[] pair;
				if ((pair = StringUtil.split(entries[entry], "=")).length == 1) {
					talkers[entry] = entry % 2 == 0 ? seat : otherSeat;
					talkLines[entry] = pair[0];
				} else {
					talkers[entry] = pair[0].equals(players[0].info.name) ? 0 : 2;
					talkLines[entry] = pair[1];
				}
			}
		}
		talkNextState = nextState;
		setState(5);
	}

	public final void applyPlay(CardCombo play, Player player) {
		if (play.level >= 2) {
			multiplier *= 2;
		}
		// Ordinary plays roll over 0..10000, so only about one in twenty reaches the reaction
		// branch. Planes, bombs and rockets reroll over 0..500 and react whenever that roll stays
		// below 500.
		int roll = CardUtil.random(0, 10000);
		int kind = 0;
		if (play.type == CardCombo.PLANE) {
			roll = CardUtil.random(0, 500);
			kind = 3;
		} else if (play.type == CardCombo.BOMB) {
			++bombCount;
			roll = CardUtil.random(0, 500);
			kind = 1;
		} else if (play.type == CardCombo.ROCKET) {
			roll = CardUtil.random(0, 500);
			kind = 2;
		} else {
			turnTimer.reset();
			turnTimer.start();
		}
		if (roll < 500) {
			int adjusted;
			// The roll picks who reacts: below 250 the seat that was beaten, otherwise the one
			// that played. Shifting by 250 makes the human seat never the one reacting. For
			// example, a roll of 100 after a human play becomes -150, so the beaten computer seat
			// reacts.
			if ((adjusted = lastPlayer == players[1] ? roll + 250 : player == players[1] ? roll - 250 : roll) < 250) {
				// A plane (kind 3) has no reaction on the beaten side.
				if (currentType != null && lastPlayer != null) {
					switch (kind) {
					case 0:
						lastPlayer.setFace(4);
						speakLine(0, lastPlayer);
						break;
					case 1:
						lastPlayer.setFace(4);
						speakLine(5, lastPlayer);
						break;
					case 2:
						lastPlayer.setFace(6);
						speakLine(7, lastPlayer);
					}
				}
			} else if (player != null) {
				switch (kind) {
				case 0:
					player.setFace(2);
					speakLine(1, player);
					break;
				case 1:
					player.setFace(3);
					speakLine(4, player);
					break;
				case 2:
					player.setFace(3);
					speakLine(6, player);
					break;
				case 3:
					speakLine(13, player);
				}
			}
		}
		CardUtil.logAt(1, new StringBuffer("牌型：").append(play.type).toString());
		// The new play becomes the one to beat and clears the pass count before the turn moves on.
		currentType = play;
		lastPlayer = player;
		passCount = 0;
		CardUtil.logAt(1, "nextPlayer===>setCurrentType");
		nextTurn();
	}

	/**
	 * A human bid only counts when it beats the current high bid. A 3 starts play at once, and a 0
	 * or lower bid just passes the turn.
	 */
	private void placeBid(int bid) {
		if (bid > highBid) {
			highBid = bid;
			landlord = 1;
			if (bid == 3) {
				setState(2);
				return;
			}
			CardUtil.logAt(1, new StringBuffer("->玩家：").append(landlord).append(" 分数=").append(highBid).toString());
		}
		turnTimer.reset();
		turnTimer.start();
		CardUtil.logAt(1, "nextPlayer===>playerJF");
		nextTurn();
	}

	/**
	 * Story mode pays from the seat's score. The other modes spend the player's stored money and
	 * copy the new total into score.
	 */
	private boolean canAfford(int price) {
		if (gameMode == 11) {
			if (players[1].score >= price) {
				players[1].score -= price;
				return true;
			}
		} else if (players[1].info.spend(Share.getInstance().props[itemIndex].price)) {
			players[1].score = players[1].info.money;
			return true;
		}
		return false;
	}

	/**
	 * Entering a state resets that phase's fields. State 3 may go on into state 4, and the final
	 * assignment records the state entered.
	 */
	private void setState(int state) {
		switch (state) {
		case 0:
			CardUtil.log("发牌");
			slideOffset = 80;
			this.state = state;
			frameCount = 1;
			// Deals a fresh deck; the first three packets are the hands and the last is kept as
			// the table cards. The state is set early because this branch returns.
			Card[][] deals = CardUtil.deal(CardUtil.newDeck());
			tableCards = deals[deals.length - 1];
			for (int index = 0; index < players.length; index++) {
				players[index].reset();
				players[index].setHand(deals[index]);
			}
			isTalking = false;
			playStarted = false;
			return;
		case 1:
			CardUtil.log("叫分");
			currentType = null;
			highBid = 0;
			// A random seat opens the bidding.
			currentTurn = CardUtil.random(0, players.length - 1);
			roundCount = 0;
			talkTimer.cancel();
			turnTimer.start();
			break;
		case 2:
			// Play can be entered again from a script talk; only the first entry after bidding
			// sets up the landlord, the multiplier and the opening turn.
			if (this.state == 1 && !playStarted) {
				CardUtil.log(new StringBuffer("游戏中 地主：").append(landlord).append(" 分数=").append(highBid).toString());
				playStarted = true;
				roundCount = 0;
				multiplier = 1;
				currentTurn = landlord;
				currentType = null;
				players[landlord].setLandlord(true, tableCards);
			}
			turnTimer.start();
			waitTimer.reset();
			waitTimer.start();
			talkTimer.cancel();
			Share.getInstance().messageTimer.cancel();
			break;
		case 3:
			CardUtil.log("结束");
			talkTimer.cancel();
			// The landlord wins or loses twice the total and each farmer the total. With bid 3 and
			// multiplier 2, a landlord win gives +12 to the landlord and -6 to each farmer.
			int total = highBid * multiplier;
			// True when the seat that emptied its hand first is the landlord, false when a farmer
			// did.
			boolean landlordWon = emptyPlayer == players[landlord];
			for (int seat = 0; seat < players.length; seat++) {
				// With prop 5 active, seat 1's score is left unchanged this round and the prop is
				// cleared.
				if (seat == 1 && Share.getInstance().props[5].active) {
					Share.getInstance().props[5].setActive(false);
				} else if (seat == landlord) {
					players[seat].addScore((landlordWon ? 1 : -1) * total * 2);
				} else {
					players[seat].addScore((landlordWon ? -1 : 1) * total);
				}
				// Every seat goes back to one skill use per round.
				players[seat].skillUses = 1;
			}
			if (gameMode != 11) {
				// Outside story mode the human seat's money follows its score, floored at 0.
				players[1].info.money = Math.max(0, players[1].score);
			}
			boolean ended = false;
			int deadSeat = -1;
			if (gameMode == 11) {
				// Story mode ends at the first seat, in seat order, whose score has dropped to 0
				// or below: seat 1 loses and clears the saved scores, and seat 0 is marked
				// activated. Seat 2 alone does not end the game.
				for (int seat = 0; seat < players.length; seat++) {
					if (players[seat].score <= 0) {
						deadSeat = seat;
						break;
					}
				}
				if (deadSeat == 1) {
					ended = true;
					Share.getInstance().clearStoryState();
					saveProgress(true);
					resultText = "失败了";
					CardUtil.logAt(1, "失败了");
				} else if (deadSeat == 0) {
					ended = true;
					Share.getInstance().clearStoryState();
					if (Share.allPlayersReady()) {
						resultText = "您已通关";
					} else {
						resultText = "成功激活";
					}
					CardUtil.logAt(1, new StringBuffer("成功 ").append(players[deadSeat].info.name).toString());
					players[deadSeat].info.activated = true;
					Share.getInstance().saveShareRecord();
				}
			} else if (gameMode == 22) {
				if (landlord == 1) {
					if (landlordWon) {
						players[1].info.addLandlordWin();
					} else {
						players[1].info.addLandlordLoss();
					}
				} else if (!landlordWon) {
					players[1].info.addFarmerWin();
				} else {
					players[1].info.addFarmerLoss();
				}
			} else if (gameMode == 33) {
				switch (Share.getInstance().currentTitle) {
				case 0:
					// Challenge 0: win as landlord while both farmers still hold all 17 cards.
					if (landlord == 1 && landlordWon && players[0].hand != null && players[2].hand != null && players[0].hand.length == 17 && players[2].hand.length == 17) {
						resultText = "挑战成功！奖励30两";
						players[1].info.addMoney(30);
						Share.getInstance().updateTitle(roundCount / 3);
						ended = true;
					}
					break;
				case 1:
					// Challenge 1: win as a farmer while seat 1 still holds all 17 cards.
					if (landlord != 1 && !landlordWon && players[1].hand != null && players[1].hand.length == 17) {
						resultText = "挑战成功！奖励20两";
						players[1].info.addMoney(20);
						Share.getInstance().updateTitle(roundCount / 3);
						ended = true;
					}
					break;
				case 2:
					// Challenge 2: five wins in a row on either side; any loss resets the streak.
					if (landlord == 1 && landlordWon || landlord != 1 && !landlordWon) {
						if (++winStreak == 5) {
							resultText = "挑战成功！奖励《武林秘籍》初始次数加1";
							Share.getInstance().props[4].grantUse();
							Share.getInstance().updateTitle(roundCount / 3);
							ended = true;
						}
					} else {
						winStreak = 0;
					}
					break;
				case 3:
					// bombCount counts bombs by any seat and is cleared when this goal is not met.
					if (bombCount >= 3) {
						resultText = "挑战成功！奖励40两";
						players[1].info.addMoney(40);
						Share.getInstance().updateTitle(roundCount / 3);
						ended = true;
					} else {
						bombCount = 0;
					}
					break;
				case 4:
					if (currentType == null) {
						game.reportError(new Throwable(), "回合结束时currentCardType==null", 1);
					} else if (currentType.type == CardCombo.ROCKET) {
						// The final play must be a rocket in three rounds running.
						if (++rocketStreak == 3) {
							resultText = "挑战成功！奖励《两手都要硬》初始次数加1";
							Share.getInstance().props[1].grantUse();
							Share.getInstance().updateTitle(roundCount / 3);
							ended = true;
						}
					} else {
						rocketStreak = 0;
					}
					break;
				case 5:
					if (currentType == null) {
						game.reportError(new Throwable(), "回合结束时currentCardType==null", 1);
					} else if (currentType.type == CardCombo.BOMB) {
						// The final play must be a bomb in three rounds running.
						if (++bombStreak == 3) {
							resultText = "挑战成功！奖励《谁也拦不住》初始次数加1";
							Share.getInstance().props[2].grantUse();
							Share.getInstance().updateTitle(roundCount / 3);
							ended = true;
						}
					} else {
						bombStreak = 0;
					}
					break;
				}
			}
			if (ended) {
				// A reached goal goes straight on to the end screen.
				setState(4);
				return;
			}
			break;
		case 4:
			CardUtil.log("游戏结束");
			break;
		case 5:
			// Shows the first script line at once; update shows the rest as each bubble finishes.
			talkIndex = 0;
			if (talkLines != null) {
				speakText(talkLines[talkIndex], players[talkers[talkIndex]]);
			}
			talkTimer.reset();
			talkTimer.start();
			Share.getInstance().messageTimer.cancel();
			isTalking = false;
		}
		this.state = state;
	}

	private void setSubState(int subState) {
		// Every sub-state change restarts the tool bar slide from 0.
		menuOffset = 0;
		switch (subState) {
		case SUB_TOOL_BAR:
			menuFrame = mainPack.getAnimation(players[1].skillUses > 0 ? "菜单" : "菜单灰");
			menuOpen = true;
			break;
		case SUB_INFO_PANEL:
			menuOpen = false;
			break;
		case SUB_SHOP_PANEL:
		default:
			break;
		case SUB_PICK_PANEL:
			cardSelect = 0;
			// The pick panel starts on seat 0's first card, so seat 0 must hold cards.
			players[0].hand[cardSelect].selected = true;
			break;
		case SUB_STORE_PANEL:
			// The purchase popup is shown only the first time the store opens, while popupText is
			// still null.
			if (popupText == null) {
				popupText = "发送短信可购买商城道具";
				popupVisible = true;
			}
			break;
		case SUB_HELP_PANEL:
			// Allows scrolling until the last five wrapped lines remain: 12 lines at a 14-pixel
			// font give (12 - 5) * 14 = 98.
			maxScroll = (StringUtil.wrapText(Share.getInstance().helpText, screenWidth - 20, GameContext.font).length - 5) * GameContext.font.getHeight();
			scrollOffset = 0;
			break;
		case SUB_EXIT_PANEL:
			break;
		case SUB_SETTING_PANEL:
			if (!SoundPlayer.isMuted() && SoundPlayer.getVolume() != 0) {
				// Maps the player's volume to a step, so 75 becomes 3; a muted or zero volume
				// becomes step 0.
				volume = SoundPlayer.getVolume() / 25;
				break;
			}

			volume = 0;
		}

		this.subState = subState;
	}

	/**
	 * Start and end points for skill animations: seat 1 below the centre, seat 0 at the left
	 * quarter and seat 2 at the right quarter, 60 pixels higher.
	 */
	private int[] getSeatPosition(int seat) {
		if (seat == 1) {
			return new int[] { screenWidth >> 1, screenHeight * 3 / 4 + 30 };
		} else if (seat == 0) {
			return new int[] { screenWidth >> 2, screenHeight * 3 / 4 - 60 };
		} else {
			return new int[] { screenWidth * 3 / 4 - cardWidth, screenHeight * 3 / 4 - 60 };
		}
	}

	/**
	 * Messages are shown only when the human seat asks. A skill needs uses left and no empty hand
	 * at the table, and prop 3 blocks the computer seats. Ids 1, 3 and 4 need both other seats to
	 * hold at least 2 cards, and id 5 needs 2 in the user's own hand.
	 */
	private boolean canUseSkill(Player player) {
		if (player.skillUses <= 0) {
			if (player == players[1]) {
				showMessage("技能已使用");
			}
			return false;
		}
		for (int i = 0; i < players.length; i++) {
			if (players[i].hand == null || players[i].hand.length == 0) {
				if (player == players[1]) {
					showMessage("技能不可用");
				}
				return false;
			}
		}
		int playerIndex = -1;
		for (int seat = 0; seat < players.length; seat++) {
			if (player == players[seat]) {
				playerIndex = seat;
			}
		}
		if (playerIndex < 0) {
			game.reportError(new Throwable(), "技能使用异常", 1);
		}
		if (playerIndex != 1 && Share.getInstance().props[3].active) {
			return false;
		}
		String errMsg = null;
		switch (player.info.id) {
		case 1:
		case 3:
		case 4:
			Player next;
			if ((next = players[(playerIndex + 1) % 3]).hand == null || next.hand.length < 2) {
				errMsg = "技能不可用";
			} else {
				Player nextNext;
				if ((nextNext = players[(playerIndex + 2) % 3]).hand == null || nextNext.hand.length < 2) {
					errMsg = "技能不可用";
				}
			}

			if (errMsg != null) {
				if (player == players[1]) {
					showMessage(errMsg);
				}
				return false;
			}
			break;
		case 2:
		default:
			break;
		case 5:
			if (player.hand == null || player.hand.length < 2) {
				errMsg = "技能不可用";
			}

			if (errMsg != null) {
				if (player == players[1]) {
					showMessage(errMsg);
				}

				return false;
			}
		}
		return true;
	}

	/**
	 * Applies the skill for the user's id, sets up its card animation and uses up one skill use.
	 * The human hand is sorted again at the end because skills add or remove its cards.
	 */
	private void useSkill(Player skillUser) {
		Player target;
		int userIndex = -1;
		for (int seat = 0; seat < players.length; seat++) {
			if (skillUser == players[seat]) {
				userIndex = seat;
			}
		}
		if (userIndex < 0) {
			game.reportError(new Throwable(), "技能使用异常useSkill()", 1);
		}
		animStep = -1;
		animTimer.duration = 1000L;
		switch (skillUser.info.id) {
		case 0:
			// Id 0 trades the first card of the target's sorted hand for the first card of the
			// user's reverse-sorted hand.
			Card targetCard = CardUtil.sort((target = getTarget(userIndex)).hand)[0];
			Card userCard = CardUtil.sortReversed(skillUser.hand)[0];
			skillUser.setHand(CardUtil.addCards(skillUser.hand, new Card[] { targetCard }));
			skillUser.setHand(CardUtil.removeCards(skillUser.hand, new Card[] { userCard }));
			target.setHand(CardUtil.addCards(target.hand, new Card[] { userCard }));
			target.setHand(CardUtil.removeCards(target.hand, new Card[] { targetCard }));
			showMessage("以计压人");
			skillAnimating = true;
			skillAnimType = 1;
			animPositions = new int[][] { getSeatPosition(skillUser.seat), getSeatPosition(target.seat) };
			animCards = new Card[] { userCard.copy(), targetCard.copy() };
			stepX0 = (animPositions[1][0] - animPositions[0][0]) / 5;
			stepY0 = (animPositions[1][1] - animPositions[0][1]) / 5;
			animX0 = 0;
			animY0 = 0;
			break;
		case 1:
			if ((target = getTarget(userIndex)).hand == null || target.hand.length < 2) {
				if (skillUser == players[1]) {
					showMessage("技能不可用");
				}
				return;
			}
			Card[] weakestSet;
			// Id 1 removes the first card of a combo picked from the target's reverse-sorted hand,
			// or the first sorted card when no combo is found.
			Card removedCard = (weakestSet = CardUtil.pickCombo(CardUtil.sortReversed(target.hand))) != null ? weakestSet[0] : CardUtil.sort(target.hand)[0];
			target.setHand(CardUtil.removeCards(target.hand, new Card[] { removedCard }));
			showMessage("倾城");
			skillAnimating = true;
			skillAnimType = 2;
			animStep = 4;
			animTimer.duration = 500L;
			animPositions = new int[][] { getSeatPosition(target.seat) };
			animCards = new Card[] { removedCard.copy() };
			stepX0 = 0;
			stepY0 = 0;
			animX0 = 0;
			animY0 = 0;
			break;
		case 2:
			for (int seat = 0; seat < players.length; seat++) {
				if (players[seat] != skillUser) {
					// Id 2 makes every other seat pass its next turn through mustPass, which
					// update acts on.
					players[seat].mustPass = true;
				}
			}
			showMessage("刺杀");
			break;
		case 3:
			if ((target = getTarget(userIndex)).hand == null || target.hand.length < 2) {
				if (skillUser == players[1]) {
					showMessage("技能不可用");
				}
				return;
			}
			int index = CardUtil.random(0, target.hand.length - 1);
			Card card = target.hand[index];
			target.setHand(CardUtil.removeCards(target.hand, new Card[] { card }));
			skillUser.setHand(CardUtil.addCards(skillUser.hand, new Card[] { card }));
			showMessage("顺手牵羊");
			skillAnimating = true;
			skillAnimType = 2;
			animPositions = new int[][] { getSeatPosition(target.seat), getSeatPosition(skillUser.seat) };
			animCards = new Card[] { card.copy() };
			stepX0 = (animPositions[1][0] - animPositions[0][0]) / 5;
			stepY0 = (animPositions[1][1] - animPositions[0][1]) / 5;
			animX0 = 0;
			animY0 = 0;
			break;
		case 4:
			if ((target = getTarget(userIndex)).hand == null || target.hand.length < 2) {
				if (skillUser == players[1]) {
					showMessage("技能不可用");
				}
				return;
			}
			Card strongest = CardUtil.sort(target.hand)[0];
			target.setHand(CardUtil.removeCards(target.hand, new Card[] { strongest }));
			showMessage("过河拆桥");
			skillAnimating = true;
			skillAnimType = 2;
			animStep = 4;
			animTimer.duration = 500L;
			animPositions = new int[][] { getSeatPosition(target.seat) };
			animCards = new Card[] { strongest.copy() };
			stepX0 = 0;
			stepY0 = 0;
			animX0 = 0;
			animY0 = 0;
			break;
		case 5:
			if (skillUser.hand == null || skillUser.hand.length < 2) {
				if (skillUser == players[1]) {
					showMessage("技能不可用");
				}
				return;
			}
			Card[] sorted;
			// Id 5 discards the last card of the user's own sorted hand.
			Card weakest = (sorted = CardUtil.sort(skillUser.hand))[sorted.length - 1];
			skillUser.setHand(CardUtil.removeCards(skillUser.hand, new Card[] { weakest }));
			showMessage("奇门遁甲");
			skillAnimating = true;
			skillAnimType = 2;
			animStep = 4;
			animTimer.duration = 500L;
			animPositions = new int[][] { getSeatPosition(skillUser.seat) };
			animCards = new Card[] { weakest.copy() };
			stepX0 = 0;
			stepY0 = 0;
			animX0 = 0;
			animY0 = 0;
			break;
		case 6:
			Card takenCard = (target = getTarget(userIndex)).hand[CardUtil.random(0, target.hand.length - 1)];
			Card givenCard = skillUser.hand[CardUtil.random(0, skillUser.hand.length - 1)];
			skillUser.setHand(CardUtil.addCards(skillUser.hand, new Card[] { takenCard }));
			skillUser.setHand(CardUtil.removeCards(skillUser.hand, new Card[] { givenCard }));
			target.setHand(CardUtil.addCards(target.hand, new Card[] { givenCard }));
			target.setHand(CardUtil.removeCards(target.hand, new Card[] { takenCard }));
			showMessage("红颜");
			skillAnimating = true;
			skillAnimType = 1;
			animPositions = new int[][] { getSeatPosition(skillUser.seat), getSeatPosition(target.seat) };
			animCards = new Card[] { givenCard.copy(), takenCard.copy() };
			stepX0 = (animPositions[1][0] - animPositions[0][0]) / 5;
			stepY0 = (animPositions[1][1] - animPositions[0][1]) / 5;
			animX0 = 0;
			animY0 = 0;
			break;
		case 7:
			Card[] selected = new Card[3];
			Card[] copies = new Card[3];
			animCards = new Card[3];
			animPositions = new int[3][];
			int[][] targets = new int[3][];
			for (int seat = 0; seat < selected.length; seat++) {
				// Id 7 takes one random card from each seat and deals the three back at random,
				// one per seat. A seat can get its own card back.
				selected[seat] = players[seat].hand[CardUtil.random(0, players[seat].hand.length - 1)];
				copies[seat] = selected[seat].copy();
				animPositions[seat] = getSeatPosition(players[seat].seat);
				animCards[seat] = selected[seat].copy();
			}
			int tries = 0;
			for (int seat = 0; seat < players.length; seat++) {
				int pickIndex;
				// Redraws until an unused card is hit; tries counts across all seats and is
				// reported once it passes 50.
				do {
					pickIndex = CardUtil.random(0, 2);
					if (++tries > 50) {
						game.reportError(new Throwable(), new StringBuffer("技能使用异常===num").append(tries).toString(), 1);
					}
				} while (selected[pickIndex] == null);
				players[seat].setHand(CardUtil.addCards(players[seat].hand, new Card[] { selected[pickIndex] }));
				selected[pickIndex] = null;
				targets[pickIndex] = getSeatPosition(players[seat].seat);
			}
			// The originals leave their owners only after every seat has received a card, and each
			// removal matches by copy.
			for (int seat = 0; seat < players.length; seat++) {
				players[seat].setHand(CardUtil.removeCards(players[seat].hand, new Card[] { copies[seat] }));
			}
			showMessage("倾国");
			skillAnimating = true;
			skillAnimType = 3;
			stepX0 = (targets[0][0] - animPositions[0][0]) / 5;
			stepY0 = (targets[0][1] - animPositions[0][1]) / 5;
			stepX1 = (targets[1][0] - animPositions[1][0]) / 5;
			stepY1 = (targets[1][1] - animPositions[1][1]) / 5;
			stepX2 = (targets[2][0] - animPositions[2][0]) / 5;
			stepY2 = (targets[2][1] - animPositions[2][1]) / 5;
			animX0 = 0;
			animY0 = 0;
			animX1 = 0;
			animY1 = 0;
			animX2 = 0;
			animY2 = 0;
		}
		if (skillUser.skillUses > 0) {
			--skillUser.skillUses;
		}
		players[1].setHand(CardUtil.sort(players[1].hand));
	}

	/**
	 * A landlord user targets either farmer at random, and a farmer targets the landlord.
	 */
	private Player getTarget(int index) {
		if (players[index].landlord) {
			return players[CardUtil.random(0, 1) == 0 ? (index + 1) % 3 : (index + 2) % 3];
		}
		return players[landlord];
	}

	/**
	 * Debug only: each seat's hand moves to the next seat, so seat 2's goes to seat 0.
	 */
	private void rotateHands() {
		Card[][] hands = new Card[3][];
		for (int seat = 0; seat < players.length; seat++) {
			hands[seat] = players[seat].hand;
		}
		for (int seat = 0; seat < hands.length; seat++) {
			players[(seat + 1) % 3].setHand(hands[seat]);
		}
	}

	/**
	 * Prop 3 is always cleared on leaving. Story mode saves the scores unless the game already
	 * ended, and the other modes save the shared record. The canvas must not be used after
	 * releaseResources.
	 */
	private void exitToMenu(boolean showResult) {
		Share.getInstance().props[3].setActive(false);
		if (gameMode == 11) {
			if (!isEndScreen()) {
				saveProgress(false);
			}
		} else {
			Share.getInstance().saveShareRecord();
		}
		releaseResources();
		MainMenu.returnToMenu(showResult);
	}

	/**
	 * A loss clears the saved story scores; otherwise the current score of each seat is stored for
	 * the next session.
	 */
	private void saveProgress(boolean lost) {
		if (!lost) {
			Share.getInstance().storyState = new int[3];
			for (int seat = 0; seat < players.length; seat++) {
				Share.getInstance().storyState[seat] = players[seat].score;
			}
		} else {
			Share.getInstance().storyState = null;
		}
		Share.getInstance().saveStoryRecord();
	}

	/**
	 * Drops the image tables and the players; any paint or update afterwards would fail, so this
	 * is only called when leaving.
	 */
	private void releaseResources() {
		SoundPlayer.stop();
		SoundPlayer.load(null);
		for (int index = 0; index < images.length; ++index) {
			images[index] = null;
		}
		images = null;

		for (int index = 0; index < cardImages.length; ++index) {
			cardImages[index] = null;
		}
		cardImages = null;

		for (int index = 0; index < bottomImages.length; ++index) {
			bottomImages[index] = null;
		}
		bottomImages = null;

		for (int index = 0; index < goldNumbers.length; ++index) {
			goldNumbers[index] = null;
		}
		goldNumbers = null;

		for (int index = 0; index < whiteNumbers.length; ++index) {
			whiteNumbers[index] = null;
		}
		whiteNumbers = null;

		for (int index = 0; index < players.length; ++index) {
			players[index] = null;
		}
		players = null;

	}

	public final void pause() {
		game.pause();
	}

	public final void resume() {
		game.resume();
	}

	/**
	 * Stops the music; the 32768 key that dismisses the overlay restarts it.
	 */
	public final void showHint() {
		if (!Overlay.getInstance().visible) {
			hintShown = true;
		}
		SoundPlayer.stop();
	}

	public final void onPurchaseFailed(int code) {
		SoundPlayer.play();
		showMessage("购买失败");
		// Code 6 returns to the menu after a failed purchase.
		if (code == 6) {
			exitToMenu(true);
		}

	}

	public final void onPurchaseDone(int code) {
		SoundPlayer.play();
		if (code == 6) {
			Share.addFeeSymbol(6666);
			showMessage("购买成功");
		} else {
			// Other codes add the count stored in the second-to-last column of that item's fee row
			// to the item's stock.
			int parsed = Integer.parseInt(Share.getInstance().feeTable[code][Share.getInstance().feeTable[code].length - 2]);
			Share.getInstance().props[code].count += parsed;
			showMessage(new StringBuffer(String.valueOf(Share.getInstance().props[code].name)).append("使用次数+").append(parsed).toString());
		}
	}

	/**
	 * Every message shown by this canvas stays up for 1500 ms; canAdvance and the bubble logic
	 * wait on that timer.
	 */
	private static void showMessage(String message) {
		Share.getInstance().showMessage(message, 1500L);
	}
}
