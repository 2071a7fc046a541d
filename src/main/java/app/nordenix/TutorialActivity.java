/*
 * Base activity for a paged tutorial: subclasses add layout ids with addPage after onCreate has
 * set the content view, and a ViewPager shows one inflated page per id. The page list is the same
 * list object the adapter reads. Each addPage adds an indicator dot and calls updateIndicator,
 * which refreshes the adapter. Every page change runs updateIndicator again to mark the current
 * dot and to swap Next and Skip for Done on the last page. Skip and Done both finish the activity
 * and then call the subclass's onTutorialFinished.
 */
package app.nordenix;

import android.support.v4.view.PagerAdapter;
import android.support.v7.app.AppCompatActivity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenletix.hdcustomizer.R;
import com.zenletix.hdcustomizer.UserGuideActivity;

import java.util.LinkedList;
import java.util.List;

/**
 * Handles displaying a series of pages, with indicator dots at the bottom. Subclasses
 * call <code>addPage</code> to add pages and implement <code>onTutorialFinished</code>
 * to do any final work.
 */

public abstract class TutorialActivity extends AppCompatActivity {

    public ViewPager pager;
    public Button nextButton;
    public Button skipButton;
    public Button doneButton;
    public TextView userGuideText;
    /**
     * Shared by reference with TutorialPagerAdapter, so additions here change the adapter's count.
     */
    public List<Integer> pages = new LinkedList<Integer>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tutorial);

        pager = (ViewPager) findViewById(R.id.viewpager);
        // The adapter is created while pages is still empty; subclasses fill it later through
        // addPage.
        pager.setAdapter(new TutorialPagerAdapter(pages));

        nextButton = (Button) findViewById(R.id.next_button);
        doneButton = (Button) findViewById(R.id.done_button);
        skipButton = (Button) findViewById(R.id.skip_button);
        userGuideText = (TextView) findViewById(R.id.see_userguide_textview);

        /* Register for page changes to update the dots. */
        PageChangeListener pageChangeListener = new PageChangeListener();
        pager.addOnPageChangeListener(pageChangeListener);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int nextPage = pager.getCurrentItem() + 1;
                if (nextPage < pager.getAdapter().getCount()) {
                    // Jumps without animation. On the last page nothing happens, and Next is
                    // hidden there anyway.
                    pager.setCurrentItem(nextPage, false);
                }
            }
        });
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // finish only schedules the close, so onTutorialFinished still runs with this
                // activity in place.
                finish();
                onTutorialFinished();
            }
        });
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                onTutorialFinished();
            }
        });

        userGuideText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i_userGuide = new Intent(TutorialActivity.this, UserGuideActivity.class);
                startActivity(i_userGuide);
            }
        });
    }

    public static void notifyPageChanged(TutorialActivity t) {
        t.updateIndicator();

    }

    public final void updateIndicator() {
        int currentItem = pager.getCurrentItem();

        int count = pager.getAdapter().getCount();

        int lastPageNumber = count - 1;

        // With no pages, the count is 0 and lastPageNumber is -1, which never matches, so Next and
        // Skip stay shown.
        if (lastPageNumber == currentItem) {
            this.nextButton.setVisibility(View.GONE);
            this.doneButton.setVisibility(View.VISIBLE);
            this.skipButton.setVisibility(View.INVISIBLE);
        } else {
            this.nextButton.setVisibility(View.VISIBLE);
            this.doneButton.setVisibility(View.GONE);
            this.skipButton.setVisibility(View.VISIBLE);
        }

        LinearLayout indicatorContainer = (LinearLayout) findViewById(R.id.indicator_container);

        // Change indicator dots
        for (int i = 0; i < indicatorContainer.getChildCount(); i++) {

            // Dot i stands for page i because addPage adds one dot per page, in order.
            ImageView imageView = (ImageView) indicatorContainer.getChildAt(i);
            if (i == currentItem) {
                imageView.setImageResource(R.drawable.indicator_dot_white);
            } else {
                imageView.setImageResource(R.drawable.indicator_dot_grey);
            }
        }
        // Dots show only with two or more pages; a single page gives lastPageNumber 0 and hides
        // them.
        indicatorContainer.setVisibility(lastPageNumber > 0 ? View.VISIBLE : View.INVISIBLE);

        PagerAdapter adapter = pager.getAdapter();

        // Tells the pager the page count may have changed, which addPage relies on.
        adapter.notifyDataSetChanged();
    }

    /**
     * Call only after onCreate, since this needs the indicator container and the pager that
     * onCreate sets up.
     */
    public void addPage(int viewId) {
        ImageView imageView;
        imageView = new ImageView(this);
        imageView.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        ));
        imageView.setAdjustViewBounds(true);
        ((LinearLayout) findViewById(R.id.indicator_container)).addView(imageView);

        pages.add(viewId);
        updateIndicator();

    }

    public class PageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
            // Every selected page, whether reached by swipe or by Next, refreshes the buttons and
            // dots.
            notifyPageChanged(TutorialActivity.this);
        }

        @Override
        public void onPageScrolled(
            int position,
            float positionOffset,
            int positionOffsetPixels)
        {

        }

        @Override
        public void onPageScrollStateChanged(int state) {
        }
    }

    public abstract void onTutorialFinished();

    public class TutorialPagerAdapter extends PagerAdapter {

        public List<Integer> pages;

        public TutorialPagerAdapter(List<Integer> pages) {
            this.pages = pages;
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Pages are layout resource ids, inflated fresh each time the pager needs that
            // position.
            View page = getLayoutInflater().inflate(pages.get(position), container, false);
            container.addView(page);
            return page;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The inflated view itself is the key that instantiateItem returns, so an identity
            // comparison is enough.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

    }
}
