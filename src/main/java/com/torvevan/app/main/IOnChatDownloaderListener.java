package com.torvevan.app.main;

/**
 * Told when the conversations that a chat opened from a notification waits for are downloaded.
 */
public interface IOnChatDownloaderListener {
	void onDownloadCompleted(String id, String firstName, String avatarUri);
}
