package unnamed;

import java.util.Random;
import java.util.Vector;

/**
 * Static card helpers: the deck and the deal, sorting, array arithmetic by card id, the beat rule,
 * the reply search and the hand split used by the computer players, plus the shared random
 * source and logging.
 */
public final class CardUtil {
    private static final Random RANDOM = new Random();

    private CardUtil() {
    }

    // ---------------------------------------------------------------- deck and arrays

    public static Card[] newDeck() {
        Card[] deck = new Card[54];
        for (int i = 0; i < deck.length; i++) {
            deck[i] = new Card(i);
        }
        return deck;
    }

    /** Three sorted hands of 17 and, last, the 3 bottom cards (also sorted). */
    public static Card[][] deal(Card[] deck) {
        Card[] cards = new Card[deck.length];
        System.arraycopy(deck, 0, cards, 0, deck.length);
        for (int i = cards.length - 1; i > 0; i--) {
            int j = random(0, i);
            Card t = cards[i];
            cards[i] = cards[j];
            cards[j] = t;
        }
        Card[][] deals = new Card[4][];
        for (int seat = 0; seat < 4; seat++) {
            int size = seat < 3 ? 17 : cards.length - 51;
            Card[] part = new Card[size];
            System.arraycopy(cards, seat * 17, part, 0, size);
            deals[seat] = sort(part);
        }
        return deals;
    }

    /** A new array of the same cards, strongest first (rank descending, then id descending). */
    public static Card[] sort(Card[] cards) {
        if (cards == null) {
            return new Card[0];
        }
        Card[] sorted = new Card[cards.length];
        for (int i = 0; i < cards.length; i++) {
            Card card = cards[i];
            int j = i;
            while (j > 0 && stronger(card, sorted[j - 1])) {
                sorted[j] = sorted[j - 1];
                j--;
            }
            sorted[j] = card;
        }
        return sorted;
    }

    /** A new array of the same cards, weakest first. */
    public static Card[] sortReversed(Card[] cards) {
        Card[] sorted = sort(cards);
        Card[] reversed = new Card[sorted.length];
        for (int i = 0; i < sorted.length; i++) {
            reversed[i] = sorted[sorted.length - 1 - i];
        }
        return reversed;
    }

    private static boolean stronger(Card a, Card b) {
        return a.rank > b.rank || (a.rank == b.rank && a.id > b.id);
    }

    public static Card[] copy(Card[] cards) {
        if (cards == null) {
            return new Card[0];
        }
        Card[] copies = new Card[cards.length];
        for (int i = 0; i < cards.length; i++) {
            copies[i] = cards[i].copy();
        }
        return copies;
    }

    public static Card findRank(int rank, Card[] cards) {
        if (cards != null) {
            for (int i = 0; i < cards.length; i++) {
                if (cards[i].rank == rank) {
                    return cards[i];
                }
            }
        }
        return null;
    }

    /** n cards of every rank holding at least n, highest rank first; null when there is none. */
    public static Card[][] findSets(int n, Card[] cards) {
        Card[][] byRank = byRank(cards);
        Vector sets = new Vector();
        for (int r = byRank.length - 1; r >= 0; r--) {
            if (n > 0 && byRank[r].length >= n) {
                sets.addElement(take(byRank[r], n));
            }
        }
        return toArrays(sets);
    }

    /** A new array without the given cards, matched by id; each given card removes one match. */
    public static Card[] removeCards(Card[] hand, Card[] cards) {
        if (hand == null) {
            return new Card[0];
        }
        boolean[] removed = new boolean[hand.length];
        int count = hand.length;
        if (cards != null) {
            for (int i = 0; i < cards.length; i++) {
                for (int j = 0; j < hand.length; j++) {
                    if (!removed[j] && hand[j].id == cards[i].id) {
                        removed[j] = true;
                        count--;
                        break;
                    }
                }
            }
        }
        Card[] rest = new Card[count];
        for (int j = 0, k = 0; j < hand.length; j++) {
            if (!removed[j]) {
                rest[k++] = hand[j];
            }
        }
        return rest;
    }

    /** A new array holding a then b; null arrays count as empty. */
    public static Card[] addCards(Card[] a, Card[] b) {
        int na = a == null ? 0 : a.length;
        int nb = b == null ? 0 : b.length;
        Card[] all = new Card[na + nb];
        if (na > 0) {
            System.arraycopy(a, 0, all, 0, na);
        }
        if (nb > 0) {
            System.arraycopy(b, 0, all, na, nb);
        }
        return all;
    }

