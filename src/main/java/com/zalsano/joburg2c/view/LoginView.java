/*
 * Drives the login screen, where a user signs in either as a supporter with a single login call,
 * or as a rider by looking up a race number, confirming that rider's date of birth and then
 * logging in with the rider's system id. Web service replies arrive through the Observer fields:
 * riderSearchObserver leads to the verify screen, a choice dialog or an in-use dialog;
 * loginObserver leads to handleLoginSuccess; and noticeBoardObserver stores the fetched notices
 * before opening the menu. The rider field and the signInAsRider flag carry state between these
 * steps, so verify relies on an earlier successful lookup. Screen changes are chained through
 * AnimationListener fields that switch visibility once each animation ends.
 */
package com.zalsano.joburg2c.view;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.zalsano.joburg2c.broadcastreceiver.RaceAlarmBroadcastReceiver;
import com.zalsano.joburg2c.model.BaseResponse;
import com.zalsano.joburg2c.model.Friend;
import com.zalsano.joburg2c.model.FriendResponse;
import com.zalsano.joburg2c.model.NoticeResponse;
import com.zalsano.joburg2c.util.Joberg2cHelper;
import com.zalsano.joburg2c.util.PreferencesHelper;
import com.zalsano.joburg2c.webservice.WebServiceController;
import com.zalsano.joburg2c.webservice.WebServiceController.Observer;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * <code>LoginView</code>
 */
public class LoginView extends BaseView{
	private static final String TAG = "LOGIN_VIEW";
	private static final int END_DAY = 9;
	
	private int currentDay = 0;		               // Day the notices are read and stored under
	private EditText raceNumberEditor;             // Edit text for race number
	private EditText dateOfBirthEditor;            // Edit text for date of birth
	private Button nextButton;                     // Next button (used to lookup race number)
	private LinearLayout verifyLayout;             // Layout for the verify screen
	/**
	 * Set by a single search result or by a pick from the results dialog. Read by validDateOfBirth
	 * and by verify for the system id sent to login. Stays null until a lookup succeeds.
	 */
	private Friend rider = null;
	/**
	 * Set by signInAsRider and signInAsSupporter before any login call, and read later by
	 * handleLoginSuccess to pick which logged-in preference to record.
	 */
	private boolean signInAsRider = true;          // Indicates rider or supporter sign in
	
	
	
	/**
	 * Hides the rider sign-in button once its slide-out ends, so the button does not stay visible
	 * after the animation.
	 */
	private AnimationListener riderButtonListener = new AnimationListener() {

		@Override
		public void onAnimationEnd(Animation animation) {
			Button button = (Button)findViewById(R.id.sign_in_as_rider_button);
			
			button.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			//Don't care
		}

		@Override
		public void onAnimationStart(Animation animation) {
			//Don't care
		}
	};
	
	/**
	 * Attached to the slide-out that signInAsRider starts on the whole button layout. When it
	 * ends, the layout is hidden and the keyboard is raised for the race number field.
	 */
	private AnimationListener supporterButtonListener = new AnimationListener() {

		@Override
		public void onAnimationEnd(Animation animation) {
			RelativeLayout buttonLayout = (RelativeLayout)findViewById(R.id.login_button_layout);
			
			//Hide buttons once animation completes
			buttonLayout.setVisibility(View.INVISIBLE);

			showSoftKeyboard();
		}

		@Override
		public void onAnimationRepeat(Animation animation) {
			//Don't care
		}

		@Override
		public void onAnimationStart(Animation animation) {
			//Don't care	
		}
	};
	
	/**
	 * Used by back when reversing the login animation. The button layout is made visible again at
	 * the end, so it stays on screen after the slide-in completes.
	 */
	private AnimationListener slideInUpListener = new AnimationListener() {
		
		@Override
		public void onAnimationStart(Animation animation) {
			//Don't care
		}
		
		@Override
		public void onAnimationRepeat(Animation animation) {
			//Don't care
		}
		
		@Override
		public void onAnimationEnd(Animation animation) {
			RelativeLayout buttonLayout = (RelativeLayout)findViewById(R.id.login_button_layout);
			
			buttonLayout.setVisibility(View.VISIBLE);
		}
	};
	
