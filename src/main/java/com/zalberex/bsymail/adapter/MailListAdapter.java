/*
 * Feeds a list of MailVo items into list rows and lets the user select mails by tapping each row's
 * round avatar, which flips to a check mark. A tap starts the first half of a flip. When the
 * second half starts, the mail's checked flag toggles, checkedCount moves, and an action mode on
 * MainActivity is started, retitled with the count, or finished. notifyDataSetChanged then rebinds
 * the rows, and each bind runs updateCheckedState, which keeps three selection sets (mail IDs,
 * positions, folders) in line with the checked flags. setCheckedCount unchecks every mail and
 * empties all of this at once.
 */
package com.zalberex.bsymail.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.amulyakhare.textdrawable.TextDrawable;
import com.zalberex.bsymail.MailApp;
import com.zalberex.bsymail.R;
import com.zalberex.bsymail.activity.MainActivity;
import com.zalberex.bsymail.common.GetColor;
import com.zalberex.bsymail.common.component.Holder;
import com.zalberex.bsymail.model.MailVo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.TreeSet;

public class MailListAdapter extends BaseAdapter {

    private static final String TAG = "MailListAdapter";
    private LayoutInflater inflate;
    private ArrayList<MailVo> data;
    private MailApp mApp;
    private Context mContext;
    /**
     * Action mode started when the first mail is checked; the reference is kept after finish and
     * gets the count as its title whenever it is non-null.
     */
    private ActionMode mMode;
    private MainActivity.ActionModeTop mActModeCallback;
    /**
     * The two halves of the avatar flip, loaded once and shared by every row; each tap replaces
     * their listener with one bound to the tapped row.
     */
    private Animation flipAnim1, flipAnim2;
    /**
     * Avatar of the row tapped last; the flip listener paints and animates this view.
     */
    private ImageView mFlipView;
    private GetColor mColorGenerator;
    private TextDrawable.IBuilder mDrawableBuilder;
    /**
     * Number of checked mails as counted by the flip listener; setCheckedCount overwrites it with
     * whatever value it is given.
     */
    private int checkedCount = 0;
    /**
     * Stays true while the action mode started here is open, so checking a second mail does not
     * start another one.
     */
    private boolean isActionModeShowing;
    /**
     * Scratch values that getView refills from the current position before each use.
     */
    private boolean isImportant = false;
    private boolean isAttachment = false;
    private boolean isReaded = false;
    private HashSet<String> selMailID = new HashSet<>();
    /**
     * Positions iterate from highest to lowest: checked positions 2, 7 and 4 come back as 7, 4, 2.
     */
    private TreeSet<Integer> selMailPosition = new TreeSet<>(new DescOrder());
    /**
     * Union of the folder numbers of every checked mail.
     */
    private HashSet<Integer> hookFolder = new HashSet<>();
    private static final int HIGHLIGHT_COLOR = 0x999BE6FF;       // alpha: 0x99, red: 0x9b, green: 0xe6, blue: 0xff
    /**
     * Holds the holder that getView bound most recently. setCheckedCount uses this one holder; the
     * click listener uses its own row's.
     */
    ViewHolder holder;

    /**
     * The context must be the MainActivity, because setActionMode casts it to start the action
     * mode.
     */
    public MailListAdapter(ArrayList<MailVo> data, Context context, MainActivity.ActionModeTop mActionModeTop) {
        super();
        this.data = data;
        this.inflate = LayoutInflater.from(context);
        this.mContext = context;
        this.mActModeCallback = mActionModeTop;
        this.mColorGenerator = GetColor.MATERIAL;
        this.mDrawableBuilder = TextDrawable.builder().beginConfig().endConfig().round();
        this.flipAnim1 = AnimationUtils.loadAnimation(this.mContext, R.anim.flip_anim_to_middle);
        this.flipAnim2 = AnimationUtils.loadAnimation(this.mContext, R.anim.flip_anim_from_middle);
        this.isActionModeShowing = false;
    }

    /**
     * Unchecks every mail and repaints it through the single holder in the field, then marks the
     * action mode as not showing; mMode itself is not finished here.
     */
    public void setCheckedCount(int checkedCount) {
        this.checkedCount = checkedCount;
        for(int i = 0 ; i < this.getCount() ; i ++) {
            MailVo item = this.getItem(i);
            item.setIsChecked(false);
            updateCheckedState(holder, item, i);
        }
        // Reset
        selMailID.clear();
        selMailPosition.clear();
        hookFolder.clear();
        isActionModeShowing = false;
    }

    /**
     * Returns the adapter's own set, not a copy, so it changes on later binds and is emptied by
     * setCheckedCount.
     */
    public HashSet<String> getSelMailID() {
        return selMailID;
    }

