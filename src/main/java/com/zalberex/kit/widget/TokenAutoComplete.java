/*
 * Turns comma- or semicolon-separated email text into span-backed chips on a
 * MultiAutoCompleteTextView. Typing a split char, losing focus, pasting, clicking a chip or
 * calling setTokenText runs performCompletion. It splits the text, builds a TokenUser through
 * defaultObject and marks it by the platform email pattern. convertSelectionToString must run
 * first, because it stores that user in selectObject, which customReplaceText then reads to add a
 * TokenSpan and a ClickableSpan. A TextWatcher drops chips hit by deletions, and getEmails reads
 * the chips back as one comma-joined string.
 */
package com.zalberex.kit.widget;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.method.QwertyKeyListener;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.ImageView;
import android.widget.MultiAutoCompleteTextView;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalberex.kit.R;

import java.util.ArrayList;

public abstract class TokenAutoComplete extends MultiAutoCompleteTextView
      implements TextView.OnEditorActionListener
{

   private MultiAutoCompleteTextView.Tokenizer tokenizer;
   private TokenTextWatcher tokenWatcher;
   private Context context;
   /**
    * Characters that end an entry; the first one (',') also starts every chip's text in
    * customReplaceText.
    */
   private char[] splitChar = new char[] {',' , ';'};
   /**
    * Shared between convertSelectionToString, which sets it, and customReplaceText, which reads
    * it, so each replace uses whichever user was converted last.
    */
   private TokenUser selectObject;
   /**
    * Coordinates of the last ACTION_DOWN, used to place the chip popup near the touch.
    */
   private int pointX, pointY;
   /**
    * Optional outer scroller; scrollBar does nothing while it is null.
    */
   private ScrollView scrollView;

   public TokenAutoComplete (Context context)
   {

      super(context);
      init(context);
   }

   public TokenAutoComplete (Context context, AttributeSet attrs)
   {

      super(context, attrs);
      init(context);
   }

   public TokenAutoComplete (Context context, AttributeSet attrs, int defStyle)
   {

      super(context, attrs, defStyle);
      init(context);
   }

   /**
    * The tokenizer is kept here because getSelEnd, getSelStart and customReplaceText call it
    * directly.
    */
   @Override
   public void setTokenizer (final Tokenizer t)
   {

      super.setTokenizer(t);
      tokenizer = t;
   }

   private boolean isSplitChar (char c)
   {

      boolean temp = false;
      for (int i = 0 ; i < splitChar.length ; i++)
         if (c == splitChar[i])
         {
            temp = true;
            break;
         }
      return temp;
   }

   /**
    * Threshold 1 shows suggestions after one character, and LinkMovementMethod is what lets the
    * chips' ClickableSpan receive clicks.
    */
   public void init (Context context)
   {

      setThreshold(1);
      setTokenizer(new MultiAutoCompleteTextView.CommaTokenizer());
      setMovementMethod(LinkMovementMethod.getInstance());
      setClickable(true);
      setOnEditorActionListener(this);
      setSelectAllOnFocus(false);
      setHorizontallyScrolling(false);
      this.context = context;
      tokenWatcher = new TokenTextWatcher();
      // A single typed split char returns "", so the char is dropped and performCompletion chips
      // the text up to the caret instead; any other input returns null and is kept as typed, so
      // pasted commas are handled in onTextContextMenuItem.
      setFilters(new InputFilter[] {new InputFilter() {

         public CharSequence filter (CharSequence source, int start, int end, Spanned dest, int dstart,
               int dend)
         {

            String returnVal = "";
            scrollBar();
            if ((source.length() == 1) && isSplitChar(source.charAt(0)))
            {
               performCompletion(dest.toString(), dend);
            }
            else
               returnVal = null;
            return returnVal;
         }
      } });
      addWatcherListener();
   }

   protected void addWatcherListener ()
   {

      final Editable text = getText();
      if (text != null)
         addTextChangedListener(tokenWatcher);
   }

   /**
    * Stores the picked user and returns "", so with the default CommaTokenizer the chip text built
    * in customReplaceText becomes ",, " (three characters), the placeholder searched for
    * throughout this class.
    */
   @Override
   protected CharSequence convertSelectionToString (Object object)
   {

      selectObject = ((TokenUser) object);
      return "";
   }

   private void performCompletion (String dest, int dend)
   {

      final StringBuffer str = new StringBuffer(dest);
      str.insert(dend, ",");
      String destStr = str.toString();
      destStr = destStr.replace(";", ",");
      int index = 0;
      for (int i = dend ; i > 0 ; i--)
         if (destStr.charAt(i - 1) == ',')
         {
            index = i;
            break;
         }
      // Removing the ",, " placeholders leaves only plain typed text, so every split entry is one
      // email still to be chipped.
      String[] emails = destStr.replace(",, ", "").split(",");
      for (int i = 0 ; i < emails.length ; i++)
      {
         // Each replacement starts just after the last ", " in the current text, which is the end
         // of the newest chip.
         int indexofdot = getText().toString().lastIndexOf(", ");
         if (indexofdot == -1)
            indexofdot = 0;
         else
            indexofdot += 2;
         // For the last entry, or when the text between that comma and the caret equals this
         // entry, the extra offset is dropped so only the entry itself is replaced.
         if ((i + 1 == emails.length) || destStr.substring(index + 1, dend).equals(emails[i]))
            index = 0;
         customReplaceText(
               convertSelectionToString(defaultObject(emails[i].trim()).setVetify(vetifyEmail(emails[i].trim()))),
               indexofdot, indexofdot + emails[i].length() + index);
      }
   }

   /**
    * Chips every plain entry in the whole text; each replacement starts after the last ",, "
    * placeholder (+3), and index 1 widens each non-last range by one character to take its
    * separating comma.
    */
   @Override
   public void performCompletion ()
   {

      int index = 1;
      if (getSelectionEnd() != -1)
      {
         String[] emails = getText().toString().replace(",, ", "").replace(";", ",").split(",");
         // The entries are already split at this point, so removing the trailing char only
         // shortens the text being replaced.
         if ((getText().length() > 0) && isSplitChar(getText().charAt(getText().length() - 1))) // drop a trailing split char
            getText().replace(getText().length() - 1, getText().length(), "");
         for (int i = 0 ; i < emails.length ; i++)
         {
            int indexofdot = getText().toString().lastIndexOf(",, ");
            if (indexofdot == -1)
               indexofdot = 0;
            else
               indexofdot += 3;
            if (i + 1 == emails.length)
               index = 0;
            customReplaceText(convertSelectionToString(
                  defaultObject(emails[i].trim()).setVetify(vetifyEmail(emails[i].trim()))), indexofdot,
                  indexofdot + emails[i].length() + index);
         }
      }
   }

   /**
    * Bounds of the token around the caret, as found by the stored tokenizer.
    */
   public int getSelEnd ()
   {

      return tokenizer.findTokenEnd(getText(), getSelectionEnd());
   }

   public int getSelStart (int selEnd)
   {

      return tokenizer.findTokenStart(getText(), selEnd);
   }

   /**
    * Keeps the caret at or after the end of the last chip (last ", " + 2), so typing never lands
    * inside chip text; a selection end of -1 resets it to 0.
    */
   @Override
   protected void onSelectionChanged (int selStart, int selEnd)
   {

      if (getText() != null)
         if (getSelectionEnd() == -1)
         {
            setSelection(0);
            scrollBar();
            return;
         }
         else
         {
            final int indexofdot = getText().toString().lastIndexOf(", ");
            if (indexofdot != -1)
               if (indexofdot + 2 == getSelectionEnd())
                  setSelection(indexofdot + 2);
               else if ((indexofdot + 2) > getSelectionEnd())
                  setSelection(indexofdot + 2);
         }
      super.onSelectionChanged(selStart, selStart);
   }

   /**
    * Suggestion-picking path: replaces the token around the caret instead of the framework's own
    * range.
    */
   @Override
   protected void replaceText (CharSequence text)
   {

      final int end = getSelEnd();
      final int start = getSelStart(end);
      customReplaceText(text, start, end);
   }

   /**
    * Does nothing unless selectObject exists and its toString (the email) is non-empty. The
    * TokenSpan covers all but the last character of the inserted text, so the trailing space stays
    * outside the chip.
    */
   protected void customReplaceText (CharSequence text, final int start, int end)
   {

      clearComposingText();
      if ((selectObject != null) && !selectObject.toString().equals(""))
      {
         final SpannableStringBuilder ssb = new SpannableStringBuilder(
               String.valueOf(splitChar[0]) + tokenizer.terminateToken(text));
         final TokenSpan tokenSpan;
         if (selectObject.isVetify())
            tokenSpan = new TokenSpan(genViewObject(selectObject), selectObject, (int) maxTextWidth());
         else
            tokenSpan = new TokenSpan(genViewErrorObject(selectObject), selectObject, (int) maxTextWidth());
         final String original = TextUtils.substring(getText(), start, end);
         if (getText() != null)
         {
            // Records the replaced text on the key listener before the replace, as the platform's
            // own replaceText does.
            QwertyKeyListener.markAsReplaced(getText(), start, end, original);
            getText().replace(start, end, ssb);
            getText().setSpan(tokenSpan, start, start + ssb.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            setSelection(getText().length());
            // A click first chips any pending text; known users get the detail popup, others have
            // the chip and its following character removed and their email appended as plain text
            // for editing.
            ClickableSpan clickSpan = new ClickableSpan() {

               public void onClick (View widget)
               {

                  performCompletion();
                  if (tokenSpan.getTokenVo().isKnowUser())
                     showPopup(widget, tokenSpan);
                  else
                  {
                     int start = getText().getSpanStart(tokenSpan);
                     int end = getText().getSpanEnd(tokenSpan);
                     getText().removeSpan(tokenSpan);
                     getText().delete(start, end + 1);
                     getText().append(tokenSpan.getTokenVo().getEmail());
                     // The caret is set after a post, so it applies once the current edit has been
                     // processed.
                     setDelaySelection(getText().length());
                  }
               }
            };
            getText().setSpan(clickSpan, start, start + ssb.length() - 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            scrollBar();
         }
      }
   }

   /**
    * Chip view for an entry that passed vetifyEmail.
    */
   abstract protected View genViewObject (TokenUser token);

   /**
    * Chip view for an entry that failed vetifyEmail.
    */
   abstract protected View genViewErrorObject (TokenUser token);

   /**
    * Builds the user for a raw text entry during completion.
    */
   abstract protected TokenUser defaultObject (String data);

   private void setDelaySelection (final int position)
   {

      postDelayed(new Runnable() {

         @Override
         public void run ()
         {

            setSelection(position);
         }
      }, 1);
   }

   /**
    * Content width, passed to each TokenSpan as its maximum width.
    */
   protected float maxTextWidth ()
   {

      return getWidth() - getPaddingLeft() - getPaddingRight();
   }

   /**
    * Shows the chip's name and email with a delete icon; touches outside the popup dismiss it, and
    * delete removes the chip span and the character after it.
    */
   private void showPopup (View widget, final TokenSpan tokenSpan)
   {

      final LayoutInflater lay = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      View popView = lay.inflate(R.layout.token_popup, null);
      TextView name = popView.findViewById(R.id.name);
      TextView email = popView.findViewById(R.id.email);
      ImageView del = popView.findViewById(R.id.del);
      if (tokenSpan != null)
      {
         name.setText(tokenSpan.getTokenVo().getName());
         email.setText(tokenSpan.getTokenVo().getEmail());
      }
      final PopupWindow pop = new PopupWindow(popView, ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT);
      pop.setOutsideTouchable(true);
      pop.setTouchable(true);
      pop.setBackgroundDrawable(new BitmapDrawable());
      pop.setTouchInterceptor(new OnTouchListener() {

         @Override
         public boolean onTouch (View v, MotionEvent event)
         {

            boolean defaultRetrun = false;
            if (event.getAction() == MotionEvent.ACTION_OUTSIDE)
            {
               pop.dismiss();
               defaultRetrun = true;
            }
            return defaultRetrun;
         }
      });
      del.setOnClickListener(new OnClickListener() {

         @Override
         public void onClick (View v)
         {

            int start = getText().getSpanStart(tokenSpan);
            int end = getText().getSpanEnd(tokenSpan);
            getText().removeSpan(tokenSpan);
            getText().delete(start, end + 1);
            pop.dismiss();
         }
      });
      // Subtracting the view height moves the drop-down from below the view up to the recorded
      // touch point.
      pop.showAsDropDown(widget, pointX, pointY - getHeight());
   }

   @Override
   public boolean onTouchEvent (MotionEvent event)
   {

      switch (event.getAction())
      {
         case MotionEvent.ACTION_DOWN:
            pointX = (int) event.getX();
            pointY = (int) event.getY();
            break;
      }
      return super.onTouchEvent(event);
   }

   public String getEmails ()
   {

      performCompletion();
      final TokenSpan[] spans = getText().getSpans(0, getText().length(), TokenSpan.class);
      final StringBuilder sb = new StringBuilder();
      boolean temp = true;
      for (final TokenSpan span : spans)
      {
         if (!span.getTokenVo().isVetify())
         {
            temp = false;
            break;
         }
         sb.append(span.getTokenVo().getEmail() + ",");
      }
      String s = "";
      if (!temp)
      {
         setError("Email格式有誤，請確認");
         s = null;
      }
      else
      {
         if (sb.length() > 0)
            sb.replace(sb.length() - 1, sb.length(), "");
         s = sb.toString();
      }
      return s;
   }

   /**
    * Leaving the field turns remaining plain text into chips.
    */
   @Override
   protected void onFocusChanged (boolean focused, int direction, Rect previouslyFocusedRect)
   {

      super.onFocusChanged(focused, direction, previouslyFocusedRect);
      if (!focused)
         performCompletion();
   }

   /**
    * Full match of the whole keyword against the platform email pattern.
    */
   private boolean vetifyEmail (String keyword)
   {

      return Patterns.EMAIL_ADDRESS.matcher(keyword).matches();
   }

   /**
    * Super runs first, so completion sees the pasted text.
    */
   @Override
   public boolean onTextContextMenuItem (int id)
   {

      boolean consumed = super.onTextContextMenuItem(id);
      switch (id)
      {
         case android.R.id.paste:
            performCompletion();
            break;
         default:
            break;
      }
      return consumed;
   }

   /**
    * Reports only IME_ACTION_DONE as handled.
    */
   @Override
   public boolean onEditorAction (TextView v, int actionId, KeyEvent event)
   {

      return actionId == EditorInfo.IME_ACTION_DONE;
   }

   /**
    * Set on a DPAD_CENTER press with no modifiers and cleared on the next key up.
    */
   private boolean next = false;

   @Override
   public boolean onKeyUp (int keyCode, @NonNull KeyEvent event)
   {

      final boolean consumed = super.onKeyUp(keyCode, event);
      if (next)
         next = false;
      return consumed;
   }

   @Override
   public boolean onKeyDown (int keyCode, @NonNull KeyEvent event)
   {

      // Stays false, so super.onKeyDown runs for every key.
      boolean defualtHandle = false;
      switch (keyCode)
      {
         case KeyEvent.KEYCODE_DPAD_CENTER:
            if (event.hasNoModifiers())
               next = true;
            break;
         default:
            break;
      }
      if (!defualtHandle)
         defualtHandle = super.onKeyDown(keyCode, event);
      return defualtHandle;
   }

   @Override
   public InputConnection onCreateInputConnection (@NonNull EditorInfo outAttrs)
   {

      InputConnection superConn = super.onCreateInputConnection(outAttrs);
      final InputConnection con;
      if (superConn != null)
      {
         // The wrapper forwards all calls to the framework connection; the method returns null
         // when super provides none.
         con = new InputConnectionWrapper(superConn, true);
         // 清空 no enter action flag
         outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
         // 打開 no extract UI
         outAttrs.imeOptions |= EditorInfo.IME_FLAG_NO_EXTRACT_UI;
      }
      else
         con = null;
      return con;
   }

   /**
    * Works in two phases: beforeTextChanged collects chips overlapping the range about to be
    * deleted, and afterTextChanged removes them and trims the placeholder text.
    */
   private class TokenTextWatcher implements TextWatcher
   {

      ArrayList<TokenSpan> remove = new ArrayList<>();

      protected void removeToken (TokenSpan token, Editable text)
      {

         text.removeSpan(token);
      }

      @Override
      public void beforeTextChanged (CharSequence s, int start, int count, int after)
      {

         // Runs only for deletions, and only when the text holds nothing but ",, " placeholders. A
         // deletion starting on the space after a chip moves start back one. Example: ",, " with
         // the space deleted gives start 1, end 3, catching the chip at 0..2.
         if ((count > 0) && (getText() != null))
         {
            remove = new ArrayList<TokenSpan>();
            if (s.toString().replace(",, ", "").equals(""))
            {
               final Editable text = getText();
               final int end = start + count;
               if (text.charAt(start) == ' ') // space token select
                  start--;
               final TokenSpan[] spans = text.getSpans(start, end, TokenSpan.class);
               for (final TokenSpan token : spans)
                  if ((text.getSpanStart(token) < end) && (start < text.getSpanEnd(token)))
                     remove.add(token);
            }
         }
      }

      @Override
      public void onTextChanged (CharSequence s, int start, int before, int count)
      {

      }

      @Override
      public synchronized void afterTextChanged (Editable text)
      {

         // Iterates a snapshot, because the deletes below re-enter this watcher and replace the
         // remove list.
         final ArrayList<TokenSpan> copy = new ArrayList<TokenSpan>(remove);
         for (final TokenSpan token : copy)
         {
            // Taken before the span is removed, so the count includes the chip being deleted.
            final TokenSpan[] spans = getText().getSpans(0, getText().length(), TokenSpan.class);
            removeToken(token, text);
            // When the deletion left a bare ",," behind, the two characters before the caret are
            // removed.
            if (text.toString().endsWith(",,"))
               text.delete(getSelectionEnd() - 2, getSelectionEnd());
            else
            {
               int start = 0;
               int end = 0;
               if (spans.length > 0)
               {
                  // Each chip occupies three characters (",, "). Example: ",, ,, ab" with two
                  // spans deletes 6..8, removing "ab".
                  start = spans.length * 3;
                  end = spans.length * 3;
               }
               text.delete(start, text.toString().replace(",, ", "").length() + end);
            }
         }
      }
   }

   /**
    * Pairs a chip's view with its TokenUser, which the click handler, the popup and getEmails read
    * through getTokenVo.
    */
   protected class TokenSpan extends com.zalberex.kit.widget.TokenSpan
   {

      private TokenUser tokenVo;

      public TokenSpan (View d, TokenUser tokenVo, int maxWidth)
      {

         super(d, maxWidth);
         this.tokenVo = tokenVo;
      }

      public TokenUser getTokenVo ()
      {

         return tokenVo;
      }
   }

   public void setScrollView (ScrollView scroll)
   {

      this.scrollView = scroll;
   }

   /**
    * Scrolls the outer ScrollView so the top of the caret's line (baseline plus the negative
    * ascent), offset by this view's top, is at the scroll position.
    */
   protected void scrollBar ()
   {

      // Before the first layout there is no Layout to measure, so nothing is scrolled.
      if (scrollView != null && getLayout() != null)
      {
         final int pos = getSelectionStart();
         final Layout layout = getLayout();
         final int line = layout.getLineForOffset(pos);
         final int baseline = layout.getLineBaseline(line);
         final int ascent = layout.getLineAscent(line);
         layout.getPrimaryHorizontal(pos);
         float y = baseline + ascent;
         scrollView.scrollTo(0, getTop() + (int) y);
      }
   }

   /**
    * After 200 ms on the view's thread, removes every chip span along with the two characters
    * before the caret, then sets the new text, moves the caret to the end and chips the result.
    */
   public void setTokenText (final CharSequence text)
   {

      postDelayed(new Runnable() {

         @Override
         public void run ()
         {

            final TokenSpan[] spans = getText().getSpans(0, getText().length(), TokenSpan.class);
            for (final TokenSpan span : spans)
            {
               getText().removeSpan(span);
               getText().delete(getSelectionEnd() - 2, getSelectionEnd());
            }
            setText(text);
            setSelection(getText().length());
            performCompletion();
         }
      }, 200);
   }
}
