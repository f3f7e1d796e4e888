package dk.jaldedex.raceconnect;

/**
 * One split of a result: the race time in seconds at the split and its distance in metres.
 */
public class ResultTime {
    private final int timeRace;
    private final int distanceLength;

    public ResultTime(int timeRace, int distanceLength) {
        this.timeRace = timeRace;
        this.distanceLength = distanceLength;
    }

    public int getTimeRace() {
        return timeRace;
    }

    public int getDistanceLength() {
        return distanceLength;
    }
}
