/*
 * Holds one race result, made of a netto time, a finish time and a list of splits, and derives the
 * final time, distance, pace and speed from them for display. Times are whole ticks that the
 * formatters treat as seconds.
 */
package dk.jaldedex.raceconnect;

import java.util.ArrayList;
import java.util.List;

public class ResultInfo {

    private int nettoTicks;
    private int finishTicks;
    private List<ResultTime> splits;

    public ResultInfo() {
        nettoTicks = 0;
        finishTicks = 0;
        splits = new ArrayList<ResultTime>();
    }


    public void setNettoTicks(int nettoTicks) {
        this.nettoTicks = nettoTicks;
    }

    public void setFinishTicks(int finishTicks) {
        this.finishTicks = finishTicks;
    }

    public static String timeName(long timeInSeconds) {
        if (timeInSeconds < 3600) {
            return String.format("%d:%02d", timeInSeconds / 60, timeInSeconds % 60);
        } else {
            return String.format("%d:%02d:%02d", timeInSeconds / 3600, (timeInSeconds % 3600) / 60, timeInSeconds % 60);
        }
    }

    public int getLastTimeRaceTicks() {
        // Prefers a positive netto time, then a positive finish time, then the last split's race
        // time; e.g. netto 0 and finish 3600 give 3600.
        return (nettoTicks > 0) ? nettoTicks : (finishTicks > 0) ? finishTicks : (splits.size() > 0) ? getLastSplit().getTimeRace() : 0;
    }

    public String getLastTimeRaceName() {
        return timeName(getLastTimeRaceTicks());
    }

    public static String paceName(double pace) {
        // The cast drops fractional seconds, so 299.9 shows as 4:59.
        int paceSeconds = (int)(pace);
        return String.format("%d:%02d", paceSeconds / 60, paceSeconds % 60);
    }

    public static String speedName(double pace) {
        // A pace of 360 gives 3600 / 360 = 10.00; a zero or negative pace shows 0.00.
        double speed = (pace > 0) ? 3600 / pace : 0;
        return String.format("%.2f", speed);
    }

    public int getLastRacePace() {
        int distance = getLastDistance();
        // Integer division: 3600 ticks over 10000 gives 3600000 / 10000 = 360, which
        // getLastPaceName shows as 6:00.
        return (int)((distance > 0) ? (getLastTimeRaceTicks() * 1000) / distance : 0);
    }

    public String getLastPaceName() {
        return timeName(getLastRacePace());
    }

    public String getLastSpeedName() {
        return speedName(getLastRacePace());
    }



    public int getLastDistance() {
        return (splits.size() > 0) ? getLastSplit().getDistanceLength() : 0;
    }

    public String getLastDistanceName() {
        int distanceTicks = getLastDistance();
        // These two lengths show three decimals, e.g. 21097 as 21.097; others show two, e.g. 10000
        // as 10.00.
        switch (distanceTicks) {
            case 21097:
            case 42195:
                return String.format("%.3f", distanceTicks / 1000F);
            default:
                return String.format("%.2f", distanceTicks / 1000F);
        }
    }


    public void addSplit(ResultTime split) {
        if (split != null) {
            splits.add(split);
        }
    }

    /**
     * Returns the list itself, so a caller's changes alter this result.
     */
    public List<ResultTime> getSplits() {
        return splits;
    }

    public ResultTime getLastSplit() {
        return (splits.size() > 0) ? splits.get(splits.size() - 1) : null;
    }

}
