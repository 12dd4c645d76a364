// Stand-in for the Adobe AIR runtime's launcher activity (air.jp.boi.BoiLeague.AppEntry). A started
// AppEntry is the running game: it hands itself to the extension contexts and keeps the last
// start's extras, as the runtime passes them to the ActionScript program.
package air.jp.boi.BoiLeague;

import android.app.Activity;
import android.os.Bundle;

import com.adobe.fre.FREContext;

public class AppEntry extends Activity {
	/** Extras of the last start of the game, or null before it started. */
	public static Bundle lastStartExtras;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FREContext.attachActivity(this);
		lastStartExtras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
	}
}
