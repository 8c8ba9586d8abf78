/*
 * Loads the card game's shared assets and persistent state into one instance: dialog-border
 * images, player, prop, fee and title tables read from the bundled text files, then the saved
 * share and story records from the record store. A static initializer runs first and decodes only
 * the images that the shared archive or the dialog border needs; the constructor then publishes
 * the instance before loading, so static helpers reach it through getInstance. Each record-store
 * save method rewrites record 1 in the same field order its loader reads. The remaining static
 * methods draw frames, dialogs, digits, wrapped text and a progress bar with those images.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class Share
{

    /**
     * Loaded once by the static initializer; drawProgress takes its bar image from it, so
     * drawProgress depends on that initializer having succeeded.
     */
    private static Archive shareArchive;
    /**
     * drawFrame uses these by position: 0 left edge, 1 right edge, 2 top edge, 3 bottom edge, 4 to
     * 7 the top-left, top-right, bottom-left and bottom-right corners, and 8 or 9 the speech tail.
     */
    public CardImage[] dialogBorders;
    public Achievement[] titles;
    /**
     * Indexed by image number from poker.str; slots that no shared animation uses are left null.
     */
    private static Image[] shareImages;
    /**
     * Set when a share record is read from the store, or as soon as a save is attempted, even if
     * that save then fails.
     */
    public static boolean recordLoaded;
    public PlayerInfo[] players;
    /**
     * Either null (no story in progress) or three ints as read back by loadStoryRecord.
     */
    public int[] storyState;
    public Prop[] props;
    public String aboutText;
    public String helpText;
    public MainMenu menu;
    /**
     * Created with 1500 as its default duration; showMessage overwrites the duration on every
     * call.
     */
    public Timer messageTimer;
    /**
     * Persisted as the last int of the share record.
     */
    public int storedValue;
    private String messageText;
    /**
     * Index into titles; updateTitle forwards rounds only to this entry.
     */
    public int currentTitle;
    /**
     * One row per fee.str line, each row being that line split on '='.
     */
    public String[][] feeTable;
    /**
     * Holds "fee<id>" keys with long values mirrored to the DDZ_FEE_SYMBOL store.
     */
    private static StringTable feeSymbols;
    /**
     * Set by the constructor, so getInstance returns null until a Share has been built, and the
     * latest Share after that.
     */
    private static Share instance;

    /**
     * Assigns instance before loading, so code run during loadResources that calls getInstance or
     * the static draw helpers already sees this object. Fee symbols are loaded last, from their
     * own record store.
     */
    public Share() {

        messageTimer = new Timer(1500L);
        instance = this;
        loadResources();
        loadFeeSymbols();
        if (System.getProperty("microedition.configuration").endsWith("1.1")) {}
    }

    /**
     * Builds every table from its config file before reading the saved records, because
     * loadShareRecord and loadStoryRecord write into the arrays created here. Their lengths
     * therefore fix the layout of the share record. Any Throwable stops loading at that point and
     * is reported, which leaves later tables null.
     */
    private void loadResources() {

        try {

            Archive animPoker = Archive.load("/game/poker.ant");

            dialogBorders = new CardImage[10];
            dialogBorders[0] = animPoker.getAnimation("\u5BF9\u8BDD\u6846\u8FB9\u5DE6").getFrame().getImage();
            dialogBorders[1] = animPoker.getAnimation("\u5BF9\u8BDD\u6846\u8FB9\u53F3").getFrame().getImage();
            dialogBorders[2] = animPoker.getAnimation("\u5BF9\u8BDD\u6846\u8FB9\u4E0A").getFrame().getImage();
            dialogBorders[3] = animPoker.getAnimation("\u5BF9\u8BDD\u6846\u8FB9\u4E0B").getFrame().getImage();
            dialogBorders[4] = animPoker.getAnimation("\u5BF9\u8BDD\u6846\u89D2\u5DE6\u4E0A").getFrame().getImage();
            dialogBorders[5] = animPoker.getAnimation("\u5BF9\u8BDD\u6846\u89D2\u53F3\u4E0A").getFrame().getImage();
            dialogBorders[6] = animPoker.getAnimation("\u5BF9\u8BDD\u6846\u89D2\u5DE6\u4E0B").getFrame().getImage();
            dialogBorders[7] = animPoker.getAnimation("\u5BF9\u8BDD\u6846\u89D2\u53F3\u4E0B").getFrame().getImage();
            dialogBorders[8] = animPoker.getAnimation("\u5BF9\u8BDD\u6846\u7284\u89D2\u5DE6").getFrame().getImage();
            dialogBorders[9] = animPoker.getAnimation("\u5BF9\u8BDD\u6846\u7284\u89D2\u53F3").getFrame().getImage();
            StringTable talk = new StringTable("/game/talk.str");
            StringTable specialTalk = new StringTable("/game/specialtalk.str");
            String[] playerLines = StringTable.loadLines("/game/config_player.str");

            // Each player line holds name=rival=activated=description, so a line with fewer than
            // four '='-separated parts throws out of the whole load.
            players = new PlayerInfo[playerLines.length];
            for (int index = 0; index < players.length; index++) {

                String[] parts = StringUtil.split(playerLines[index], "=");
                players[index] = new PlayerInfo(index, parts[0]);
                players[index].rivalName = parts[1];
                players[index].activated = parts[2].equals("true");
                players[index].description = parts[3];
                // 14 lines: slots 0 to 7 come from keys made of the player's name plus 1 to 8 (for
                // example "name3" fills slot 2), and slots 8 to 13 are filled below.
                players[index].talks = new String[14];
                players[index].specialTalks = new String[8];
                for (int line = 0; line < 8; line++) {

                    players[index].talks[line] = talk.get((new StringBuffer(String.valueOf(players[index].name))).append(line + 1).toString());
                    players[index].specialTalks[line] = specialTalk.get((new StringBuffer(String.valueOf(players[index].name))).append(line + 1).toString());
                }

                // the last six talk lines are shared by all players
                for (int line = 0; line < 6; line++) {
                    players[index].talks[line + 8] = talk.get((new StringBuffer("\u901A\u7528")).append(line + 1).toString());
                }
            }

            // Each prop line holds name=count=price=note=description, with count and price parsed
            // as decimal ints.
            String[] propLines = StringTable.loadLines("/game/props.str");
            props = new Prop[propLines.length];
            for (int index = 0; index < props.length; index++) {

                String[] parts = StringUtil.split(propLines[index], "=");
                props[index] = new Prop(index, parts[0]);
                props[index].count = Integer.parseInt(parts[1]);
                props[index].price = Integer.parseInt(parts[2]);
                // The literal text "null" in the file becomes a real null note.
                props[index].note = !parts[3].equals("null") ? parts[3] : null;
                props[index].description = parts[4];
            }

            String[] feeLines = StringTable.loadLines("/game/fee.str");
            feeTable = new String[feeLines.length][];
            for (int index = 0; index < feeLines.length; index++) {
                feeTable[index] = StringUtil.split(feeLines[index], "=");
            }

            String[] titleLines = StringTable.loadLines("/game/title.str");
            titles = new Achievement[titleLines.length];
            for (int index = 0; index < titleLines.length; index++) {
                // Only the text before the first '=' is kept as the title's name; a line without
                // '=' makes indexOf return -1 and substring throw.
                titles[index] = new Achievement(titleLines[index].substring(0, titleLines[index].indexOf("=")));
            }

            StringTable gameConfig = new StringTable("/game/config_game.str");
            helpText = gameConfig.get("\u5E2E\u52A9");
            aboutText = gameConfig.get("\u5173\u4e8e");

            // Saved values overwrite the file defaults just read, such as players' activated flags
            // and prop counts.
            loadShareRecord();
            loadStoryRecord();
        }
        catch (Throwable ex) {
            GameContext.getInstance().reportError(ex, "Share.load()", 1);
        }
    }

    /**
     * Writes, for each player, an activated boolean and five ints (money, landlord wins and
     * losses, farmer wins and losses), then one int per prop, then a boolean and two ints per
     * title, and finally storedValue. loadShareRecord reads the same sequence, so adding a field
     * or changing a config file's line count requires changing both. Errors are reported rather
     * than thrown.
     */
    public final void saveShareRecord() {

        RecordStore store = null;
        ByteArrayOutputStream bytes = null;
        DataOutputStream out = null;
        try {

            // Set before the store is opened, so it reads true even when the save then fails.
            recordLoaded = true;
            store = RecordStore.openRecordStore("DDZ_RECORD_DATA_SHARE", true);

            bytes = new ByteArrayOutputStream();
            out = new DataOutputStream(bytes);
            for (int i = 0; i < players.length; i++) {

                out.writeBoolean(players[i].activated);
                out.writeInt(players[i].money);
                out.writeInt(players[i].landlordWins);
                out.writeInt(players[i].landlordLosses);
                out.writeInt(players[i].farmerWins);
                out.writeInt(players[i].farmerLosses);
            }

            for (int i = 0; i < props.length; i++) {
                out.writeInt(props[i].count);
            }

            for (int i = 0; i < titles.length; i++) {

                out.writeBoolean(titles[i].achieved);
                out.writeInt(titles[i].firstRound);
                out.writeInt(titles[i].count);
            }

            out.writeInt(storedValue);
            byte[] data = bytes.toByteArray();
            // An empty store gets its first record through addRecord, which in RMS receives ID 1;
            // after that the data always replaces record 1.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            }
            else {
                store.setRecord(1, data, 0, data.length);
            }

        }
        catch (Exception ex) {
            GameContext.getInstance().reportError(ex, "Share.saveRecordShare()", 1);
        }
        finally {

            // The streams and store are closed in finally so that a failed write still releases
            // the record store; each close failure is only printed.
            if (out != null) {
                try {
                    out.close();
                }
                catch (IOException closeEx) {
                    closeEx.printStackTrace();
                }
            }


            if (bytes != null) {
                try {
                    bytes.close();
                }
                catch (IOException closeEx) {
                    closeEx.printStackTrace();
                }
            }


            if (store != null) {
                try {
                    store.closeRecordStore();
                }
                catch (Exception closeEx) {
                    closeEx.printStackTrace();
                }
            }
        }
    }

    /**
     * Opens the store with create set to true, so a first run makes an empty store and leaves all
     * file defaults and recordLoaded untouched. A record shorter than the current layout fails
     * partway with an exception that is reported, and the fields read before that point keep their
     * saved values.
     */
    private void loadShareRecord() {

        RecordStore store = null;
        DataInputStream in = null;

        try {

            store = RecordStore.openRecordStore("DDZ_RECORD_DATA_SHARE", true);

            if (store.getNumRecords() > 0) {

                recordLoaded = true;
                byte[] record;
                in = StringUtil.openStream(record = store.getRecord(1), 0, record.length);
                for (int i = 0; i < players.length; i++) {

                    players[i].activated = in.readBoolean();
                    players[i].money = in.readInt();
                    players[i].landlordWins = in.readInt();
                    players[i].landlordLosses = in.readInt();
                    players[i].farmerWins = in.readInt();
                    players[i].farmerLosses = in.readInt();
                }

                for (int i = 0; i < props.length; i++) {
                    props[i].count = in.readInt();
                }

                for (int i = 0; i < titles.length; i++) {

                    titles[i].achieved = in.readBoolean();
                    titles[i].firstRound = in.readInt();
                    titles[i].count = in.readInt();
                }

                storedValue = in.readInt();
                // The return still runs the finally block that closes the stream and the store.
                return;
            }

        }
        catch (Exception ex) {
            GameContext.getInstance().reportError(ex, "Share.loadRecordShare()", 1);
        }
        finally {

            if (in != null) {
                try {
                    in.close();
                }
                catch (IOException closeEx) {
                    closeEx.printStackTrace();
                }
            }

            if (store != null) {
                try {
                    store.closeRecordStore();
                }
                catch (Exception closeEx) {
                    closeEx.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes a presence flag, followed by the story ints only when storyState is set, so clearing
     * the state and then saving stores a bare false.
     */
    public final void saveStoryRecord() {

        RecordStore store = null;
        ByteArrayOutputStream bytes = null;
        DataOutputStream out = null;
        try {

            store = RecordStore.openRecordStore("DDZ_RECORD_DATA_STORY", true);

            bytes = new ByteArrayOutputStream();
            out = new DataOutputStream(bytes);
            if (storyState != null) {

                out.writeBoolean(true);
                for (int i = 0; i < storyState.length; i++) {
                    out.writeInt(storyState[i]);
                }
            }
            else {
                out.writeBoolean(false);
            }

            byte[] data = bytes.toByteArray();
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            }
            else {
                store.setRecord(1, data, 0, data.length);
            }

        }
        catch (Exception ex) {
            GameContext.getInstance().reportError(ex, "Share.saveRecordStory()", 1);
        }
        finally {

            if (out != null) {
                try {
                    out.close();
                }
                catch (IOException closeEx) {
                    closeEx.printStackTrace();
                }
            }

            if (bytes != null) {
                try {
                    bytes.close();
                }
                catch (IOException closeEx) {
                    closeEx.printStackTrace();
                }
            }


            if (store != null) {
                try {
                    store.closeRecordStore();
                }
                catch (Exception closeEx) {
                    closeEx.printStackTrace();
                }
            }
        }
    }

    /**
     * loadStoryRecord always allocates exactly three ints when the flag is true, so a saved array
     * of any other length would not read back as written. A false flag or an empty store sets or
     * leaves storyState null.
     */
    public final void loadStoryRecord() {

        RecordStore store = null;
        DataInputStream in = null;
        try {

            store = RecordStore.openRecordStore("DDZ_RECORD_DATA_STORY", true);

            if (store.getNumRecords() > 0) {

                byte[] record;
                in = StringUtil.openStream(record = store.getRecord(1), 0, record.length);
                if (in.readBoolean()) {

                    storyState = new int[3];
                    for (int i = 0; i < storyState.length; i++) {
                        storyState[i] = in.readInt();
                    }
                }
                else {
                    storyState = null;
                }
            }

        }
        catch (Exception ex) {
            GameContext.getInstance().reportError(ex, "Share.loadRecordStory()", 1);
        }
        finally {

            if (in != null) {
                try {
                    in.close();
                }
                catch (IOException closeEx) {
                    closeEx.printStackTrace();
                }
            }

            if (store != null) {
                try {
                    store.closeRecordStore();
                }
                catch (Exception closeEx) {
                    closeEx.printStackTrace();
                }
            }
        }
    }

    /**
     * Throws if currentTitle lies outside the titles array, for example when title.str is empty.
     */
    public final void updateTitle(int round) {
        titles[currentTitle].update(round);
    }

    /**
     * Zeroes the array in place before dropping it, so code still holding the old reference sees
     * zeros; the record store keeps the old state until saveStoryRecord is called.
     */
    public final void clearStoryState() {

        if (storyState != null) {

            for (int i = 0; i < storyState.length; i++) {
                storyState[i] = 0;
            }

            storyState = null;
        }
    }

    /**
     * Restarts the timer on each call, so a new message replaces any message still showing and
     * gets the full new duration.
     */
    public final void showMessage(String msg, long duration) {

        messageText = msg;
        messageTimer.duration = duration;
        messageTimer.reset();
        messageTimer.start();
    }

    /**
     * Sizes the box from font widths, centres it horizontally and puts its top at the screen's
     * vertical middle. Example: screen width 240, centerX 120, text width 150 gives boxW 160 and
     * boxX (240 - 160) >> 1 = 40.
     */
    private void drawMessageBox(Graphics gfx, String msg) {

        if (msg != null) {

            int screenW = GameContext.getInstance().screenWidth;
            int padSize = GameContext.getInstance().centerX;
            int textH = GameContext.systemFont.getHeight();
            int textW = GameContext.font.stringWidth(msg);
            // The box is at least centerX wide, otherwise the text width plus 10, and two
            // system-font lines tall.
            int boxW = Math.max(padSize, textW + 10);
            int boxH = textH * 2;
            // The shift binds more loosely than the subtraction, so this is (screenW - boxW) / 2.
            int boxX = screenW - boxW >> 1;
            int boxY = GameContext.getInstance().screenHeight >> 1;
            drawFrame(gfx, shareImages, dialogBorders, boxX, boxY, boxW, boxH, 0);
            gfx.setClip(boxX, boxY, boxW, boxH);
            gfx.setColor(0);
            gfx.setFont(GameContext.font);
            // Anchor 17 is TOP|HCENTER, so the text is centred on x = centerX, half a line below
            // the box top.
            gfx.drawString(msg, padSize, boxY + textH / 2, 17);
        }
    }

    /**
     * Must be called every frame: it draws while the timer reports time left, and the first frame
     * on which remaining() reports 0 drops the text, so later frames draw nothing.
     */
    public final void paintMessage(Graphics gfx) {

        if (messageText != null
            && messageTimer.remaining() != 0L) {
            drawMessageBox(gfx, messageText);
        }
        else {

            if (messageTimer.remaining() == 0L) {
                messageText = null;
            }
        }
    }

    /**
     * Counts players whose activated flag is set; it returns 0 before any Share exists or when
     * loading failed before players was built.
     */
    public static int countReadyPlayers() {

        if (getInstance() != null
            && getInstance().players != null) {

            int ready = 0;
            for (int i = 0; i < getInstance().players.length; i++) {

                if (getInstance().players[i].activated) {
                    ready++;
                }
            }

            return ready;
        }
        else {
            return 0;
        }
    }

    /**
     * With an instance present and an empty players array the loop never runs, so the result is
     * true; with no instance or no players array it is false.
     */
    public static boolean allPlayersReady() {

        if (getInstance() != null
            && getInstance().players != null) {

            for (int i = 0; i < getInstance().players.length; i++) {

                if (!getInstance().players[i].activated) {
                    return false;
                }
            }

            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Draws the label centred above four bars, bars 1 to 4 at x-24+8i with heights 6i, their
     * bottoms level at y+44. Each bar whose number is at most volume is filled green, and every
     * bar gets a white outline. Example: volume 2 fills bars 1 and 2, and a volume of 0 or less
     * fills none.
     */
    public static void drawMusicVolume(Graphics gfx, int x, int y, int w, int h, int volume) {

        int bx = x - 24;
        int by = y + 20;
        gfx.setClip(0, 0, w, h);
        gfx.setColor(0xffffff);
        gfx.setFont(GameContext.font);
        // Anchor 33 is BOTTOM|HCENTER, so the label's bottom sits at y+10.
        gfx.drawString("\u97F3\u4E50\u8BBE\u7F6E", x, y + 10, 33);
        for (int i = 1; i < 5; i++) {

            if (volume >= i) {

                gfx.setColor(0, 255, 0);
                gfx.fillRect(bx + i * 8, by + 24 - i * 6, 4, i * 6);
            }

            gfx.setColor(0xffffff);
            gfx.drawRect(bx + i * 8, by + 24 - i * 6, 4, i * 6);
        }
    }

    public static Share getInstance() {
        return instance;
    }

    /**
     * Does nothing when the tag has no animation. Anchor RIGHT moves the sprite left by its full
     * width, and HCENTER by half.
     */
    public static void drawSprite(Graphics gfx, Image[] pics, Archive loader, String tag, int x, int y, int align) {

        if (loader.getAnimation(tag) == null) {
            return;
        }
        else {

            CardImage sprite = loader.getAnimation(tag).getFrame().getImage();
            int spriteW = sprite.width;
            int spriteH = sprite.height;
            int drawX = x - ((align & Graphics.RIGHT) != 0 ? spriteW
                    : (align & Graphics.HCENTER) != 0 ? spriteW >> 1 : 0);
            int drawY = y + ((align & Graphics.TOP) != 0 ? spriteH
                    : (align & Graphics.VCENTER) != 0 ? spriteH >> 1 : 0);
            sprite.draw(gfx, pics, drawX, drawY, drawX + sprite.offsetX, drawY + sprite.offsetY, spriteW, spriteH, null, null);
        }
    }

    /**
     * Draws no minus sign; a negative value is drawn as its absolute value.
     */
    public static void drawDigits(Graphics gfx, CardImage[] digits, Image[] pics, int value, int x, int y, int align) {
        drawSignedDigits(gfx, digits, pics, value, x, y, align, false);
    }

    /**
     * digits must hold the images for 0 to 9 at indexes 0 to 9, and all digits are spaced by the
     * width of image 0. The horizontal anchor is resolved against the total width of all digits,
     * so a minus sign, when drawn, lands one digit width left of that aligned span.
     */
    public static void drawSignedDigits(Graphics gfx, CardImage[] digits, Image[] pics, int value, int x, int y, int align, boolean signed) {

        boolean negative = value < 0;
        int absValue = Math.abs(value);
        int digitCount = StringUtil.digitCount(absValue);
        int totalW = digitCount * digits[0].width;
        int digitH = digits[0].height;
        int divisor = 1;
        boolean started = false;
        int drawX = x - ((align & Graphics.RIGHT) != 0 ? totalW
                : (align & Graphics.HCENTER) != 0 ? totalW >> 1 : 0);
        int drawY = y + ((align & Graphics.TOP) != 0 ? digitH
                : (align & Graphics.VCENTER) != 0 ? digitH >> 1 : 0);
        // a 12-image set carries a minus sign in slot 11
        if (digits.length == 12
            && signed
            && negative) {
            digits[11].draw(gfx, pics, drawX - digits[0].width, drawY, drawX - digits[0].width + digits[11].offsetX, drawY + digits[11].offsetY, digits[11].width, digits[11].height, null, null);
        }

        // divisor ends one power of ten above the highest digit, for example 1000 for a
        // three-digit value.
        for (int i = 0; i < digitCount; i++) {
            divisor *= 10;
        }

        for (int place = divisor; place > 0; place /= 10) {

            int digit;
            // Leading zeros are skipped until the first non-zero digit, but place 1 is always
            // drawn. Trace for 305: place 1000 gives 0 and is skipped, then 3, 0 (drawn because
            // started is set) and 5 are drawn. For 0 only the final 0 is drawn.
            if ((digit = absValue % (place * 10) / place) > 0
                || started
                || place == 1) {

                started = true;
                digits[digit].draw(gfx, pics, drawX, drawY, drawX + digits[digit].offsetX, drawY + digits[digit].offsetY, digits[digit].width, digits[digit].height, null, null);
                drawX += digits[0].width;
            }
        }

    }

    /**
     * Wraps the text to width w with the game font, then draws it through drawLines, returning its
     * result.
     */
    public static int drawText(Graphics gfx, String text, int color, int x, int y, int w, int h, int offset) {
        return drawLines(gfx, StringUtil.wrapText(text, w, GameContext.font), color, x, y, w, h, offset);
    }

    /**
     * offset scrolls the text up in pixels. The return value lets callers decide whether scrolling
     * is needed: the full text height when the lines overflow h, otherwise -1. Example: line
     * height 12, h 36 and 5 lines returns 60.
     */
    public static int drawLines(Graphics gfx, String[] lines, int color, int x, int y, int w, int h, int offset) {

        int lineH = GameContext.font.getHeight();
        boolean overflow = lineH * lines.length > h;
        gfx.setClip(x, y, w, h);
        gfx.setColor(color);
        gfx.setFont(GameContext.font);
        for (int i = 0; i < lines.length; i++) {

            int lineY;
            // Lines partly above the top or starting inside the area are drawn; the clip set above
            // trims whatever pokes out.
            if ((lineY = y + i * lineH - offset) > y - lineH
                && lineY < y + h) {
                gfx.drawString(lines[i], x, lineY, 0);
            }
        }

        return overflow ? lineH * lines.length : -1;
    }

    /**
     * Fills the interior, tiles the four edges, then stamps the corners over the edge ends. align
     * 0 draws no tail, 1 puts it at three quarters of the width and any other non-zero value puts
     * it at one quarter, both hanging below the bottom edge.
     */
    public static void drawFrame(Graphics gfx, Image[] pics, CardImage[] borders, int x, int y, int w, int h, int align) {

        int right = x + w;
        int bottom = y + h;
        gfx.setClip(x, y, w, h);
        gfx.setColor(0xf6e9b0);
        gfx.fillRect(x + 2, y + 2, w - 3, h - 3);
        CardImage border = borders[0];
        // Ceiling division, so the last tile may overhang. Example: h 40 with 16-pixel tiles gives
        // 2 + 1 = 3 tiles.
        int count = h / border.height + (h % border.height == 0 ? 0 : 1);
        for (int i = 0; i < count; i++) {
            border.draw(gfx, pics, x, y + 2 + i * border.height, x, y, w + 1, h + 1 - 4, null, null);
        }

        border = borders[1];
        count = h / border.height + (h % border.height == 0 ? 0 : 1);
        for (int i = 0; i < count; i++) {
            border.draw(gfx, pics, right, y + 2 + i * border.height, x, y, w + 1, h + 1 - 4, null, null);
        }

        border = borders[2];
        count = w / border.width + (w % border.width == 0 ? 0 : 1);
        for (int i = 0; i < count; i++) {
            border.draw(gfx, pics, x + 2 + i * border.width, y, x, y, w + 1 - 4, h + 1, null, null);
        }

        border = borders[3];
        count = w / border.width + (w % border.width == 0 ? 0 : 1);
        for (int i = 0; i < count; i++) {
            border.draw(gfx, pics, x + 2 + i * border.width, bottom, x, y, w + 1 - 4, h + 1, null, null);
        }

        borders[4].draw(gfx, pics, x, y, x, y, w, h, null, null);
        borders[6].draw(gfx, pics, x, bottom, x, y, w, h + 1, null, null);
        borders[5].draw(gfx, pics, right, y, x, y, w + 1, h, null, null);
        borders[7].draw(gfx, pics, right, bottom, x, y, w + 1, h + 1, null, null);
        // 1 and 2 pick the left or right speech tail
        if (align != 0) {

            border = align == 1 ? borders[8] : borders[9];
            border.draw(gfx, pics, x + (align == 1 ? w * 3 / 4 : w / 4), bottom, x, y, w + 1, h + border.height, null, null);
        }
    }

    /**
     * Starts as a 120-wide box three lines tall and grows it in line-height steps until the
     * wrapped text plus one line of padding fits. Text is inset by half a line on each side, and a
     * shown tail comes from the right anchor: RIGHT yields tail style 1, any other anchor yields
     * 2. Example with line height 12 and screen width 176: the box can widen 120, 132, 144, 156
     * and then grows only in height.
     */
    public static void drawDialog(Graphics gfx, String text, int x, int y, int screenWidth, boolean showTail, int align) {

        int lineH = GameContext.font.getHeight();
        int boxW = 120;
        int boxH = lineH * 3;
        String[] lines;
        // widen the box first, then grow it downwards until the text fits
        while ((lines = StringUtil.wrapText(text, boxW - lineH, GameContext.font)).length * lineH + lineH > boxH) {

            if (boxW < screenWidth * 7 / 8) {
                boxW += lineH;
            }
            else {
                boxH += lineH;
            }
        }

        int boxX = x - ((align & Graphics.RIGHT) != 0 ? boxW
                : (align & Graphics.HCENTER) != 0 ? boxW >> 1 : 0);
        // BOTTOM lifts the box so its bottom sits at y, and VCENTER centers it vertically.
        int boxY = y - ((align & Graphics.BOTTOM) != 0 ? boxH
                : (align & Graphics.VCENTER) != 0 ? boxH >> 1 : 0);
        drawFrame(gfx, shareImages, getInstance().dialogBorders, boxX, boxY, boxW, boxH, showTail ? (align & Graphics.RIGHT) != 0 ? 1 : 2 : 0);
        drawLines(gfx, lines, 0, boxX + (lineH >> 1), boxY + (lineH >> 1), boxW - lineH, boxH - lineH, 0);
    }

    /**
     * Also resets the clip to the full w by h area, so later drawing is no longer limited by an
     * earlier clip.
     */
    public static void fillScreen(Graphics gfx, int w, int h) {

        gfx.setColor(0);
        gfx.setClip(0, 0, w, h);
        gfx.fillRect(0, 0, w, h);
    }

    /**
     * total must be positive, as both the percentage and the bar length divide by it. Bars are
     * 10-pixel steps, one per 10 pixels of screen width. Example: width 240, loaded 3 of total 4
     * draws 24*3/4 = 18 steps and the text "75%".
     */
    public static void drawProgress(Graphics gfx, int loaded, int total) {

        CardImage bar = shareArchive.getAnimation("\u8FDB\u5EA6\u6761").getFrame().getImage();
        int screenW = GameContext.getInstance().screenWidth;
        int screenH = GameContext.getInstance().screenHeight;
        int maxSteps = screenW / 10;
        int barY = screenH - 10;
        gfx.setColor(0);
        gfx.setClip(0, 0, screenW, screenH);
        gfx.fillRect(0, 0, screenW, screenH);
        gfx.setColor(0xffffff);
        // Anchor 72 is BASELINE|RIGHT, so the percentage ends 10 pixels from the right edge.
        gfx.drawString((new StringBuffer(String.valueOf(loaded * 100 / total))).append("%").toString(), screenW - 10, screenH - bar.height - 20, 72);
        for (int i = 0; i < maxSteps * loaded / total; i++) {
            bar.draw(gfx, shareImages, 0 + i * 10, barY, 0, 0, screenW, screenH, null, null);
        }
    }

    /**
     * Draws two distinct numbers, both different from exclude, by retrying CardUtil.random. The
     * range must therefore hold at least two values other than exclude, or a loop never ends.
     */
    public static int[] randomPair(int min, int max, int exclude) {

        int first;
        while ((first = CardUtil.random(min, max)) == exclude) {}

        int second;
        while ((second = CardUtil.random(min, max)) == first
               || second == exclude) {}

        return new int[]{
            first,
            second
        };
    }

    public static RawFile loadResource(String path, String name, int frameId) throws IllegalArgumentException, IOException {

        String baseName = name.substring(0, name.indexOf("."));
        String fileName = StringTable.getLine((new StringBuffer(String.valueOf(path))).append(baseName).append("/").append(baseName).append(".str").toString(), frameId);
        if (GameContext.getInstance().debugMode == 1) {
            System.out.println((new StringBuffer(String.valueOf(baseName))).append("==>").append(fileName).toString());
        }

        byte[] data = StringUtil.readAll(Share.class.getResourceAsStream((new StringBuffer(String.valueOf(path))).append(baseName).append("/").append(fileName).toString()));
        return new RawFile(fileName, data);
    }

    public static Image[] getShareImages() {
        return shareImages;
    }

    static {

        try {

            shareArchive = Archive.load("/game/share.ant");
            String[] imageNames = StringTable.loadLines("/game/poker/poker.str");
            shareImages = new Image[imageNames.length];
            FaceAnimation borderAnim = Archive.load("/game/poker.ant").getAnimation("\u5BF9\u8BDD\u6846\u8FB9\u4E0A");
            // only images used by the share archive or the dialog border are loaded
            for (int index = 0; index < shareImages.length; index++) {

                if (shareArchive.usesImage(index)
                    || borderAnim.usesImage(index)) {

                    CardUtil.log((new StringBuffer("imgShare=")).append(index).toString());
                    RawFile file = loadResource("/game/", "poker.bin", index);
                    // Only .png and .pix names are decoded; an image with any other extension
                    // stays null.
                    if (file.name.endsWith(".png")) {
                        shareImages[index] = Image.createImage(file.data, 0, file.data.length);
                    }
                    else if (file.name.endsWith(".pix")) {
                        // .pix data is inflated first, and its pixels become an image with alpha
                        // enabled.
                        PixelImage pixels = PixelImage.parse(StringUtil.inflate(file.data, 0, file.data.length));
                        shareImages[index] = Image.createRGBImage(pixels.pixels, pixels.width, pixels.height, true);
                    }
                }
            }

        }
        catch (Throwable ex) {
            GameContext.getInstance().reportError(ex, "Share.static", 1);
        }
    }

    /**
     * Marks the fee symbol as set with value 1 and rewrites the whole table to the store on every
     * call.
     */
    public static void addFeeSymbol(int id) {

        feeSymbols.put((new StringBuffer("fee")).append(id).append("=1").toString());
        saveFeeSymbols();
    }

    /**
     * Always replaces the table with a fresh empty one before reading, so a missing or unreadable
     * record leaves no symbols. The record holds an int count followed by that many UTF key and
     * long value pairs, and each pair is rebuilt into the "key=value" form that addFeeSymbol also
     * passes to put.
     */
    private static void loadFeeSymbols() {

        feeSymbols = new StringTable();
        RecordStore store = null;
        DataInputStream in = null;
        try {

            store = RecordStore.openRecordStore("DDZ_FEE_SYMBOL", true);

            if (store.getNumRecords() > 0) {

                byte[] record;
                in = StringUtil.openStream(record = store.getRecord(1), 0, record.length);
                int count = in.readInt();
                for (int i = 0; i < count; i++) {

                    String key = in.readUTF();
                    feeSymbols.put((new StringBuffer(String.valueOf(key))).append("=").append(in.readLong()).toString());
                }
            }

        }
        catch (Exception ex) {
            GameContext.getInstance().reportError(ex, "Share.initFeeSymbol()", 1);
        }
        finally {

            if (in != null) {
                try {
                    in.close();
                }
                catch (IOException closeEx) {
                    closeEx.printStackTrace();
                }
            }


            if (store != null) {
                try {
                    store.closeRecordStore();
                }
                catch (Exception closeEx) {
                    closeEx.printStackTrace();
                }
            }
        }
    }

    /**
     * Writes the same count, then key and value layout that loadFeeSymbols reads, taking each
     * value as a long from the table.
     */
    private static void saveFeeSymbols() {

        RecordStore store = null;
        ByteArrayOutputStream bytes = null;
        DataOutputStream out = null;
        try {

            store = RecordStore.openRecordStore("DDZ_FEE_SYMBOL", true);

            bytes = new ByteArrayOutputStream();
            out = new DataOutputStream(bytes);
            String[] keys = feeSymbols.keys();
            out.writeInt(keys.length);
            for (int i = 0; i < keys.length; i++) {

                out.writeUTF(keys[i]);
                out.writeLong(feeSymbols.getValue(keys[i]));
            }

            byte[] data = bytes.toByteArray();
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            }
            else {
                store.setRecord(1, data, 0, data.length);
            }
        }
        catch (Throwable ex) {
            GameContext.getInstance().reportError(ex, "Share.saveFeeSymbol()", 1);
        }
        finally {

            if (out != null) {
                try {
                    out.close();
                }
                catch (IOException closeEx) {
                    closeEx.printStackTrace();
                }
            }


            if (bytes != null) {
                try {
                    bytes.close();
                }
                catch (IOException closeEx) {
                    closeEx.printStackTrace();
                }
            }


            if (store != null) {
                try {
                    store.closeRecordStore();
                }
                catch (Exception closeEx) {
                    closeEx.printStackTrace();
                }
            }
        }
    }
}
