/*
 * Drives the in-call screen for the current SIP call: it inflates the layout lazily, binds every
 * control to the active call, and redraws the screen whenever the calls manager reports a change.
 * Calls flow in through onCallsUpdated, which records the active call and runs update() to refresh
 * the call list, name, avatar, timer and buttons; after that, showViews() decides which panels,
 * answer controls and video surface are visible. Button clicks go back out to ISipCallsManager or
 * ISipAudioManager, and the resulting state change returns through onCallsUpdated. init() must run
 * before any view is touched, and most methods return early or depend on the mInited flag set
 * there. A Handler on the constructing thread hides the overlay controls after a delay during
 * video, and an options popup together with two contact-picker sub-activities hang off the same
 * active call.
 */
package com.dalromex.easicall.dialer;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Chronometer;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalromex.easicall.R;
import com.dalromex.easicall.VippieApplication;
import com.dalromex.easicall.contacts.ContactAvatarRetriever;
import com.dalromex.easicall.contacts.ContactsActivity;
import com.dalromex.easicall.contacts.ContactsActivityPopup;
import com.dalromex.easicall.dialer.widget.Dialpad;
import com.dalromex.easicall.dialer.widget.IncomingCallOperations;
import com.dalromex.easicall.dialer.widget.VideoContent;
import com.dalromex.easicall.messages.MessagesActivityAttachmentsCalling;
import com.dalromex.easicall.messages.MessagesActivityCalling;
import com.dalromex.easicall.sip.SipCallHelper;
import com.dalromex.easicall.ui.HorizontalListView;
import com.dalromex.easicall.widget.BetterPopupWindow;
import com.jalvatra.settings.Settings;
import com.jalvatra.sip.ConferenceCall;
import com.jalvatra.sip.ISipAudioManager;
import com.jalvatra.sip.ISipCall;
import com.jalvatra.sip.ISipCallsManager;
import com.jalvatra.sip.SipUri;
import com.jalvatra.util.Log;

import java.util.Arrays;
import java.util.Calendar;
import java.util.concurrent.TimeUnit;

/**
 * Content view shown while at least one call exists; it owns the inflated in-call views, the
 * more-options popup and the dialpad, and reads the call list and active call through the
 * ContentView base.
 */
public class ContentViewActiveCall extends ContentView{
	
//view that displays call
	private HorizontalListView mCallsList;
	
//active call view	
	private View mActiveCallInfoPanel;
	private ImageView mActiveCallAvatar;
	private RelativeLayout mActiveCallAvatarContainer; 
	private TextView mActiveCallUriTextView; 
	private Chronometer mActiveCallTime;	
	private View mCallOperationsPanel;
	private IncomingCallOperations mIncomingCallOperations;
	private ImageButton mAcceptCallButton; //accept call button
	private ImageButton mAcceptVideoCallButton; //accept video call button
	private View mBottomBar;
	private ImageView mBackground;	
	private VideoContent mVideoContent;	
	private ImageButton mToggleSpeakerButton;	
	private ImageButton mToggleMicButton;
	private ImageButton mHoldCallButton;	
	private ImageButton mChatButton;
	private ImageButton mSendAttachmentButton;
	private ImageButton mEnableVideoButton;
	private ImageButton mMoreButton;
	
	private ImageButton mEndCallButton;
	
	private Dialpad mDialpad;
		
	/**
	 * Distinct request codes let onActivityResult tell a transfer pick from an add-call pick, and
	 * let finishAllSubactivities close either picker by code.
	 */
	private static final int REQUEST_CODE_PICK_CONTACT_TO_TRANSFER = 99999;
	private static final int REQUEST_CODE_PICK_CONTACT_TO_ADD = 99998;	
	//data and handlers
	private ISipCall mActiveCall;
	
	private DialpadListener mDialpadListener = new DialpadListener();	
	private AdapterView.OnItemClickListener mCallClickListener = new CallClickListener();
	
	/**
	 * Set once by init(); guards against inflating the ViewStub twice and makes view-touching
	 * methods no-ops before inflation.
	 */
	private boolean mInited;
	
	/**
	 * Created during field initialisation, so it binds to the Looper of the thread that constructs
	 * this view; it is also handed to the adapter and the avatar retriever.
	 */
	private ActiveCallViewHandler mHandler = new ActiveCallViewHandler();
	/**
	 * Non-null only while the options popup is showing; the popup's dismiss listener resets it to
	 * null.
	 */
	private ActiveCallOptionsPopupWindow mMorePopup;
	
	private ContentViewActiveCallCallsAdapter mCallsAdapter; //this adapter renders call list items for mCallsList 
		
	private Activity mActivity;
	private ISipCallsManager mCallsManager;
	private ISipAudioManager mAudioManager;
	private ContactAvatarRetriever mAvatarRetriever;
	
	private boolean mStartedInScreenLock; //true if activity was shown in the screen lock

	/**
	 * Views are not looked up here; they are resolved later in init(), the first time the screen
	 * is shown.
	 */
	public ContentViewActiveCall(Activity activity, ISipCallsManager callsManager, ISipAudioManager audioManager, ContactAvatarRetriever avatarRetriever){
		mActivity = activity;
		mAvatarRetriever = avatarRetriever;
		mCallsAdapter = new ContentViewActiveCallCallsAdapter(activity, callsManager, audioManager, avatarRetriever, mActivity, mHandler);
		mCallsManager = callsManager;
		mAudioManager = audioManager;
	}
	
	@Override
	public void onShow() {		
		// Prevents a second init/update/animation pass when onShow arrives while the screen is
		// already visible.
		if (isVisible()) {
			return;
		}
		Log.d("ContentViewActiveCall onShow");
		super.onShow();
		
		// The order matters: init() creates the views that update() fills, and showViews() then
		// sets visibility based on the state update() has just bound.
		init();		
		update();
		showViews(true);
	}
	
