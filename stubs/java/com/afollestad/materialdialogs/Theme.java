// Stand-in for material-dialogs 0.9's Theme: light or dark dialog.
package com.afollestad.materialdialogs;

public enum Theme {
    LIGHT,
    DARK
}
