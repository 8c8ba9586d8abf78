/*
 * Drives the whole game in one MicroEmulator instance that is started once per JVM and shared by
 * all tests. The tests therefore run in name order, each starting from the screen the previous one
 * left. Keys reach the canvas through key(), progress is read back from private fields with get(),
 * and waitFor polls until a condition holds or its deadline fails the test. Error output is copied
 * into a buffer, so most tests end by asserting that no "Error (" text was printed. Record checks
 * build a second Share with reread() to see what was stored.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Runs the game in MicroEmulator (headless, records in memory) from its MIDlet and plays it
 * through the canvas's raw keys, as a user would.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {

    /**
     * Keys are sent as raw codes straight to keyPressed and keyReleased, with the digit keys
     * serving as directions, fire and hint.
     */
    static final int LEFT = Canvas.KEY_NUM4;
    static final int RIGHT = Canvas.KEY_NUM6;
    static final int UP = Canvas.KEY_NUM2;
    static final int DOWN = Canvas.KEY_NUM8;
    static final int FIRE = Canvas.KEY_NUM5;
    static final int HINT = Canvas.KEY_NUM0;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;

    static GameContext view;
    /**
     * Collects everything written to System.err once start() tees it, so reported() can search it.
     */
    static final ByteArrayOutputStream errors = new ByteArrayOutputStream();

    @BeforeClass
    public static void start() throws Exception {
        // Starts the emulator only when no GameContext exists yet, so a later run in the same JVM
        // reuses it and does not tee System.err a second time.
        if (GameContext.getInstance() == null) {
            System.setErr(new PrintStream(new TeeStream(System.err, errors), true));
            // Runs headless on a 240 by 320 resizable device, and the first test checks that width
            // through screenWidth.
            org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320", "unnamed.GameMIDlet"});
        }
        view = GameContext.getInstance();
        waitFor("the main menu", new Check() {
            public boolean ok() {
                // Menu state 7 is the one start() waits for as the main menu; toMainList and c_
                // return to it as well.
                return view.screen instanceof MainMenu && get(view.screen, "state").equals(Integer.valueOf(7));
            }
        }, 20000);
    }

    interface Check {
        boolean ok() throws Exception;
    }

    /**
     * Polls every 50 ms. The check may throw, and the assertion fails only once the deadline has
     * passed with the check still false.
     */
    static void waitFor(String what, Check check, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (!check.ok()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    /**
     * A press and a release make one keystroke. The 150 ms pause after each gives the game time to
     * react before the caller reads its fields.
     */
    static void key(int rawKey) throws InterruptedException {
        view.keyPressed(rawKey);
        view.keyReleased(rawKey);
        Thread.sleep(150);
    }

    /**
     * Reads a private field by reflection. A Class argument means a static field, read with a null
     * target; otherwise the lookup starts at the object's class. Superclasses are searched in
     * turn, and a missing field fails the test with AssertionError.
     */
    static Object get(Object target, String name) {
        try {
            for (Class c = target instanceof Class ? (Class)target : target.getClass(); c != null; c = c.getSuperclass()) {
                try {
                    Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    return f.get(target instanceof Class ? null : target);
                }
                catch (NoSuchFieldException next) {
                }
            }
        }
        catch (IllegalAccessException ex) {
            throw new AssertionError(ex);
        }
        throw new AssertionError("no field " + name);
    }

    static int menuState() {
        return ((Integer)get(view.screen, "state")).intValue();
    }

    /** Paints the current screen off-screen, as the canvas would. */
    static void paintOnce() {
        // Painting into an off-screen image of the screen's size runs the screen's paint code, so
        // anything it prints lands in the error buffer.
        javax.microedition.lcdui.Image image = javax.microedition.lcdui.Image.createImage(view.screenWidth, view.screenHeight);
        view.paint(image.getGraphics());
    }

    static String reported() {
        return errors.toString();
    }

    /**
     * Copies each byte to two streams. Only write(int) is overridden, so OutputStream's default
     * array writes pass through it byte by byte.
     */
    static final class TeeStream extends java.io.OutputStream {
        private final java.io.OutputStream a;
        private final java.io.OutputStream b;

        TeeStream(java.io.OutputStream a, java.io.OutputStream b) {
            this.a = a;
            this.b = b;
        }

        public void write(int c) throws java.io.IOException {
            a.write(c);
            b.write(c);
        }
    }

    @Test
    public void a_startShowsMenuAndMovesThroughItems() throws Exception {
        assertEquals(240, view.screenWidth);
        waitFor("the menu tune", new Check() {
            public boolean ok() {
                // The static player field is read through SoundPlayer.class, so the check holds
                // once a tune has been started.
                return get(SoundPlayer.class, "player") != null;
            }
        }, 5000);
        // menuIndex wraps over six items. From 2, RIGHT gives 3, and two LEFTs then give 1, which
        // is (2 + 5) % 6; the last RIGHT returns to the first index.
        int first = ((Integer)get(view.screen, "menuIndex")).intValue();
        key(RIGHT);
        assertEquals((first + 1) % 6, ((Integer)get(view.screen, "menuIndex")).intValue());
        key(LEFT);
        key(LEFT);
        assertEquals((first + 5) % 6, ((Integer)get(view.screen, "menuIndex")).intValue());
        key(RIGHT);
        paintOnce();
        assertFalse(reported(), reported().contains("Error ("));
    }

    static PokerCanvas table() {
        // Null while the context is loading or another screen shows; playRound and leaveTable
        // treat null as a reason to wait.
        return view.screen instanceof PokerCanvas && !((Boolean)get(view, "loading")).booleanValue() ? (PokerCanvas)view.screen : null;
    }

    static int tableState(PokerCanvas t) {
        return ((Integer)get(t, "state")).intValue();
    }

    static boolean idle(Object timer) {
        // Timer.remaining() answers 0 both when the countdown is not running and when it has run
        // out, so both count as idle.
        return ((Timer)timer).remaining() == 0L;
    }

    /**
     * Seat 1 may act: its turn in play, no hand emptied yet (the table ends the round on its next
     * tick), no animation, no talk, no banner, no toolbar.
     */
    static boolean myTurn(PokerCanvas t) {
        Player[] seats = (Player[])get(t, "players");
        for (int i = 0; i < seats.length; i++) {
            if (seats[i].hand == null || seats[i].hand.length == 0) {
                return false;
            }
        }
        // State 2 is the phase d_ waits for as the play. Each timer must have run out and the
        // toolbar flag must be false.
        return tableState(t) == 2 && get(t, "currentTurn").equals(Integer.valueOf(1)) && !((Boolean)get(t, "skillAnimating")).booleanValue()
            && idle(get(t, "turnTimer")) && idle(t.talkTimer) && idle(Share.getInstance().messageTimer) && !((Boolean)get(t, "menuOpen")).booleanValue();
    }

    static Player seat(PokerCanvas t, int i) {
        return ((Player[])get(t, "players"))[i];
    }

    static int selectedCount(Player p) {
        int n = 0;
        for (int i = 0; p.hand != null && i < p.hand.length; i++) {
            n += p.hand[i].selected ? 1 : 0;
        }
        return n;
    }

    /** Moves the hand cursor of seat 1 to index with the right key. */
    static void cursorTo(PokerCanvas t, int index) throws Exception {
        while (((Integer)get(t, "handCursor")).intValue() != index) {
            key(RIGHT);
        }
    }

    static String message() {
        // The banner text is read from the shared Share object, not from the table.
        return (String)get(Share.getInstance(), "messageText");
    }

    /**
     * Plays seat 1 until the result of the round shows: bids 3 when bid is true (else declines),
     * leads one card, follows with the hint key's choice or passes. The first lead first tries two
     * cards of different ranks, which must be refused.
     */
    static void playRound(final boolean bid, boolean tryIllegal) throws Exception {
        // One 240-second deadline covers the whole round, including the other seats' turns.
        long end = System.currentTimeMillis() + 240000;
        while (true) {
            assertTrue("round not over in time", System.currentTimeMillis() < end);
            PokerCanvas t = table();
            if (t == null) {
                Thread.sleep(100);
                continue;
            }
            int state = tableState(t);
            // States 3 and 4 both end the round; e_ tells them apart afterwards.
            if (state == 3 || state == 4) {
                return;
            }
            Player me = seat(t, 1);
            // Bids only in state 1, on seat 1's turn, while roundCount is at most 2. When bid is
            // false, three RIGHT presses come before FIRE.
            if (state == 1 && get(t, "currentTurn").equals(Integer.valueOf(1)) && ((Integer)get(t, "roundCount")).intValue() <= 2) {
                if (!bid) {
                    key(RIGHT);
                    key(RIGHT);
                    key(RIGHT);
                }
                key(FIRE);
            }
            else if (myTurn(t)) {
                int before = me.hand.length;
                // A null currentType means seat 1 leads. Any card still selected is lowered with
                // DOWN first, so the lead holds only the cards raised below.
                if (get(t, "currentType") == null) {
                    for (int i = 0; i < me.hand.length; i++) {
                        if (me.hand[i].selected) {
                            cursorTo(t, i);
                            key(DOWN);
                        }
                    }
                    int other = me.hand.length - 1;
                    // Uses the first and last cards, whose ranks differ. The first card's rank
                    // must be under 13, so it is never the rank-14 big joker, which would form the
                    // legal joker pair.
                    if (tryIllegal && other > 0 && me.hand[0].rank != me.hand[other].rank && me.hand[0].rank < 13) {
                        tryIllegal = false;
                        cursorTo(t, 0);
                        key(UP);
                        cursorTo(t, other);
                        key(UP);
                        key(FIRE);
                        // A refused play must leave this fixed banner text, the hand size
                        // unchanged and no card selected.
                        assertEquals("\u51fa\u724c\u4e0d\u7b26\u5408\u89c4\u5219", message());
                        assertEquals(before, me.hand == null ? 0 : me.hand.length);
                        assertEquals(0, selectedCount(me));
                        // myTurn is false while the banner timer runs, and the lead follows at
                        // once, so the banner must run out first.
                        waitFor("the banner", new Check() {
                            public boolean ok() {
                                return idle(Share.getInstance().messageTimer);
                            }
                        }, 5000);
                    }
                    // Leads the first card of the hand alone.
                    cursorTo(t, 0);
                    key(UP);
                    key(FIRE);
                }
                else {
                    // If HINT selects nothing, no reply was offered, so SOFT_RIGHT is pressed
                    // instead of FIRE.
                    key(HINT);
                    if (selectedCount(me) > 0) {
                        key(FIRE);
                    }
                    else {
                        key(SOFT_RIGHT);
                    }
                }
            }
            else {
                Thread.sleep(50);
            }
        }
    }

    /** From the result, deals again and leaves the table through the toolbar's exit item. */
    static void leaveTable() throws Exception {
        // FIRE leaves the result. The loop then answers bids with FIRE until seat 1 can act and
        // open the toolbar.
        key(FIRE);
        long end = System.currentTimeMillis() + 120000;
        while (!(view.screen instanceof MainMenu)) {
            assertTrue("no way back to the menu", System.currentTimeMillis() < end);
            PokerCanvas t = table();
            if (t != null && tableState(t) == 1 && get(t, "currentTurn").equals(Integer.valueOf(1))) {
                key(FIRE);
            }
            else if (t != null && myTurn(t)) {
                // Takes the same key path as toolbar(t, 5), with one more SOFT_LEFT after the
                // confirm.
                key(SOFT_LEFT);
                for (int i = 0; i < 6; i++) {
                    key(UP);
                }
                for (int i = 0; i < 5; i++) {
                    key(DOWN);
                }
                key(FIRE);
                key(SOFT_LEFT);
            }
            else if (t != null && tableState(t) >= 3) {
                key(FIRE);
            }
            Thread.sleep(100);
        }
        waitFor("the menu", new Check() {
            public boolean ok() {
                // The screen is already a MainMenu here, but the next test starts only once
                // loading is also false.
                return !((Boolean)get(view, "loading")).booleanValue();
            }
        }, 20000);
    }

    /** From the main list: item 0, then the mode screens to the wanted choice. */
    static void openMode(boolean story, boolean challenge) throws Exception {
        while (((Integer)get(view.screen, "menuIndex")).intValue() != 0) {
            key(LEFT);
        }
        key(FIRE);
        // waitForFinished runs between keys, so each key meets a settled selector.
        waitForFinished();
        // Story is the first choice. The other modes take RIGHT and FIRE, and challenge takes one
        // more RIGHT on the next screen.
        if (!story) {
            key(RIGHT);
            waitForFinished();
            key(FIRE);
            waitForFinished();
            if (challenge) {
                key(RIGHT);
                waitForFinished();
            }
        }
        key(FIRE);
    }

    /** Waits for the menu state, then paints it once. */
    static void expect(final int state) throws Exception {
        // Waits up to 5 s for the menu state, then paints it so each screen's drawing runs once.
        waitFor("menu state " + state, new Check() {
            public boolean ok() {
                return menuState() == state;
            }
        }, 5000);
        paintOnce();
    }

    static void waitForFinished() throws Exception {
        waitFor("the option to settle", new Check() {
            public boolean ok() {
                FaceAnimation a = (FaceAnimation)get(view.screen, "selector");
                // isFinished alone is not enough: an animation whose name ends with this fixed
                // suffix still counts as moving.
                return a.isFinished() && !a.name.endsWith("\u98de\u5165");
            }
        }, 5000);
    }

    @Test
    public void b_pauseHideAndContinue() throws Exception {
        // Calls the lifecycle methods of the running GameMIDlet directly and checks the context's
        // paused flag after each.
        GameMIDlet midlet = (GameMIDlet)view.midlet;
        midlet.pauseApp();
        assertEquals(Boolean.TRUE, get(view, "paused"));
        midlet.startApp();
        assertEquals(Boolean.FALSE, get(view, "paused"));
        // Hiding the canvas raises a hint on the screen. RIGHT leaves it up, and the star key
        // closes it.
        view.hideNotify();
        assertEquals(Boolean.TRUE, get(view.screen, "showingHint"));
        key(RIGHT);
        assertEquals(Boolean.TRUE, get(view.screen, "showingHint"));
        key(Canvas.KEY_STAR);
        assertEquals(Boolean.FALSE, get(view.screen, "showingHint"));
    }

    @Test
    public void c_menuScreensOpen() throws Exception {
        // Item 2 holds the sound settings: four LEFTs mute, and one RIGHT unmutes at volume 25.
        while (((Integer)get(view.screen, "menuIndex")).intValue() != 2) {
            key(RIGHT);
        }
        key(FIRE);
        key(LEFT);
        key(LEFT);
        key(LEFT);
        key(LEFT);
        assertTrue(SoundPlayer.isMuted());
        key(RIGHT);
        assertFalse(SoundPlayer.isMuted());
        assertEquals(25, SoundPlayer.getVolume());
        paintOnce();
        key(SOFT_RIGHT);
        // Items 3 and 4 each open a sub panel on FIRE, and a second FIRE closes it.
        for (int item = 3; item <= 4; item++) {
            key(RIGHT);
            key(FIRE);
            assertEquals(Boolean.TRUE, get(view.screen, "subPanelOpen"));
            paintOnce();
            key(FIRE);
        }
        // Item 5 leads to menu state 11, which is left with SOFT_RIGHT.
        key(RIGHT);
        key(FIRE);
        assertEquals(11, menuState());
        paintOnce();
        key(SOFT_RIGHT);
        // Walks the mode screens forwards and back. Each expect names the state the step must
        // reach, and the walk ends at 7, the main list.
        openMode(true, false);
        expect(3);
        key(SOFT_RIGHT);
        expect(1);
        waitForFinished();
        key(RIGHT);
        waitForFinished();
        key(FIRE);
        expect(2);
        waitForFinished();
        key(FIRE);
        expect(3);
        key(SOFT_RIGHT);
        expect(2);
        waitForFinished();
        key(RIGHT);
        waitForFinished();
        key(FIRE);
        expect(4);
        key(SOFT_RIGHT);
        expect(2);
        waitForFinished();
        key(SOFT_RIGHT);
        expect(1);
        waitForFinished();
        key(SOFT_RIGHT);
        expect(7);
        assertFalse(reported(), reported().contains("Error ("));
    }

    /** The records as a new start reads them; the running game keeps its own Share. */
    static Share reread() throws Exception {
        Share running = Share.getInstance();
        Share read = new Share();
        Field instance = Share.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Share.getInstance() is set back to the running object after the construction, so the
        // game and later tests go on using the same Share.
        instance.set(null, running);
        return read;
    }

    /** Opens the toolbar on seat 1's turn and confirms its item. */
    static void toolbar(PokerCanvas t, int item) throws Exception {
        // The toolbar is opened only while myTurn holds, with up to 60 s to get there. Six UP
        // presses come first, then item DOWN presses: item 1 takes one DOWN and item 5 takes five.
        waitFor("seat 1's turn", new Check() {
            public boolean ok() {
                return myTurn(table());
            }
        }, 60000);
        key(SOFT_LEFT);
        for (int i = 0; i < 6; i++) {
            key(UP);
        }
        for (int i = 0; i < item; i++) {
            key(DOWN);
        }
        key(FIRE);
    }

    @Test
    public void d_pointsGameKeepsRecords() throws Exception {
        openMode(false, false);
        expect(3);
        key(FIRE);
        // A stored game brings up a prompt. FIRE there keeps the records; DOWN then FIRE resets
        // them, as the second half of this test shows.
        if (view.screen instanceof MainMenu && ((Boolean)get(view.screen, "hasSavedGame")).booleanValue()) {
            key(FIRE);
        }
        waitFor("the play", new Check() {
            public boolean ok() throws Exception {
                PokerCanvas t = table();
                // Bids are answered with FIRE inside the check until the table reaches state 2.
                if (t != null && tableState(t) == 1 && get(t, "currentTurn").equals(Integer.valueOf(1))) {
                    key(FIRE);
                }
                return t != null && tableState(t) == 2;
            }
        }, 60000);
        PokerCanvas t = table();
        Share share = Share.getInstance();
        // Prop 0's count is read before use, so each later record can be compared with held - 1.
        int held = share.props[0].count;
        toolbar(t, 1);
        // Item 1 then FIRE uses prop 0, which costs one and makes seat 1 the landlord.
        key(FIRE);
        assertEquals(held - 1, share.props[0].count);
        assertEquals(1, get(t, "landlord"));
        toolbar(t, 2);
        // Item 2 must leave seat 1 at 0 skill uses.
        assertEquals(0, seat(t, 1).skillUses);
        // Item 3 opens a panel. After the paints and FIRE, DOWN, FIRE, two SOFT_RIGHTs must leave
        // the toolbar closed.
        toolbar(t, 3);
        paintOnce();
        key(FIRE);
        key(DOWN);
        key(FIRE);
        paintOnce();
        key(SOFT_RIGHT);
        key(SOFT_RIGHT);
        assertEquals(Boolean.FALSE, get(t, "menuOpen"));
        int mine = seat(t, 1).hand.length;
        int left = seat(t, 0).hand.length;
        toolbar(t, 1);
        // Five RIGHT presses pick another prop, whose use moves one card from seat 0 to seat 1.
        for (int i = 0; i < 5; i++) {
            key(RIGHT);
        }
        key(FIRE);
        paintOnce();
        key(FIRE);
        assertEquals(mine + 1, seat(t, 1).hand.length);
        assertEquals(left - 1, seat(t, 0).hand.length);
        // Bids and tries the illegal lead, so seat 1 plays exactly one game as landlord.
        playRound(true, true);
        PlayerInfo me = seat(t, 1).info;
        // Seat 1's record shows one landlord result, and its money equals the score floored at 0,
        // so a score of -6 stores 0.
        assertEquals(1, me.landlordWins + me.landlordLosses);
        assertEquals(Math.max(0, seat(t, 1).score), me.money);
        leaveTable();
        // After the table is left, the stored records must match the running ones.
        Share reread = reread();
        assertEquals(me.money, reread.players[0].money);
        assertEquals(me.landlordWins, reread.players[0].landlordWins);
        assertEquals(me.landlordLosses, reread.players[0].landlordLosses);
        assertEquals(held - 1, reread.props[0].count);

        // The keep-or-reset prompt resets the picked character alone.
        share.players[1].money = 77;
        openMode(false, false);
        expect(3);
        key(FIRE);
        assertEquals(Boolean.TRUE, get(view.screen, "hasSavedGame"));
        key(DOWN);
        key(FIRE);
        // 77 was set only in memory, yet it reads back, while player 0's money, wins and losses
        // all read 0.
        reread = reread();
        assertEquals(0, reread.players[0].money + reread.players[0].landlordWins + reread.players[0].landlordLosses);
        assertEquals(77, reread.players[1].money);
        // The reset leads on to a table, which is left again.
        waitFor("the table", new Check() {
            public boolean ok() {
                return table() != null;
            }
        }, 20000);
        leaveTable();
        assertFalse(reported(), reported().contains("Error ("));
    }

    /** Backs out of the menu's sub screens to the main list. */
    static void toMainList() throws Exception {
        // Each SOFT_RIGHT steps back one screen, after the selector has settled.
        while (menuState() != 7) {
            waitForFinished();
            key(SOFT_RIGHT);
        }
    }

    @Test
    public void e_storyGameSavesProgress() throws Exception {
        toMainList();
        // Beside the chosen character only the lowest index is inactive: each seat gets its own.
        Share share = Share.getInstance();
        // Only players[0] stays inactive; the seats below must then hold players[0] and
        // players[2].
        for (int i = 0; i < share.players.length; i++) {
            share.players[i].activated = i != 0;
        }
        openMode(true, false);
        expect(3);
        // DOWN turns the selector until frame 1 shows, and FIRE takes that character.
        while (((FaceAnimation)get(view.screen, "selector")).getFrameIndex() != 1) {
            key(DOWN);
        }
        key(FIRE);
        playRound(false, false);
        PokerCanvas t = table();
        assertSame(share.players[0], seat(t, 0).info);
        assertSame(share.players[2], seat(t, 2).info);
        // State 4 ends the story: storyState is cleared, and seat 0's rival is activated only if
        // its score is at most 0. In state 3 the three scores are stored instead.
        boolean ended = tableState(t) == 4;
        int[] scores = {seat(t, 0).score, seat(t, 1).score, seat(t, 2).score};
        PlayerInfo rival = seat(t, 0).info;
        leaveTable();
        Share reread = reread();
        if (ended) {
            assertNull(reread.storyState);
            assertEquals(scores[0] <= 0, reread.players[rival.id].activated);
        }
        else {
            assertArrayEquals(scores, reread.storyState);
        }
        assertFalse(reported(), reported().contains("Error ("));
    }

    @Test
    public void f_challengeGameAndTitlePrompt() throws Exception {
        toMainList();
        Share share = Share.getInstance();
        // Titles 0 and 1 get progress of 3 and 5, so the reset below shows which progress
        // survives.
        share.titles[0].update(3);
        share.titles[1].update(5);
        share.players[0].activated = true;
        share.players[2].activated = true;
        openMode(false, true);
        expect(4);
        key(FIRE);
        assertEquals(Boolean.TRUE, get(view.screen, "hasSavedGame"));
        // DOWN then FIRE resets: title 0 is cleared, title 1 stays achieved with firstRound 5, and
        // players[2] stays active.
        key(DOWN);
        key(FIRE);
        expect(3);
        Share reread = reread();
        assertFalse(reread.titles[0].achieved);
        assertEquals(0, reread.titles[0].count);
        assertTrue(reread.titles[1].achieved);
        assertEquals(5, reread.titles[1].firstRound);
        assertTrue(reread.players[2].activated);
        key(FIRE);
        playRound(true, false);
        leaveTable();
        assertFalse(reported(), reported().contains("Error ("));
    }

    @Test
    public void g_wrapTextKeepsLinesInsideTheWidth() {
        // An empty line between two newlines is kept as "", and a width of 1 still puts each glyph
        // on a line of its own.
        assertArrayEquals(new String[] {"ab", "", "cd"}, StringUtil.wrapText("ab\n\ncd", 1000, GameContext.font));
        assertArrayEquals(new String[] {"\u4e00", "\u4e8c"}, StringUtil.wrapText("\u4e00\u4e8c", 1, GameContext.font));
        String text = Share.getInstance().helpText;
        String[] lines = StringUtil.wrapText(text, 100, GameContext.font);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            assertTrue(lines[i], GameContext.font.stringWidth(lines[i]) <= 100);
            joined.append(lines[i]);
        }
        // Breaks may drop the newlines and spaces, so the comparison ignores both; no other text
        // may be lost or added.
        assertEquals(text.replace("\n", "").replace(" ", ""), joined.toString().replace(" ", ""));
    }

    @Test
    public void h_timerEndsByItselfAndOnStop() throws Exception {
        Timer timer = new Timer(100L);
        // Before start the countdown is not running, so remaining() answers 0.
        assertEquals(0L, timer.remaining());
        timer.start();
        assertFalse(timer.done);
        assertTrue(timer.remaining() > 0L);
        // 300 ms is three times the duration, so the shared clock thread must have set done with
        // no call from the test.
        Thread.sleep(300);
        assertTrue("done without a call", timer.done);
        timer.reset();
        timer.start();
        // Unlike reset, stop keeps the start time, so getStartTime() is not 0 even though done is
        // true and remaining() is 0.
        timer.stop();
        assertTrue(timer.done);
        assertEquals(0L, timer.remaining());
        assertTrue(timer.getStartTime() != 0L);
    }
}
