package com.dalromex.easicall.messages;

import android.content.Context;
import android.content.Intent;
import android.widget.PopupWindow;

import com.dalromex.easicall.R;
import com.dalromex.easicall.messages.widget.MessagesListAdapter;
import com.dalromex.easicall.messages.widget.MessagesListAdapterCalling;
import com.jalvatra.messages.Message;
import com.jalvatra.util.Uri;

/**
 * Messages activity handling attachments while in calling mode.
 */
public class MessagesActivityAttachmentsCalling extends MessagesActivity {

	@Override
	protected void setContentViewMessages() {
		setContentView(R.layout.messages_attachments_calling);
	}

	/**
	 * Creates an intent that can be used to start activity and opens attachments menu.
	 * 
	 * @param context
	 *            - context.
	 * @param uri
	 *            - uri of contact.
	 * @return intent.
	 */
	public static Intent createStartIntent(Context context, Uri uri) {
		final Intent intent = new Intent(context, MessagesActivityAttachmentsCalling.class);
		// The address is the display name, while the login is the user part of the same uri.
		MessagesActivity.setAddress(intent, uri.getDisplayName());

		int messageType = Message.determineMessageTypeFromUriScheme(uri);
		MessagesActivity.setMessageType(intent, messageType);
		MessagesActivity.setLogin(intent, uri.getUser());
		// This flag is the only difference from the plain calling intent: the attachments menu
		// opens at start.
		MessagesActivity.forceOpenAttachmentMenuOnStart(intent);

		return intent;
	}

	@Override
	protected MessagesListAdapter provideMessagesListAdapter() {
		return new MessagesListAdapterCalling(this);
	}

	@Override
	protected void setMessage(int resId) {
		// we don't show a message in attachments mode.
	}

	@Override
	protected void setMessage(String msg) {
		// we don't show a message in attachments mode.
	}

	@Override
	protected PopupWindow.OnDismissListener provideOnAttachmentsPopupDismissListener() {
		return new PopupWindow.OnDismissListener() {
			@Override
			public void onDismiss() {
				// When the attachments popup closes, the activity finishes. The isFinishing check
				// avoids finishing twice if the activity is already closing.
				if (mAttachmentsActionsPw != null) {
					if (!isFinishing()) {
						// exit messaging when in attachment-sending-only mode and user wants to exit
						finish();
					}
				}
			}
		};
	}

	/**
	 * This does nothing here, so the popup stays open until it is dismissed itself, which then
	 * ends the activity.
	 */
	@Override
	protected void dismissAttachmentsActionsPopup() {}
}
