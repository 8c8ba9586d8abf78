package unnamed;

/**
 * A prop of the table's shop: how many the user holds, its price, and whether it is in effect.
 */
public final class Prop {

    public final int id;
    public final String name;
    public int count;
    public int price;
    public String note;
    public String description;
    public boolean active;

    public Prop(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /** Switching a prop on uses one of those held. */
    public final void setActive(boolean on) {
        if (on && !active && count > 0) {
            count--;
        }
        active = on;
    }

    /** One more use held, as a challenge reward. */
    public final void grantUse() {
        count++;
    }
}
