/*
 * Runs the menu screens shown before a PokerCanvas match: a six-entry main list with volume, help
 * and about panels, two pickers that each offer two tiles, a character picker, a title picker, and
 * message prompts for leaving. A numeric state chooses what paint draws and how keyPressed reacts.
 * setState switches screens and records the screen it left in previousState; the value 5 instead
 * seats three PlayerInfo records and hands them to startBattle. Loading runs in steps: loadImages
 * sizes the image table, then loadResource runs for each index below getLoadCount. update advances
 * held-key scrolling and the textOffset countdown, then repaints; returnToMenu shows the stored
 * instance again after a match.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MainMenu extends BaseScreen implements MenuListener
{
    /**
     * Current screen: 1 and 2 are the tile pickers, 3 character select, 4 title select, 7 the main
     * list, and 9 to 11 message prompts. 5 is never stored, because setState returns before
     * assigning it.
     */
    private int state;
    /**
     * Screen shown before the last setState that stored a state. Character select reads it to know
     * its path: 1 from the first picker, 2 from the second, 4 from title select.
     */
    private int previousState;
    private final int screenWidth;
    private final int screenHeight;
    /**
     * Shared context used for screen size, input mode, error reporting, repainting and changing
     * screens.
     */
    private GameContext view;
    /**
     * Named animations, loaded at step 0. Every getAnimation call in paint and keyPressed depends
     * on it.
     */
    private Archive archive;
    /**
     * Animation the current screen is built around: the highlighted main-list entry, the picker
     * tile, or the character or title strip. On a strip, its frame index is the selected entry and
     * indexes players, titles and currentLabels.
     */
    private FaceAnimation selector;
    private FaceAnimation background;
    /**
     * Marker drawn at the selected row in states 3 and 4: the keep-or-reset prompt, or the
     * flashing hint for an inactive character.
     */
    private FaceAnimation hintItem;
    /**
     * One slot per line of poker.str. Step n of loadResource fills slot n-1. releaseImages drops
     * the whole table.
     */
    private Image[] images;
    private String[] modeOneLabels;
    private String[] modeTwoLabels;
    private String[] skillLabels;
    private String[] titleLabels;
    /**
     * Text list for the current screen, indexed by tile choice or strip frame. In the help and
     * about panels it holds wrapped lines.
     */
    private String[] currentLabels;
    /**
     * Vertical text offset in pixels. The automatic scroll in drawScrollingText and the held-key
     * scroll of the help and about panels share it.
     */
    private int scrollOffset;
    /**
     * Sets the pace of automatic scrolling: 500 ms between steps, or a 3000 ms pause after any
     * key.
     */
    private Timer scrollTimer;
    /**
     * False until beginPlay or returnToMenu sets it. While false, beginPlay resets to the main
     * list and step 0 creates Share.
     */
    private boolean initialized;
    /**
     * True while the keep-or-reset prompt is shown on state 3 or 4. Up and down then flip that
     * prompt instead of moving the strip.
     */
    private boolean hasSavedGame;
    /**
     * On confirm, true keeps saved data (loadStoryRecord, or stats and title left as they are) and
     * false clears it. Each prompt opens with it true.
     */
    private boolean startNewGame;
    /**
     * Main-list entries. Each string is also the archive name of the animation shown while that
     * entry is highlighted, and its index is the menuIndex that confirm acts on: 0 first picker, 1
     * platform request and exit, 2 volume, 3 help, 4 about, 5 exit prompt.
     */
    private String[] menuLabels = {"\u5f00\u59cb\u6e38\u620f", "\u66f4\u591a\u6e38\u620f", "\u97f3\u4e50\u8bbe\u7f6e", "\u6e38\u620f\u5e2e\u52a9", "\u5173\u4e8e", "\u79bb\u5f00"};
    /**
     * Highlighted main-list entry, 0 to 5.
     */
    private int menuIndex;
    /**
     * True while the volume, help or about panel covers the main list. It also stops
     * drawScrollingText and keyPressed from touching scrollOffset.
     */
    private boolean subPanelOpen;
    /**
     * Runs 1500 ms after an inactive character is confirmed, and the hint marker shows while it
     * runs.
     */
    private Timer hintTimer;
    /**
     * Volume step from 0 to 4. SoundPlayer gets 25 times this value.
     */
    private int volume;
    /**
     * True while the hint overlay covers the screen. keyPressed and pointerPressed then only
     * listen for dismissal.
     */
    private boolean showingHint;
    /**
     * Upper bound for scrollOffset in the help and about panels.
     */
    private int maxScroll;
    /**
     * Held-key flags set by keyPressed and cleared together by keyReleased. update scrolls while
     * one of them stays set.
     */
    private boolean upHeld;
    private boolean downHeld;
    /**
     * Image centered behind the message prompts of states 9 to 11.
     */
    private Image backgroundImage;
    /**
     * Text of the current prompt, wrapped each time paint runs.
     */
    private String message;
    /**
     * While non-zero, left, right and confirm are ignored in states 1 and 2, and the description
     * clip is narrowed by this many pixels. update lowers it by 20 per tick.
     */
    private int textOffset;

    /**
     * Only caches the screen size and creates the timers. archive, labels and images stay null
     * until the load steps run, so paint and the key handlers need loadResource(0) to have
     * succeeded first.
     */
    public MainMenu()
    {
        view = GameContext.getInstance();
        screenWidth = view.screenWidth;
        screenHeight = view.screenHeight;
        hintTimer = new Timer(1500L);
        scrollTimer = new Timer(500L);
    }

    /**
     * Sizes the image table from the line count of poker.str without loading any image. A failure
     * is only reported, and the table is left as it was.
     */
    public final void loadImages()
    {
        try
        {
            images = new Image[StringTable.loadLines("/game/poker/poker.str").length];
        }
        catch(Throwable throwable)
        {
            view.reportError(throwable, "init()", 1);
        }
    }

    /**
     * One step per image slot plus step 0, which loads the archive and the text. With 40 lines in
     * poker.str the loader runs indices 0 to 40.
     */
    public final int getLoadCount()
    {
        return images.length + 1;
    }

    /**
     * Runs one loading step. It returns false after reporting any failure and calling System.gc.
     */
    public final boolean loadResource(int index)
    {
        try
        {
            if(index == 0)
            {
                if(!initialized)
                {
                    // Share is constructed only before the first play. After returnToMenu sets
                    // initialized, the existing one is kept.
                    new Share();
                }
                archive = Archive.load("/game/title.ant");
                skillLabels = StringTable.loadLines("/game/skill.str");
                for(int j = 0; j < skillLabels.length; j++)
                {
                    // Keeps the text after the first '='. A line without '=' stays whole, since
                    // indexOf gives -1 and the cut starts at 0. For example "a=b=c" becomes "b=c".
                    skillLabels[j] = skillLabels[j].substring(skillLabels[j].indexOf("=") + 1);
                }
                titleLabels = StringTable.loadLines("/game/title.str");
                for(int k = 0; k < titleLabels.length; k++)
                {
                    titleLabels[k] = titleLabels[k].substring(titleLabels[k].indexOf("=") + 1);
                }
                StringTable gameConfig = new StringTable("/game/config_game.str");
                // Each picker gets a pair of descriptions in the order paint uses them: 0 for the
                // tile whose name starts with the first key, 1 for the other.
                modeOneLabels = new String[] {
                    gameConfig.get("\u5267\u60c5\u6a21\u5f0f"), gameConfig.get("\u81ea\u7531\u6a21\u5f0f")
                };
                modeTwoLabels = new String[] {
                    gameConfig.get("\u79ef\u5206\u6a21\u5f0f"), gameConfig.get("\u6311\u6218\u6a21\u5f0f")
                };
                backgroundImage = Image.createImage("/xjoy/xjoy.png");
            } else
            {
                int i = index - 1;
                // Images the archive never uses are not loaded, so their slots stay null.
                if(archive.usesImage(i))
                {
                    RawFile resource;
                    // The decoder depends on the entry name's suffix. An entry with any other
                    // suffix leaves its slot null.
                    if((resource = Share.loadResource("/game/", "poker.bin", i)).name.endsWith(".png"))
                    {
                        images[i] = Image.createImage(resource.data, 0, resource.data.length);
                    } else
                    if(resource.name.endsWith(".pix"))
                    {
                        // .pix data is inflated, then parsed into ARGB pixels. createRGBImage with
                        // alpha true keeps their transparency.
                        PixelImage pixel = PixelImage.parse(StringUtil.inflate(resource.data, 0, resource.data.length));
                        images[i] = Image.createRGBImage(pixel.pixels, pixel.width, pixel.height, true);
                    }
                }
            }
            return true;
        }
        catch(Throwable throwable)
        {
            view.reportError(throwable, (new StringBuffer("Menu.loadResource(")).append(index).append(")").toString(), 1);
            System.gc();
            return false;
        }
    }

    /**
     * Only while initialized is false does this reset to the main list. Later calls keep the
     * current screen. The menu track is always reloaded: stop, unload, loop count -1, load, play.
     */
    public final void beginPlay()
    {
        if(!initialized)
        {
            setState(7);
            initialized = true;
        }
        SoundPlayer.stop();
        SoundPlayer.load(null);
        SoundPlayer.setLoopCount(-1);
        SoundPlayer.load("/mid/menu.mid");
        SoundPlayer.play();
    }

    public final void paintBackground(Graphics g, int percent, int height)
    {
        Share.drawProgress(g, percent, height);
    }

    /**
     * Draws the current screen, then the corner buttons, then the hint overlay last so that it
     * covers everything. State 10 returns early and shows neither buttons nor overlay.
     */
    public final void paint(Graphics g)
    {
        int lineHeight = GameContext.font.getHeight();
        switch(state)
        {
        case 1:
        case 2:
            background.draw(g, images, 0, 0, 0, 0, screenWidth, screenHeight, null);
            // The tile is centered, and calling update here advances its animation once per
            // repaint.
            selector.draw(g, images, screenWidth >> 1, screenHeight >> 1, 0, 0, screenWidth, screenHeight, null);
            selector.update();
            // While a fly-in palette is current there is no description yet. onFaceFinished
            // replaces it once it reports.
            if(selector == archive.getAnimation("\u4e00\u7ea7\u98de\u5165") || selector == archive.getAnimation("\u4e8c\u7ea7\u98de\u5165"))
            {
                break;
            }
            FaceAnimation descriptionBox;
            // The box size comes from the image of its current frame.
            int width = (descriptionBox = archive.getAnimation("\u8bf4\u660e\u6846")).getFrame().getImage().width;
            int height = descriptionBox.getFrame().getImage().height;
            // Subtraction binds tighter than the shift, so this halves the spare width. For
            // example, a 240 px screen and a 200 px box give 20.
            int left = screenWidth - width >> 1;
            // The box sits a quarter of the height above the bottom, less 25. For example, 320 px
            // gives 215.
            int top = screenHeight * 3 / 4 - 25;
            // The clip is narrowed by textOffset so the box and text are revealed from the left as
            // update lowers it.
            g.setClip(left, top, Math.max(0, width - textOffset), height);
            descriptionBox.draw(g, images, left, top, left, top, Math.max(0, width - textOffset), height, null);
            g.setFont(GameContext.font);
            g.setClip(left, top, Math.max(0, width - textOffset), height);
            if(state == 1)
            {
                // Text is inset 10 px on each side and 5 px top and bottom, and the textOffset
                // reveal also narrows its width.
                drawScrollingText(g, currentLabels[selector.name.startsWith("\u5267\u60c5\u6a21\u5f0f") ? 0 : 1], 0, left + 10, top + 5, Math.max(0, width - 20 - textOffset), height - 10);
            } else
            {
                drawScrollingText(g, currentLabels[selector.name.startsWith("\u79ef\u5206\u6a21\u5f0f") ? 0 : 1], 0, left + 10, top + 5, Math.max(0, width - 20 - textOffset), height - 10);
            }
            break;

        case 3:
            // The strip's frame index is the player index, so the strip and Share.players must
            // stay in the same order.
            PlayerInfo player = Share.getInstance().players[selector.getFrameIndex()];
            Share.fillScreen(g, screenWidth, screenHeight);
            if(selector != null)
            {
                // For example, an 80 px frame on a 240 px screen is drawn at x 160.
                selector.draw(g, images, selector.getFrame().getImage().width + (screenWidth - selector.getFrame().getImage().width) / 2, 0, 0, 0, screenWidth, screenHeight, null);
            }
            FaceAnimation panel;
            (panel = archive.getAnimation("\u6b66\u6797\u5916\u4f20")).draw(g, images, 0, screenHeight - 10, 0, 0, screenWidth, screenHeight, null);
            // The frame data holds the text area as "x,y;width,height"
            String panelBounds;
            // Offsets are relative to where the panel was drawn, so y adds screenHeight - 10. For
            // example, "8,-90;224,80" on a 320 px screen gives a 224 by 80 area at 8,220.
            int panelX = Integer.parseInt((panelBounds = panel.getFrame().extra).substring(0, panelBounds.indexOf(",")));
            int panelY = screenHeight - 10 + Integer.parseInt(panelBounds.substring(panelBounds.indexOf(",") + 1, panelBounds.indexOf(";")));
            String panelSize;
            int panelWidth = Integer.parseInt((panelSize = panelBounds.substring(panelBounds.indexOf(";") + 1)).substring(0, panelSize.indexOf(",")));
            int panelHeight = Integer.parseInt(panelSize.substring(panelSize.indexOf(",") + 1));
            g.setFont(GameContext.font);
            g.setClip(panelX, panelY, panelWidth, panelHeight);
            // The details depend on the path: status and skill text after the first picker, money
            // and win/loss counts after the second, and both after title select.
            if(previousState == 1)
            {
                g.setColor(0xff0000);
                // The status line is red and the description starts one line below it in white.
                g.drawString(player.activated ? "\u5df2\u6fc0\u6d3b" : "\u672a\u6fc0\u6d3b", panelX, panelY, 0);
                g.setColor(0xffffff);
                drawScrollingText(g, currentLabels[selector.getFrameIndex()], 0xffffff, panelX, panelY + lineHeight, panelWidth, panelHeight - lineHeight / 2);
                // While the keep-or-reset prompt is up the hint item always shows. Otherwise it
                // shows only while hintTimer runs after an inactive character was confirmed.
                // Rows are 18 px apart, starting at y 25.
                if(hasSavedGame)
                {
                    hintItem.draw(g, images, screenWidth / 2 + 28, 25 + selector.getFrameIndex() * 18, 0, 0, screenWidth, screenHeight, null);
                } else
                if(hintTimer.getStartTime() != 0L && !hintTimer.done)
                {
                    hintItem.draw(g, images, screenWidth / 2 + 28, 25 + selector.getFrameIndex() * 18, 0, 0, screenWidth, screenHeight, null);
                }
            } else
            if(previousState == 2 && selector != null)
            {
                g.setColor(0xffffff);
                // Three white lines: money, then landlordWins and landlordLosses, then farmerWins
                // and farmerLosses.
                g.drawString((new StringBuffer("\u94f6\u4e24:")).append(player.money).toString(), panelX, panelY, 0);
                g.drawString((new StringBuffer("\u5730\u4e3b\u80dc:")).append(player.landlordWins).append("  \u8d1f:").append(player.landlordLosses).toString(), panelX, panelY + lineHeight, 0);
                g.drawString((new StringBuffer("\u519c\u6c11\u80dc:")).append(player.farmerWins).append("  \u8d1f:").append(player.farmerLosses).toString(), panelX, panelY + lineHeight * 2, 0);
                if(hasSavedGame)
                {
                    hintItem.draw(g, images, screenWidth / 2 + 28, 25 + selector.getFrameIndex() * 18, 0, 0, screenWidth, screenHeight, null);
                }
            } else
            if(previousState == 4)
            {
                g.setColor(0xff0000);
                g.drawString(player.activated ? "\u5df2\u6fc0\u6d3b" : "\u672a\u6fc0\u6d3b", panelX, panelY, 0);
                g.setColor(0xffffff);
                // Money shares the status row, shifted right by the pixel width of a fixed string.
                g.drawString((new StringBuffer("\u94f6\u4e24:")).append(player.money).toString(), panelX + GameContext.font.stringWidth("\u5df2\u6fc0\u6d3b\u6d3b\u6d3b"), panelY, 0);
                drawScrollingText(g, currentLabels[selector.getFrameIndex()], 0xffffff, panelX, panelY + lineHeight, panelWidth, panelHeight - lineHeight / 2);
                if(hintTimer.getStartTime() != 0L && !hintTimer.done)
                {
                    hintItem.draw(g, images, screenWidth / 2 + 28, 25 + selector.getFrameIndex() * 18, 0, 0, screenWidth, screenHeight, null);
                }
            }
            break;

        case 4:
            Share.fillScreen(g, screenWidth, screenHeight);
            if(selector != null)
            {
                selector.draw(g, images, 0, 0, 0, 0, screenWidth, screenHeight, null);
            }
            FaceAnimation titleBox;
            (titleBox = archive.getAnimation("\u79f0\u53f7\u9009\u62e9\u6846")).draw(g, images, screenWidth, 0, 0, 0, screenWidth, screenHeight, null);
            FaceAnimation infoPanel;
            (infoPanel = archive.getAnimation("\u6b66\u6797\u5916\u4f20")).draw(g, images, 0, screenHeight - 10, 0, 0, screenWidth, screenHeight, null);
            String boxBounds;
            // The parsed x is added to screenWidth, the same point the box was drawn from. y is
            // used as it stands.
            int boxX = screenWidth + Integer.parseInt((boxBounds = archive.getAnimation("\u79f0\u53f7\u9009\u62e9\u6846").getFrame().extra).substring(0, boxBounds.indexOf(",")));
            int boxY = Integer.parseInt(boxBounds.substring(boxBounds.indexOf(",") + 1, boxBounds.indexOf(";")));
            String boxSize;
            int boxWidth = Integer.parseInt((boxSize = boxBounds.substring(boxBounds.indexOf(";") + 1)).substring(0, boxSize.indexOf(",")));
            int boxHeight = Integer.parseInt(boxSize.substring(boxSize.indexOf(",") + 1));
            // The title descriptions come from titleLabels, indexed by the strip frame.
            drawScrollingText(g, currentLabels[selector.getFrameIndex()], 0xffffff, boxX, boxY, boxWidth, boxHeight);
            // The record of the highlighted title gives the status, the first round and the count
            // drawn below.
            Achievement achievement = Share.getInstance().titles[selector.getFrameIndex()];
            String infoBounds;
            int infoX = Integer.parseInt((infoBounds = archive.getAnimation("\u6b66\u6797\u5916\u4f20").getFrame().extra).substring(0, infoBounds.indexOf(",")));
            int infoY = screenHeight - 10 + Integer.parseInt(infoBounds.substring(infoBounds.indexOf(",") + 1, infoBounds.indexOf(";")));
            String infoSize;
            int infoWidth = Integer.parseInt((infoSize = infoBounds.substring(infoBounds.indexOf(";") + 1)).substring(0, infoSize.indexOf(",")));
            int infoHeight = Integer.parseInt(infoSize.substring(infoSize.indexOf(",") + 1));
            g.setFont(GameContext.font);
            g.setClip(infoX, infoY, infoWidth, infoHeight);
            g.setColor(0xff0000);
            g.drawString(achievement.achieved ? "\u5df2\u8fbe\u6210" : "\u672a\u8fbe\u6210", infoX, infoY, 0);
            g.setColor(0xffffff);
            g.drawString((new StringBuffer("\u521d\u6b21\u8fbe\u6210\uff1a\u7b2c")).append(achievement.firstRound).append("\u5c40").toString(), infoX, infoY + lineHeight, 0);
            g.drawString((new StringBuffer("\u5df2\u7ecf\u8fbe\u6210\uff1a")).append(achievement.count).append("\u6b21").toString(), infoX, infoY + lineHeight * 2, 0);
            if(hasSavedGame)
            {
                // On title select the marker sits 28 px left of center, where character select
                // uses 28 px right.
                hintItem.draw(g, images, screenWidth / 2 - 28, 25 + selector.getFrameIndex() * 18, 0, 0, screenWidth, screenHeight, null);
            }
            break;

        case 7:
            background.draw(g, images, 0, 0, 0, 0, screenWidth, screenHeight, null);
            if(subPanelOpen)
            {
                // An open panel darkens the background and replaces the entry animation.
                Share.fillScreen(g, screenWidth, screenHeight);
                switch(menuIndex)
                {
                case 2:
                    // The volume gauge shows the 0 to 4 step, 25 px above center.
                    Share.drawMusicVolume(g, screenWidth >> 1, (screenHeight >> 1) - 25, screenWidth, screenHeight, volume);
                    break;

                case 3:
                case 4:
                    // Help and about lines are offset by scrollOffset, which update moves while a
                    // key is held.
                    Share.drawLines(g, currentLabels, 0xffffff, 10, 10, screenWidth - 20, screenHeight - 40, scrollOffset);
                    break;
                }
            } else
            {
                // The highlighted entry's animation is drawn 60 px down and advanced once per
                // repaint.
                selector.draw(g, images, 0, 60, 0, 0, screenWidth, screenHeight, null);
                selector.update();
            }
            break;

        case 9:
        case 10:
        case 11:
            // The clip is reset to the full screen because earlier states narrow it.
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            // Anchor 3 is HCENTER|VCENTER, so the image is centered on the screen.
            g.drawImage(backgroundImage, screenWidth >> 1, screenHeight >> 1, 3);
            g.setColor(0xffffff);
            String[] lines = StringUtil.wrapText(message, screenWidth - 10, g.getFont());
            // The text block is centered vertically. For example, 3 lines of 16 px on a 320 px
            // screen start at y 136.
            int lineY = (screenHeight - lineHeight * lines.length) / 2;
            for(int lineIdx = 0; lineIdx < lines.length; lineIdx++)
            {
                // Anchor 17 is TOP|HCENTER, so each line is centered on the screen's midline.
                g.drawString(lines[lineIdx], screenWidth >> 1, lineY, 17);
                lineY += lineHeight;
            }

            if(state == 10)
            {
                // Anchors 36 and 40 are BOTTOM|LEFT and BOTTOM|RIGHT. The return skips the corner
                // buttons and the overlay on this prompt.
                g.drawString("\u8fdb\u5165", 5, screenHeight - 5, 36);
                g.drawString("\u9000\u51fa", screenWidth - 5, screenHeight - 5, 40);
                return;
            }
            break;
        }
        FaceAnimation okButton;
        (okButton = archive.getAnimation("\u786e\u5b9a")).draw(g, images, 0, screenHeight, 0, 0, screenWidth, screenHeight, null);
        // The main list draws no back button.
        if(state != 7)
        {
            FaceAnimation backButton;
            (backButton = archive.getAnimation("\u8fd4\u56de")).draw(g, images, screenWidth, screenHeight, 0, 0, screenWidth, screenHeight, null);
        }
        if(showingHint)
        {
            // The overlay is drawn after everything else so that it hides the screen below.
            Share.fillScreen(g, screenWidth, screenHeight);
            g.setFont(GameContext.font);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0xffffff);
            g.drawString("*\u952e\u7ee7\u7eed", screenWidth >> 1, screenHeight >> 1, 17);
        }
    }

    /**
     * Draws text scrolled by scrollOffset and, outside panels, moves the offset itself.
     * Share.drawText returns the scroll range: zero or less means the text fits and the offset
     * goes back to 0. Otherwise the offset advances 3 px per 500 ms step until it reaches range -
     * 1, then restarts at 0.
     */
    private void drawScrollingText(Graphics g, String text, int fallbackColor, int x, int y, int width, int visibleHeight)
    {
        int overflow = Share.drawText(g, text, fallbackColor, x, y, width, visibleHeight, scrollOffset);
        // In a sub panel the offset is moved only by held keys, in update.
        if(subPanelOpen)
        {
            return;
        }
        if(overflow <= 0)
        {
            scrollOffset = 0;
            return;
        }
        // While the timer runs, from a keypress or the last step, the offset holds still.
        if(scrollTimer.getStartTime() != 0L && !scrollTimer.done)
        {
            return;
        }
        // For example, with a range of 10 the offset goes 0, 3, 6, 9, then back to 0, since 9 is
        // not below 9.
        if(scrollOffset < overflow - 1)
        {
            scrollOffset += 3;
        } else
        {
            scrollOffset = 0;
        }
        // Later steps come every 500 ms. keyPressed sets 3000 ms, so text rests at the top after
        // each key.
        scrollTimer.duration = 500L;
        scrollTimer.reset();
        scrollTimer.start();
    }

    /**
     * While the hint overlay is up, any touch sends the dismiss code. Otherwise only the two
     * bottom 30 by 30 corners act, as the left and right soft-key codes, and other touches are
     * ignored.
     */
    public final void pointerPressed(int x, int y)
    {
        if(showingHint)
        {
            keyPressed(32768);
            return;
        }
        if(StringUtil.inRect(x, y, 0, screenHeight - 30, 30, 30))
        {
            keyPressed(131072);
            return;
        }
        if(StringUtil.inRect(x, y, screenWidth - 30, screenHeight - 30, 30, 30))
        {
            keyPressed(262144);
        }
    }

    /**
     * Clears both flags whichever key is released.
     */
    public final void keyReleased(int keyCode)
    {
        upHeld = false;
        downHeld = false;
    }

    /**
     * Handles a key in order: hint dismissal, the input-mode filter, the scroll reset, then the
     * handler for the current state.
     */
    public final void keyPressed(int keyCode)
    {
        if(showingHint)
        {
            // Only this code closes the overlay and resumes the music. Every other key is
            // swallowed.
            if(keyCode == 32768)
            {
                showingHint = false;
                SoundPlayer.play();
            }
            return;
        }
        if(view.inputMode == 1 && keyCode == 65536)
        {
            return;
        }
        // The switches below test the game action value, not the raw key code.
        int gameAction = view.getGameAction(keyCode);
        if(!subPanelOpen)
        {
            // This runs while the panel is still closed, before the switch opens it, so help and
            // about always open at the top.
            scrollOffset = 0;
            scrollTimer.duration = 3000L;
            scrollTimer.reset();
            scrollTimer.start();
        }
        switch(state)
        {
        default:
            break;

        case 7:
            switch(gameAction)
            {
            default:
                break;

            case 2:
                // Up and down only set held flags. The scrolling itself happens in update.
                upHeld = true;
                break;

            case 4:
                downHeld = true;
                break;

            case 1:
            // Confirm and the left soft key act the same here.
            case 131072:
                // With a panel open, confirm only closes it.
                if(subPanelOpen)
                {
                    subPanelOpen = false;
                    break;
                }
                switch(menuIndex)
                {
                default:
                    break;

                case 3:
                    // The wrap width matches the width the panel later draws the lines in.
                    currentLabels = StringUtil.wrapText(Share.getInstance().helpText, screenWidth - 20, GameContext.font);
                    // Five lines fit in the panel, so the limit is the remaining lines times the
                    // font height, and 0 with five lines or fewer. For example, 12 lines at 16 px
                    // give 112.
                    maxScroll = Math.max(0, (currentLabels.length - 5) * GameContext.font.getHeight());
                    subPanelOpen = true;
                    break;

                case 0:
                    setState(1);
                    break;

                case 1:
                    try
                    {
                        view.midlet.platformRequest("http://portal.example/go");
                    }
                    catch(Exception exception) { }
                    // notifyDestroyed runs whether or not platformRequest threw, since the
                    // exception is dropped.
                    view.midlet.notifyDestroyed();
                    break;

                case 5:
                    setState(11);
                    break;

                case 2:
                    if(!SoundPlayer.isMuted() && SoundPlayer.getVolume() != 0)
                    {
                        // Integer division maps the player level onto steps. For example, 75 gives
                        // 3 and 60 gives 2.
                        volume = SoundPlayer.getVolume() / 25;
                    } else
                    {
                        volume = 0;
                    }
                    subPanelOpen = true;
                    break;

                case 4:
                    currentLabels = StringUtil.wrapText(Share.getInstance().aboutText, screenWidth - 20, GameContext.font);
                    maxScroll = Math.max(0, (currentLabels.length - 5) * GameContext.font.getHeight());
                    subPanelOpen = true;
                    break;
                }
                break;

            // The right soft key only closes an open panel and does nothing on the bare list.
            case 262144:
                if(subPanelOpen)
                {
                    subPanelOpen = false;
                }
                break;

            case 8:
            case 16:
                if(subPanelOpen)
                {
                    // Left and right only act in the volume panel. In help and about they do
                    // nothing.
                    if(menuIndex == 2)
                    {
                        // For example, step 1 with left gives 0, which mutes without setting a
                        // level. Step 0 with right gives 1, which unmutes and sets 25. Right at
                        // step 4 gives 5, clamped back to 4 without a call.
                        volume += gameAction != 8 ? 1 : -1;
                        if(gameAction == 16 && volume > 4)
                        {
                            volume = 4;
                        } else
                        if(gameAction == 8 && volume <= 0)
                        {
                            volume = 0;
                            SoundPlayer.setMuted(true);
                        } else
                        {
                            if(gameAction == 16 && volume == 1)
                            {
                                SoundPlayer.setMuted(false);
                            }
                            SoundPlayer.setVolume(volume * 25);
                        }
                    }
                } else
                {
                    // Adding the length before the modulo keeps the result positive. For example,
                    // left on entry 0 gives (0 + 6 - 1) % 6 = 5.
                    menuIndex = (menuIndex + menuLabels.length + (gameAction == 8 ? -1 : 1)) % menuLabels.length;
                    selector = archive.getAnimation(menuLabels[menuIndex]);
                }
                break;
            }
            break;

        case 9:
            if(gameAction == 262144)
            {
                setState(7);
            } else
            if(gameAction == 131072)
            {
                // Music is stopped and unloaded before the platform request and exit.
                SoundPlayer.stop();
                SoundPlayer.load(null);
                try
                {
                    view.midlet.platformRequest("http://portal.example/go");
                }
                catch(Exception exception) { }
                view.midlet.notifyDestroyed();
            }
            break;

        case 10:
            if(gameAction == 262144)
            {
                // On this prompt the right soft key exits without the request.
                SoundPlayer.stop();
                SoundPlayer.load(null);
                view.midlet.notifyDestroyed();
            } else
            if(gameAction == 131072)
            {
                SoundPlayer.stop();
                SoundPlayer.load(null);
                try
                {
                    view.midlet.platformRequest("http://portal.example/go");
                }
                catch(Exception exception) { }
                view.midlet.notifyDestroyed();
            }
            break;

        case 11:
            if(gameAction == 262144)
            {
                setState(7);
            } else
            if(gameAction == 131072)
            {
                // Confirming the exit prompt leads to state 10, which performs the exit.
                setState(10);
            }
            break;

        case 1:
            if(textOffset != 0)
            {
                return;
            }
            switch(gameAction)
            {
            default:
                break;

            case 8:
            case 16:
                // A key is ignored while a tile animation is still playing.
                if(selector == null || !selector.isFinished())
                {
                    return;
                }
                // The pressed direction picks the left or right variant of the other tile.
                String side = gameAction != 8 ? "\u53f3" : "\u5de6";
                if(selector.name.startsWith("\u5267\u60c5\u6a21\u5f0f"))
                {
                    selector = archive.getAnimation((new StringBuffer("\u81ea\u7531\u6a21\u5f0f")).append(side).toString());
                } else
                {
                    selector = archive.getAnimation((new StringBuffer("\u5267\u60c5\u6a21\u5f0f")).append(side).toString());
                }
                // The new tile plays once from frame 0, and onFaceFinished freezes it on its last
                // frame.
                selector.setLoopCount(1);
                selector.setFrame(0);
                selector.reset();
                selector.play();
                selector.listener = this;
                break;

            case 1:
            case 131072:
                if(selector != null && selector.isFinished())
                {
                    // The tile whose name starts with the first key goes to character select. The
                    // other opens the second picker.
                    if(selector.name.startsWith("\u5267\u60c5\u6a21\u5f0f"))
                    {
                        setState(3);
                    } else
                    {
                        setState(2);
                    }
                    break;
                }
                return;

            // Back returns to the main list.
            case 262144:
                setState(7);
                break;
            }
            break;

        case 2:
            if(textOffset != 0)
            {
                return;
            }
            switch(gameAction)
            {
            default:
                break;

            case 8:
            case 16:
                if(selector == null || !selector.isFinished())
                {
                    return;
                }
                String modeSide = gameAction != 8 ? "\u53f3" : "\u5de6";
                if(selector.name.startsWith("\u79ef\u5206\u6a21\u5f0f"))
                {
                    selector = archive.getAnimation((new StringBuffer("\u6311\u6218\u6a21\u5f0f")).append(modeSide).toString());
                } else
                {
                    selector = archive.getAnimation((new StringBuffer("\u79ef\u5206\u6a21\u5f0f")).append(modeSide).toString());
                }
                selector.setLoopCount(1);
                selector.setFrame(0);
                selector.reset();
                selector.play();
                selector.listener = this;
                break;

            case 1:
            case 131072:
                if(selector != null && selector.isFinished())
                {
                    // The first tile goes to character select with previousState 2. The other goes
                    // to title select.
                    if(selector.name.startsWith("\u79ef\u5206\u6a21\u5f0f"))
                    {
                        setState(3);
                    } else
                    {
                        setState(4);
                    }
                    break;
                }
                return;

            case 262144:
                // Back returns to the first picker.
                setState(1);
                break;
            }
            break;

        case 3:
        case 4:
            switch(gameAction)
            {
            default:
                break;

            case 2:
                if(selector != null)
                {
                    hintTimer.stop();
                    // While the prompt is up, up and down flip between its two animations. Title
                    // select uses the names with the suffix "1".
                    if(hasSavedGame)
                    {
                        if(startNewGame)
                        {
                            startNewGame = false;
                            hintItem = archive.getAnimation((new StringBuffer("\u91cd\u65b0\u5f00\u59cb")).append(state != 4 ? "" : "1").toString());
                        } else
                        {
                            startNewGame = true;
                            hintItem = archive.getAnimation((new StringBuffer("\u7ee7\u7eed\u6e38\u620f")).append(state != 4 ? "" : "1").toString());
                        }
                    } else
                    {
                        // The strip wraps. For example, with 5 frames, up from frame 0 gives (0 +
                        // 5 - 1) % 5 = 4. The max with 0 never changes the result.
                        selector.setFrame(Math.max((selector.getFrameIndex() + selector.frames.length - 1) % selector.frames.length, 0));
                    }
                }
                break;

            case 4:
                if(selector != null)
                {
                    hintTimer.stop();
                    if(hasSavedGame)
                    {
                        if(startNewGame)
                        {
                            startNewGame = false;
                            hintItem = archive.getAnimation((new StringBuffer("\u91cd\u65b0\u5f00\u59cb")).append(state != 4 ? "" : "1").toString());
                        } else
                        {
                            startNewGame = true;
                            hintItem = archive.getAnimation((new StringBuffer("\u7ee7\u7eed\u6e38\u620f")).append(state != 4 ? "" : "1").toString());
                        }
                    } else
                    {
                        // Down wraps the same way, so from the last frame it returns to 0.
                        selector.setFrame(Math.min((selector.getFrameIndex() + 1) % selector.frames.length, selector.frames.length - 1));
                    }
                }
                break;

            case 131072:
            case 1:
                if(selector != null)
                {
                    if(state == 4)
                    {
                        // Once the prompt is answered, a false startNewGame clears and saves the
                        // title record. Either way, character select opens with the flags reset.
                        if(hasSavedGame)
                        {
                            if(!startNewGame)
                            {
                                Share.getInstance().titles[selector.getFrameIndex()].achieved = false;
                                Share.getInstance().titles[selector.getFrameIndex()].firstRound = 0;
                                Share.getInstance().titles[selector.getFrameIndex()].count = 0;
                                Share.getInstance().saveShareRecord();
                            }
                            hasSavedGame = false;
                            startNewGame = true;
                            setState(3);
                        } else
                        if(Share.recordLoaded)
                        {
                            hasSavedGame = true;
                            startNewGame = true;
                            hintItem = archive.getAnimation("\u7ee7\u7eed\u6e38\u620f1");
                            hintItem.setFrame(hintItem.frames.length - 1);
                            hintItem.stop();
                        } else
                        {
                            setState(3);
                        }
                    } else
                    if(state == 3)
                    {
                        // On the first picker's path, the prompt decides between loadStoryRecord
                        // and clearStoryState before the match starts.
                        if(hasSavedGame && previousState == 1)
                        {
                            if(startNewGame)
                            {
                                Share.getInstance().loadStoryRecord();
                            } else
                            {
                                Share.getInstance().clearStoryState();
                            }
                            hasSavedGame = false;
                            startNewGame = true;
                            // setState(5) starts the match without storing a state, so the menu
                            // stays in state 3 and keeps its previousState.
                            setState(5);
                        } else
                        if(previousState == 2)
                        {
                            if(hasSavedGame)
                            {
                                if(!startNewGame)
                                {
                                    // A false startNewGame resets the selected player's money and
                                    // win/loss counts and saves them before the match.
                                    Share.getInstance().players[selector.getFrameIndex()].money = 0;
                                    Share.getInstance().players[selector.getFrameIndex()].landlordWins = 0;
                                    Share.getInstance().players[selector.getFrameIndex()].landlordLosses = 0;
                                    Share.getInstance().players[selector.getFrameIndex()].farmerWins = 0;
                                    Share.getInstance().players[selector.getFrameIndex()].farmerLosses = 0;
                                    Share.getInstance().saveShareRecord();
                                }
                                hasSavedGame = false;
                                startNewGame = true;
                                setState(5);
                            } else
                            if(Share.recordLoaded)
                            {
                                hasSavedGame = true;
                                startNewGame = true;
                                hintItem = archive.getAnimation("\u7ee7\u7eed\u6e38\u620f");
                                hintItem.setFrame(hintItem.frames.length - 1);
                                hintItem.stop();
                            } else
                            {
                                setState(5);
                            }
                        } else
                        if(Share.getInstance().players[selector.getFrameIndex()].activated)
                        {
                            // The prompt is offered only on the first picker's path when Share
                            // holds a storyState.
                            if(Share.getInstance().storyState != null && previousState == 1)
                            {
                                hasSavedGame = true;
                                startNewGame = true;
                                hintItem = archive.getAnimation("\u7ee7\u7eed\u6e38\u620f");
                                hintItem.setFrame(hintItem.frames.length - 1);
                                hintItem.stop();
                            } else
                            {
                                setState(5);
                            }
                        } else
                        {
                            // An inactive character cannot be picked. The hint flashes for as long
                            // as hintTimer runs.
                            hintItem = archive.getAnimation("\u672a\u6fc0\u6d3b");
                            hintTimer.reset();
                            hintTimer.start();
                        }
                    }
                }
                break;

            case 262144:
                if(state == 4)
                {
                    if(hasSavedGame)
                    {
                        hasSavedGame = false;
                    } else
                    {
                        setState(2);
                    }
                } else
                if(state == 3)
                {
                    if(hasSavedGame)
                    {
                        // Closing the prompt sets the marker back to the character-select
                        // animation.
                        hasSavedGame = false;
                        hintItem = archive.getAnimation("\u4eba\u7269\u9009\u62e9");
                    } else
                    {
                        // With previousState 1 or 4 this reopens that screen, and previousState
                        // becomes 3.
                        setState(previousState);
                    }
                }
                break;
            }
            break;
        }
    }

    /**
     * Advances per-call state, then asks for a repaint and services it.
     */
    public final void update()
    {
        switch(state)
        {
        default:
            break;

        case 1:
        case 2:
            // The reveal shrinks 20 px per call. For example, 50 goes 30, 10, 0.
            textOffset = Math.max(0, textOffset - 20);
            break;

        case 7:
            if(subPanelOpen)
            {
                if(upHeld)
                {
                    if(menuIndex == 4 || menuIndex == 3)
                    {
                        // Held up scrolls help or about 10 px per call, down to 0.
                        scrollOffset = Math.max(0, scrollOffset - 10);
                    }
                } else
                if(downHeld && (menuIndex == 4 || menuIndex == 3))
                {
                    // Held down scrolls 10 px per call, capped at maxScroll. For example, 110 with
                    // a limit of 112 gives 112.
                    scrollOffset = Math.min(scrollOffset + 10, maxScroll);
                }
            }
            break;
        }
        view.repaint();
        view.serviceRepaints();
    }

    /**
     * For 5, seats three players and starts a match, leaving state and previousState untouched.
     * For any other value, records the current state as previousState, sets up the new screen's
     * animations and labels, then stores the new state.
     */
    private void setState(int newState)
    {
        if(newState == 5)
        {
            if(selector != null)
            {
                // The chosen character takes the middle seat; the other seats are filled below
                PlayerInfo seats[];
                (seats = new PlayerInfo[3])[1] = Share.getInstance().players[selector.getFrameIndex()];
                // On the first picker's path, only an activated character starts a match.
                // Otherwise nothing happens.
                if(previousState == 1)
                {
                    if(Share.getInstance().players[selector.getFrameIndex()].activated)
                    {
                        int filled = 0;
                        // Up to two inactive players, other than the chosen one, take the free
                        // seats in index order, seat 0 before seat 2. For example, with 6 players,
                        // player 2 chosen and players 1 and 4 inactive, the seats are 1, 2, 4.
                        for(int index = 0; index < Share.getInstance().players.length && filled < 2; index++)
                        {
                            if(!Share.getInstance().players[index].activated && index != selector.getFrameIndex())
                            {
                                for(int slot = 0; slot < seats.length; slot++)
                                {
                                    if(seats[slot] == null)
                                    {
                                        seats[slot] = Share.getInstance().players[index];
                                        filled++;
                                        break;
                                    }
                                }

                            }
                        }

                        // Any seat still empty takes players in index order, skipping the players
                        // already seated.
                        int next = -1;
                        for(int slot = 0; slot < seats.length; slot++)
                        {
                            if(seats[slot] == null)
                            {
                                do
                                {
                                    next++;
                                    seats[slot] = Share.getInstance().players[next];
                                } while(seats[1] == Share.getInstance().players[next] || seats[0] == Share.getInstance().players[next]);
                            }
                        }

                        // Mode 11 starts the match for the first picker's path.
                        startBattle(seats, 11);
                    }
                } else
                if(previousState == 2)
                {
                    if(state == 3)
                    {
                        // The pair from Share.randomPair, given the index range and the chosen
                        // player, fills seat 0 and then seat 2.
                        int picks[] = Share.randomPair(0, Share.getInstance().players.length - 1, selector.getFrameIndex());
                        int pick = 0;
                        for(int slot = 0; slot < seats.length; slot++)
                        {
                            if(seats[slot] == null)
                            {
                                seats[slot] = Share.getInstance().players[picks[pick]];
                                pick++;
                            }
                        }

                        // Mode 22 is used for the second picker's first tile.
                        startBattle(seats, 22);
                    }
                } else
                if(previousState == 4 && Share.getInstance().players[selector.getFrameIndex()].activated)
                {
                    int picks[] = Share.randomPair(0, Share.getInstance().players.length - 1, selector.getFrameIndex());
                    int pick = 0;
                    for(int slot = 0; slot < seats.length; slot++)
                    {
                        if(seats[slot] == null)
                        {
                            seats[slot] = Share.getInstance().players[picks[pick]];
                            pick++;
                        }
                    }

                    startBattle(seats, 33);
                }
            }
            return;
        }
        previousState = state;
        switch(newState)
        {
        case 1:
            background = archive.getAnimation("\u5c01\u9762\u80cc\u666f");
            // The intro animation plays once. Because onFaceFinished is its listener, it gets
            // replaced by the first tile.
            selector = archive.getAnimation("\u4e00\u7ea7\u98de\u5165");
            selector.listener = this;
            selector.setLoopCount(1);
            selector.setFrame(0);
            selector.play();
            currentLabels = modeOneLabels;
            break;

        case 2:
            background = archive.getAnimation("\u5c01\u9762\u80cc\u666f");
            selector = archive.getAnimation("\u4e8c\u7ea7\u98de\u5165");
            selector.listener = this;
            selector.setLoopCount(1);
            selector.setFrame(0);
            selector.play();
            currentLabels = modeTwoLabels;
            break;

        case 3:
            // The title index is read from the title strip before selector is replaced by the
            // character strip.
            if(previousState == 4)
            {
                Share.getInstance().currentTitle = selector.getFrameIndex();
            }
            background = archive.getAnimation("\u5c01\u9762\u80cc\u666f");
            currentLabels = skillLabels;
            selector = archive.getAnimation("\u4eba\u7269\u9009\u62e9");
            break;

        case 4:
            background = archive.getAnimation("\u5c01\u9762\u80cc\u666f");
            currentLabels = titleLabels;
            selector = archive.getAnimation("\u79f0\u53f7\u9009\u62e9");
            break;

        case 7:
            background = archive.getAnimation("\u5c01\u9762\u80cc\u666f");
            // The main list always reopens on its first entry.
            selector = archive.getAnimation(menuLabels[0]);
            selector.setFrame(0);
            menuIndex = 0;
            break;

        case 9:
            message = "\u786e\u8ba4\u9000\u51fa\u6e38\u620f\u5e76\u8bbf\u95ee\u6e38\u620f\u9891\u9053\u5417\uff1f";
            break;

        case 10:
            message = "\u66f4\u591a\u7cbe\u5f69\u6e38\u620f\n\u5c3d\u5728\u6e38\u620f\u9891\u9053\nwap.portal.example";
            break;

        case 11:
            message = "\u786e\u8ba4\u9000\u51fa\uff1f";
            break;

        default:
            break;
        }
        state = newState;
    }

    /**
     * Stores this instance in Share.menu for returnToMenu, frees the images and music, and
     * switches to the match screen. Afterwards images is null until loadImages sizes it again.
     */
    private void startBattle(PlayerInfo[] players, int mode)
    {
        Share.getInstance().menu = this;
        releaseImages();
        view.setScreen(new PokerCanvas(players, mode));
    }

    /**
     * Marks the screen initialized so neither beginPlay nor loadResource resets it. mainList
     * chooses between reopening the main list and keeping the previous screen.
     */
    public static void returnToMenu(boolean mainList)
    {
        MainMenu menu;
        (menu = Share.getInstance().menu).initialized = true;
        if(mainList)
        {
            menu.setState(7);
        }
        GameContext.getInstance().setScreen(menu);
    }

    /**
     * Clears each slot, then drops the table, and stops and unloads the music. beginPlay restarts
     * the music.
     */
    private void releaseImages()
    {
        for(int i = 0; i < images.length; i++)
        {
            images[i] = null;
        }
        images = null;
        SoundPlayer.stop();
        SoundPlayer.load(null);
    }

    public final void onFaceStopped(FaceAnimation palette)
    {
    }

    /**
     * In the pickers, the intro animation is replaced by the first tile. Any other finished tile,
     * such as one started by left or right, is kept. Either way the tile is frozen on its last
     * frame, where isFinished lets keys act again.
     */
    public final void onFaceFinished(FaceAnimation item)
    {
        if(state == 1 || state == 2)
        {
            if(item.name.endsWith("\u4e00\u7ea7\u98de\u5165"))
            {
                selector = archive.getAnimation("\u5267\u60c5\u6a21\u5f0f\u5de6");
            } else
            if(item.name.endsWith("\u4e8c\u7ea7\u98de\u5165"))
            {
                selector = archive.getAnimation("\u79ef\u5206\u6a21\u5f0f\u5de6");
            }
            selector.setFrame(selector.frames.length - 1);
            selector.stop();
        }
    }

    public final void pause()
    {
        view.pause();
    }

    public final void resume()
    {
        view.resume();
    }

    /**
     * Covers the screen and stops the music until keyPressed gets the dismiss code, which plays it
     * again.
     */
    public final void showHint()
    {
        showingHint = true;
        SoundPlayer.stop();
    }
}