	private void showViews(boolean useAnimations){
		Log.v("ContentViewActiveCall updateVisibleViews onShow:"+useAnimations);
		// Drops any pending delayed hide from an earlier video tap, so it cannot hide the controls
		// after this refresh shows them.
		mHandler.unscheduleViewsVisibilityChange();
		setViewsVisible(true);
		setBackgroundVisible(true);

		boolean isVideoEnabled = isVideoEnabledForActiveCall();
		// During video this sets the video surface visible and then hides the overlay views again
		// (showViewsAsWell is false); a tap on the video brings them back for 3 seconds.
		setVideoContentVisible(isVideoEnabled, false);
		if(isVideoEnabled == true){
			ISipAudioManager audioMgr = mAudioManager;
			// Video calls force the loudspeaker on and refresh its icon; the speaker is not turned
			// back off when video stops.
			if(!audioMgr.isSpeakerEnable()){
				audioMgr.setSpeakerEnable(true);			
				updateSpeakerButton();
			}
		}

		// This runs after setViewsVisible(true), so the ringing case below can still set the
		// bottom bar, operations panel and end button to GONE.
		ISipCall activeCall = getActiveCall();
		if (activeCall != null) {
			// Waiting for user to accept the call used with incoming calls
			showAnswerCallButtonsIfIncomingCall(activeCall);
		}
		
		// Only the first show from onShow animates; refreshes from onCallsUpdated pass false, and
		// no animation runs while video is on.
		if (useAnimations && !isVideoEnabled) {
			startShowAnimation();
		}
	}
	
	/**
	 * Video counts only once the call is confirmed, so a ringing call that requests video still
	 * shows the normal avatar layout.
	 */
	private boolean isVideoEnabledForActiveCall(){
		ISipCall activeCall = getActiveCall();
		return activeCall != null && activeCall.isConfirmed()
				&& activeCall.isVideoActive();
	}
	
