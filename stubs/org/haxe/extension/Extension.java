// Stand-in for the base class that the Haxe game's Android host gives its extensions: the host
// sets mainActivity to its activity before it calls an extension.
package org.haxe.extension;

import android.app.Activity;

public class Extension {
    public static Activity mainActivity;
}
