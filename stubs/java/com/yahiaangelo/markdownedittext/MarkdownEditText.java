// Stand-in for MarkdownEditText (yahiaangelo/MarkdownEditText): an EditText holding Markdown source, with a styles bar.
package com.yahiaangelo.markdownedittext;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

public class MarkdownEditText extends AppCompatEditText {

    public MarkdownEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the given Markdown; the text is kept as its Markdown source. */
    public void renderMD(String md) {
        setText(md);
    }

    /** The Markdown of what the editor holds. */
    public String getMD() {
        return getText() == null ? "" : getText().toString();
    }

    public void setStylesBar(MarkdownStylesBar stylesBar) {
        stylesBar.setEditText(this);
    }

    /** Puts the Markdown marker around the selection (or at the cursor). */
    void applyStyle(String marker) {
        if (getText() == null) {
            return;
        }
        int start = Math.max(0, Math.min(getSelectionStart(), getSelectionEnd()));
        int end = Math.max(0, Math.max(getSelectionStart(), getSelectionEnd()));
        getText().insert(end, marker);
        getText().insert(start, marker);
        setSelection(start + marker.length(), end + marker.length());
    }
}
