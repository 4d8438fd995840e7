package com.fenvofen.sm.util;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.style.ReplacementSpan;
import android.widget.TextView;

/**
 * Justifies the text of a TextView: on every line but the last of a paragraph, the spaces are
 * widened so that the line fills the width. Only spans are added to the same text, so calling it
 * again (for example once the view has its real width) gives the same result.
 */
public class TextJustification {

	/**
	 * @param textView
	 *            the view whose text is justified.
	 * @param contentWidth
	 *            the view's width in pixels, padding included; 0 (not laid out yet) does
	 *            nothing.
	 */
	public static void justify(TextView textView, int contentWidth) {
		int width = contentWidth - textView.getPaddingLeft() - textView.getPaddingRight();
		if (width <= 0) {
			return;
		}
		String text = textView.getText().toString();
		TextPaint paint = textView.getPaint();
		StaticLayout layout = new StaticLayout(text, paint, width,
				Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, false);
		SpannableString justified = new SpannableString(text);
		// the last line is left as it is
		for (int line = 0; line < layout.getLineCount() - 1; line++) {
			int start = layout.getLineStart(line);
			int end = layout.getLineEnd(line);
			// a paragraph's last line keeps its natural width
			if (end > start && text.charAt(end - 1) == '\n') {
				continue;
			}
			// the trailing spaces where the line breaks do not count
			int visibleEnd = end;
			while (visibleEnd > start && text.charAt(visibleEnd - 1) == ' ') {
				visibleEnd--;
			}
			int spaces = 0;
			for (int i = start; i < visibleEnd; i++) {
				if (text.charAt(i) == ' ') {
					spaces++;
				}
			}
			if (spaces == 0) {
				continue;
			}
			// room left for the spaces, shared out in whole pixels so the line never gets wider
			// than the view
			float room = width - paint.measureText(text, start, visibleEnd)
					+ spaces * paint.measureText(" ");
			int total = (int) room;
			int each = total / spaces;
			int wider = total - each * spaces;
			for (int i = start; i < visibleEnd; i++) {
				if (text.charAt(i) == ' ') {
					justified.setSpan(new SpaceSpan(wider > 0 ? each + 1 : each), i, i + 1,
							Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
					wider--;
				}
			}
		}
		textView.setText(justified);
	}

	/**
	 * A space drawn as a gap of a set width.
	 */
	private static class SpaceSpan extends ReplacementSpan {
		private int width;

		SpaceSpan(int width) {
			this.width = width;
		}

		@Override
		public int getSize(Paint paint, CharSequence text, int start, int end,
				Paint.FontMetricsInt fm) {
			if (fm != null) {
				paint.getFontMetricsInt(fm);
			}
			return width;
		}

		@Override
		public void draw(Canvas canvas, CharSequence text, int start, int end, float x,
				int top, int y, int bottom, Paint paint) {
		}
	}
}
