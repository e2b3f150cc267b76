/*
 * Turns a list of CommentData into rows for a list view. getView reuses or inflates the row layout
 * chosen at construction, and the layout id then decides which per-field bind methods run. Comment
 * text and post time are bound for every non-null item. Post times become text through one
 * RelativeTimeFormatter, whose locale is taken from the account's country code when the adapter is
 * built. Avatar bitmaps come from a caller-supplied map keyed by CommentData.getUserId.
 */
package com.ralverio.mobile2ndscreen.comment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralverio.companionutil.AccountManager;
import com.ralverio.mobile2ndscreen.R;
import com.ralverio.mobile2ndscreen.log.DebugLog;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class CommentAdapter extends ArrayAdapter<CommentData> {
    private static final String TAG = "b";

    private LayoutInflater inflater;
    private int layoutId;
    private ArrayList<CommentData> items;
    private Activity activity;
    /**
     * The adapter keeps the caller's map by reference rather than copying it, so bitmaps the
     * caller adds later appear the next time a row is bound.
     */
    private ConcurrentHashMap<String, Bitmap> thumbnails;
    private RelativeTimeFormatter formatter;

    public CommentAdapter(Activity activity, int textViewResourceId,
            ArrayList<CommentData> items, ConcurrentHashMap<String, Bitmap> thumbnails) {
        super(activity, textViewResourceId, items);
        this.activity = activity;
        this.layoutId = textViewResourceId;
        this.items = items;
        inflater = (LayoutInflater) this.activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.thumbnails = thumbnails;
        formatter = new RelativeTimeFormatter(this.activity
                .getApplicationContext());
        // The country code is read only once, here. A null code is handled inside setLocale.
        formatter.setLocale(AccountManager.getInstance().getCountryCode());
    }

    private void bindUserName(CommentData item, View v) {
        DebugLog.logDebug(TAG, "item.getName=" + item.getUserName());
        TextView tw = (TextView) v.findViewById(R.id.comment_user_name);
        tw.setText(item.getUserName());
    }

    private void bindThumbnail(CommentData item, View v) {
        ImageView tw = (ImageView) v.findViewById(R.id.comment_user_thumbnail);
        // Rows without a user id leave the image view untouched. If there is an id but no map
        // entry, get returns null and a null bitmap is set.
        if (item.getUserId() != null) {
            tw.setScaleType(ImageView.ScaleType.FIT_XY);
            tw.setImageBitmap(thumbnails.get(item.getUserId()));
        }
    }

    private void bindComment(CommentData item, View v) {
        DebugLog.logDebug(TAG, "item.getComment=" + item.getComment());
        TextView tw = (TextView) v.findViewById(R.id.comment_comment);
        tw.setText(item.getComment());
    }

    private void bindCommentNo(CommentData item, View v) {
        DebugLog.logDebug(TAG, "item.getCommentNo=" + item.getCommentNo());
        String commentNo = "";
        // Zero or negative numbers give empty text; 42 gives "#42".
        if (item.getCommentNo() > 0) {
            commentNo = "#" + item.getCommentNo();
        }
        TextView tw = (TextView) v.findViewById(R.id.comment_comment_no);
        tw.setText(commentNo);
    }

    private void bindPostTime(CommentData item, View v) {
        String string = formatter.formatTimestamp(item.getPostTime());
        TextView tw = (TextView) v.findViewById(R.id.comment_post_time);
        tw.setText(string);
    }

    /* (非 Javadoc)
     * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
     */
    @Override
    public View getView(int pos, View convertView, ViewGroup parent) {
        final View view;
        // A recycled row still holds the values of an earlier item, so each bind method must
        // overwrite every field it shows.
        if (convertView == null) {
            view = inflater.inflate(layoutId, parent, false);
        } else {
            view = convertView;
        }
        CommentData item = items.get(pos);
        if (item != null) {
            DebugLog.logDebug(TAG, "pos=" + pos);
            // Each layout must contain the view ids its bind methods look up, because findViewById
            // results are used without null checks. Layouts not listed here show only the comment
            // and the time.
            switch (layoutId) {
            case R.layout.layout_comment_column_nico:
                bindCommentNo(item, view);
                break;
            case R.layout.layout_comment_column_twitch:
            case R.layout.layout_comment_column_dailymotion:
                bindUserName(item, view);
                break;
            case R.layout.layout_comment_column_youtube:
                bindUserName(item, view);
                bindThumbnail(item, view);
                break;
            default:
                break;
            }
            bindComment(item, view);
            bindPostTime(item, view);
        }
        return view;
    }
}
