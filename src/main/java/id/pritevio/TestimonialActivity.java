/*
 * Reuses FaqActivity to show the testimonial page in its web view.
 */
package id.pritevio;

public class TestimonialActivity extends FaqActivity {

    @Override
    protected String page() {
        return "testimonial";
    }
}
