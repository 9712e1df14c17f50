/*
 * Callback that a profile row's say-hi button uses to pass on the chosen profile.
 */
package com.torvevan.app.suggestedparents;

public interface ISayHiClickable {

	void SayHi(String id,String name,String avatarUri);
}
