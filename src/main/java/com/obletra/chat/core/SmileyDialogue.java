/*
 * Presents the smiley grid as a dialog and returns the chosen smiley's text through a Message
 * addressed to a SmileyHandler. The message is registered as the dialog's dismiss message, so it
 * is sent whenever the dialog is dismissed. A grid click stores the selected text in the message
 * data and then dismisses, and the handler appends that text to its edit text. Dismissing before
 * any pick sends a message with no SMILEY_KEY entry, and the handler then appends nothing.
 */
package com.obletra.chat.core;

import android.app.AlertDialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;

import com.obletra.chat.R;

public class SmileyDialogue extends AlertDialog {
    private String[] _smileyNames;
    
    private AdapterView.OnItemSelectedListener _itemHoverListener;
    private AdapterView.OnItemClickListener _itemClickListener;
    private int _emoticonwidth;
    
    private Message _returnMessage = new Message();
    
    public SmileyDialogue(Context context, SmileyHandler handler) {
        super(context);
        Resources r = context.getResources();
        // The intrinsic width of the default smiley drawable becomes the grid's column width, so
        // the columns match the images' natural size.
        _emoticonwidth = r.getDrawable(SmileyParser.getDefaultSmileyResource()).getIntrinsicWidth();
        
        _smileyNames = context.getResources().getStringArray(R.array.default_smiley_names);
        
        LayoutInflater factory = LayoutInflater.from(context);
        
        final View textEntryView = factory.inflate(R.layout.smiley_dialog, null);
        
        setView(textEntryView);
        
        GridView gv = (GridView)textEntryView.findViewById(R.id.smiley_gridview);
        
        gv.setColumnWidth(_emoticonwidth);
        SmileyAdapter smileyadapter = new SmileyAdapter(context); 
        gv.setAdapter(smileyadapter);

        // the smiley tapped goes back with the dismiss message
        final String[] smileyTexts = context.getResources().getStringArray(R.array.default_smiley_texts);
        _itemClickListener = new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Bundle smileyData = new Bundle();
                // The position indexes the texts array directly, so that array needs at least as
                // many entries as the names array that sets the cell count.
                smileyData.putString(SmileyHandler.SMILEY_KEY, smileyTexts[position]);
                // The data must be set before dismiss(), because the dismissal is what sends this
                // message to the handler.
                _returnMessage.setData(smileyData);
                dismiss();
            }
        };
        gv.setOnItemSelectedListener(_itemHoverListener);
        gv.setOnItemClickListener(_itemClickListener);
        // The handler must be set as the target before the message is registered, or the dismiss
        // message has nowhere to be delivered.
        _returnMessage.setTarget(handler);
        setDismissMessage(_returnMessage);
        setTitle("");
    } 
    public class SmileyAdapter extends BaseAdapter {
        /** The parent context */
        private Context mContext; 
        public SmileyAdapter(Context context) 
        {  
            mContext = context;  
         }
        public int getCount() { return _smileyNames.length; } 
        public Object getItem(int position) { return null; } 
        public long getItemId(int position) { return 0; } 
        public View getView(int position, View convertView, ViewGroup parent) {
            ImageView i;
            
            if (convertView == null) 
            {  
                i = new ImageView(mContext);
                // Each cell is a fixed 45 by 45 pixels, and CENTER scaling draws the image at its
                // own size inside that square.
                i.setLayoutParams(new AbsListView.LayoutParams(45, 45));
                i.setScaleType(ImageView.ScaleType.CENTER);
            } 
            else 
            {  
                i = (ImageView) convertView; 
            }
            int resId = SmileyParser.inst(mContext).getSmileyResource(position);
            i.setImageResource(resId);
            i.setTag(Integer.valueOf(position));
            return i; 
        }
    }
}
