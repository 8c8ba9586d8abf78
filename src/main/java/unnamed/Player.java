/*
 * Represents one seat at a three-seat card table, holding its hand, last played cards, score and
 * landlord flag, and drawing the hand, played cards and face. Seat 1 is the human, who plays the
 * cards selected on screen through playCombo. Computer seats choose a combo in think, which passes
 * it to playCombo. Every play ends in the table's applyPlay, or in passTurn by way of pass.
 * setHand keeps both the full dealt hand and the visible hand so the table can reveal cards
 * gradually while it shuffles, and face animations call back into onFaceFinished to fall back to
 * the normal face.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Player
  implements MenuListener
{
  public final int seat;
  public final boolean human;
  public boolean landlord;
  public PlayerInfo info;
  private Archive faceSet;
  private FaceAnimation face;
  /**
   * Full hand as last given to setHand; while dealing, hand may hold only a leading part of it
   * (see restoreHand).
   */
  private Card[] dealtHand;
  public Card[] hand;
  private Card[] playedCards;
  /**
   * Pixel width of the fanned hand, with each card after the first adding a 10-pixel strip;
   * cardIndexAt and drawHand centre the hand with it.
   */
  private int handWidth;
  private int handHeight;
  /**
   * Height of the normal face image, used to place the speech bubble above the face; only set when
   * the normal face is loaded.
   */
  private int faceHeight;
  private PokerCanvas table;
  public int lastScore;
  public int score;
  /**
   * Id last passed to setFace; anything other than 1 reverts to the normal face when its animation
   * finishes.
   */
  private int faceState;
  public String bubbleText;
  public int skillUses;
  public boolean hasRival;
  public boolean mustPass;

  public Player(int seat, PlayerInfo info, PokerCanvas table)
  {
    this.seat = seat;
    this.info = info;
    this.table = table;
    // Only seat 1 is human; the human never gets a face animation.
    this.human = (seat == 1);
    this.skillUses = 1;
    CardUtil.log(new StringBuffer().append("初始人物：").append(info.name).toString());
  }

  public final boolean usesImage(int image)
  {
    if (this.faceSet == null)
      return false;
    return this.faceSet.usesImage(image);
  }

  public final void setFaceSet(Archive faceSet)
  {
    this.faceSet = faceSet;
    setFace(1);
  }

  public final void clearBubble()
  {
    this.bubbleText = null;
  }

  public final void setFace(int faceId)
  {
    // Without a face set there is nothing to load, and the human seat shows no face.
    if ((this.faceSet == null) || (this.human))
      return;
    try
    {
      String side = this.seat == 0 ? "_left" : "_right";
      switch (faceId)
      {
      case 1:
        this.face = this.faceSet.getAnimation(new StringBuffer().append("normal").append(side).toString());
        // setFaceSet always loads face 1 first, so faceHeight is measured before any other
        // expression replaces the animation.
        this.faceHeight = this.face.frames[0].getImage().height;
        break;
      case 2:
        this.face = this.faceSet.getAnimation(new StringBuffer().append("happy").append(side).toString());
        break;
      case 3:
        this.face = this.faceSet.getAnimation(new StringBuffer().append("excited").append(side).toString());
        // The excited face also makes the table speak a line for this player.
        this.table.speakLine(2, this);
        break;
      case 4:
        this.face = this.faceSet.getAnimation(new StringBuffer().append("sad").append(side).toString());
        break;
      case 5:
        this.face = this.faceSet.getAnimation(new StringBuffer().append("yun").append(side).toString());
        break;
      case 6:
        this.face = this.faceSet.getAnimation(new StringBuffer().append("xinsui").append(side).toString());
        break;
      default:
        break;
      }
      this.faceState = faceId;
      this.face.setFrame(0);
      this.face.setLoopCount(-1);
      // Registering this player as listener is what lets onFaceFinished swap a temporary
      // expression back to normal.
      this.face.listener = this;
      this.face.reset();
      this.face.play();
    }
    catch (Throwable error)
    {
      // A failed face load is reported rather than thrown, so drawing carries on with whatever
      // face was set before.
      GameContext.getInstance().reportError(error, new StringBuffer().append("Player.setFace() face=").append(faceId).toString(), 1);
    }
  }

  public final void addScore(int points)
  {
    // lastScore keeps only the latest change, while score accumulates.
    this.lastScore = points;
    this.score += points;
  }

  /**
   * Rates the hand from 0 to 3, working on a copy so the hand is untouched. The two jokers
   * together (ranks 13 and 14) score 8 and are removed so they are not counted again, each
   * four-of-a-kind scores 6, and each remaining card of rank 12, 13 or 14 scores 2, 3 or 4. Bomb
   * cards are not removed, so their ranks also count singly. Example: one 14 and two 12s give
   * 4+2+2 = 8, which maps to 3; one 13 alone gives 3, which maps to 1.
   */
  public final int getHandStrength()
  {
    int points = 0;
    Card[] cards = CardUtil.copy(this.hand);
    // both jokers together
    if ((CardUtil.findRank(14, cards) != null) && (CardUtil.findRank(13, cards) != null))
    {
      cards = CardUtil.removeCards(cards, new Card[] { CardUtil.findRank(14, cards), CardUtil.findRank(13, cards) });
      points += 8;
    }
    Card[][] bombs = CardUtil.findSets(4, cards);
    if (bombs != null)
      for (int j = 0; j < bombs.length; j++)
        points += 6;
    for (int j = 0; j < cards.length; j++)
      switch (cards[j].rank)
      {
      case 12:
        points += 2;
        break;
      case 13:
        points += 3;
        break;
      case 14:
        points += 4;
      }
    if (points >= 7)
      return 3;
    if (points >= 5)
      return 2;
    if (points >= 3)
      return 1;
    return 0;
  }
  /**
   * For the human, plays the selected cards if they form a combo that beats lastCombo, or any
   * combo when leading (lastCombo null), and returns false with the hand unchanged otherwise. For
   * a computer seat, lastCombo is the combo already chosen by think and is played as is, with
   * kickers added when it has any; null makes the computer pass.
   */
  public final boolean playCombo(CardCombo lastCombo) {
    if (this.human) {
      Vector selected = new Vector();
      for (int i = 0; i < this.hand.length; i++)
        if (this.hand[i].selected)
          selected.addElement(this.hand[i]);
      CardCombo combo;
      if ((selected.size() > 0) && ((combo = CardCombo.fromVector(selected)) != null) && ((lastCombo == null) || (CardUtil.beats(combo, lastCombo)))) {
        Card[] played = new Card[selected.size()];
        selected.copyInto(played);
        setHand(CardUtil.removeCards(this.hand, played));
        // playedCards is kept sorted because drawHand shows it in the middle of the table.
        this.playedCards = CardUtil.sort(played);
        this.table.applyPlay(combo, this);
        return true;
      }
      return false;
    }
    if (lastCombo != null) {
      Card[] played = lastCombo.kickerCount == 0 ? lastCombo.cards : CardUtil.addCards(lastCombo.cards, lastCombo.kickers);
      setHand(CardUtil.removeCards(this.hand, played));
      this.playedCards = CardUtil.sort(played);
      this.table.applyPlay(lastCombo, this);
      return true;
    }
    pass();
    return false;
  }

  public final void pass() {
    // With no played cards, drawHand shows nothing for this player.
    this.playedCards = null;
    if (!this.human)
      this.table.speakLine(11, this);
    this.table.passTurn();
  }

  /**
   * For the human, this only preselects a suggested combo for the hint button and plays nothing.
   * For a computer seat it may use a skill, or else choose a combo by the rules below and play or
   * pass through playCombo.
   */
  public final void think(int hint, CardCombo lastCombo) {
    try
    {
      deselectAll();
      if (this.human) {
        CardCombo[] options = CardUtil.findBeating(this.hand, lastCombo);
        if (options != null) {
          // Successive hints walk the options from the last one backwards and wrap around.
          // Example: with 3 options, hint 0 gives index 2, hint 1 gives index 1, and hint 4 gives
          // offset 1 and index 1 again.
          int offset = hint % options.length;
          int index = options.length - offset - 1;
          Card[] cards = options[index].kickers != null ? CardUtil.addCards(options[index].cards, options[index].kickers) : options[index].cards;
          for (int k = 0; k < cards.length; k++)
            cards[k].selected = true;
        }
      }
      else
      {
        long start = System.currentTimeMillis();
        // A skill is only tried when the computer is leading or holds something that beats the
        // last play; a true result from maybeUseSkill ends the turn here.
        boolean canBeat = true;
        if (lastCombo != null)
          if (CardUtil.findBeating(this.hand, lastCombo) == null)
            canBeat = false;
        if (canBeat && (this.table.maybeUseSkill(this)))
          return;
        if (lastCombo == null) {
          Vector[] groups = CardUtil.groupByType(this.hand);
          int type = 0;
          // order in which combo types are tried when leading
          int[] typeOrder = { 0, 1, 3, 7, 2, 4, 5, 6 };
          Card[][] candidates = null;
          // Takes the first non-empty group in typeOrder, which fixes which kind of combo a
          // leading computer opens with.
          for (int m = 0; m < groups.length; m++) {
            type = typeOrder[m];
            if ((groups[type] != null) && (groups[type].size() > 0)) {
              candidates = new Card[groups[type].size()][];
              groups[type].copyInto(candidates);
              break;
            }
          }
          if (candidates != null) {
            Card[][] sorted = CardUtil.sortGroups(candidates);
            // By default the leading computer plays the group at the end of sortGroups' order.
            Card[] chosen = sorted[(sorted.length - 1)];
            boolean preferSingle = false;
            // If the chosen group is of type 4 with a lead rank of at least 10, or of any other
            // type with a lead rank of at least 12, a single from group 5 is played instead, when
            // one exists.
            if ((type == 4) && (chosen[0].rank >= 10)) preferSingle = true; else if (chosen[0].rank >= 12)
            {
              preferSingle = true;
            }
            if (preferSingle && (groups[5] != null) && (groups[5].size() > 0)) {
              Card[][] singles = new Card[groups[5].size()][];
              groups[5].copyInto(singles);
              sorted = CardUtil.sortGroups(singles);
              CardUtil.logAt(1, "主动修正-牌型：出单牌");
              chosen = sorted[(sorted.length - 1)];
            }

            // The XOR is true when exactly one of this player and the next player is landlord,
            // meaning they are opponents. If that opponent is down to 3 cards or fewer, the first
            // group in sortGroups' order is played, which the log calls the biggest cards.
            if ((this.table.getNextPlayer().landlord ^ this.landlord) && (this.table.getNextPlayer().hand.length <= 3))
            {
              CardUtil.logAt(1, "主动修正-牌型：最大的牌");
              chosen = sorted[0];
            }
            playCombo(CardCombo.fromCards(CardUtil.sort(chosen)));
          }
        } else {
          CardCombo choice = null;
          CardCombo[] options = CardUtil.findBeating(this.hand, lastCombo);
          if ((options != null) && (options.length > 0)) {
            // When following, the default answer is the last of the beating options.
            choice = options[(options.length - 1)];
            if (!this.landlord) {
              // A non-landlord does not play a rocket or a bomb over a teammate's cards.
              if ((choice.type == CardCombo.ROCKET) || (choice.type == CardCombo.BOMB))
              {
                if (!this.table.lastPlayer.landlord) {
                  CardUtil.logAt(1, "被动修正-牌型：上家不是地主 出火箭或炸弹  过");
                  choice = null;
                }
              }
              else if (choice.cards[0].rank >= 10) {
                if ((!this.table.lastPlayer.landlord) && (this.hand.length > 3))
                {
                  CardUtil.logAt(1, "被动修正-牌型：上家不是地主 自己的牌数>3  过");
                  choice = null;
                } else if ((!this.table.lastPlayer.landlord) && (choice.cards[0].rank >= 12))
                {
                  Card[] played;
                  if (choice.kickers != null) played = CardUtil.addCards(choice.cards, choice.kickers); else played = choice.cards;
                  Card[] remaining = CardUtil.removeCards(this.hand, played);
                  if (remaining.length > 2) {
                    CardUtil.logAt(1, "被动修正-牌型：上家不是地主 自己出的牌>=2  过");
                    choice = null;
                  }
                }
              }
            }

            // This opponent check runs after the teammate rules, so an opponent on 3 cards or
            // fewer forces options[0] even when those rules chose to pass.
            if ((this.table.getNextPlayer().landlord ^ this.landlord) && (this.table.getNextPlayer().hand != null) && (this.table.getNextPlayer().hand.length <= 3))
            {
              CardUtil.logAt(1, "被动修正-牌型：与下家敌对关系 下家的牌数<=3  最大的牌");
              choice = options[0];
            }
          }
          // A null choice leads playCombo into pass.
          playCombo(choice);
        }

        CardUtil.log(new StringBuffer().append("电脑思考时间=").append(Math.abs(System.currentTimeMillis() - start)).toString());
      }
    }
    catch (Throwable error) {
      GameContext.getInstance().reportError(error, "Player.thinking()", 1);
    }
  }

  /**
   * Clears only per-round state; score, lastScore and skillUses survive across rounds.
   */
  public final void reset()
  {
    this.playedCards = null;
    this.hand = null;
    this.dealtHand = null;
    this.landlord = false;
  }

  public final void deselectAll()
  {
    if (this.hand == null)
      return;
    for (int i = 0; i < this.hand.length; i++)
      this.hand[i].selected = false;
  }

  public final void selectCard(int index)
  {
    // Indexes outside the hand, or a missing hand, are ignored.
    if ((this.hand == null) || (index < 0) || (index >= this.hand.length))
      return;
    this.hand[index].selected = true;
  }

  public final void deselectCard(int index)
  {
    if ((this.hand == null) || (index < 0) || (index >= this.hand.length))
      return;
    this.hand[index].selected = false;
  }

  /**
   * An empty array sets both hands to null, so hand is never left as an empty array. While the
   * table is shuffling only dealtHand changes and the visible hand stays as it was. Example: 17
   * cards with a card width of 30 give handWidth 30 + 16*10 = 190.
   */
  public final void setHand(Card[] cards)
  {
    if (cards.length > 0)
    {
      this.dealtHand = cards;
      if (!this.table.isShuffling())
        this.hand = cards;
      this.handWidth = (this.table.cardWidth + (cards.length - 1) * 10);
      this.handHeight = this.table.cardHeight;
    } else {
      this.dealtHand = (this.hand = null);
    }
  }

  public final void restoreHand(int count) {
    // A count larger than the dealt hand is ignored, leaving hand unchanged.
    if ((this.dealtHand == null) || (count > this.dealtHand.length))
      return;
    this.hand = new Card[count];
    for (int i = 0; i < count; i++)
      this.hand[i] = this.dealtHand[i];
    // Width here is 10 pixels per card plus one more step: 5 revealed cards give 60.
    this.handWidth = (10 * (this.hand.length + 1));
    this.handHeight = this.table.cardHeight;
  }

  public final void setLandlord(boolean isLandlord, Card[] bottomCards)
  {
    this.landlord = isLandlord;

    // Only the new landlord with bottom cards receives them; everyone else just gets the flag.
    if ((!isLandlord) || (bottomCards == null))
      return;
    Card[] copies = new Card[bottomCards.length];
    for (int i = 0; i < copies.length; i++) {
      // The bottom cards are added via copy() and marked selected, so the new cards stand out in
      // the hand.
      copies[i] = bottomCards[i].copy();
      copies[i].selected = true;
    }
    setHand(CardUtil.addCards(this.hand, copies));
  }

  /**
   * Toggles the selection of the human's card under (x, y) and returns its index, or -1 when the
   * point misses the hand. The hand is centred horizontally with its bottom 5 pixels above the
   * screen bottom, and each card owns a 10-pixel strip. Any point past the last strip belongs to
   * the last card, which shows at full width. Example: screen 240, handWidth 190 gives left 25; x
   * = 60 gives j = 3, while x = 200 gives j = 17, which is capped to card 16.
   */
  public final int cardIndexAt(int x, int y)
  {
    if ((this.hand == null) || (this.hand.length == 0))
      return -1;
    int left = (this.table.screenWidth - this.handWidth) / 2;
    if (!StringUtil.inRect(x, y, left, this.table.screenHeight - 5 - this.handHeight, this.handWidth, this.handHeight))
      return -1;
    int j;
    if ((j = (x - left) / 10) < this.hand.length - 1)
      this.hand[j].selected = (!this.hand[j].selected);
    else
      this.hand[(this.hand.length - 1)].selected = (!this.hand[(this.hand.length - 1)].selected);
    return Math.min(j, this.hand.length - 1);
  }

  public final void drawHand(Graphics g, CardImage[] cardImages, Image[] images, int cursor)
  {
    // i ends as the 10-pixel step for seat 1 and is reused below to place the cursor; the initial
    // value only applies to other seats, which draw no cursor.
    int i = 3;
    if (this.hand != null) {
      int j;
      if (this.seat == 1) {
        int k = (this.table.screenWidth - this.handWidth) / 2;
        j = this.table.screenHeight - 5;
        i = 10;
        // While shuffling, the human's cards are shown face down.
        if (this.table.isShuffling())
        {
          for (int m = 0; m < this.hand.length; m++)
            this.table.drawCardBack(g, 3, k + m * i, j, 36);
        }
        else {
          for (int m = 0; m < this.hand.length; m++)
            this.hand[m].draw(g, cardImages, images, k + m * i, j);
        }
      } else if (this.seat == 0) {
        j = this.table.screenWidth / 4;
        int m = this.table.screenHeight - this.table.tableBackground.height + 20;
        // Seat 0 fans its card backs down and to the left, 2 pixels across and 3 down per card;
        // the else branch mirrors this to the right for seat 2.
        for (int n = 0; n < this.hand.length; n++)
          this.table.drawCardBack(g, 2, j - 2 * n, m + 3 * n, 36);
      }
      else {
        j = 3 * this.table.screenWidth / 4;
        int m = this.table.screenHeight - this.table.tableBackground.height + 20;
        for (int n = 0; n < this.hand.length; n++)
          this.table.drawCardBack(g, 1, j + 2 * n, m + 3 * n, 36);
      }
    }
    // Played cards are shown only for the player who made the last play.
    if ((this == this.table.lastPlayer) && (this.playedCards != null)) {
      int middleX = this.table.screenWidth >> 1;
      int y = 3 * this.table.screenHeight / 4;
      int width = 10 * (this.playedCards.length + 1);
      switch (this.seat) {
      case 1:
        this.table.drawHand(g, this.playedCards, middleX, y, 17);
        break;
      case 0:
        int leftX = middleX - (middleX >> 1);
        y -= 60;
        // When the played cards are wider than centerX - 30, they are anchored at the screen edge
        // instead of a quarter of the screen in from it.
        this.table.drawHand(g, this.playedCards, width > this.table.centerX - 30 ? 0 : leftX, y, 20);

        break;
      case 2:
        int rightX = middleX + (middleX >> 1);
        y -= 60;
        this.table.drawHand(g, this.playedCards, width > this.table.centerX - 30 ? this.table.screenWidth : rightX, y, 24);
      }

    }

    if ((this.seat == 1) && (this.hand != null) && (!this.table.isShuffling()) && (cursor >= 0)) {
      int j = (this.table.screenWidth - this.handWidth) / 2;
      int m = this.table.screenHeight - 5;
      int k = Math.min(cursor, this.hand.length - 1);
      // Over a selected card the cursor is raised by a quarter of the card height.
      this.table.drawCursor(g, j + k * i + 3, m - this.handHeight + 3 - (this.hand[k].selected ? this.handHeight >> 2 : 0));
    }
  }

  public final void drawFace(Graphics g, Image[] images)
  {
    // face is never set for the human, so the whole block, bubble included, runs only for computer
    // seats.
    if (this.face != null) {
      int i = 0;
      int j = 0;
      if (!this.human) {
        if (this.seat == 0) i = 0; else
          i = this.table.screenWidth;
        j = this.table.screenHeight - 50;
        this.face.draw(g, images, i, j, 0, 0, this.table.screenWidth, this.table.screenHeight, null);

        this.face.update();
      }
      // The bubble shows while the table's talk timer runs and no shared message is on screen.
      // Once that stops holding, the bubble is cleared and the talk timer reset.
      if ((this.bubbleText != null) && (this.table.talkTimer.remaining() != 0L) && (Share.getInstance().messageTimer.remaining() == 0L))
        switch (this.seat)
        {
        case 0:
          i = this.table.screenWidth >> 3;
          j = this.table.screenHeight - 50 - this.faceHeight;
          Share.drawDialog(g, this.bubbleText, i, j, this.table.screenWidth, true, 36);

          break;
        case 2:
          i = this.table.screenWidth - (this.table.screenWidth >> 3);
          j = this.table.screenHeight - 50 - this.faceHeight;
          Share.drawDialog(g, this.bubbleText, i, j, this.table.screenWidth, true, 40);

          break;
        }
      else
        if (this.bubbleText != null) {
          this.table.talkTimer.reset();
          this.bubbleText = null;
        }
    }
  }

  public final void onFaceFinished(FaceAnimation animation)
  {
    // Events from an old animation are ignored, and only a temporary expression reverts to the
    // normal face.
    if ((animation == this.face) && (this.faceState != 1))
      setFace(1);
  }

  public final void onFaceStopped(FaceAnimation animation)
  {
  }
}