    /** The cards, in the given order, of the first rank met that appears two or more times. */
    public static Card[] pickCombo(Card[] cards) {
        if (cards == null) {
            return null;
        }
        for (int i = 0; i < cards.length; i++) {
            Vector same = new Vector();
            for (int j = i; j < cards.length; j++) {
                if (cards[j].rank == cards[i].rank) {
                    same.addElement(cards[j]);
                }
            }
            if (same.size() >= 2) {
                Card[] picked = new Card[same.size()];
                same.copyInto(picked);
                return picked;
            }
        }
        return null;
    }

    // ---------------------------------------------------------------- rules

    /**
     * The rocket beats everything; a bomb beats any non-bomb and a lower bomb; otherwise only the
     * same type with the same number of cards and a higher main rank beats.
     */
    public static boolean beats(CardCombo a, CardCombo b) {
        if (a == null) {
            return false;
        }
        if (b == null) {
            return true;
        }
        if (a.type == CardCombo.ROCKET || b.type == CardCombo.ROCKET) {
            return a.type == CardCombo.ROCKET && b.type != CardCombo.ROCKET;
        }
        if (a.type == CardCombo.BOMB && b.type != CardCombo.BOMB) {
            return true;
        }
        return a.type == b.type && a.size() == b.size() && a.cards[0].rank > b.cards[0].rank;
    }

    /**
     * Every combo of the hand that beats last, one per possible main: the rocket, then bombs
     * highest first, then same-type replies highest first. Null when nothing beats or last is
     * null. The combos hold the hand's own Card objects.
     */
    public static CardCombo[] findBeating(Card[] hand, CardCombo last) {
        if (hand == null || last == null || last.type == CardCombo.ROCKET) {
            return null;
        }
        Card[][] byRank = byRank(hand);
        Vector options = new Vector();
        if (byRank[13].length == 1 && byRank[14].length == 1) {
            options.addElement(new CardCombo(CardCombo.ROCKET, new Card[] {byRank[14][0], byRank[13][0]}, null));
        }
        int minBomb = last.type == CardCombo.BOMB ? last.cards[0].rank + 1 : 0;
        for (int r = 12; r >= minBomb; r--) {
            if (byRank[r].length == 4) {
                options.addElement(new CardCombo(CardCombo.BOMB, byRank[r], null));
            }
        }
        if (last.type != CardCombo.BOMB) {
            addSameType(options, byRank, last);
        }
        if (options.size() == 0) {
            return null;
        }
        CardCombo[] result = new CardCombo[options.size()];
        options.copyInto(result);
        return result;
    }

    private static void addSameType(Vector options, Card[][] byRank, CardCombo last) {
        int type = last.type;
        int low = last.cards[0].rank + 1;
        // width = ranks in the main, each = cards per rank in the main
        int width = 1;
        int each;
        switch (type) {
        case CardCombo.SINGLE:
            each = 1;
            break;
        case CardCombo.PAIR:
            each = 2;
            break;
        case CardCombo.STRAIGHT:
            each = 1;
            width = last.cards.length;
            break;
        case CardCombo.PAIRS_RUN:
            each = 2;
            width = last.cards.length / 2;
            break;
        case CardCombo.PLANE:
            each = 3;
            width = last.cards.length / 3;
            break;
        case CardCombo.FOUR_TWO:
            each = 4;
            break;
        default:
            each = 3;
        }
        // Kickers: one single (type 6), one pair (type 7), one single or one pair per triple
        // (plane), two singles or two pairs (four with two).
        int kickerCount = last.kickerCount;
        int groupsOfKickers = type == CardCombo.FOUR_TWO ? 2 : width;
        boolean pairKickers = kickerCount > 0 && kickerCount == 2 * groupsOfKickers;
        int kickerUnits = pairKickers ? kickerCount / 2 : kickerCount;
        int maxTop = width > 1 ? CardCombo.MAX_RUN_RANK : 14;
        for (int top = maxTop; top >= low && top >= width - 1; top--) {
            boolean fits = true;
            boolean[] used = new boolean[15];
            for (int r = top - width + 1; r <= top && fits; r++) {
                fits = byRank[r].length >= each;
                used[r] = true;
            }
            if (!fits) {
                continue;
            }
            Card[] main = new Card[width * each];
            for (int r = top, k = 0; r > top - width; r--) {
                for (int i = 0; i < each; i++) {
                    main[k++] = byRank[r][i];
                }
            }
            Card[] kickers = null;
            if (kickerUnits > 0) {
                kickers = pickKickers(byRank, used, kickerUnits, pairKickers);
                if (kickers == null) {
                    continue;
                }
            }
            options.addElement(new CardCombo(type, main, kickers));
        }
    }

