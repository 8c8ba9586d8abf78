/*
 * Decides whether a set of cards forms a legal combo and, if so, builds it. fromCards counts cards
 * per rank, then tries shapes in a fixed order: rocket, one-rank sets, runs, a triple with one
 * kicker, planes with kickers, and four with two. The first match wins. split turns per-rank
 * counts into the main cards and the kickers, both taken from the sorted array. level gives
 * rockets 3, bombs 2 and every other type 1.
 */
package unnamed;

import java.util.Vector;

/**
 * A legal play: its type, main cards (strongest first, so cards[0] is the highest main card) and
 * optional kickers. Built only through fromCards / fromVector, which return null for a selection
 * that is not a legal combo.
 */
public final class CardCombo {
    public static final int ROCKET = 1;
    public static final int BOMB = 2;
    public static final int SINGLE = 3;
    public static final int PAIR = 4;
    public static final int TRIPLE = 5;
    public static final int TRIPLE_SINGLE = 6;
    public static final int TRIPLE_PAIR = 7;
    public static final int STRAIGHT = 8;
    public static final int PAIRS_RUN = 9;
    public static final int PLANE = 10;
    public static final int FOUR_TWO = 11;

    /** Highest rank allowed in a straight, pairs run or plane run (the ace). */
    static final int MAX_RUN_RANK = 11;

    public Card[] cards;
    public Card[] kickers;
    public int kickerCount;
    public int type;
    public int level;

    CardCombo(int type, Card[] cards, Card[] kickers) {
        this.type = type;
        this.cards = cards;
        // An empty kicker array is stored as null, so split's empty leftovers give kickerCount 0.
        this.kickers = kickers != null && kickers.length > 0 ? kickers : null;
        this.kickerCount = this.kickers == null ? 0 : this.kickers.length;
        this.level = type == ROCKET ? 3 : type == BOMB ? 2 : 1;
    }

    /** Main cards plus kickers. */
    public int size() {
        return cards.length + kickerCount;
    }

    public static CardCombo fromVector(Vector cards) {
        if (cards == null) {
            return null;
        }
        Card[] array = new Card[cards.size()];
        cards.copyInto(array);
        return fromCards(array);
    }

    public static CardCombo fromCards(Card[] cards) {
        if (cards == null || cards.length == 0) {
            return null;
        }
        int n = cards.length;
        // Indexed by rank 0..14, so a card ranked above 14 would throw here.
        int[] counts = new int[15];
        for (int i = 0; i < n; i++) {
            if (cards[i] == null) {
                return null;
            }
            counts[cards[i].rank]++;
        }
        Card[] sorted = CardUtil.sort(cards);
        // The two jokers have different ranks, so this pair needs its own check before the
        // one-rank cases.
        if (n == 2 && counts[13] == 1 && counts[14] == 1) {
            return new CardCombo(ROCKET, sorted, null);
        }
        int distinct = 0;
        int four = -1;
        int three = -1;
        for (int r = 0; r < counts.length; r++) {
            if (counts[r] > 0) {
                distinct++;
            }
            if (counts[r] == 4) {
                four = r;
            } else if (counts[r] == 3) {
                three = r;
            }
        }
        if (distinct == 1) {
            // Only four cards share a suited rank, so the default case always holds exactly four
            // cards.
            switch (n) {
            case 1:
                return new CardCombo(SINGLE, sorted, null);
            case 2:
                return new CardCombo(PAIR, sorted, null);
            case 3:
                return new CardCombo(TRIPLE, sorted, null);
            default:
                return new CardCombo(BOMB, sorted, null);
            }
        }
        // isRun only checks len ranks upward from the lowest rank present. With n == each * len, a
        // match means no cards lie outside the run. Example: 3,4,5,6,7 fill ranks 0..4 once each.
        if (n >= 5 && isRun(counts, 1, n)) {
            return new CardCombo(STRAIGHT, sorted, null);
        }
        // Example: 334455 gives n = 6 and runs ranks 0..2 with two cards each.
        if (n >= 6 && n % 2 == 0 && isRun(counts, 2, n / 2)) {
            return new CardCombo(PAIRS_RUN, sorted, null);
        }
        if (n >= 6 && n % 3 == 0 && isRun(counts, 3, n / 3)) {
            return new CardCombo(PLANE, sorted, null);
        }
        // Four of a kind was already caught as a bomb, so a triple here has exactly one other
        // card.
        if (n == 4 && three >= 0) {
            return split(TRIPLE_SINGLE, sorted, three, 3);
        }
        // distinct == 2 means the two cards outside the triple share a rank, so they form a pair.
        if (n == 5 && three >= 0 && distinct == 2) {
            return split(TRIPLE_PAIR, sorted, three, 3);
        }
        CardCombo plane = null;
        // Single kickers are tried first. A size such as 20, divisible by both 4 and 5, becomes a
        // plane with single kickers when one fits.
        if (n >= 8 && n % 4 == 0) {
            plane = plane(sorted, counts, n / 4, false);
        }
        if (plane == null && n >= 10 && n % 5 == 0) {
            plane = plane(sorted, counts, n / 5, true);
        }
        if (plane != null) {
            return plane;
        }
        // The two kickers can be any two cards, including a pair.
        if (n == 6 && four >= 0) {
            return split(FOUR_TWO, sorted, four, 4);
        }
        // Example: 3333 5566 has count 4 at rank 0, and the rest (2, 2) is even, so 3333 is the
        // main.
        if (n == 8) {
            // Four with two pairs; with two sets of four the higher one is the main.
            for (int r = 12; r >= 0; r--) {
                if (counts[r] == 4) {
                    counts[r] = 0;
                    boolean even = allEven(counts);
                    counts[r] = 4;
                    if (even) {
                        return split(FOUR_TWO, sorted, r, 4);
                    }
                }
            }
        }
        return null;
    }

