/*
 * Modal bottom sheet with a title, details text, an image and two buttons. Each button reports the
 * sheet's request code to the listener and then dismisses the sheet. Every setter stores its value
 * in a field and also writes it to the view if one exists. onCreateView applies the stored values,
 * so setters work whether they are called before or after the sheet is shown. A sheet created
 * without a listener dismisses itself in onCreate.
 */
package dk.jaldedex.raceconnect;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;

public class OnboardBottomSheetDialog extends BottomSheetDialogFragment {

	private BottomSheetListener mListener;
	private TextView mTitleView;
	private TextView mDetailsView;
	private ImageView mImageView;
	private Button mOkButton;
	private Button mCancelButton;
	private String mTitle = "";
	private String mDetails = "";
	private String mOkButtonTitle = "";
	private String mCancelButtonTitle = "";
	private int mImageRes = 0;
	private Drawable mButtonBackground = null;
	/**
	 * Passed back unchanged to the listener so one listener can tell several sheets apart.
	 */
	private int mRequestCode = 0;

	public OnboardBottomSheetDialog(BottomSheetListener listener, int requestCode) {
		mListener = listener;
		mRequestCode = requestCode;
	}

	/**
	 * The system uses this when it recreates a showing sheet, after a rotation or a restore. Such
	 * a sheet has lost its listener and texts, so it closes; StatusFragment shows the onboarding
	 * again while it is still needed.
	 */
	public OnboardBottomSheetDialog() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without a listener the buttons would have no one to report to, so the sheet closes
		// straight away.
		if (mListener == null) {
			dismiss();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.onboard_sheet_modal, container, false);

		mTitleView = view.findViewById(R.id.sheet_title);
		mDetailsView = view.findViewById(R.id.sheet_details);
		mImageView = view.findViewById(R.id.sheet_image);

		mOkButton = view.findViewById(R.id.ok_button);
		mOkButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.onBottomSheetOkButtonClicked(mRequestCode);
				dismiss();
			}
		});

		mCancelButton = view.findViewById(R.id.cancel_button);
		mCancelButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.onBottomSheetCancelButtonClicked(mRequestCode);
				dismiss();
			}
		});

		// Applies values set before the view existed. Later setter calls update the views
		// directly.
		if (mTitleView != null) {
			mTitleView.setText(mTitle);
		}
		if (mDetailsView != null) {
			mDetailsView.setText(mDetails);
		}

		if (mOkButton != null) {
			mOkButton.setText(mOkButtonTitle);
			// The background is replaced only when one was supplied; otherwise the layout's own
			// button background stays.
			if (mButtonBackground != null) {
				mOkButton.setBackground(mButtonBackground);
			}
		}
		if (mCancelButton != null) {
			mCancelButton.setText(mCancelButtonTitle);
		}
		if (mImageView != null) {
			mImageView.setImageResource(mImageRes);
		}

		return view;
	}

	public void setTitle(String title) {
		mTitle = title;
		if (mTitleView != null) {
			mTitleView.setText(mTitle);
		}
	}

	public void setDetails(String details) {
		mDetails = details;
		if (mDetailsView != null) {
			mDetailsView.setText(mDetails);
		}
	}

	public void setOkButtonTitle(String okButtonTitle) {
		mOkButtonTitle = okButtonTitle;
		if (mOkButton != null) {
			mOkButton.setText(mOkButtonTitle);
		}
	}

	public void setCancelButtonTitle(String cancelButtonTitle) {
		mCancelButtonTitle = cancelButtonTitle;
		if (mCancelButton != null) {
			mCancelButton.setText(mCancelButtonTitle);
		}
	}

	public void setImageRes(int imageRes) {
		mImageRes = imageRes;
		if (mImageView != null) {
			mImageView.setImageResource(mImageRes);
		}
	}

	/**
	 * Only the OK button takes this drawable; the cancel button keeps its look.
	 */
	public void setButtonBack(Drawable drawable) {
		mButtonBackground = drawable;
		if (mOkButton != null) {
			mOkButton.setBackground(mButtonBackground);
		}
	}

	/**
	 * Implemented by the code that shows the sheet. Each method receives the request code given to
	 * the constructor.
	 */
	public interface BottomSheetListener {
		void onBottomSheetOkButtonClicked(int requestCode);
		void onBottomSheetCancelButtonClicked(int requestCode);
	}
}