    /**
     * units single cards or units real pairs (one per rank) from ranks not used by the main,
     * lowest first, taking ranks from smaller sets before bigger ones (the two jokers count as a
     * set of two). Null when the spare cards are not enough.
     */
    private static Card[] pickKickers(Card[][] byRank, boolean[] used, int units, boolean pairs) {
        int needed = pairs ? units * 2 : units;
        Card[] picked = new Card[needed];
        int k = 0;
        boolean rocket = byRank[13].length == 1 && byRank[14].length == 1;
        for (int size = pairs ? 2 : 1; size <= 4 && k < needed; size++) {
            for (int r = 0; r < 15 && k < needed; r++) {
                int setSize = r >= 13 && rocket ? 2 : byRank[r].length;
                if (used[r] || setSize != size) {
                    continue;
                }
                int take = pairs ? 2 : byRank[r].length;
                if (pairs && r >= 13) {
                    continue;
                }
                // lowest cards of the rank first (byRank lists strongest first)
                for (int i = byRank[r].length - 1; i >= byRank[r].length - take && k < needed; i--) {
                    picked[k++] = byRank[r][i];
                }
            }
        }
        if (k < needed) {
            return null;
        }
        return sort(picked);
    }

    // ---------------------------------------------------------------- computer lead planning

    /**
     * Splits the hand into 8 groups (each a Vector of Card[], every entry a legal combo, every
     * card in exactly one entry): 0 planes, 1 straights, 2 bare triples, 3 pairs runs, 4 pairs,
     * 5 singles, 6 bombs and the rocket, 7 triples with one kicker.
     */
    public static Vector[] groupByType(Card[] hand) {
        Vector[] groups = new Vector[8];
        for (int i = 0; i < groups.length; i++) {
            groups[i] = new Vector();
        }
        Card[][] byRank = byRank(hand);
        int[] left = new int[15];
        for (int r = 0; r < 15; r++) {
            left[r] = byRank[r].length;
        }
        if (left[13] == 1 && left[14] == 1) {
            groups[6].addElement(new Card[] {byRank[14][0], byRank[13][0]});
            left[13] = 0;
            left[14] = 0;
        }
        for (int r = 12; r >= 0; r--) {
            if (left[r] == 4) {
                groups[6].addElement(takeLeft(byRank, left, r, 4));
            }
        }
        // planes: runs of two or more triples
        for (int r = 0; r <= CardCombo.MAX_RUN_RANK; r++) {
            int end = r;
            while (end <= CardCombo.MAX_RUN_RANK && left[end] == 3) {
                end++;
            }
            if (end - r >= 2) {
                groups[0].addElement(takeRun(byRank, left, r, end - 1, 3));
            }
            r = Math.max(r, end - 1);
        }
        // straights: the lowest run of five or more, trimmed at the ends to keep pairs and triples
        while (true) {
            int start = -1;
            int end = -1;
            for (int r = 0; r <= CardCombo.MAX_RUN_RANK && start < 0; r++) {
                int e = r;
                while (e <= CardCombo.MAX_RUN_RANK && left[e] > 0) {
                    e++;
                }
                if (e - r >= 5) {
                    start = r;
                    end = e - 1;
                }
                r = Math.max(r, e - 1);
            }
            if (start < 0) {
                break;
            }
            while (end - start >= 5 && left[end] >= 2) {
                end--;
            }
            while (end - start >= 5 && left[start] >= 2) {
                start++;
            }
            groups[1].addElement(takeRun(byRank, left, start, end, 1));
        }
        // pairs runs: three or more consecutive pairs
        for (int r = 0; r <= CardCombo.MAX_RUN_RANK; r++) {
            int end = r;
            while (end <= CardCombo.MAX_RUN_RANK && left[end] == 2) {
                end++;
            }
            if (end - r >= 3) {
                groups[3].addElement(takeRun(byRank, left, r, end - 1, 2));
            }
            r = Math.max(r, end - 1);
        }
        Vector triples = new Vector();
        for (int r = 0; r < 15; r++) {
            if (left[r] == 3) {
                triples.addElement(takeLeft(byRank, left, r, 3));
            } else if (left[r] == 2) {
                groups[4].addElement(takeLeft(byRank, left, r, 2));
            } else if (left[r] == 1) {
                groups[5].addElement(takeLeft(byRank, left, r, 1));
            }
        }
        // Each triple, lowest first, takes the lowest spare single, else the lowest spare pair;
        // a 2 or a joker is never spent as a kicker.
        for (int i = 0; i < triples.size(); i++) {
            Card[] triple = (Card[]) triples.elementAt(i);
            Card[] kicker = null;
            if (groups[5].size() > 0 && ((Card[]) groups[5].elementAt(0))[0].rank < 12) {
                kicker = (Card[]) groups[5].elementAt(0);
                groups[5].removeElementAt(0);
            } else if (groups[4].size() > 0 && ((Card[]) groups[4].elementAt(0))[0].rank < 12) {
                kicker = (Card[]) groups[4].elementAt(0);
                groups[4].removeElementAt(0);
            }
            if (kicker == null) {
                groups[2].addElement(triple);
            } else {
                groups[7].addElement(addCards(triple, kicker));
            }
        }
        return groups;
    }

