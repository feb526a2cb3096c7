/*
 * Checks how AspectRatioImageView sizes itself under exact measure specs. The aspectScale
 * attribute picks which given side is kept, and the other side follows the drawable's two-to-one
 * ratio. widthRatio caps the box at that share of the ancestor found through parentId. The helper
 * builds the view's attributes, attaches the view to the ancestor and reports its measured size as
 * WIDTHxHEIGHT.
 */
package com.lanravex.zft;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioImageViewTest {
	/** The size of a view with a 200x100 drawable in a box, inside an ancestor 400 wide and high. */
	private static String measure(String scale, String widthRatio, int width, int height) {
		FrameLayout ancestor = new FrameLayout(RuntimeEnvironment.getApplication());
		// This is the id that the view's parentId attribute points at, so this frame is the
		// ancestor that caps the view.
		ancestor.setId(R.id.recycler);
		ancestor.setLayoutParams(new FrameLayout.LayoutParams(400, 400));
		return measure(ancestor, scale, widthRatio, width, height);
	}

	private static String measure(ViewGroup ancestor, String scale, String widthRatio, int width, int height) {
		AspectRatioImageView view = new AspectRatioImageView(RuntimeEnvironment.getApplication(),
				Robolectric.buildAttributeSet().addAttribute(R.attr.aspectScale, scale)
						.addAttribute(R.attr.parentId, "@id/recycler")
						.addAttribute(R.attr.widthRatio, widthRatio).build());
		GradientDrawable drawable = new GradientDrawable();
		drawable.setSize(200, 100);
		view.setImageDrawable(drawable);
		ancestor.addView(view);
		view.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
		return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
	}

	@Test
	public void sizesByTheDrawablesRatioCappedByTheAncestor() {
		// Keeping width 300 gives height 300 / 2 = 150; keeping height 120 gives width 240.
		assertEquals("300x150", measure("width", "1", 300, 120));
		assertEquals("240x120", measure("height", "1", 100, 120));
		assertEquals("240x120", measure("width|height", "1", 300, 120));
		assertEquals("100x50", measure("width|height", "1", 100, 120));
		// A ratio of 0.5 of the 400-wide ancestor caps the width at 200, so the height is 100.
		assertEquals("200x100", measure("width|height", "0.5", 300, 300));
		// In a window where no ancestor has the id, the box is not capped.
		ViewGroup content = Robolectric.setupActivity(Activity.class).findViewById(android.R.id.content);
		assertEquals("300x150", measure(content, "width|height", "0.5", 300, 300));
	}
}