	/**
	 * Ends the verify-screen fade-out started by back: the verify layout is removed from layout,
	 * the Next button returns and focus goes back to the race number field so another number can
	 * be entered.
	 */
	private AnimationListener fadeOutListener = new AnimationListener() {
		
		@Override
		public void onAnimationStart(Animation animation) {
			//Don't care
		}
		
		@Override
		public void onAnimationRepeat(Animation animation) {
			//Don't care
		}
		
		@Override
		public void onAnimationEnd(Animation animation) {
			verifyLayout.setVisibility(View.GONE);
			nextButton.setVisibility(View.VISIBLE);
			
			raceNumberEditor.requestFocus();
		}
	};
	
	/**
	 * After the login form fades out in back, it is set INVISIBLE rather than GONE, so it keeps
	 * its space and signInAsRider can fade it in again.
	 */
	private AnimationListener loginFadeOutListener = new AnimationListener() {
		
		@Override
		public void onAnimationStart(Animation animation) {
			//Don't care
		}
		
		@Override
		public void onAnimationRepeat(Animation animation) {
			//Don't care
		}
		
		@Override
		public void onAnimationEnd(Animation animation) {
			RelativeLayout loginLayout = (RelativeLayout)findViewById(R.id.login_layout);
			
			loginLayout.setVisibility(View.INVISIBLE);

		}
	};
	
	/**
	 * Once the verify screen has faded in, the date picker opens at once so the user can enter the
	 * rider's date of birth.
	 */
	private AnimationListener fadeInListener = new AnimationListener() {
		
		@Override
		public void onAnimationStart(Animation animation) {
			//Don't care
		}
		
		@Override
		public void onAnimationRepeat(Animation animation) {
			//Don't care
		}
		
		@Override
		public void onAnimationEnd(Animation animation) {
			openDatePicker();
		}
	};

	
	/**
	 * Receives the race number search. On status 200 it branches on the result count: none gives a
	 * toast, one is taken as the rider, more than one opens a picker dialog.
	 */
	private Observer riderSearchObserver = new Observer() {
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void handleResponse(BaseResponse response) {
			Log.d(TAG, "riderSearchObserver handleResponse");
			
			// The progress indicator is hidden only here on success; failure paths hide it through
			// handleResponseError.
			if(response.getStatus() == 200) {
				hideProgressIndicator();
				FriendResponse friendResponse = (FriendResponse)response;
				
				List<Friend> friends = friendResponse.getData();
				
				if(friends.size() == 0) {
					showToast(R.string.login_invalid_rider_error);
				} else if(friends.size() == 1) {
					rider = friends.get(0);
					
					Log.d(TAG, "Date of birth " + rider.getDateOfBirth());
					
					// A rider already in use leads to the dialog offering an email instead of the
					// verify screen, and the rider field stays set to that result.
					if(rider.inUse()) {
						//Rider is already being tracked by another user show error dialog
						createErrorDialog(rider.getName(), rider.getTeamName(), rider.getRaceNumber());
					} else {
						//Proceed with login sequence
						handleLookupSuccess(rider.getName());
					}
				} else {
					//Let the user pick from the results
					createResultsDialog(friends);
				}
			} else {
				// Any status other than 200 is treated like a transport failure, passing a null
				// exception, so the user sees the same race number error toast.
				handleResponseError(null);
			}
		}

		/**
		 * {@inheritDoc}
		 */
		@Override
		public void handleResponseError(Exception e) {
			Log.d(TAG, "riderSearchObserver handleResponseError");
			hideProgressIndicator();
			showToast(R.string.login_race_number_error);
		}
	};
	
