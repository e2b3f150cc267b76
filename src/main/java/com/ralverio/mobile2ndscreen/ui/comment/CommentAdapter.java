/*
 * Binds each Comment in a shared list to a row view, either recycled or newly inflated. For each
 * row it shows the top margin only on the first row and fills the name and thumbnail only for the
 * party layout. It then scales text sizes, sets the comment text, and shows or hides an error
 * banner with matching background colours. Thumbnails come only from the bitmap cache passed in;
 * this class never loads images. Any exception during binding is logged and the partly bound view
 * is returned.
 */
package com.ralverio.mobile2ndscreen.ui.comment;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.AccessibilityDelegate;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ralverio.mobile2ndscreen.R;
import com.ralverio.mobile2ndscreen.log.DebugLog;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;

public class CommentAdapter extends ArrayAdapter<Comment> {
	private static final String tag = "b";

	private LayoutInflater inflater;
	private int itemLayoutId;
	/**
	 * This is the same list handed to the ArrayAdapter superclass, so rows are looked up here by
	 * the position the list view asks for.
	 */
	private ArrayList<Comment> comments;
	/**
	 * Keyed by thumbnail URL and only read in this class.
	 */
	private ConcurrentHashMap<String, Bitmap> bitmapCache;

	private Context context;
	/**
	 * Multiplier on the base dip text sizes. setTextScale affects rows bound after the call, not
	 * rows already on screen.
	 */
	private float textScale;

	public CommentAdapter(Activity activity, int resource, ArrayList<Comment> data, ConcurrentHashMap<String, Bitmap> bitmapCache, float textScale) {
        super(activity, resource, data);
        itemLayoutId = resource;
        comments = data;
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.bitmapCache = bitmapCache;
        this.context = activity;
        this.textScale = textScale;
	}

	/**
	 * Attaches a delegate that only runs the default event population. A new delegate is created
	 * on every bind.
	 */
	private void installAccessibilityDelegate(View v) {

		LinearLayout content = (LinearLayout) v.findViewById(R.id.column_bg);

		if(content != null){
			content.setAccessibilityDelegate(new AccessibilityDelegate(){

				@Override
				public void onPopulateAccessibilityEvent(View host,
						AccessibilityEvent event) {
					super.onPopulateAccessibilityEvent(host, event);
				}
			});
		}
	}

	/**
	 * For any state other than NONE, shows the banner and picks its message. A recycled row that
	 * had an error is reset here to GONE and white, so the highlight must always follow to keep
	 * the row background matching the banner.
	 */
	private void showErrorArea(View v, Comment.ErrorState state) {

		RelativeLayout errorArea = (RelativeLayout) v.findViewById(R.id.error_area);
		boolean highlight = false;
		if (state == Comment.ErrorState.NONE) {
			errorArea.setVisibility(View.GONE);
		} else {
			highlight = true;
			errorArea.setVisibility(View.VISIBLE);
				TextView errorText = (TextView) v.findViewById(R.id.error_text);
				// SEND_ERROR uses the send-failure string; every other non-NONE state, here only
				// SERVER_ERROR, uses the other string.
				errorText.setText((state == Comment.ErrorState.SEND_ERROR) ? context.getString(R.string.msg_party_stt_fail) : context.getString(R.string.msg_party_tts_fail));
		}
		applyHighlight(v, highlight);
	}

	/**
	 * Paints each row section found in the view with either the error colour or white. Sections
	 * missing from the layout are skipped, so layouts that lack some of them still work.
	 */
	private void applyHighlight(View v, boolean highlight) {
		int color = v.getResources().getColor(R.color.error_list_bg);
		if (!highlight) {
			color = v.getResources().getColor(R.color.white);
		}
		LinearLayout layout = (LinearLayout) v.findViewById(R.id.first_item_margin);
		if (layout != null) {
			layout.setBackgroundColor(color);
		}
		ImageView imageView = (ImageView) v.findViewById(R.id.comment_user_thumbnail);
		if (imageView != null) {
			imageView.setBackgroundColor(color);
		}
		layout = (LinearLayout) v.findViewById(R.id.column_bg);
		if (layout != null) {
			layout.setBackgroundColor(color);
		}
		RelativeLayout relayiveLayout = (RelativeLayout) v.findViewById(R.id.list_bg);
		if (relayiveLayout != null) {
			relayiveLayout.setBackgroundColor(color);
		}
		layout = (LinearLayout) v.findViewById(R.id.bottom_margin);
		if (layout != null) {
			layout.setBackgroundColor(color);
		}
		// The banner is only coloured when it is shown; when hidden it is GONE, so its colour is
		// not visible.
		if (highlight) {
			relayiveLayout = (RelativeLayout) v.findViewById(R.id.error_area);
			if (relayiveLayout != null) {
				relayiveLayout.setBackgroundColor(color);
			}
		}

	}

