/*
 * Shows the results for one race entry, a header view and a list of splits, filled by a loader
 * keyed by the config's event and entry ids. The config arrives as a parcelable argument, so it is
 * restored with the fragment. reload starts a fresh load and opens a progress dialog that the
 * loader callbacks close.
 */
package dk.jaldedex.raceconnect;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

public class ResultFragment extends BaseFragment implements LoaderManager.LoaderCallbacks<ResultInfo> {

    private static String TAG = "ResultFragment";

    private RaceConfig mRaceConfig;
    private ResultViewHolder mResultView = null;
    private ResultListAdapter mAdapter = null;

    public ResultFragment() {
        // Required empty public constructor
    }

    /**
     * Passing the config through the arguments bundle lets the system rebuild the fragment with
     * the same config.
     */
    public static ResultFragment newInstance(RaceConfig rc) {
        ResultFragment fragment = new ResultFragment();

        Bundle args = new Bundle();
        args.putParcelable("arg_race_config", rc);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

            mRaceConfig = getArguments().getParcelable("arg_race_config");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_result, container, false);

        ListView timeListView = view.findViewById(R.id.list);
        timeListView.setEmptyView(view.findViewById(R.id.empty));
        // The adapter and holder must exist before any load finishes, since the loader callbacks
        // use them directly.
        mAdapter = new ResultListAdapter(getBaseActivity());
        timeListView.setAdapter(mAdapter);

        mResultView = new ResultViewHolder(view.findViewById(R.id.view_container));

        mResultView.clear();
        mResultView.update(mRaceConfig);

        return view;
    }

    @Override
    public Loader<ResultInfo> onCreateLoader(int id, Bundle args) {
        // Reads the ids from the config taken in onCreate, so the fragment needs its arguments
        // set.
        return new ResultInfoLoader(getBaseActivity(), mRaceConfig.getEventId(),mRaceConfig.getEntryId());
    }

    @Override
    public void onLoadFinished(Loader<ResultInfo> loader, ResultInfo resultInfo) {
        // A null result leaves the view as it was; the progress dialog closes either way.
        if (resultInfo != null) {
            mResultView.update(resultInfo);
            mAdapter.reload(resultInfo);
        }
        getBaseActivity().dismissProgressDialog(200);
    }

    @Override
    public void onLoaderReset(Loader<ResultInfo> loader) {
        // Clears the header figures; the adapter keeps its rows.
        mResultView.clear();
        getBaseActivity().dismissProgressDialog(200);
    }

    public void reload(){
        // Always uses loader id 0, so each call drops the previous load and starts again with the
        // same arguments.
        getLoaderManager().restartLoader(0,getArguments(), this);
        getBaseActivity().showProgressDialog("Loading Results...");
    }
}
