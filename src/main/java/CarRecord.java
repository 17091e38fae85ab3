/**
 * Holds one track's settings and its best results. The score methods add a tenth of each result to
 * RaceCanvas.points, and the submit methods report whether a value beats the stored best, storing
 * it only when asked.
 */
public class CarRecord
{
	public int id;
	public String name;
	public int difficulty;
	public int stage;
	public int multiplier;
	public byte[] data;

	public long bestTime = 0;
	public String bestName = "";

	public String bestScoreName = "";
	public long bestScore = bestTime;
	public long timeLimit = 35000;

	public int bestPoints;
	public int bestTier;
	public int threshold;
	// 0 race, 1 reverse, 2 cones, 3 challenge
	public int mode;
	public static final short[] bonusThresholds = {5000, 2500, 500, 0};
	public int tierCount = bonusThresholds.length;
	public boolean newRecord = false;

	public CarRecord(int id, String name, int difficulty, int stage, int multiplier, byte[] data)
	{
		this.id = id;
		this.name = name;
		this.difficulty = difficulty;
		this.stage = stage;
		this.multiplier = multiplier;
		this.data = data;
		// The 35000 limit is scaled by the multiplier, so 2 gives 70000.
		timeLimit *= multiplier;
	}
	
	public int computeTimeScore(int seconds, long stepCount, int maxBonus)
	{
		// 4 seconds with a bonus of 100 gives 3100 points and adds 310 to the total.
		int points = Math.max(0, (10 - seconds) * 500 + maxBonus);
		if (points > bestPoints)
			bestPoints = points;
		RaceCanvas.points += Math.max(0, points / 10);
		return points;
	}
	
	public int computeTierScore(int randBonus, int maxBonus)
	{
		// maxBonus indexes bonusThresholds and must be 0..3; tier 3 never becomes the best.
		int points = bonusThresholds[maxBonus] + randBonus;
		if (points > bestPoints)
			if(maxBonus < 3)
			{
				bestPoints = points;
				bestTier = maxBonus;
			}
		RaceCanvas.points += Math.max(0, points / 10);
		return points;
	}
	
	public boolean reachedThreshold(int score)
	{
		if (score >= threshold)
			return true;
		return false;
	}
	
	public boolean submitScore(long score, boolean b, String nameOfWinner)
	{
		// Returns true whenever the score is lower, but stores it only when b is set.
		if (score < bestScore)
		{
			if (b)
			{
				bestScoreName = nameOfWinner;
				bestScore = score;
			}
			return true;
		}
		return false;
	}
	
	public boolean submitTime(long time, boolean b, String nameOfWinner)
	{
		if (time < bestTime)
		{
			if (b)
			{
				bestName = nameOfWinner;
				bestTime = time;
			}
			return true;
		}
		return false;
	}
}
