/*
 * Plain record of one player's name, score and time, for score posting.
 */
package media.prod.kvs.scripts.generic.world;

public class PlayerScoreData 
{
	public String name;
	public int score;
	public long time;
}