	/**
	 * A 200 keeps the progress indicator up, because handleLoginSuccess goes on to load notices
	 * and that observer hides it. A 401 is reported as a wrong identity and any other status as a
	 * general login error.
	 */
	private Observer loginObserver = new Observer() {
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void handleResponse(BaseResponse response) {
			Log.d(TAG, "loginObserver handleResponse");
			
			if(response.getStatus() == 200) {
				handleLoginSuccess();
			} else if(response.getStatus() == 401) {
				hideProgressIndicator();
				showToast(R.string.login_id_number_error);
			} else {
				handleResponseError(null);
			}
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void handleResponseError(Exception e) {
			Log.d(TAG, "loginObserver handleResponseError");
			hideProgressIndicator();
			showToast(R.string.login_error);
		}
	};
	
	/**
	 * Stores notices only on status 200, then hides the progress indicator and opens the menu
	 * either way, so a failed notice fetch never blocks login.
	 */
	private Observer noticeBoardObserver = new Observer() {
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void handleResponse(BaseResponse response) {
			Log.d(TAG, "noticeBoardObserver handleResponse");
			
			//If the call isn't successful it doesn't matter!
			if(response.getStatus() == 200) {
				//Set Notices in Preferences
				NoticeResponse newNoticeResponse = (NoticeResponse)response;
				// The previously saved notices must be read before setNotices overwrites them,
				// otherwise setNewNotices would compare the new notices with themselves.
				NoticeResponse oldNoticeResponse = PreferencesHelper.getNotices(LoginView.this, currentDay);
			
				//Compare old and new notices
				PreferencesHelper.setNewNotices(LoginView.this, oldNoticeResponse, newNoticeResponse, currentDay);
				
				// Saved as JSON under currentDay, the same key the old notices were read from.
				PreferencesHelper.setNotices(LoginView.this, newNoticeResponse.toJson(), currentDay);
			}
			
			hideProgressIndicator();
			openMenu();
		}
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void handleResponseError(Exception e) {
			Log.d(TAG, "noticeBoardObserver handleResponseError");
			hideProgressIndicator();
			openMenu();
		}
	};
	
	/**
	 * Writes the picked date into the date of birth field as yyyy-MM-dd, the exact form
	 * validDateOfBirth compares with the rider's stored date.
	 */
	private DatePickerDialog.OnDateSetListener dateOfBirthListener = new DatePickerDialog.OnDateSetListener() {
		
		/**
		 * {@inheritDoc}
		 */
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
			// The Date constructor takes years since 1900 and a zero-based month. Picking 5 March
			// 1980 gives year 1980, monthOfYear 2 and day 5, which yields Date(80, 2, 5).
			Date dateOfBirth = new Date(year - 1900, monthOfYear, dayOfMonth);

			//Convert date to a string
			DateFormat dobFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
			// For the example above this produces "1980-03-05"; Locale.ENGLISH keeps the digits
			// and separators the same on every device locale.
			String formattedDate = dobFormat.format(dateOfBirth);

			dateOfBirthEditor.setText(formattedDate);
		}
	};

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.login_view);
		
		nextButton = (Button)findViewById(R.id.next_button);
		verifyLayout = (LinearLayout)findViewById(R.id.verify_layout);
			
		RelativeLayout raceNumberEditorLayout = (RelativeLayout)findViewById(R.id.race_number_editor_layout);
		RelativeLayout dateOfBirthEditorLayout = (RelativeLayout)findViewById(R.id.email_address_editor_layout);
		
		ImageView raceNumberIcon = (ImageView)raceNumberEditorLayout.findViewById(R.id.icon);
		ImageView dateOfBirthIcon = (ImageView)dateOfBirthEditorLayout.findViewById(R.id.icon);
		
		raceNumberIcon.setImageResource(R.drawable.ic_bycicle);
		dateOfBirthIcon.setImageResource(R.drawable.ic_face);
	
		raceNumberEditor = (EditText)raceNumberEditorLayout.findViewById(R.id.editor);
		dateOfBirthEditor = (EditText)dateOfBirthEditorLayout.findViewById(R.id.editor);
		
		raceNumberEditor.setHint(getString(R.string.race_number_hint));
		dateOfBirthEditor.setHint(getString(R.string.email_address_hint));
		// With focus disabled but clicks enabled, tapping the field opens the date picker instead
		// of a keyboard, so the text can only come from the picker's fixed format.
		dateOfBirthEditor.setFocusable(false); //Don't allow the user to type in the date of birth
		dateOfBirthEditor.setClickable(true);  //Allow users to click
		dateOfBirthEditor.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openDatePicker();
			}
		});
		
		// The field starts with today's date in the same pattern openDatePicker parses, so the
		// first picker opens on today.
		DateFormat dobFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
		dateOfBirthEditor.setText(dobFormat.format(new Date()));
	}

	/**
	 * Slides the sign-in buttons out and fades in the login form. The form is made VISIBLE before
	 * its fade starts because back leaves it INVISIBLE.
	 */
	public void signInAsRider(View v) {
		signInAsRider = true;
		
		Animation riderSlideOutDown = AnimationUtils.loadAnimation(this, R.anim.slide_out_down);
		Animation supporterSlideOutDown = AnimationUtils.loadAnimation(this, R.anim.slide_out_down);
		Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
		
		riderSlideOutDown.setStartOffset(50);
		
		if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
			riderSlideOutDown.setInterpolator(this, android.R.interpolator.accelerate_cubic);	
			supporterSlideOutDown.setInterpolator(this, android.R.interpolator.accelerate_cubic);
		}
		
		fadeIn.setStartOffset(100);
		
		riderSlideOutDown.setAnimationListener(riderButtonListener);
		supporterSlideOutDown.setAnimationListener(supporterButtonListener);
		
		RelativeLayout buttonLayout = (RelativeLayout)findViewById(R.id.login_button_layout);
		RelativeLayout loginLayout = (RelativeLayout)findViewById(R.id.login_layout);
		
		//Button will animate
		buttonLayout.startAnimation(supporterSlideOutDown);
		loginLayout.setVisibility(View.VISIBLE);
		loginLayout.startAnimation(fadeIn);
	}
	
	/**
	 * Signs a supporter into the application.
	 * @param v
	 */
	public void signInAsSupporter(View v) {
		// The flag must be cleared before login returns, since handleLoginSuccess reads it to
		// record a supporter rather than a rider.
		signInAsRider = false;
		showProgressIndicator();
		// A null id is passed because a supporter has no rider to log in as.
		WebServiceController.login(this, loginObserver, null);
	}
	
	/**
	 * Looks up the entered race number.
	 * @param v
	 */
	public void next(View v) {
		// Only a non-empty race number is sent to the search, so an empty field never reaches the
		// web service.
		if(raceNumberEditor.getText().toString().length() > 0) {
			//Query web service
			showProgressIndicator();
			WebServiceController.riderSearch(this, riderSearchObserver, 
					raceNumberEditor.getText().toString());
		} else {
			showToast(R.string.login_enter_race_number);
		}
	}


	/**
	 * Handles the back button press.
	 * @param v
	 */
	public void back(View v) {
		// The verify layout's visibility tells which screen is showing. GONE means the race number
		// form is up, so the whole login form is reversed back to the sign-in buttons; otherwise
		// only the verify screen is closed.
		if(verifyLayout.getVisibility() == View.GONE) {
			/** Reverse login animation **/
			Animation slideInUp = AnimationUtils.loadAnimation(this, R.anim.slide_in_up);
			Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
			
			slideInUp.setStartOffset(100);
			
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				slideInUp.setInterpolator(this, android.R.interpolator.decelerate_cubic);	
			}
			
			fadeOut.setAnimationListener(loginFadeOutListener);
			slideInUp.setAnimationListener(slideInUpListener);
			
			RelativeLayout buttonLayout = (RelativeLayout)findViewById(R.id.login_button_layout);
			RelativeLayout loginLayout = (RelativeLayout)findViewById(R.id.login_layout);
			
			// The button layout is shown before its slide-in starts so the animation is visible.
			// slideInUpListener sets it VISIBLE again once the slide ends.
			buttonLayout.setVisibility(View.VISIBLE);
			loginLayout.startAnimation(fadeOut);
			buttonLayout.startAnimation(slideInUp);
		} else {
			/** Hide verify screen **/
			
			Animation slideInUp = AnimationUtils.loadAnimation(this, R.anim.slide_in_up);
			Animation fadeOut = AnimationUtils.loadAnimation(this, R.anim.fade_out);
			
			slideInUp.setStartOffset(100);
			
			// fadeOutListener restores the race number step when the fade ends; until then the
			// verify layout stays laid out.
			fadeOut.setAnimationListener(fadeOutListener);
			
			verifyLayout.startAnimation(fadeOut);
		}
	}
	
	/**
	 * Handles the verify button press.
	 * @param v
	 */
	public void verify(View v) {
		/**
		 * Ensure the user enters the rider's date of birth.  If it matches,
		 * log the rider in.
		 */
		String dateOfBirth = dateOfBirthEditor.getText().toString();

		// The length check runs first and validDateOfBirth returns false when no rider has been
		// found, so rider is never null on the login call below.
		if(dateOfBirth.length() > 0 && validDateOfBirth(dateOfBirth)) {
			showProgressIndicator();
			WebServiceController.login(this, loginObserver, String.valueOf(rider.getSystemId()));
		} else {
			//Display invalid date of birth message
			showToast(R.string.login_invalid_date_of_birth);
		}
	}
	
	/**
	 * Handles a successful lookup.
	 * @param name
	 */
	private void handleLookupSuccess(final String name) {
		/** 
		 * Fade in the verify screen for the found rider
		 */
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// Runs on the UI thread because it can be reached from a web service response
				// callback. It fills in the found name, swaps Next for Verify and fades the verify
				// screen in; fadeInListener then opens the date picker.
				TextView verifyId = (TextView)findViewById(R.id.verify_id);
				Button verifyButton = (Button)findViewById(R.id.verify_button);

				String verifyIdMessage = String.format(getString(R.string.verify_id_message), name);

				verifyId.setText(verifyIdMessage);

				Animation fadeIn = AnimationUtils.loadAnimation(LoginView.this, R.anim.fade_in);
				fadeIn.setAnimationListener(fadeInListener);
				fadeIn.setStartOffset(100);

				verifyLayout.setVisibility(View.VISIBLE);
				verifyButton.setVisibility(View.VISIBLE);
				nextButton.setVisibility(View.GONE);
				
				verifyLayout.startAnimation(fadeIn);
			}
		});
	}
	
	/**
	 * Handles a successful login.
	 */
	private void handleLoginSuccess() {

		/**
		 * Load the notices; the menu opens whatever the response.
		 */
		
		if(signInAsRider) {
			/**
			 * Record the rider login and set the race alarm for the current day.
			 */
			PreferencesHelper.setRiderLoggedIn(this, true);
			// Only a rider login sets a race alarm, for the day Joberg2cHelper reports as current.
			RaceAlarmBroadcastReceiver.setRaceAlarm(this, Joberg2cHelper.getCurrentDay());
		} else {
			PreferencesHelper.setSupporterLoggedIn(this, true);
		}
		
		// Notices are requested after the login flag is stored; noticeBoardObserver then hides the
		// progress indicator and opens the menu.
		WebServiceController.noticeBoard(this, noticeBoardObserver);
	}
	


	
	/**
	 * Grows a view from zero height to its measured height. The duration is the height divided by
	 * screen density, about 1dp per millisecond: 300 pixels at density 2.0 gives 150 ms.
	 */
	private void expand(final View v) {
		v.measure(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);

		final int targetHeight = v.getMeasuredHeight();

		// The height is forced to 0 before the view is made visible, so it starts fully collapsed
		// and does not flash at full size.
		v.getLayoutParams().height = 0;
		v.setVisibility(View.VISIBLE);

		Animation animation = new Animation()
		{
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				// Midway the height is a fraction of the target (0.5 of 300 gives 150). At the end
				// it switches to WRAP_CONTENT so later content changes can resize the view.
				v.getLayoutParams().height = interpolatedTime == 1
						? LayoutParams.WRAP_CONTENT
								: (int)(targetHeight * interpolatedTime);

						v.requestLayout();
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		// 1dp/ms
		animation.setDuration((int)(targetHeight / v.getContext().getResources().getDisplayMetrics().density));
		v.startAnimation(animation);
	}

	/**
	 * Shrinks a view from its last measured height to nothing, then sets it GONE. The duration
	 * follows the same 1dp per millisecond rule as expand.
	 */
	private void collapse(final View v) {
		final int initialHeight = v.getMeasuredHeight();

		Animation animation = new Animation()
		{
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				if(interpolatedTime == 1){
					v.setVisibility(View.GONE);
				}else{
					// For an initial height of 200 and an interpolated time of 0.25 this gives 200
					// - 50 = 150. At time 1 the view is set GONE instead of being set to a height
					// of 0.
					v.getLayoutParams().height = initialHeight - (int)(initialHeight * interpolatedTime);
					v.requestLayout();

				}
			}

			@Override
			public boolean willChangeBounds() {
				return true;
			}
		};

		// 1dp/ms
		animation.setDuration((int)(initialHeight / v.getContext().getResources().getDisplayMetrics().density));
		v.startAnimation(animation);
	}

	/**
	 * Create a dialog with the search results.
	 * @param results
	 */
	private void createResultsDialog(final List<Friend> results) {
		// Builds a list dialog of rider names on the UI thread. Item indexes follow the order of
		// results, so a tapped index maps straight back to its Friend.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				CharSequence[] items = new CharSequence[results.size()];

				for(int i = 0; i < results.size(); i++) {
					items[i] = results.get(i).getName();
				}

				/** Setup the dialog to display search results **/
				AlertDialog.Builder builder = new AlertDialog.Builder(LoginView.this);
				builder.setTitle(R.string.friends_results_dialog_title);
				builder.setItems(items, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int item) {
						// An in-use rider closes this list and opens the in-use dialog. Any other
						// rider becomes the current rider and the verify screen is shown for them.
						Friend result = results.get(item);
						
						if(result.inUse()) {
							//Someone is already using this rider
							dialog.dismiss();
							createErrorDialog(result.getName(), result.getTeamName(), result.getRaceNumber());
						} else {
							//Proceed with login sequence
							rider = results.get(item);
							handleLookupSuccess(rider.getName());
						}
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}

	/**
	 * Create a dialog reporting that the rider is already in use, offering to send an email.
	 * @param riderName
	 * @param teamName
	 * @param raceNumber
	 */
	private void createErrorDialog(final String riderName, final String teamName, final String raceNumber) {
		/** Setup a dialog reporting the rider in use **/
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(LoginView.this);
				builder.setMessage(getString(R.string.message_rider_in_use));
				builder.setPositiveButton(getString(R.string.button_ok)
						, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The OK button opens a chooser for an email to the address in resources,
						// with the rider's name, team and race number filled into the text
						// template.
						Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

						emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { getString(R.string.email_address) });
						emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getString(R.string.email_subject));

						String emailText = String.format(getString(R.string.email_text), 
								riderName, 
								teamName, 
								raceNumber);

						emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, emailText);
						// The message/rfc822 type limits the chooser to apps that handle email
						// messages.
						emailIntent.setType("message/rfc822");

						startActivity(Intent.createChooser(emailIntent, getString(R.string.text_choose_email_client)));

						dialog.dismiss();
					}
				});
				builder.setNegativeButton(getString(R.string.button_cancel)
						, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				AlertDialog alert = builder.create();
				alert.show();
			}
		});
	}
	
	/**
	 * Opens the picker on the date already in the field. If the text cannot be parsed, the error
	 * is logged and the calendar stays at the current date.
	 */
	private void openDatePicker(){
		Calendar calendar = Calendar.getInstance();
		String dateOfBirth = dateOfBirthEditor.getText().toString();
		DateFormat dobFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
		
		/**
		 * If possible show the date that is already in the edit text,
		 * otherwise fall back to today.
		 */
		try {
			// The pattern matches what onCreate and dateOfBirthListener write, so a date set by
			// either of them parses back to the same day.
			calendar.setTime(dobFormat.parse(dateOfBirth));
		} catch(ParseException e) {
			Log.e(TAG, "Error parsing date of birth!");
		}
		
		/** Create and show a date picker dialog **/
		DatePickerDialog datePickerDialog = new DatePickerDialog(this
				, dateOfBirthListener
				, calendar.get(Calendar.YEAR)
				, calendar.get(Calendar.MONTH)
				, calendar.get(Calendar.DAY_OF_MONTH));
		datePickerDialog.setTitle(getString(R.string.title_date_picker_dialog));
		datePickerDialog.show();
	}
	
	/**
	 * Validates the recieved date of birth against the individuals listed date of birth.
	 * @param dateOfBirth
	 * @return
	 */
	private boolean validDateOfBirth(String dateOfBirth) {
		// Returns false when no rider has been looked up. Otherwise it needs an exact string
		// match, so the rider's stored date must also be in yyyy-MM-dd form.
		boolean validDateOfBirth = false;
		
		if(rider != null) {
			validDateOfBirth = rider.getDateOfBirth().equals(dateOfBirth);
		}
		
		return validDateOfBirth;
	}

	/**
	 * Opens an analytics session each time the screen becomes visible and logs a LoginScreen event
	 * for it.
	 */
	@Override
	public void onStart() {
		super.onStart();
		
		//Log flurry session
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
		
		//Log loginScreen View
		FlurryAgent.logEvent("LoginScreen");
	}

	/**
	 * Ends the analytics session opened in onStart, so each start has a matching end.
	 */
	@Override
	public void onStop() {
		super.onStop();
		
		FlurryAgent.onEndSession(this);
	}
}
