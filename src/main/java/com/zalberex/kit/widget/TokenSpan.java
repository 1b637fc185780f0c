package com.zalberex.kit.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.style.ReplacementSpan;
import android.view.View;

/**
 * Draws a view (a chip) in place of the text it spans. The view is measured no wider than
 * maxWidth; a maxWidth of 0 (before layout) leaves the width unbounded.
 */
public class TokenSpan extends ReplacementSpan {

   protected View view;
   private int maxWidth;

   public TokenSpan (View view, int maxWidth)
   {

      this.view = view;
      this.maxWidth = maxWidth;
   }

   private void prepView ()
   {

      int widthSpec = maxWidth > 0 ? View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST)
            : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
      int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
      view.measure(widthSpec, heightSpec);
      view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
   }

   @Override
   public int getSize (Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm)
   {

      prepView();
      if (fm != null)
      {
         // Grows the line to fit the chip, keeping the text's baseline centred in it.
         int height = view.getMeasuredHeight();
         int textHeight = fm.descent - fm.ascent;
         if (height > textHeight)
         {
            int extra = height - textHeight;
            fm.ascent -= extra / 2;
            fm.top = fm.ascent;
            fm.descent += extra - extra / 2;
            fm.bottom = fm.descent;
         }
      }
      return view.getRight();
   }

   @Override
   public void draw (Canvas canvas, CharSequence text, int start, int end, float x, int top, int y,
         int bottom, Paint paint)
   {

      prepView();
      canvas.save();
      canvas.translate(x, top + (bottom - top - view.getMeasuredHeight()) / 2f);
      view.draw(canvas);
      canvas.restore();
   }
}
