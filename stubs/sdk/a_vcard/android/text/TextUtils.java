// A stand-in for a_vcard's TextUtils, for running here: the one text helper the app calls.
package a_vcard.android.text;

public final class TextUtils {
    private TextUtils() {
    }

    public static boolean isEmpty(CharSequence str) {
        return str == null || str.length() == 0;
    }
}
