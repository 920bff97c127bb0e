/*
 * Draws Piano's whole window once under Robolectric's native graphics and saves it as a PNG, so
 * the start screen can be viewed without a device. The activity is set up, its decor view is drawn
 * into a bitmap of the same size, the file is written, and the activity is torn down.
 */
package com.velmevel.piano;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: Robolectric hosts Piano on a phone-sized screen and the window is written to
 * target/piano.png. Run with mvn -B test -Dtest=PianoStart.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h731dp-420dpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PianoStart
{
	@Test
	public void start() throws Exception
	{
		ActivityController<Piano> controller = Robolectric.buildActivity(Piano.class).setup();
		View decor = controller.get().getWindow().getDecorView();
		// setup() has already laid out the decor. A width or height of 0 would make createBitmap
		// throw.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		File file = new File("target/piano.png");
		try (FileOutputStream out = new FileOutputStream(file))
		{
			// PNG is lossless, so the quality argument of 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Piano's window written to " + file.getAbsolutePath());
		controller.pause().stop().destroy();
	}
}
