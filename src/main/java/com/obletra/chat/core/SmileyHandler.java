/*
 * Appends the smiley text stored under SMILEY_KEY in each received message to the edit text passed
 * to the constructor.
 */
package com.obletra.chat.core;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.EditText;

public class SmileyHandler extends Handler {
    
    private EditText _textView;
    
    public static String SMILEY_KEY = "smiley_key";
    
    public SmileyHandler(EditText messageedittext) {
        _textView = messageedittext;
    }
    @Override
    public void handleMessage(Message msg)
    {
        Bundle bundle = msg.getData();
        String key = bundle.getString(SMILEY_KEY);
        // A missing or empty entry, as when the dialog closes without a pick, appends nothing.
        if (key != null && !"".equals(key)) {
            _textView.append(key);
        }
        return;
    }
}
