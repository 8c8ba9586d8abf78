/*
 * Checks the card rules through small hand-written selections: each string becomes Card objects
 * through cards() and is then passed to CardCombo or CardUtil. assertCombo lets one line state a
 * selection's type, top rank, kicker count and level together. The tests cover which selections
 * form a combo, when one combo beats another, the ordered replies findBeating offers, groupByType
 * over random deals, and the deal together with removal by id. Deals are random, so the grouping
 * test repeats its checks 200 times.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** Combo recognition, the beat rule, reply search, hand grouping and the deal. */
public class CardRulesTest {
    /**
     * A character's index here is its rank, so '3' is 0, 'T' is 7, 'A' is 11 and '2' is 12.
     */
    private static final String RANKS = "3456789TJQKA2";

    /** One card per character ("T" = 10, "x" small joker, "X" big joker); suits go 0, 1, 2, 3. */
    private static Card[] cards(String text) {
        // Counts the cards already made for each rank, so repeated characters get suits 0, 1, 2, 3
        // in turn.
        int[] used = new int[13];
        Card[] cards = new Card[text.length()];
        for (int i = 0; i < cards.length; i++) {
            char c = text.charAt(i);
            int rank = RANKS.indexOf(c);
            // The id is rank * 4 + suit, so "5333" makes ids 8, 0, 1, 2. The jokers take 52 and 53
            // directly, and used[rank] is read only in the last branch, where indexOf has found
            // the character.
            cards[i] = new Card(c == 'x' ? 52 : c == 'X' ? 53 : rank * 4 + used[rank]++);
        }
        return cards;
    }

    private static CardCombo combo(String text) {
        return CardCombo.fromCards(cards(text));
    }

    /**
     * Checks a selection as one combo: its type, the rank of cards[0], its kicker count, that
     * cards plus kickers account for every character, and its level. The level is 3 for type 1, 2
     * for type 2 and 1 for every other type.
     */
    private static void assertCombo(String text, int type, int mainRank, int kickers) {
        CardCombo c = combo(text);
        assertNotNull(text, c);
        assertEquals(text, type, c.type);
        assertEquals(text, mainRank, c.cards[0].rank);
        assertEquals(text, kickers, c.kickerCount);
        // Kickers are held apart from cards, so "KK999" must give three cards and two kickers.
        assertEquals(text, text.length(), c.cards.length + c.kickerCount);
        assertEquals(text, type == 1 ? 3 : type == 2 ? 2 : 1, c.level);
    }

    @Test
    public void recognisesEveryTypeAndRefusesIllegalSelections() {
        // Ranks are RANKS indexes: "KK999" reports 6 (the 9s) with the pair as kickers, and
        // "TJQKA" reports 11 (the ace). So cards[0] holds the highest rank of the main part, and
        // "X" reports 14.
        assertCombo("xX", 1, 14, 0);
        assertCombo("7777", 2, 4, 0);
        assertCombo("X", 3, 14, 0);
        assertCombo("TT", 4, 7, 0);
        assertCombo("222", 5, 12, 0);
        assertCombo("5333", 6, 0, 1);
        assertCombo("KK999", 7, 6, 2);
        assertCombo("TJQKA", 8, 11, 0);
        assertCombo("334455", 9, 2, 0);
        assertCombo("33344456", 10, 1, 2);
        assertCombo("3334445566", 10, 1, 4);
        assertCombo("333444555666", 10, 3, 0);
        assertCombo("KKKAAA", 10, 11, 0);
        assertCombo("777734", 11, 4, 2);
        assertCombo("77773344", 11, 4, 4);
        // Builds a combo from a Vector of Card objects. Ids 24 and 25 are both rank 6 under rank *
        // 4 + suit, so they form a pair.
        Vector pair = new Vector();
        pair.addElement(new Card(24));
        pair.addElement(new Card(25));
        assertEquals(4, CardCombo.fromVector(pair).type);

        // Each entry must give null: empty input, singles of mixed rank, runs that are too short,
        // runs reaching a 2 or a joker, and sets with the wrong number of kickers.
        String[] illegal = {"", "34", "x3", "3344", "33445", "3456", "77778", "3334445",
            "333444556", "33xX", "JQKA2", "TJQKAx", "KKAA22", "AAA222", "AAA22234"};
        for (int i = 0; i < illegal.length; i++) {
            assertNull(illegal[i], combo(illegal[i]));
        }
        assertNull(CardCombo.fromCards(null));
        assertNull(CardCombo.fromVector(null));
    }

    @Test
    public void beatsNeedsSameTypeAndSizeUnlessBombOrRocket() {
        // beats(a, b) is true when a beats b. An equal combo does not beat, and a combo of another
        // type or length loses even with a higher rank, as "45678" does against "3456789".
        assertTrue(CardUtil.beats(combo("4"), combo("3")));
        assertFalse(CardUtil.beats(combo("3"), combo("4")));
        assertFalse(CardUtil.beats(combo("44"), combo("44")));
        assertFalse(CardUtil.beats(combo("44"), combo("3")));
        assertFalse(CardUtil.beats(combo("45678"), combo("3456789")));
        assertFalse(CardUtil.beats(combo("44455"), combo("3335")));
        // Four of a kind beats the other types, and a higher bomb beats a lower one. The two
        // jokers beat even "2222", and nothing shown beats them.
        assertTrue(CardUtil.beats(combo("3333"), combo("AAA22")));
        assertTrue(CardUtil.beats(combo("4444"), combo("3333")));
        assertFalse(CardUtil.beats(combo("3333"), combo("4444")));
        assertFalse(CardUtil.beats(combo("22"), combo("3333")));
        assertTrue(CardUtil.beats(combo("xX"), combo("2222")));
        assertFalse(CardUtil.beats(combo("2222"), combo("xX")));
    }

