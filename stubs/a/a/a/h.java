// Stand-in for an unserved, unnamed library the home screen calls before it copies the templates: a plain stand-in, a() does nothing.
package a.a.a;

import android.content.Context;

public class h {

    public static h a(Context context) {
        return new h();
    }

    public void a() {
    }
}
