// Stands in for the phone's home screen: starts the app's launcher activity in Robolectric, lets it settle with the
// stand-in devices of stubs/, prints the texts on the screen and writes a picture of it (target/screen.png).
// Run: mvn -q test -Dtest=Launcher -Dsurefire.failIfNoSpecifiedTests=false [-Dlauncher.seconds=8]
//      [-Dlauncher.taps=button_pair,...]: taps the views of these ids one after another, settling after each.
package standin;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.LooperMode;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@LooperMode(LooperMode.Mode.PAUSED)
public class Launcher {
	@Test
	public void launch() throws Exception {
		long ms = 1000L * Integer.getInteger("launcher.seconds", 8);
		Activity top = Phone.launch(ms);
		for (String tap : System.getProperty("launcher.taps", "").split(",")) {
			if (tap.isEmpty()) continue;
			System.out.println("tap: " + tap);
			top.findViewById(top.getResources().getIdentifier(tap, "id", top.getPackageName())).performClick();
			top = Phone.settle(ms);
		}
		View decor = top.getWindow().getDecorView();
		System.out.println("screen of " + top.getClass().getSimpleName() + ":");
		print(decor);
		Bitmap bmp = Bitmap.createBitmap(Math.max(decor.getWidth(), 1), Math.max(decor.getHeight(), 1), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bmp));
		try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("picture: target/screen.png");
	}

	private static void print(View v) {
		if (!v.isShown()) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) System.out.println("  " + ((TextView) v).getText());
		if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i));
	}
}
