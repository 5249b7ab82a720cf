// Stand-in for MarkdownEditText's MarkdownStylesBar: buttons that put bold, italic or strike-through Markdown around the editor's selection.
package com.yahiaangelo.markdownedittext;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;

public class MarkdownStylesBar extends LinearLayout {

    private static final String[][] STYLES = {{"B", "**"}, {"I", "_"}, {"S", "~~"}};

    private MarkdownEditText editText;

    public MarkdownStylesBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        for (String[] style : STYLES) {
            Button button = new Button(context);
            button.setText(style[0]);
            button.setOnClickListener(v -> {
                if (editText != null) {
                    editText.applyStyle(style[1]);
                }
            });
            addView(button);
        }
    }

    void setEditText(MarkdownEditText editText) {
        this.editText = editText;
    }
}
