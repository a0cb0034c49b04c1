package com.dalromex.easicall.features.avatar;

/**
 * Told by AvatarManager when an avatar has been downloaded; called on the downloading thread.
 */
public interface IAvatarListener {
	void onNewAvatarThumbnailDownloaded(String login);

	void onNewAvatarDownloaded(String login);

	void onMyProfileAvatarDownloaded();
}
