/*
 * Reuses FaqActivity to show the forgot-password page in its web view.
 */
package id.pritevio;

public class LupaSandiActivity extends FaqActivity {

    @Override
    protected String page() {
        return "user/forgot-password";
    }
}
