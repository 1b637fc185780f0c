/*
 * Token input field that turns completion text into TokenUser objects and draws each token from a
 * layout. genViewObject shows the token's name and genViewErrorObject shows its email. Each cuts
 * the text to 15 characters. defaultObject builds a token from raw typed text.
 */
package com.zalberex.kit;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.zalberex.kit.widget.TokenAutoComplete;
import com.zalberex.kit.widget.TokenUser;

public class AutoCompleteTV extends TokenAutoComplete {

	public AutoCompleteTV(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected View genViewObject(TokenUser tokenUser) {
		LayoutInflater l = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Passing the parent with attachToRoot false gives the view correct layout params without
		// adding it to the parent.
		RelativeLayout view = (RelativeLayout) l.inflate(R.layout.token,
				(ViewGroup) getParent(), false);
		((TextView) view.findViewById(R.id.name))
				.setText(tokenUser.getName().length() > 15 ? tokenUser
						.getName().substring(0, 15) + "..." : tokenUser.getName());
		return view;
	}

	@Override
	protected View genViewErrorObject(TokenUser tokenUser) {
		LayoutInflater l = (LayoutInflater) getContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		RelativeLayout view = (RelativeLayout) l.inflate(R.layout.token_error,
				(ViewGroup) getParent(), false);
		((TextView) view.findViewById(R.id.name))
				.setText(tokenUser.getEmail().length() > 15 ? tokenUser
						.getEmail().substring(0, 15) + "..." : tokenUser.getEmail());
		return view;
	}

	@Override
	protected TokenUser defaultObject(String completionText) {
		// Only the first '@' counts. Text with '@' at index 3 gives a first argument of its first
		// 3 characters, and the whole text as the second. Text with no '@' uses the whole text for
		// both. Every token is created with false.
		int index = completionText.indexOf('@');
		if (index == -1) {
			return new TokenUser(completionText, completionText,false );
		} else {
			return new TokenUser(completionText.substring(0, index),
					completionText,false);
		}
	}

	@Override
	public void setScrollView(ScrollView scrollView) {
		super.setScrollView(scrollView);
	}
}