    /** True when the cards are exactly len consecutive ranks of `each` cards, none above the ace. */
    private static boolean isRun(int[] counts, int each, int len) {
        int low = 0;
        // Stops at the first rank present; the input always holds at least one card.
        while (counts[low] == 0) {
            low++;
        }
        if (low + len - 1 > MAX_RUN_RANK) {
            return false;
        }
        for (int r = low; r < low + len; r++) {
            if (counts[r] != each) {
                return false;
            }
        }
        return true;
    }

    private static boolean allEven(int[] counts) {
        for (int r = 0; r < counts.length; r++) {
            if ((counts[r] & 1) != 0) {
                return false;
            }
        }
        return true;
    }

    /** A plane of k triples with k single or k pair kickers; the highest run that fits wins. */
    private static CardCombo plane(Card[] sorted, int[] counts, int k, boolean pairs) {
        // Runs are tried from the ace down, so the highest fitting run is chosen. counts >= 3 lets
        // a rank of four give a triple and leave one card as a kicker.
        for (int top = MAX_RUN_RANK; top - k + 1 >= 0; top--) {
            int[] need = new int[15];
            boolean ok = true;
            for (int r = top - k + 1; r <= top && ok; r++) {
                ok = counts[r] >= 3;
                need[r] = 3;
            }
            // For single kickers nothing more is checked: n = 4k leaves exactly k cards outside
            // the k triples.
            if (ok && pairs) {
                int[] rest = new int[15];
                for (int r = 0; r < rest.length; r++) {
                    rest[r] = counts[r] - need[r];
                }
                // Leftovers must split into pairs. Example: 333444 5566 leaves counts 2 and 2, so
                // it passes. A leftover rank of four counts as two pairs.
                ok = allEven(rest);
            }
            if (ok) {
                return split(PLANE, sorted, need);
            }
        }
        return null;
    }

    private static CardCombo split(int type, Card[] sorted, int rank, int count) {
        int[] need = new int[15];
        need[rank] = count;
        return split(type, sorted, need);
    }

    /** Takes need[rank] cards of each rank as the main cards; the rest become kickers. */
    private static CardCombo split(int type, Card[] sorted, int[] need) {
        Vector main = new Vector();
        Vector rest = new Vector();
        int[] left = new int[need.length];
        System.arraycopy(need, 0, left, 0, need.length);
        // sorted is strongest first, so each rank gives up its strongest cards to the main. Both
        // parts keep strongest-first order, so cards[0] is the highest main card.
        for (int i = 0; i < sorted.length; i++) {
            Card card = sorted[i];
            if (left[card.rank] > 0) {
                left[card.rank]--;
                main.addElement(card);
            } else {
                rest.addElement(card);
            }
        }
        Card[] mainCards = new Card[main.size()];
        main.copyInto(mainCards);
        Card[] kickers = new Card[rest.size()];
        rest.copyInto(kickers);
        return new CardCombo(type, mainCards, kickers);
    }
}
