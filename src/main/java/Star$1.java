/**
 * One place of the highscore table: the name the player entered and the score.
 */
public class Star$1 {
    
    public String name;
    public short score;
    
    public Star$1(String name, short score) {
        this.name = name;
        this.score = score;
    }
}
