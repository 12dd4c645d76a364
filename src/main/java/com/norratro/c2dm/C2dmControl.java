package com.norratro.c2dm;

import android.content.Context;
import android.content.Intent;

/**
 * Push registration control and the reading of launch intents that come from a tapped push.
 */
public interface C2dmControl {

	/** True when every prerequisite for registration is met. */
	boolean isCheckRegister(Context context);

	/** Registers (1) or unregisters (0) this device for push. */
	int setStatus(Context context, int status);

	/** True when the intent is a launch from a tapped push. */
	boolean isC2dmIntent(Intent intent);

	/** The news page parameters for a launch from a tapped push. */
	String buildTargetParams(Intent intent);
}
