/*
 * Shows the splits of a ResultInfo in a list, with one row view per split, reused when the list
 * offers one. reload() copies the splits and tells the list to redraw, and getView formats each
 * split's distance, race time and pace.
 */
package dk.jaldedex.raceconnect;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * One row a split: its distance in km, its race time and the average pace up to it.
 */
public class ResultListAdapter extends BaseAdapter {
    private final LayoutInflater mInflater;
    private List<ResultTime> mSplits = new ArrayList<ResultTime>();

    public ResultListAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    public void reload(ResultInfo resultInfo) {
        // Because the list is copied, later changes to the ResultInfo's list do not reach the
        // adapter until the next reload.
        mSplits = new ArrayList<ResultTime>(resultInfo.getSplits());
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mSplits.size();
    }

    @Override
    public ResultTime getItem(int position) {
        return mSplits.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = (convertView != null) ? convertView : mInflater.inflate(R.layout.result_row, parent, false);
        ResultTime split = getItem(position);
        // Pace is in seconds per km, so 1500 s over 5000 m gives 300. A split with no distance
        // shows 0 instead of dividing by zero.
        double pace = (split.getDistanceLength() > 0) ? split.getTimeRace() * 1000.0 / split.getDistanceLength() : 0;
        ((TextView) row.findViewById(R.id.distance_label)).setText(String.format(Locale.US, "%.2f km", split.getDistanceLength() / 1000F));
        ((TextView) row.findViewById(R.id.time_label)).setText(ResultInfo.timeName(split.getTimeRace()));
        ((TextView) row.findViewById(R.id.pace_label)).setText(ResultInfo.paceName(pace) + " /km");
        return row;
    }
}
