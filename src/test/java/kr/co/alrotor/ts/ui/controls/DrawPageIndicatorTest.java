/*
 * Draws a three-page indicator into a recording canvas and checks where each dot lands and what
 * colour it has. It then taps a dot and checks which page the listener reports.
 */
package kr.co.alrotor.ts.ui.controls;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import kr.co.alrotor.ts.Device;
import kr.co.alrotor.ts.ui.controls.drawpaging.PageIndicator;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DrawPageIndicatorTest {

	@Test
	public void drawsOneDotAPageAndReportsTheTappedDot() {
		PageIndicator indicator = new PageIndicator(Device.app());
		indicator.setMaxPage(3);
		indicator.setPage(1);
		indicator.layout(0, 0, 200, 40);
		// The dot radius is 5 scaled pixels, and every spacing below is a multiple of it.
		final float radius = 5f * Device.app().getResources().getDisplayMetrics().scaledDensity;

		final List<float[]> dots = new ArrayList<float[]>();
		// The canvas overrides only drawCircle, storing x, y, radius and colour for each dot.
		indicator.draw(new Canvas() {
			@Override
			public void drawCircle(float cx, float cy, float r, Paint paint) {
				dots.add(new float[] { cx, cy, r, paint.getColor() });
			}
		});

		assertEquals(3, dots.size());
		// Each dot takes 4 radii of width and the row is centred. With radius 5, first = (200 -
		// 60) / 2 + 10 = 80, which gives centres at 80, 100 and 120.
		float first = (200 - 3 * 4 * radius) / 2 + 2 * radius;
		for (int i = 0; i < 3; i++) {
			assertEquals(first + i * 4 * radius, dots.get(i)[0], 0.01f);
			// The dots sit at half of the 40-pixel height.
			assertEquals(20f, dots.get(i)[1], 0.01f);
			// Page 1 is the current page, so only the middle dot has the highlight colour.
			assertEquals(i == 1 ? 0xFFF3891B : 0xFF606D87, (int) dots.get(i)[3]);
		}

		final int[] tapped = { -1 };
		indicator.setOnPageClickListener(new PageIndicator.OnPageClickListener() {
			@Override
			public void onPageClick(PageIndicator view, int page) {
				tapped[0] = page;
			}
		});
		// first + 8 radii is the centre of the third dot, so the tap must report page 2.
		indicator.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, first + 8 * radius, 5f, 0));
		assertEquals(2, tapped[0]);
	}
}
