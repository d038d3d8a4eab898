package com.obletra.chat.core;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import com.obletra.chat.R;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmileyParser {
    private String[] _smileyTexts;

    private static Pattern mPattern;
    HashMap<String, Integer> _smileyToIndex;
    private TypedArray _smileyImages;
    
	private static Context mContext;
    private static SmileyParser sp;
    private SmileyParser() {
    	_smileyTexts =mContext.getResources().getStringArray(
                R.array.default_smiley_texts);
        _smileyImages =mContext.getResources().obtainTypedArray(
                R.array.default_smiley_images);
    	
        mPattern = buildPattern();
        _smileyToIndex = buildSmileyToRes();
    }

    public static int getDefaultSmileyResource() {
        return R.drawable.emo_im_angel;
    }

    

    /**
     * Builds the regular expression we use to find smileys in
     * {@link #addSmileySpans}.
     */
    private Pattern buildPattern() {
        StringBuilder patternString = new StringBuilder(_smileyTexts.length * 3);

        // Build a regex that looks like (:-)|:-(|...), but escaping the smilies
        // properly so they will be interpreted literally by the regex matcher.
        patternString.append('(');
        for (String s : _smileyTexts) {
            patternString.append("").append(Pattern.quote(s)).append('|').append("^").append(Pattern.quote(s)).append('|');
        }
        // Replace the extra '|' with a ')'
        patternString.replace(patternString.length() - 1, patternString.length(), ")");

        return Pattern.compile(patternString.toString(), Pattern.CASE_INSENSITIVE);
    }
    

    /**
     * Builds the hashtable we use for mapping the string version of a smiley
     * (e.g. ":-)") to its index in the smiley arrays.
     */
    private HashMap<String, Integer> buildSmileyToRes() {
        if (_smileyTexts.length != _smileyImages.length()) {
            // The text and image arrays must have the same length.
            throw new IllegalStateException("Smiley resource ID/text mismatch");
        }

        HashMap<String, Integer> smileyToRes = new HashMap<String, Integer>(_smileyTexts.length);
        for (int i = 0; i < _smileyTexts.length; i++) {
            String key = _smileyTexts[i];
            Integer value = Integer.valueOf(i);
            smileyToRes.put(key, value);
        }
        return smileyToRes;
    }

    /**
     * Adds ImageSpans to a CharSequence that replace textual emoticons such as
     * :-) with a graphical version.
     * 
     * @param text A CharSequence possibly containing emoticons
     * @return A CharSequence annotated with ImageSpans covering any recognized
     *         emoticons.
     */
    public CharSequence addSmileySpans(CharSequence text) {
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        
        Matcher matcher = mPattern.matcher(text);
        while (matcher.find()) {
            Context context = mContext;
            int resId = getSmileyResource(matcher.group());
            builder.setSpan(new ImageSpan(context, resId), 
                            matcher.start(),
                            matcher.end(), 
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
         }

        return builder;
    }

    /**
     * @param which  index of the smiley in the smiley image array
     * @return resource Id of smiley png for specific smiley.
     */
        public int getSmileyResource(int which) {
            return _smileyImages.getResourceId(which, getDefaultSmileyResource());
        } 
    
    /**
     * @param text the text of one of the smileys in the smiley text array
     * @return resource Id of smiley png for specific smiley.
     */
    private int getSmileyResource(String text) {
        int which = _smileyToIndex.get(text).intValue();
        return _smileyImages.getResourceId(which, getDefaultSmileyResource());
    } 
    
	public static SmileyParser inst(Context context) {
		mContext =context;
		return sp = new SmileyParser();
	}
}
