/*
 * Shows one day's notices in a list, first from the copy stored in preferences and then from a
 * fresh web service reply. onCreate reads the day index and shows the host's progress indicator.
 * It then starts the notice board request with this fragment as observer and loads the stored
 * notices into noticeResponse, whose list backs the adapter built in onCreateView. A 200 reply is
 * passed to setNewNotices together with the old stored copy, stored, read back and copied into
 * noticeResponse on the UI thread, while an error just redraws the stored list. On stop, each
 * notice in the current list has its new flag cleared.
 */
package com.zalsano.joburg2c.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalsano.joburg2c.R;
import com.zalsano.joburg2c.model.BaseResponse;
import com.zalsano.joburg2c.model.Notice;
import com.zalsano.joburg2c.model.NoticeResponse;
import com.zalsano.joburg2c.util.PreferencesHelper;
import com.zalsano.joburg2c.webservice.WebServiceController;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Implements the observer so WebServiceController can hand the notice board reply or error back to
 * this fragment.
 */
public class NoticeBoardDayFragment extends Fragment implements WebServiceController.Observer {

	private static final String TAG = "NOTICE_BOARD_DAY_FRAGMENT";

	private int index = 1;

	private MenuView menuView;

	private NoticeResponse noticeResponse;

	private NoticeBoardListAdapter noticeBoardAdapter;

	/**
	 * Set only at the end of onCreate; until then setNewNoticesAsRead does nothing.
	 */
	private boolean noticesRead = false;

	/**
	 * Passes the day index through the arguments bundle, which onCreate reads under the same
	 * "index" key.
	 */
	public static NoticeBoardDayFragment newInstance(int index) {
		NoticeBoardDayFragment noticeBoardDayFragment = new NoticeBoardDayFragment();
		Bundle args = new Bundle();
		args.putInt("index", index);
		noticeBoardDayFragment.setArguments(args);
		return noticeBoardDayFragment;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Falls back to 1 when the fragment was built without arguments.
		index = (getArguments() != null) ? getArguments().getInt("index") : 1;

		// The host activity must be a MenuView; any other activity fails this cast.
		menuView = (MenuView) getActivity();
		menuView.showProgressIndicator();
		WebServiceController.noticeBoard(menuView, this);

		// The stored notices fill the list while the request is pending, and they stay on screen
		// if it fails.
		noticeResponse = PreferencesHelper.getNotices(getActivity(), index);

		noticesRead = true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onCreateView(android.view.LayoutInflater,
	 * android.view.ViewGroup, android.os.Bundle)
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.notice_board_day_view, container, false);
		ListView noticeBoard = (ListView) view.findViewById(R.id.notice_board);
		noticeBoardAdapter = new NoticeBoardListAdapter(menuView);
		noticeBoard.setAdapter(noticeBoardAdapter);
		View noticesEmptyView = view.findViewById(R.id.notices_empty_view);
		noticeBoard.setEmptyView(noticesEmptyView);
		return view;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalsano.joburg2c.webservice.WebServiceController.Observer#handleResponse
	 * (com.zalsano.joburg2c.model.BaseResponse)
	 */
	@Override
	public void handleResponse(BaseResponse response) {
		menuView.hideProgressIndicator();
		// Any other status only hides the progress indicator, leaving the stored list on screen.
		if (response.getStatus() == 200) {
			NoticeResponse newNoticeResponse = (NoticeResponse) response;
			// The old copy must be read before setNotices overwrites it two lines down, because
			// setNewNotices is given both replies.
			NoticeResponse oldNoticeResponse = PreferencesHelper.getNotices(menuView, index);
			PreferencesHelper.setNewNotices(menuView, oldNoticeResponse, newNoticeResponse, index);
			PreferencesHelper.setNotices(menuView, newNoticeResponse.toJson(), index);

			// Reads back what was just stored, so the screen shows the same data that later visits
			// will load.
			final NoticeResponse nr = PreferencesHelper.getNotices(getActivity(), index);

			// The adapter reads noticeResponse's list, so the list changes on the UI thread and
			// the adapter is told at once.
			menuView.runOnUiThread(new Runnable() {
				public void run() {
					noticeResponse.setNotices(nr.getNotices());
					noticeBoardAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.zalsano.joburg2c.webservice.WebServiceController.Observer#handleResponseError
	 * (java.lang.Exception)
	 */
	@Override
	public void handleResponseError(Exception e) {
		menuView.hideProgressIndicator();
		refreshNoticeBoard();
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.support.v4.app.Fragment#onStop()
	 */
	@Override
	public void onStop() {
		super.onStop();
		setNewNoticesAsRead();
	}

	public class NoticeBoardListAdapter extends ArrayAdapter<Notice> {

		public NoticeBoardListAdapter(Context context) {
			// Built over noticeResponse's list, so onCreate must have set noticeResponse before
			// onCreateView runs.
			super(context, R.layout.notice_board_row, noticeResponse.getNotices());
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;

			if (row == null) {
				row = ((Activity) getContext()).getLayoutInflater().inflate(R.layout.notice_board_row, parent, false);
			}

			Notice notice = noticeResponse.getNotices().get(position);

			TextView title = (TextView) row.findViewById(R.id.title);
			TextView dateAndTime = (TextView) row.findViewById(R.id.date_and_time);
			TextView content = (TextView) row.findViewById(R.id.content);

			// Mark new notices in the title.
			String titleText = notice.getTitle();
			// Per-notice flag in preferences, keyed by day index and notice id;
			// setNewNoticesAsRead clears it in onStop.
			if (PreferencesHelper.isNewNotice(menuView, index, notice.getNoticeId()))
				titleText += " " + getString(R.string.notice_new_parenthesis);

			title.setText(titleText);
			dateAndTime.setText(formatDateAndTime(notice.getDate()));
			content.setText(notice.getNotice());

			return row;
		}

		/**
		 * Turns "yyyy-MM-dd HH:mm:ss" into a short label, e.g. "2015-03-07 09:05:00" becomes "7
		 * Mar 15 - 09h05" in an English locale; a string that fails to parse is logged and shown
		 * as "No date".
		 */
		private String formatDateAndTime(String dateAndTime) {
			SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			SimpleDateFormat targetFormat = new SimpleDateFormat("d MMM yy - HH'h'mm");

			Date date = null;

			try {
				date = originalFormat.parse(dateAndTime);
			} catch (ParseException e) {
				Log.e(TAG, "Failed to parse date!" + e);
			}

			return (date != null) ? targetFormat.format(date) : "No date";
		}
	}

	/**
	 * Redraws the list from its current data on the UI thread, used after a failed request.
	 */
	private void refreshNoticeBoard() {
		menuView.runOnUiThread(new Runnable() {
			public void run() {
				noticeBoardAdapter.notifyDataSetChanged();
			}
		});
	}

	/**
	 * Clears the new flag of every notice in the current list, so the "new" mark is dropped once
	 * the user leaves the screen.
	 */
	private void setNewNoticesAsRead() {
		if (noticesRead) {
			for (Notice notice : noticeResponse.getNotices()) {
				PreferencesHelper.setNewNotice(menuView, index, notice.getNoticeId(), false);
			}
		}

	}
}
