/*
 * Call and push entry points do nothing here, and call notifications report unsupported, so
 * callers must check first.
 */
package kr.mirivik.facephoto;

import android.content.Context;

// Push hooks are no-ops in this build.
final class ReleasePush {
	private ReleasePush() {
	}

	static boolean supportsCallNotifications() {
		return false;
	}

	static void registerCalls(Context context) {
	}

	static void syncCallTokenPolicy(Context context) {
	}

	static void sync(Context context) {
	}
}
