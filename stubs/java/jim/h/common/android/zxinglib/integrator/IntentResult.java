/* Stand-in for the zxing integrator's scan result: the text the code held, or none. */
package jim.h.common.android.zxinglib.integrator;

public final class IntentResult {
    private final String contents;

    IntentResult(String contents) {
        this.contents = contents;
    }

    public String getContents() {
        return contents;
    }
}
