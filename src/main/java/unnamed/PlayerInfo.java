package unnamed;

/**
 * One character of the game: its lines from config_player.str, talk.str and specialtalk.str, and
 * the record that Share saves (activation, money, wins and losses as landlord and as farmer).
 */
public final class PlayerInfo {

    public final int id;
    public final String name;
    /** The character's face archive under /game/. */
    public final String faceFile;
    public String rivalName;
    public boolean activated;
    public String description;
    public String[] talks;
    public String[] specialTalks;
    public int money;
    public int landlordWins;
    public int landlordLosses;
    public int farmerWins;
    public int farmerLosses;

    public PlayerInfo(int id, String name) {
        this.id = id;
        this.name = name;
        this.faceFile = new StringBuffer("face").append(id).append(".ant").toString();
    }

    /** False, spending nothing, when the money is short. */
    public final boolean spend(int amount) {
        if (money < amount) {
            return false;
        }
        money -= amount;
        return true;
    }

    public final void addMoney(int amount) {
        money += amount;
    }

    public final void addLandlordWin() {
        landlordWins++;
    }

    public final void addLandlordLoss() {
        landlordLosses++;
    }

    public final void addFarmerWin() {
        farmerWins++;
    }

    public final void addFarmerLoss() {
        farmerLosses++;
    }
}
