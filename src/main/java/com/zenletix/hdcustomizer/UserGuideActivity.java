package com.zenletix.hdcustomizer;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ScrollView;

/**
 * Shows the user guide, scrolled to the heading tagged with the "section" extra, or at the top
 * without one.
 */
public class UserGuideActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_guide);

        final ScrollView scrollView = findViewById(R.id.guide_scroll_view);
        // The tag must equal a view tag in activity_user_guide; the equalizer help passes
        // "equalizer_screen".
        String section = getIntent().getStringExtra("section");
        if (section != null) {
            final View heading = scrollView.findViewWithTag(section);
            // An unknown tag leaves the guide at the top rather than failing.
            if (heading != null) {
                // Posted so the scroll happens after the first layout has placed the heading.
                scrollView.post(() -> scrollView.scrollTo(0, heading.getTop()));
            }
        }
    }
}
