/**
 * One place of the highscore table: the name the player entered and the score.
 */
public class Highscore {
    
    public String name;
    /**
     * HighscoreTable writes this with writeShort, so scores above 32767 cannot be stored.
     */
    public short score;
    
    public Highscore(String name, short score) {
        this.name = name;
        this.score = score;
    }
}