	private void init(){
		// The ViewStub can be inflated only once because it is replaced in the hierarchy, so all
		// later lookups depend on this single pass.
		if(!mInited){	
			mInited = true;
					
			//inflate views	
			ViewStub stub = (ViewStub) mActivity.findViewById(R.id.active_call_stub);
			stub.inflate();
			
			mCallsList = (HorizontalListView) mActivity.findViewById(R.id.top_calls_list);
			mCallsList.setAdapter(mCallsAdapter);
			mCallsList.setOnItemClickListener(mCallClickListener);
			
			mActiveCallInfoPanel = mActivity.findViewById(R.id.active_call_info_panel);
			mActiveCallAvatar = (ImageView) mActivity.findViewById(R.id.active_call_avatar);
			mActiveCallAvatarContainer = (RelativeLayout) mActivity.findViewById(R.id.active_call_avatar_container);
			mActiveCallUriTextView = (TextView) mActivity.findViewById(R.id.active_call_uri);
			mActiveCallTime = (Chronometer) mActivity.findViewById(R.id.active_call_time);
			
			mCallOperationsPanel = mActivity.findViewById(R.id.active_call_operations);
			
			mToggleSpeakerButton = (ImageButton) mActivity.findViewById(R.id.active_call_toggle_speaker);
			mToggleMicButton = (ImageButton) mActivity.findViewById(R.id.active_call_toggle_mic);
			mHoldCallButton = (ImageButton) mActivity.findViewById(R.id.active_call_toggle_hold);
			mChatButton = (ImageButton) mActivity.findViewById(R.id.active_call_chat);
			mSendAttachmentButton = (ImageButton) mActivity.findViewById(R.id.active_call_attachment);
			mEnableVideoButton = (ImageButton) mActivity.findViewById(R.id.active_call_enable_video);
			mMoreButton = (ImageButton) mActivity.findViewById(R.id.active_call_more);			
			mBottomBar = mActivity.findViewById(R.id.active_call_bottom_panel);
			
			mVideoContent = (VideoContent) mActivity.findViewById(R.id.active_call_video_content);
			mVideoContent.setListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//show views when user taps the video, hide them again after a while
					mHandler.unscheduleViewsVisibilityChange();
					setViewsVisible(true);
					// Because the pending hide was removed first, repeated taps restart a full
					// 3000 ms window rather than stacking several hides.
					mHandler.scheduleViewsVisibilityChange(false, TimeUnit.SECONDS.toMillis(3));
				}
			});
			
			mBackground = (ImageView) mActivity.findViewById(R.id.active_call_background);
			
			//action buttons
			
			mEndCallButton = (ImageButton) mActivity.findViewById(R.id.active_call_end);						
			mAcceptCallButton = (ImageButton) mActivity.findViewById(R.id.active_call_accept);
			// The accept buttons start hidden; showAnswerCallButtonsIfIncomingCall shows them only
			// while an incoming call is ringing.
			mAcceptCallButton.setVisibility(View.INVISIBLE);
			mAcceptVideoCallButton = (ImageButton) mActivity.findViewById(R.id.active_call_accept_video);					
			mAcceptVideoCallButton.setVisibility(View.INVISIBLE);
			mIncomingCallOperations = (IncomingCallOperations) mActivity.findViewById(R.id.active_call_screenlock_incoming_call_operations);
			mIncomingCallOperations.setVisibility(View.INVISIBLE);

			mDialpad = (Dialpad) mActivity.findViewById(R.id.calling_dialpad);
			// In calling mode the dialpad only emits digits; each key press reaches
			// DialpadListener.onNumberChanged and is sent as DTMF.
			mDialpad.setOnlyDigits(true);
			mDialpad.setListener(mDialpadListener);
			mDialpad.setUpCallingDialpad();
		}		
	}
	
	/**
	 * Rebinds every control to the given call on each update; listeners are replaced rather than
	 * added, so stale handlers from an earlier active call do not remain.
	 */
	private void updateActiveCall(final ISipCall call) {
		if (!inited()) {
			return;
		}

		// End and accept act on the call captured when the listener was bound, while hold, chat,
		// attachment and video read getActiveCall() at click time.
		mEndCallButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				endCall(call);
			}
		});

		mAcceptCallButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				acceptCall(call, false);
			}
		});

		mAcceptVideoCallButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				acceptCall(call, true);
			}
		});
		
		// The incoming-call widget maps its answer-audio, answer-video and reject views onto the
		// same accept and end paths as the plain buttons; any other view id is ignored.
		mIncomingCallOperations.setCallOperationSelectListener(new IncomingCallOperations.ICallOperationSelectListener() {
			@Override
			public void onCallOperationSelectListener(final View operationView) {
				switch (operationView.getId()) {
				case R.id.call_operation_answer_audio:
					acceptCall(call, false);
					break;
				case R.id.call_operation_answer_video:
					acceptCall(call, true);
					break;
				case R.id.call_operation_reject:
					endCall(call);
					break;
				default:
					// do nothing
				}
			}
		});

		boolean isVideoCall = call.isVideoRequested();
		Log.v("ContentViewActiveCall isVideoCall: " + isVideoCall);

		// The video-answer option and the answering arrows appear only when the caller requested
		// video.
		mIncomingCallOperations.setOperationVisible(R.id.call_operation_answer_video, isVideoCall);
		mIncomingCallOperations.setCallOperationsVisible();
		mIncomingCallOperations.setAnsweringArrowsVisible(isVideoCall);

		mToggleSpeakerButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Toggles the loudspeaker from its current state, then redraws the icon from the
				// manager instead of from the local flag.
				ISipAudioManager audioMgr = mAudioManager;
				boolean isSpeakerEnabled = audioMgr.isSpeakerEnable();
				audioMgr.setSpeakerEnable(!isSpeakerEnabled);
				updateSpeakerButton();
			}
		});
		
		mToggleMicButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ISipAudioManager audioMgr = mAudioManager;
				boolean arg = !audioMgr.isMicrophoneMuted();		
				audioMgr.setMicrophoneMute(arg);
				updateMicButton();
			}
		});
		
		mHoldCallButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				// Flips local hold on whichever call is active when the button is tapped; a
				// manager failure is only logged, and the icon is updated by the next
				// onCallsUpdated.
				ISipCall activeCall = getActiveCall();
				boolean isHeld = activeCall.isLocalHeld();
				try {
					mCallsManager.setCallHold(activeCall, !isHeld);
				} catch (Exception e) {
					Log.w("ContentViewActiveCall error call hold: " + e);
				}
			}
		});
		
		mChatButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {				
				// Opens the in-call chat for the active call's URI; the button is kept invisible
				// for conference and unconfirmed calls.
				Intent intent = MessagesActivityCalling.createStartIntent(mActivity, getActiveCall().getUri());
				mActivity.startActivity(intent);
			}
		});
		
		mSendAttachmentButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {			
				Intent intent = MessagesActivityAttachmentsCalling.createStartIntent(mActivity, getActiveCall().getUri());
				mActivity.startActivity(intent);
			}
		});
		
		mEnableVideoButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try{
					// The manager decides whether video turns on or off; the button's start/stop
					// background follows on the next update.
					mCallsManager.toggleVideoStream(getActiveCall());
				}catch(Exception e){
					Log.w("ContentViewActiveCall error enabling video: "+e);
				}
			}
		});
		
		mMoreButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Taps are ignored while the popup is already showing, so only one popup instance
				// exists at a time.
				if(mMorePopup == null){
					mMorePopup = new ActiveCallOptionsPopupWindow(mMoreButton);
					mMorePopup.setOnDismissListener(new PopupWindow.OnDismissListener() {					
						@Override
						public void onDismiss() {
							// Clearing the reference lets the next tap build a fresh popup and
							// makes update/hide calls no-ops in the meantime.
							mMorePopup = null;
						}
					});
					
					int offsetX = -mMoreButton.getMeasuredWidth()/2;
					int offsetY = -mMoreButton.getMeasuredHeight()/2;
					// Shown at horizontal offset 0 and vertically half the button's measured
					// height upward.
					mMorePopup.showLikeQuickAction(0, offsetY);
				}
			}
		});
	}
	
	/**
	 * Shared by the accept buttons and the incoming-call widget; a failure is logged with the
	 * video flag and the call stays ringing.
	 */
	private void acceptCall(final ISipCall call, final boolean video) {
		try {
			mCallsManager.acceptCall(call, video);
		} catch (Exception e) {
			Log.e(String
					.format("ContentViewActiveCall error accepting active call (video:%b) - e:%s",
							video, e));
		}
	}
	
	/**
	 * Used for both hang-up and reject; exceptions from the manager are logged and swallowed.
	 */
	private void endCall(final ISipCall call) {
		try {
			mCallsManager.endCall(call);
		} catch (Exception e) {
			Log.w("ContentViewActiveCall error ending active call: " + e);
		}
	}
	
	/**
	 * Called when the active call changes, so the options never act on a call the user is no
	 * longer viewing.
	 */
	private void hideActiveCallOptionsPopup(){
		if(mMorePopup != null){
			mMorePopup.dismiss();
		}
	}
	
	/**
	 * Refreshes enabled and visible states of the popup's options if it is open; otherwise nothing
	 * happens.
	 */
	private void updateActiveCallOptions(){
		if(mMorePopup != null){
			mMorePopup.update();
		}
	}
	
	/**
	 * Picks the icon from the audio manager's current speaker state; it is called after every
	 * speaker change, including the forced enable during video.
	 */
	private void updateSpeakerButton(){	
		boolean isSpeakerEnabled = mAudioManager.isSpeakerEnable();
		int imgResource = isSpeakerEnabled ? R.drawable.button_calling_toggle_speaker_off : R.drawable.button_calling_toggle_speaker;
		mToggleSpeakerButton.setImageResource(imgResource);
	}
	
	private void updateMicButton(){	
		boolean result = mAudioManager.isMicrophoneMuted();
		boolean isMicMute = !result ? true : false;
		int imgResource = isMicMute ? R.drawable.button_calling_toggle_mic_off : R.drawable.button_calling_toggle_mic;		
		mToggleMicButton.setImageResource(imgResource);
	}
	
	/**
	 * Precondition: an active call exists; update() calls this only after checking for null.
	 */
	private void updateHoldButton(){	
		ISipCall activeCall = getActiveCall();
		boolean isHeld = activeCall.isLocalHeld();
		int imgResource = isHeld ? R.drawable.button_calling_toggle_hold_off : R.drawable.button_calling_toggle_hold;
		mHoldCallButton.setImageResource(imgResource);
	}
	
	/**
	 * INVISIBLE rather than GONE keeps the button's space, so the bottom bar layout does not shift
	 * when the call changes state.
	 */
	private void updateChatButton(final ISipCall call){
		int visibility = View.VISIBLE;
		if(call.isConferenceCall() || !call.isConfirmed()){
			visibility = View.INVISIBLE;
		}
		mChatButton.setVisibility(visibility);
	}
	
	private void updateAttachmentButton(final ISipCall call){
		int visibility = View.VISIBLE;
		if(call.isConferenceCall() || !call.isConfirmed()){
			visibility = View.INVISIBLE;
		}
		mSendAttachmentButton.setVisibility(visibility);
	}
	
	/**
	 * Visibility and enabled state are separate: a confirmed conference or GSM call shows the
	 * button but disables it, while an unconfirmed call hides it.
	 */
	private void updateVideoButton(final ISipCall call){			
		int visibility = View.VISIBLE;
		if(!call.isConfirmed()){
			visibility = View.INVISIBLE;
		}
			
		boolean videoEnabled = true;
		if(call.isConferenceCall() || SipCallHelper.isGsmCall(call)){
			videoEnabled = false;
		}
		if(call.isVideoActive()){
			mEnableVideoButton.setBackgroundResource(R.drawable.button_calling_stop_video);
		}else{
			mEnableVideoButton.setBackgroundResource(R.drawable.button_calling_start_video);
		}
		
		mEnableVideoButton.setVisibility(visibility);
		mEnableVideoButton.setEnabled(videoEnabled);
	}
	
	/**
	 * The more-options button appears only after the call is confirmed.
	 */
	private void updateMoreButton(final ISipCall call){
		int visibility = View.VISIBLE;
		if(!call.isConfirmed()){
			visibility = View.INVISIBLE;
		}	
		mMoreButton.setVisibility(visibility);
	}
	
	/**
	 * Always resets the end button to VISIBLE; showAnswerCallButtonsIfIncomingCall, which runs
	 * later in showViews, may hide it again while a call rings.
	 */
	private void updateMainActionButton(final ISipCall call) {
		mEndCallButton.setVisibility(View.VISIBLE);		
	}

	/**
	 * Shows the answer controls while an incoming call is ringing, otherwise
	 * hides them.
	 */
	private void showAnswerCallButtonsIfIncomingCall(final ISipCall call) {
		// Remains true unless the call is incoming, not yet confirmed and not ended; in that case
		// the answer controls are hidden.
		boolean hideAllButtons = true;
		// Chooses between the full-screen incoming-call widget and the separate accept buttons.
		if (showScreenLockAnswerCallButtons()) {
			if (call.isIncomingCall() && !call.isConfirmed()
					&& !call.isEnded()) {
				// While ringing, the widget replaces the bottom bar, the operations panel and the
				// end button, since it carries its own reject action.
				mBottomBar.setVisibility(View.GONE);
				mCallOperationsPanel.setVisibility(View.GONE);
				mEndCallButton.setVisibility(View.GONE);
				mIncomingCallOperations.setVisibility(View.VISIBLE);

				hideAllButtons = false;
			}
		} else {
			if (call.isIncomingCall() && !call.isConfirmed()
					&& !call.isEnded()) {
				mAcceptCallButton.setVisibility(View.VISIBLE);
				mAcceptVideoCallButton.setVisibility(View.VISIBLE);
				// The video-accept button stays visible but is disabled when the caller did not
				// request video.
				mAcceptVideoCallButton.setEnabled(call.isVideoRequested());

				hideAllButtons = false;
			}
		}

		// GONE here also clears any accept controls left from an earlier ringing state once the
		// call is answered or ended.
		if (hideAllButtons) {
			mAcceptCallButton.setVisibility(View.GONE);
			mAcceptVideoCallButton.setVisibility(View.GONE);
			mIncomingCallOperations.setVisibility(View.GONE);
		}
	}

	/**
	 * Returns true, so showAnswerCallButtonsIfIncomingCall takes the IncomingCallOperations
	 * branch.
	 */
	private boolean showScreenLockAnswerCallButtons() {
		return true;
	}

	/**
	 * True as soon as any call in getCalls() has active video; an empty list gives false.
	 */
	private boolean isVideoEnabledForAnyCall() {
		for (ISipCall call : getCalls()) {
			if (call.isVideoActive()) {
				return true;
			}
		}
		return false;
	}
		
	/*
	 * Animates views in. Used only when the views are shown from onShow.
	 */
	private void startShowAnimation(){
		Animation anim1 = AnimationUtils.loadAnimation(mActivity, R.anim.enter_from_left);
		mCallsList.startAnimation(anim1);
		Animation anim2 = AnimationUtils.loadAnimation(mActivity, R.anim.fade_in);
		mBackground.startAnimation(anim2);
		// The fade animation object is shared between the background and the video surface, so
		// both fade together.
		if(mVideoContent.getVisibility() == View.VISIBLE){
			mVideoContent.startAnimation(anim2);
		}
		startCenterViewsAnimation();
	}

	/**
	 * One slide-in animation instance is started on all three centre views so they move in step.
	 */
	private void startCenterViewsAnimation() {
		Animation anim1 = AnimationUtils.loadAnimation(mActivity, R.anim.enter_from_left);		
			
		mActiveCallAvatarContainer.startAnimation(anim1);		
		mActiveCallInfoPanel.startAnimation(anim1);		
		mCallOperationsPanel.startAnimation(anim1);
	}
	
	@Override
	public void onHide() {		
		// Mirrors the guard in onShow, so hiding an already hidden screen does not finish
		// sub-activities twice.
		if (!isVisible()) {
			return;
		}
		Log.d("ContentViewActiveCall onHide");
		super.onHide();
		setViewsVisible(false);
		setBackgroundVisible(false);
		// Closes any contact picker opened from the options popup, so it does not outlive the call
		// screen.
		finishAllSubactivities();
	}
	
	@Override
	public void onDestroy() {
		// Releases the avatar retriever before the base class tears down; pickers are finished
		// too, in case onHide never ran.
		mAvatarRetriever.destroy();
		finishAllSubactivities();
		super.onDestroy();
	}
	
	/**
	 * finishActivity by request code closes only activities this activity started with that code
	 * and does nothing if none are open.
	 */
	private void finishAllSubactivities(){
		mActivity.finishActivity(REQUEST_CODE_PICK_CONTACT_TO_ADD);
		mActivity.finishActivity(REQUEST_CODE_PICK_CONTACT_TO_TRANSFER);
	}
	
	/**
	 * Controls become GONE, not INVISIBLE, so the video surface gets the full area when they are
	 * hidden.
	 */
	private void setViewsVisible(boolean visible){
		if(!inited()){
			return;
		}		
		Log.v("ContentViewActiveCall setViewsVisible: "+visible);
		int visibility = visible ? View.VISIBLE : View.GONE;
		mCallsList.setVisibility(visibility);				
		mActiveCallAvatar.setVisibility(visibility);
		mActiveCallAvatarContainer.setVisibility(visibility);
		mActiveCallInfoPanel.setVisibility(visibility);
		mCallOperationsPanel.setVisibility(visibility);
		mEndCallButton.setVisibility(visibility);
		mBottomBar.setVisibility(visibility);			
	}
	
	private void setBackgroundVisible(boolean visible){
		if(!inited()){
			return;
		}
		
		Log.v("ContentViewActiveCall setBackgroundVisible: "+visible);
		// The background uses INVISIBLE so it keeps its layout space when hidden.
		mBackground.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);			
	}
	
	private boolean inited(){
		return mInited;
	}

	@Override
	public void onCallsUpdated(ISipCall[] calls, ISipCall activeCall) {		
		// The comparison must run before mActiveCall is overwritten, or it would always match; a
		// null previous call counts as changed.
		boolean activeCallChanged = !isEqualToCurrentActiveCall(activeCall);
		mActiveCall = activeCall;
		
		// The base class stores the new call list and active call that getCalls()/getActiveCall()
		// return in the update below.
		super.onCallsUpdated(calls, activeCall);
		
		if (isVisible()) {
			Log.d(String
					.format("ContentViewActiveCall onCallsUpdated \ncalls:%s \nactive:%s",
							Arrays.toString(calls), activeCall));
			update();

			updateActiveCallOptions(); //keep options always up to date here
			
			// For example, when the user switches from call A to call B, an open transfer picker
			// or options popup that targeted A is closed.
			if (activeCallChanged) {					
				finishAllSubactivities();
				hideActiveCallOptionsPopup();
			}		

			// Refreshes visibility without animation; a pending video hide is cancelled and video
			// calls hide the overlay again.
			showViews(false);
		}
	}

	/**
	 * Uses ISipCall.equals, so two distinct objects for the same call count as unchanged if their
	 * equals says so.
	 */
	private boolean isEqualToCurrentActiveCall(ISipCall activeCall) {
		return (mActiveCall != null && mActiveCall.equals(activeCall));
	}

	/**
	 * Does nothing when there is no active call, leaving the previous views on screen.
	 */
	private void update(){	
		ISipCall activeCall = getActiveCall();
		if(activeCall != null){
			mCallsAdapter.setEntries(getCalls(), activeCall);
			mCallsAdapter.notifyDataSetChanged();
						
			// The video surface gets the call only when it is confirmed with video active;
			// otherwise it is given null.
			final ISipCall videoCall = isVideoEnabledForActiveCall() ? activeCall : null;
			mVideoContent.setCall(videoCall);
			
			// Listeners are bound first so that every button refreshed below acts on this call.
			updateActiveCall(activeCall);
			updateUri(activeCall);
			updateAvatar(activeCall);
			updateCallTime(activeCall);
			updateSpeakerButton();
			updateMicButton();
			updateHoldButton();
			updateChatButton(activeCall);
			updateAttachmentButton(activeCall);
			updateVideoButton(activeCall);
			updateMoreButton(activeCall);			
			updateMainActionButton(activeCall);
		}	
	}
	
	/**
	 * When video is off only the surface is hidden; the overlay views keep whatever visibility
	 * they already had.
	 */
	private void setVideoContentVisible(boolean videoEnabled, boolean showViewsAsWell){
		mVideoContent.setVisibility(videoEnabled ? View.VISIBLE : View.GONE);
		if(videoEnabled){
			setViewsVisible(showViewsAsWell);
		}
	}

	private void updateUri(ISipCall call) {
		if (call.isConferenceCall()) {
			mActiveCallUriTextView.setText(R.string.call_state_conference);
		} else {
			// Display names are passed through VippieApplication.getDisplayName; a null name is
			// passed on to setText unchanged.
			String tmp = call.getUri().getDisplayName();

			if(tmp != null){			
				tmp = VippieApplication.getDisplayName(tmp);
			}
			
			mActiveCallUriTextView.setText(tmp);
		}
	}
	
	/**
	 * Conference calls get a fixed image; other calls load by display name, and any loading error
	 * is logged, leaving the old avatar.
	 */
	private void updateAvatar(ISipCall activeCall){
		Log.v("ContentViewActiveCall updating avatar for call: "+activeCall);
		if(activeCall != null){
			if(activeCall.isConferenceCall()){
				mActiveCallAvatar.setImageResource(R.drawable.calling_conference_image);
			}else{
				try{
					String uri = activeCall.getUri().getDisplayName();
					// A validator bound to this display name is passed with the request; it
					// compares that name with whatever call is active when it is asked.
					mAvatarRetriever.loadAvatar(uri, new UriValidator(uri), mActiveCallAvatar, mActivity, mHandler);
				}catch(Exception e){
					Log.w("ContentViewActiveCall error loading avatar: "+e);
				}
			}		
		}
	}

	/**
	 * Restarts the timer on each update, with the base recomputed, so the shown duration always
	 * counts from the confirm time and never from the refresh.
	 */
	private void updateCallTime(ISipCall call) {
		if (call.isConfirmed()) {
			mActiveCallTime.stop();
			Calendar now = Calendar.getInstance();
			// Converts the confirm time, which the arithmetic treats as wall-clock ms, into the
			// elapsedRealtime timebase that Chronometer uses: with wall 1,000,000, elapsed 50,000
			// and confirm 940,000, the offset is 950,000 and the base is -10,000, which shows
			// 01:00.
			long elapsedOffset = now.getTimeInMillis()
					- SystemClock.elapsedRealtime();
			long b = call.getConfirmTime() - elapsedOffset;
			mActiveCallTime.setBase(b);
			mActiveCallTime.start();
			mActiveCallTime.setVisibility(View.VISIBLE);
		} else {
			mActiveCallTime.stop();
			mActiveCallTime.setVisibility(View.GONE);
		}

	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.d("ContentViewActiveCall onActivityResult:" + data);
		
		// Only successful results are handled, and only the transfer request is acted on;
		// cancelled picks and add-call results fall through.
		if(resultCode == Activity.RESULT_OK){
			switch (requestCode) {
			case REQUEST_CODE_PICK_CONTACT_TO_TRANSFER:
				try{
					// The picker returns the chosen number as a SipUri under the "uri" extra; a
					// missing extra skips the transfer.
					SipUri uri = (SipUri) data.getParcelableExtra("uri");
					Log.d("ContentViewActiveCall transferring call to uri: "+uri);
					if(uri != null){
						// The transfer is applied to the call active when the result arrives,
						// which need not be the one stored in sCallToTransfer when the picker
						// opened.
						mCallsManager.transferCall(getActiveCall(), uri);
					}					
				}catch(Exception e){
					Log.e("ContentViewActiveCall error transferring call"+e);
				}
				break;			

			default:
				break;
			}
		}
	}
	
	/**
	 * Relies on init() having run, since mDialpad is assigned there.
	 */
	public boolean isDialpadVisible(){
		return mDialpad.getVisibility() == View.VISIBLE;
	}
	
	/**
	 * Vibration and key tones are read from settings each time the dialpad opens, so setting
	 * changes take effect on the next show.
	 */
	public void showDialpad(boolean animated){
		if(!isDialpadVisible()){
			mDialpad.setVisibility(View.VISIBLE);
			if(animated){
				Animation dialpadAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.dialpad_animation2);
				mDialpad.startAnimation(dialpadAnimation);
			}		
			Settings settings = VippieApplication.getSettings();
			mDialpad.setVibration(settings.isButtonsVibrationEnabled());
			mDialpad.setSounds(settings.isDialpadButtonsToneEnabled());
		}
	}
	
	public void hideDialpad(boolean animated){
		if(isDialpadVisible()){
			// Feedback is switched off before hiding so no stray tone or vibration fires from a
			// hidden pad.
			mDialpad.setVibration(false);
			mDialpad.setSounds(false);
			if(animated){
				Animation dialpadAnimation = AnimationUtils.loadAnimation(mActivity, R.anim.dialpad_animation);
				mDialpad.startAnimation(dialpadAnimation);
			}		
			// Visibility becomes GONE immediately while the exit animation plays on the view.
			mDialpad.setVisibility(View.GONE);
		}
	}
	
	private void switchCamera(){
		mVideoContent.switchCamera();
	}
	
	/**
	 * Toggles the dialpad; the popup's dialpad option animates, and the dialpad's own hide action
	 * does not.
	 */
	private void dialpad(boolean animation){
		if(isDialpadVisible()){
			hideDialpad(animation);
		}else{
			showDialpad(animation);
		}
	}
	
	/**
	 * Stores whether the screen was opened over the lock screen; nothing in this file reads it
	 * yet.
	 */
	public void setStartedInScreenLock(boolean startedInScreenLock) {
		mStartedInScreenLock = startedInScreenLock;
	}
	
	/**
	 * Options popup anchored to the more button: add call, transfer, dialpad, camera switch,
	 * record and conference, with state re-read from the active call on each update.
	 */
	private class ActiveCallOptionsPopupWindow extends BetterPopupWindow{
		private ImageButton mAddCallButton;
		private ImageButton mTransferCallButton;
		private ImageButton mRecordCallButton; 
		private ImageButton mDialpadButton;
		private ImageButton mSwitchCameraCallButton;
		private ImageButton mConferenceButton;

		public ActiveCallOptionsPopupWindow(View anchor) {			
			super(anchor);
			
		}
		
		/**
		 * Records nothing; refreshes the transfer, record, camera-switch and conference options
		 * from the current calls.
		 */
		public void update(){
			updateTransferCallOption();
			updateRecordCallOption();
			updateSwitchCameraOption();
			updateConferenceOption();
		}
		
		private void updateRecordCallOption(){
			//nothing for now
		}
		
		/**
		 * Transfer is allowed only for a confirmed, non-conference active call; with no active
		 * call it is disabled.
		 */
		private void updateTransferCallOption(){
			ISipCall activeCall = getActiveCall();
			boolean enabled = true;
			if(activeCall == null){
				enabled = false;
			}else if(activeCall.isConferenceCall() || !activeCall.isConfirmed()){
				enabled = false;
			}
			mTransferCallButton.setEnabled(enabled);
		}
		
		private void updateSwitchCameraOption(){
			ISipCall activeCall = getActiveCall();
			// The switch-camera option is shown only when the active call has active video and the
			// video content reports a second camera.
			if((activeCall == null || !activeCall.isVideoActive()) || !mVideoContent.isCameraSwitchAvailable()){				
				mSwitchCameraCallButton.setVisibility(View.GONE);
			}else{
				mSwitchCameraCallButton.setVisibility(View.VISIBLE);
			}
		}
		
		/**
		 * Resets the button to visible and enabled on each pass, then picks one of three states:
		 * split an existing conference, join calls, or disabled.
		 */
		private void updateConferenceOption(){	
			mConferenceButton.setVisibility(View.VISIBLE);
			mConferenceButton.setEnabled(true);		
			
			final ISipCall tmpActiveCall = getActiveCall();		
			// For a conference active call the button ends it; the cast relies on
			// isConferenceCall() being true only for ConferenceCall objects.
			if((tmpActiveCall != null) && tmpActiveCall.isConferenceCall()){
				mConferenceButton.setImageResource(R.drawable.ic_calling_split_conference);
				mConferenceButton.setOnClickListener(new View.OnClickListener() {				
					@Override
					public void onClick(View v) {
						try{
							mCallsManager.endConference((ConferenceCall) getActiveCall());
						}catch(ISipCallsManager.SipCallsManagerException e){
							Log.w("ContentViewActiveCall ending conference error: "+e);
						}
						dismiss();
					}
				});
			}else if(canMakeConference()){
				// Reached when canMakeConference() allows joining the current calls into a
				// conference.
				mConferenceButton.setImageResource(R.drawable.ic_calling_join_conference);
				mConferenceButton.setOnClickListener(new View.OnClickListener() {				
					@Override
					public void onClick(View v) {
						try {
							mCallsManager.makeConference();
						} catch (ISipCallsManager.SipCallsManagerException e) {
							Log.w("ContentViewActiveCall make conference error: "+e);
						}
						dismiss();
					}
				});
			}else{
				// No conference is possible, so the button keeps its space but shows a disabled
				// icon and ignores taps.
				mConferenceButton.setImageResource(R.drawable.ic_calling_join_conference_disabled);
				mConferenceButton.setEnabled(false);
			}	
		}

		@Override
		protected void onCreate() {
			// The popup builds its content lazily here; each option is wired before update() reads
			// those buttons.
			ViewGroup root = (ViewGroup) mActivity.getLayoutInflater().inflate(R.layout.new_calling_active_call_options, null);			 
			setContentView(root);
			
			setAnimationStyle(R.style.Animations_PopWindowFromBottomRight);
			initAddCallOption(root);
			initTransferOption(root);
			initDialpadOption(root);
			initSwitchCameraOption(root);
			initRecordCallOption(root);
			initConferenceOption(root);
			// Must run last, because update() dereferences buttons the init methods have just
			// assigned.
			update();
		}
		
		private void initConferenceOption(final ViewGroup root){
			mConferenceButton = (ImageButton) root.findViewById(R.id.active_call_conference);
		}
		
		private void initRecordCallOption(final ViewGroup root){
			mRecordCallButton = (ImageButton) root.findViewById(R.id.active_call_record);
			mRecordCallButton.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					Toast.makeText(mActivity, "Not yet implemented", Toast.LENGTH_LONG).show();;
					dismiss();
				}
			});
		}
		
		private void initSwitchCameraOption(final ViewGroup root){
			mSwitchCameraCallButton = (ImageButton) root.findViewById(R.id.active_call_switch_camera);
			mSwitchCameraCallButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Delegates to the video content; the option is visible only when a switch is
					// possible.
					switchCamera();
					dismiss();
				}
			});
		}
		
		private void initDialpadOption(final ViewGroup root){
			mDialpadButton = (ImageButton) root.findViewById(R.id.active_call_dialpad);
			mDialpadButton.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					// Opens or closes the dialpad with animation and then closes the popup.
					dialpad(true);	
					dismiss();
				}
			});
		}
		
		private void initTransferOption(final ViewGroup root){
			mTransferCallButton = (ImageButton) root.findViewById(R.id.active_call_transfer_call);
			mTransferCallButton.setOnClickListener(new View.OnClickListener() {		
				
				@Override
				public void onClick(View v) {
					// Stores the call being transferred in a static field before the picker
					// starts, so it is available while the picker is in the foreground.
					BaseCallingActivity.sCallToTransfer = mActiveCall;
					Intent intent = new Intent(mActivity, ContactsActivityPopup.class)
											.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					ContactsActivity.setTypeFilter(intent, 0);
					ContactsActivity.setMode(ContactsActivity.Mode.PICK_PHONE_NUMBER_FOR_TRANSFER, intent);
					// The request code is also placed in an extra so the picker can see which flow
					// opened it.
					intent.putExtra("request_code", REQUEST_CODE_PICK_CONTACT_TO_TRANSFER);
					mActivity.startActivityForResult(intent, REQUEST_CODE_PICK_CONTACT_TO_TRANSFER);								
					mActivity.overridePendingTransition(R.anim.grow_from_bottom, R.anim.shrink_from_bottom);
					dismiss();
				}
			});
		}
		
		private void initAddCallOption(final ViewGroup root){
			mAddCallButton = (ImageButton) root.findViewById(R.id.active_call_add_call);
			mAddCallButton.setOnClickListener(new View.OnClickListener() {		

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mActivity, ContactsActivityPopup.class)
											.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
					ContactsActivity.setTypeFilter(intent, 0);
					// Same picker as transfer but in add mode, with its own request code so the
					// result can be told apart.
					ContactsActivity.setMode(ContactsActivity.Mode.PICK_PHONE_NUMBER_FOR_ADD, intent);
					mActivity.startActivityForResult(intent, REQUEST_CODE_PICK_CONTACT_TO_ADD);
					mActivity.overridePendingTransition(R.anim.grow_from_bottom, R.anim.shrink_from_bottom);
					dismiss();
				}
			});
		}
		
		/**
		 * For example, three calls with two confirmed and none ever on video allow a conference;
		 * if either confirmed call has or had video, the result is false.
		 */
		private boolean canMakeConference(){
			int confirmedCallCount = 0, videoCallCount = 0;
			final ISipCall[] callsTmp = getCalls();
			for (ISipCall call : callsTmp) {
				if(call.isConfirmed()){
					confirmedCallCount++;
				}
				if(call.isVideoActive() || call.wasVideoActive()){
					videoCallCount++;
				}
			}
			
			return confirmedCallCount >= 2 && videoCallCount == 0;
		}		
	}
	
	/**
	 * Applies delayed visibility changes on this view's thread; only one message type is used, so
	 * unscheduling removes every pending change.
	 */
	private class ActiveCallViewHandler extends Handler{		
		private static final int MSG_SET_VIEWS_VISIBILITY = 1;

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch(msg.what){
			case MSG_SET_VIEWS_VISIBILITY:	
				// arg1 carries View.VISIBLE or View.GONE, as encoded by
				// scheduleViewsVisibilityChange.
				setViewsVisible(msg.arg1 == View.VISIBLE);
				break;
			default:
				break;
			}
		}
		
		/**
		 * Delays in ms; for example, (false, 3000) hides the overlay views three seconds after the
		 * call unless unscheduled first.
		 */
		public void scheduleViewsVisibilityChange(boolean visible, long timeLimit){
			final int vis = visible ? View.VISIBLE : View.GONE;
			sendMessageDelayed(obtainMessage(MSG_SET_VIEWS_VISIBILITY, vis, 0), timeLimit);
		}
		
		/**
		 * Removes every pending visibility message, both show and hide.
		 */
		public void unscheduleViewsVisibilityChange(){
			removeMessages(MSG_SET_VIEWS_VISIBILITY);
		}
	}	
	
	/**
	 * Connects the in-call dialpad to the calls manager: digits become DTMF tones, and the pad's
	 * hide request closes it.
	 */
	private class DialpadListener implements Dialpad.DialpadListener{

		@Override
		public void onVoiceMail() {

		}

		@Override
		public void onHideDialpad() {
			// Closes the pad without animation, since the pad is visible when it asks to hide.
			dialpad(false);
		}

		@Override
		public void onNumberChanged(String number, int action) {
			// send the last entered digit as DTMF
			if (action == 0) {
				try {
					// With action 0 only the last character is sent, so typing to reach "12#"
					// sends "#" for that key press.
					int lenght = number.length();
					mCallsManager.sendDTMF(getActiveCall(),
							number.substring((lenght - 1), lenght));
				} catch (ISipCallsManager.SipCallsManagerException e) {
					Log.e(e);
				}
			}
		}

		@Override
		public void onKeyPressed(int which) {

		}		
	}
	
	/**
	 * A tap on a call in the top list asks the manager to make it active; the screen refreshes
	 * once the manager reports the change.
	 */
	private class CallClickListener implements AdapterView.OnItemClickListener{

		@Override
		public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long rowId) {
			try {
				final ISipCall call = (ISipCall) parent.getItemAtPosition(position);
				Log.d("ContentViewActiveCall setting active call: " + call);
				// Failures are only logged, so the previous active call remains on screen.
				mCallsManager.setActiveCall(call);
			} catch (Exception e) {
				Log.w("ContentViewActiveCall set active call error: " + e);
			}
		}
		
	}
	
	/**
	 * Holds the display name an avatar load was started for, so the result can be compared with
	 * the call that is active when the check happens.
	 */
	private class UriValidator implements ContactAvatarRetriever.IUriValidator{
		private String mUri;
				
		public UriValidator(String uri) {
			mUri = uri;
		}

		@Override
		public boolean isUriValid(String uri) {
			boolean result = false;
			ISipCall activeCall = getActiveCall();
			if(activeCall != null){
				String activeUri = activeCall.getUri().getDisplayName();
				// Null matches only null; with no active call the result is false, so the load is
				// judged stale.
				result = mUri == null ? activeUri == null : mUri.equals(activeUri);
			}
			return result;
		}
	}

}
