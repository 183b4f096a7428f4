package com.misatix.android.bothermenotesadfree;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

import standin.TemplateServer;

/**
 * Starts the app as the launcher would (App, then the MAIN/LAUNCHER activity) and writes a PNG of
 * the first screen: mvn test -Dtest=Launcher [-Dscreenshot=path]. The stand-in template server
 * (stubs/standin/TemplateServer) runs beside it, and the proxy setting sends the app's URLs there.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	@Test
	public void start() throws Exception {
		// The port is read back from the server, not fixed, so the proxy settings follow whatever
		// port it got.
		TemplateServer server = new TemplateServer(new File("stubs/templateserver"), new File("target/templateserver"), 0);
		// HttpURLConnection honours these system properties, so the app's plain-HTTP requests go
		// to this server.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
		System.out.println("Template server stand-in on 127.0.0.1:" + server.getPort());
		// -Dnotes=a,b,c saves text notes first, so the list shows them
		for (String text : System.getProperty("notes", "").split(",")) {
			if (!text.isEmpty())
				NoteManagerTest.savedNote(text);
		}
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The activity class comes from the launch intent, so this follows whatever the manifest
		// marks as the launcher.
		Activity activity = Robolectric.buildActivity(
				Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
		View root = activity.getWindow().getDecorView();
		// After setup the decor view has been laid out, so its width and height give the screen
		// size.
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File file = new File(System.getProperty("screenshot", "target/first-screen.png")).getAbsoluteFile();
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("First screen written to " + file);
	}
}