    /** A new array of the entries, strongest first by each entry's highest card. */
    public static Card[][] sortGroups(Card[][] groups) {
        if (groups == null) {
            return new Card[0][];
        }
        Card[][] sorted = new Card[groups.length][];
        for (int i = 0; i < groups.length; i++) {
            Card[] entry = groups[i];
            int j = i;
            while (j > 0 && stronger(highest(entry), highest(sorted[j - 1]))) {
                sorted[j] = sorted[j - 1];
                j--;
            }
            sorted[j] = entry;
        }
        return sorted;
    }

    private static Card highest(Card[] cards) {
        Card best = cards[0];
        for (int i = 1; i < cards.length; i++) {
            if (stronger(cards[i], best)) {
                best = cards[i];
            }
        }
        return best;
    }

    // ---------------------------------------------------------------- helpers

    /** The cards bucketed by rank (15 arrays, never null), each bucket strongest first. */
    private static Card[][] byRank(Card[] cards) {
        Card[] sorted = sort(cards);
        int[] counts = new int[15];
        for (int i = 0; i < sorted.length; i++) {
            counts[sorted[i].rank]++;
        }
        Card[][] byRank = new Card[15][];
        for (int r = 0; r < 15; r++) {
            byRank[r] = new Card[counts[r]];
            counts[r] = 0;
        }
        for (int i = 0; i < sorted.length; i++) {
            int r = sorted[i].rank;
            byRank[r][counts[r]++] = sorted[i];
        }
        return byRank;
    }

    private static Card[] take(Card[] cards, int n) {
        Card[] part = new Card[n];
        System.arraycopy(cards, 0, part, 0, n);
        return part;
    }

    /** Takes n of the cards still left in rank r (strongest first) and marks them used. */
    private static Card[] takeLeft(Card[][] byRank, int[] left, int r, int n) {
        Card[] part = new Card[n];
        System.arraycopy(byRank[r], byRank[r].length - left[r], part, 0, n);
        left[r] -= n;
        return part;
    }

    /** Takes each cards of every rank from high down to low, strongest first. */
    private static Card[] takeRun(Card[][] byRank, int[] left, int low, int high, int each) {
        Card[] run = new Card[(high - low + 1) * each];
        for (int r = high, k = 0; r >= low; r--) {
            Card[] part = takeLeft(byRank, left, r, each);
            System.arraycopy(part, 0, run, k, each);
            k += each;
        }
        return run;
    }

    private static Card[][] toArrays(Vector v) {
        if (v.size() == 0) {
            return null;
        }
        Card[][] arrays = new Card[v.size()][];
        v.copyInto(arrays);
        return arrays;
    }

    // ---------------------------------------------------------------- random and logging

    /** A random int from min to max, both inclusive. */
    public static int random(int min, int max) {
        if (max <= min) {
            return min;
        }
        return min + RANDOM.nextInt(max - min + 1);
    }

    public static void log(String message) {
        System.out.println(message);
    }

    public static void logAt(int level, String message) {
        System.out.println(new StringBuffer().append('[').append(level).append("] ").append(message).toString());
    }
}