	private void bindUserName(Comment item, View v) {
		DebugLog.logDebug(tag, "item.getName=" + item.getUserName());
		DebugLog.logDebug(tag, "setUserName called");
    	TextView userNameView = (TextView) v.findViewById(R.id.comment_user_name);
    	userNameView.setText(item.getUserName());
	}

	/**
	 * Reapplied on every bind because recycled views keep the size set for an earlier scale. Name
	 * and error text use a 12 dip base and the comment a 14 dip base, so a scale of 1.5 gives 18
	 * and 21 dip. These lookups assume the views exist; a missing one throws and is caught in
	 * getView.
	 */
	private void applyTextScale(View v) {
    	TextView userNameView = (TextView) v.findViewById(R.id.comment_user_name);
		userNameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f * textScale);
    	TextView userCommentView = (TextView) v.findViewById(R.id.comment_comment);
		userCommentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14.0f * textScale);

		TextView errorTextView = (TextView) v.findViewById(R.id.error_text);
		errorTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12.0f * textScale);
	}

	private void bindThumbnail(Comment item, View v) {
    	ImageView imageView = (ImageView) v.findViewById(R.id.comment_user_thumbnail);
		// An empty URL still passes this check; it simply misses in the cache. On a miss the view
		// is cleared so it does not show an earlier image.
		if(item.getThumbnailUrl() != null){

			// FIT_XY stretches the cached bitmap to the view's bounds, ignoring its aspect ratio.
			imageView.setScaleType(ScaleType.FIT_XY);
			Bitmap bitmap = bitmapCache.get(item.getThumbnailUrl());
			if (bitmap != null) { 
				imageView.setImageBitmap(bitmap);
			} else {
				imageView.setImageDrawable(null);
			}
		}
	}

	private void bindComment(Comment item, View v) {
		DebugLog.logDebug(tag, "item.getComment=" + item.getCommentText());
		TextView textView = (TextView) v.findViewById(R.id.comment_comment);
		textView.setText(item.getCommentText());
	}

	public void setTextScale(float textScale) {
		this.textScale = textScale;
	}

	/**
	 * The position indexes the comments list directly; an out-of-range index throws and falls into
	 * the catch below.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = null;
		try {
			Comment item = comments.get(position);
			Comment.ErrorState state = Comment.ErrorState.NONE;
			if (item != null) {
				state = item.getErrorState();
			}

			// Recycled views keep whatever the previous row set, so every property below is
			// written on each bind, not only when it has a value.
			if (convertView == null) {
				v = inflater.inflate(itemLayoutId, parent, false);
			} else {
				v = convertView;
			}

			// Only position 0 shows the top margin; a view recycled from row 0 must be hidden
			// again here.
			LinearLayout layout = (LinearLayout) v.findViewById(R.id.first_item_margin);
			if (layout != null) {
				if (position == 0) {
					layout.setVisibility(View.VISIBLE);
				} else {
					layout.setVisibility(View.GONE);
				}
			}

			// A null entry returns the view unbound, so a recycled view keeps its old content
			// except for the margin.
			if (item != null) {

				DebugLog.logDebug(tag, "pos=" + position);
				// The name and thumbnail are bound only for the party layout; other layouts get
				// just text scale, comment text and error state.
				if (itemLayoutId == R.layout.layout_comment_column_party) {
					bindUserName(item, v);
					bindThumbnail(item, v);
				}
				applyTextScale(v);
				bindComment(item, v);
				showErrorArea(v, state);

				installAccessibilityDelegate(v);
			}
			return v;
		} catch (Exception e) {
			DebugLog.logDebug(tag, "getView : " + e.getMessage());
			return v != null ? v : convertView;
		}
	}
}
