package unnamed;

/**
 * A title of the challenge mode: whether it was achieved, in which round first, and how often.
 */
public final class Achievement {

    public final String name;
    public boolean achieved;
    public int firstRound;
    public int count;

    public Achievement(String name) {
        this.name = name;
    }

    /** Records one more success in the given round. */
    public final void update(int round) {
        if (!achieved) {
            achieved = true;
            firstRound = round;
        }
        count++;
    }
}
