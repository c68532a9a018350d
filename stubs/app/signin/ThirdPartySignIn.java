/*
 * Plain stand-in for the Sina Weibo and QQ sign-in SDKs (sign-in services are not rebuilt): it
 * signs in at once, without any screen, and hands back the platform's openId of the account
 * "user", "<platform>_<user>". A test or a try may set user to sign in as another account.
 */
package signin;

import android.app.Activity;

public class ThirdPartySignIn {

	public interface Listener {
		void onComplete(String openId);
	}

	public static String user = "demo";

	public static void authorize(Activity activity, String platform, Listener listener) {
		listener.onComplete(platform + "_" + user);
	}
}