    @Test
    public void findBeatingListsRocketBombsThenRepliesStrongestFirst() {
        Card[] hand = cards("xX55553337778889QK");
        // Target "4446" is a trio of rank 1 with one kicker, so 333 at rank 0 cannot answer it.
        // The expected order is the rocket (rank 14), the 5555 bomb (rank 2), then trios of 8s, 7s
        // and 5s (ranks 5, 4, 2), the last taken from the bomb.
        CardCombo[] options = CardUtil.findBeating(hand, combo("4446"));
        assertNotNull(options);
        int[] types = {1, 2, 6, 6, 6};
        int[] mains = {14, 2, 5, 4, 2};
        assertEquals(types.length, options.length);
        for (int i = 0; i < options.length; i++) {
            CardCombo o = options[i];
            assertEquals(types[i], o.type);
            assertEquals(mains[i], o.cards[0].rank);
            // Each option is played back as cards plus kickers. It must be recognised again and
            // beat the target, and no kicker may share a rank with the main cards.
            Card[] played = CardUtil.addCards(o.cards, o.kickers);
            assertTrue(CardUtil.beats(CardCombo.fromCards(played), combo("4446")));
            for (int k = 0; k < o.kickerCount; k++) {
                for (int m = 0; m < o.cards.length; m++) {
                    assertTrue(o.kickers[k].rank != o.cards[m].rank);
                }
            }
        }
        // the lone 9 is the kicker, not a card of a set or a joker of the rocket
        for (int i = 2; i < options.length; i++) {
            // Rank 6 is the 9, the lowest card outside every set and the rocket.
            assertEquals(6, options[i].kickers[0].rank);
        }
        // pair kickers are real pairs of one rank
        CardCombo[] pairs = CardUtil.findBeating(hand, combo("44433"));
        CardCombo last = pairs[pairs.length - 1];
        assertEquals(2, last.kickerCount);
        assertEquals(last.kickers[0].rank, last.kickers[1].rank);

        // No reply gives null rather than an empty array. The cases are singles 3 to 9 against a
        // lone 2, any hand against the rocket, and a null target.
        assertNull(CardUtil.findBeating(cards("3456789"), combo("2")));
        assertNull(CardUtil.findBeating(hand, combo("xX")));
        assertNull(CardUtil.findBeating(hand, null));
    }

    @Test
    public void groupByTypePutsEachCardInOneLegalEntry() {
        // round % 3 cycles which seat's 17 cards are joined with the 3 left over, giving 20 cards
        // per round.
        for (int round = 0; round < 200; round++) {
            Card[][] deal = CardUtil.deal(CardUtil.newDeck());
            Card[] hand = CardUtil.addCards(deal[round % 3], deal[3]);
            Vector[] groups = CardUtil.groupByType(hand);
            assertEquals(8, groups.length);
            boolean[] seen = new boolean[54];
            int total = 0;
            for (int g = 0; g < groups.length; g++) {
                // A null group has no entries. Each entry that does exist must form a legal combo.
                for (int e = 0; groups[g] != null && e < groups[g].size(); e++) {
                    Card[] entry = (Card[]) groups[g].elementAt(e);
                    CardCombo c = CardCombo.fromCards(entry);
                    assertNotNull("group " + g, c);
                    // Group 6 may only hold types 1 and 2: the joker pair and four of a kind.
                    assertTrue("group 6 holds bombs", g != 6 || c.type <= 2);
                    for (int i = 0; i < entry.length; i++) {
                        // seen catches a card used twice and total catches one left out, so each
                        // of the 20 cards lands in exactly one entry.
                        assertFalse(seen[entry[i].id]);
                        seen[entry[i].id] = true;
                        total++;
                    }
                }
            }
            assertEquals(hand.length, total);
        }
    }

    @Test
    public void dealGivesSortedHandsAndRemoveCardsMatchesById() {
        Card[][] deal = CardUtil.deal(CardUtil.newDeck());
        assertEquals(4, deal.length);
        boolean[] seen = new boolean[54];
        for (int p = 0; p < 4; p++) {
            // Seats 0 to 2 get 17 cards each and entry 3 holds the 3 left over, 54 in all with no
            // id repeated. Only the seat hands are checked to run from high rank to low.
            assertEquals(p < 3 ? 17 : 3, deal[p].length);
            for (int i = 0; i < deal[p].length; i++) {
                assertFalse(seen[deal[p][i].id]);
                seen[deal[p][i].id] = true;
                if (p < 3 && i > 0) {
                    assertTrue(deal[p][i - 1].rank >= deal[p][i].rank);
                }
            }
        }

        Card[] hand = cards("33KX");
        // removeCards matches by id, not by object. A copy of the first 3 and a new Card(53)
        // remove hand[0] and the big joker, and the remaining entries are the original objects in
        // their order.
        Card[] rest = CardUtil.removeCards(hand, new Card[] {hand[0].copy(), new Card(53)});
        assertEquals(2, rest.length);
        assertTrue(rest[0] == hand[1] && rest[1] == hand[2]);
        // Removing copies of every card leaves an empty array, not null.
        assertEquals(0, CardUtil.removeCards(rest, CardUtil.copy(rest)).length);
    }
}
