/*
 * Reuses FaqActivity to show the terms page in its web view.
 */
package id.pritevio;

public class TosActivity extends FaqActivity {

    @Override
    protected String page() {
        return "tos";
    }
}