    public TreeSet<Integer> getSelMailPosition() {
        return selMailPosition;
    }

    public HashSet<Integer> getHookFolder() {
        return hookFolder;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public MailVo getItem(int i) {
        return data.get(i);
    }

    @Override
    public long getItemId(int position) {
        // IDs are row positions, so they do not stay with a mail when data changes.
        return position;
    }

    @Override
    public View getView(final int position, View view, ViewGroup parent) {
        if (view == null) {
            // Inflated without a parent; the holder is kept as the view's tag so a recycled row
            // skips the lookup.
            view = inflate.inflate(R.layout.common_mail_cell, null, true);
            holder = new ViewHolder(this, mContext, view);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }

        // Runs on every bind, so checked items reach the selection sets as their rows are bound,
        // and unchecked ones leave them.
        updateCheckedState(holder, getItem(position), position);

        if(data.size() > 0) {
            isImportant = getItem(position).isImportant();
            isAttachment = getItem(position).isAttachment();
            isReaded = getItem(position).isReaded();

            holder.txtAddress.setText(getItem(position).getSenderAddress());
            holder.txtSubject.setText(getItem(position).getSubject());
            // A sent date of 0 shows no time.
            holder.txtTime.setText(getItem(position).getSentDate() == 0 ? "" : getTime(getItem(position).getSentDate()));

            if (!isImportant) {
                holder.imgImportant.setVisibility(View.INVISIBLE);
            } else {
                holder.imgImportant.setVisibility(View.VISIBLE);
            }

            if (!isAttachment) {
                holder.imgAttachment.setVisibility(View.INVISIBLE);
            } else {
                holder.imgAttachment.setVisibility(View.VISIBLE);
            }

            // Unread mail gets a bold sender and subject.
            if (isReaded) {
                holder.txtAddress.setTypeface(Typeface.DEFAULT);
                holder.txtSubject.setTypeface(Typeface.DEFAULT);
            } else {
                holder.txtAddress.setTypeface(Typeface.DEFAULT_BOLD);
                holder.txtSubject.setTypeface(Typeface.DEFAULT_BOLD);
            }

            // The position is stored as text on the avatar so the click handler can find its mail;
            // a recycled row gets the new position on every bind.
            holder.imageView.setTag(position + "");
            // A final copy pins this row's holder for the listener, since the holder field moves
            // on with later binds.
            final ViewHolder rowHolder = holder;
            holder.imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mFlipView = (ImageView) v;
                    mFlipView.clearAnimation();
                    mFlipView.setAnimation(flipAnim1);
                    mFlipView.startAnimation(flipAnim1);
                    try {
                        Log.e(TAG, "\n v.getTag = " + Integer.parseInt(v.getTag().toString()));
                        // If the avatar has no tag, the exception is caught and logged, and the
                        // halves keep whichever listener was attached last.
                        setAnimListners(rowHolder, data.get(Integer.parseInt(v.getTag().toString())));
                    } catch (NullPointerException e) {
                        Log.e(TAG, e.getMessage());
                    }
                }
            });
        }
        return view;
    }

    /**
     * Builds one listener and sets it on both flip halves, so both act on this row's holder and
     * mail. At the start of the first half, the avatar is painted for the state the mail is about
     * to enter and the second half begins. At the start of the second half, the checked flag
     * toggles and the count and action mode follow.
     */
    private void setAnimListners(final ViewHolder holder, final MailVo curListData) {

        AnimationListener animListner = new AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                if (animation == flipAnim1) {
                    Log.e(TAG, "curListData.isChecked = " + curListData.isChecked());
                    // The flag has not toggled yet, so a mail that is checked now is painted as
                    // unchecked: letter avatar and clear background.
                    if (curListData.isChecked()) {
                        // The avatar uses the first character of the sender address, or a space
                        // for an empty address.
                        char letter = (curListData.getSenderAddress() + " ").charAt(0);
                        TextDrawable drawable = mDrawableBuilder.build(String.valueOf(letter), mColorGenerator.getColor(letter));
                        holder.imageView.setImageDrawable(drawable);
                        holder.view.setBackgroundColor(Color.TRANSPARENT);
                    } else {
                        mFlipView.setBackgroundDrawable(mDrawableBuilder.build(" ", 0xFF616161));
                        mFlipView.setImageResource(R.drawable.check_sm);
                        holder.view.setBackgroundColor(HIGHLIGHT_COLOR);
                    }
                    // Flip image animation start
                    mFlipView.clearAnimation();
                    mFlipView.setAnimation(flipAnim2);
                    mFlipView.startAnimation(flipAnim2);
                } else {
                    Log.e(TAG, "\n  onAnimationStart animation != flipAnim1");
                    // Example: with two mails checked, checking a third raises checkedCount to 3
                    // and sets the action mode title to "3".
                    curListData.setIsChecked(!curListData.isChecked());
                    setCount();
                    setActionMode();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                Log.e(TAG, "onAnimationRepeat");
            }

            private void setCount() {
                if (curListData.isChecked()) {
                    checkedCount ++;
                } else {
                    // Guarded so the count never drops below zero.
                    if (checkedCount != 0){
                        checkedCount --;
                    }
                }
            }

            private void setActionMode() {
                Log.e(TAG, "setActionMode()-> checkedCount: " + checkedCount);
                // The first checked mail starts the action mode; reaching zero finishes it.
                if (checkedCount > 0) {
                    if (!isActionModeShowing) {
                        mMode = ((MainActivity) mContext).startActionMode(mActModeCallback);
                        Log.d(TAG, mMode.toString());
                        isActionModeShowing = true;
                    }
                } else {
                    if (mMode != null) {
                        mMode.finish();
                        isActionModeShowing = false;
                    }
                }
                if (mMode != null) {
                    mMode.setTitle(String.valueOf(checkedCount));
                }
                // Rebinding the rows runs updateCheckedState on each visible row, which is how the
                // toggled mail enters or leaves the selection sets.
                notifyDataSetChanged();
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                Log.e(TAG, "onAnimationEnd");
            }
        };

        flipAnim1.setAnimationListener(animListner);
        flipAnim2.setAnimationListener(animListner);
    }

    /**
     * A checked item is recorded in the selection sets and painted with the check mark and
     * highlight. Otherwise it leaves the sets and gets its letter avatar and a transparent
     * background.
     */
    private void updateCheckedState(ViewHolder holder, MailVo item, int i) {
        if (item.isChecked()) {
            selMailID.add(item.getId());
            selMailPosition.add(i);
            hookFolder.addAll(item.getFolders());

            // The check mark sits on a filled circle, and the whole row takes the highlight.
            holder.imageView.setBackgroundDrawable(mDrawableBuilder.build(" ", 0xFF616161));
            holder.imageView.setImageResource(R.drawable.check_sm);
            holder.view.setBackgroundColor(HIGHLIGHT_COLOR);
        } else {
            // An unchecked item leaves the selection sets; hookFolder is rebuilt from the items
            // still checked.
            if (selMailID.remove(item.getId())) {
                selMailPosition.remove(i);
                hookFolder.clear();
                for (MailVo checked : data) {
                    if (checked.isChecked()) {
                        hookFolder.addAll(checked.getFolders());
                    }
                }
            }
            // The letter picks the colour, so senders with the same first character get the same
            // avatar colour; an empty address gives a space.
            char letter = (item.getSenderAddress() + " ").charAt(0);
            TextDrawable drawable = mDrawableBuilder.build(String.valueOf(letter), mColorGenerator.getColor(letter));
            holder.imageView.setImageDrawable(drawable);
            holder.view.setBackgroundColor(Color.TRANSPARENT);
        }
    }

    // 時間轉換
    private String getTime(long millis) {
        // Chooses the pattern by comparing the mail's calendar day with today in the default time
        // zone: the same day gives HH:mm such as 14:30, the same year gives month and day, and any
        // other year gives yyyy/MM/dd.
        Calendar nowC = Calendar.getInstance();
        Calendar mailC = Calendar.getInstance();
        mailC.setTimeInMillis(millis);
        SimpleDateFormat df;
        if (nowC.get(Calendar.YEAR) == mailC.get(Calendar.YEAR)
                && nowC.get(Calendar.MONTH) == mailC.get(Calendar.MONTH)
                && nowC.get(Calendar.DAY_OF_MONTH) == mailC.get(Calendar.DAY_OF_MONTH)) {
            df = new SimpleDateFormat("HH:mm");
        } else if (nowC.get(Calendar.YEAR) == mailC.get(Calendar.YEAR)) {
            df = new SimpleDateFormat("MM月dd日");
        } else {
            df = new SimpleDateFormat("yyyy/MM/dd");
        }
        return df.format(mailC.getTime());
    }

    class ViewHolder extends Holder {
        ImageView imgAttachment;
        ImageView imgImportant;
        View view;
        ImageView imageView;
        TextView txtAddress;
        TextView txtSubject;
        TextView txtTime;

        public ViewHolder(BaseAdapter adapter, Context ctx, View baseView) {
            super(adapter, ctx, baseView);
            // Only the row view is kept here, so its background can be highlighted; the base
            // Holder receives the adapter, context and row view.
            this.view = baseView;
        }
    }
}
