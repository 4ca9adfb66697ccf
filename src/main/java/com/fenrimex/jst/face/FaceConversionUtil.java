package com.fenrimex.jst.face;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ImageSpan;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Turns emoticon codes in chat text into pictures. A code is the name of an emoticon drawable in
 * square brackets, e.g. "[smiley_12]", as FaceRelativeLayout inserts it. A code whose drawable
 * the app does not hold stays plain text.
 */
public class FaceConversionUtil {

	private static final Pattern FACE = Pattern.compile("\\[(smiley_\\d+)\\]");

	private static FaceConversionUtil instance;

	public static FaceConversionUtil getInstace() {
		if (instance == null) {
			instance = new FaceConversionUtil();
		}
		return instance;
	}

	/**
	 * @return str with every known emoticon code covered by an ImageSpan of its drawable
	 */
	public SpannableString getExpressionString(Context context, String str) {
		SpannableString spannable = new SpannableString(str);
		Matcher matcher = FACE.matcher(str);
		while (matcher.find()) {
			int resId = context.getResources().getIdentifier(matcher.group(1), "drawable", context.getPackageName());
			if (resId != 0) {
				spannable.setSpan(new ImageSpan(context, resId), matcher.start(), matcher.end(),
						Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
		return spannable;
	}
}
