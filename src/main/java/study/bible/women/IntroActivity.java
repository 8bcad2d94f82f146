package study.bible.women;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.settings.OnboardingPageFragment;

/**
 * The launcher. On the first run it shows the seven onboarding pages; leaving them (the skip or next
 * button, or back) records "introShown" and opens Home with Ref "IntroActivity". Later starts go
 * straight to Home with Ref "Splash". Home is only opened once the database that App.onCreate
 * prepares in the background is ready, because Home's book grid reads it at once.
 */
public class IntroActivity extends BaseActivity {
    private static final int PAGE_COUNT = 7;
    // The database is checked every 100 ms; after 600 checks (a minute) Home is opened anyway.
    private static final long READY_CHECK_MS = 100L;
    private static final int READY_CHECK_LIMIT = 600;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private ViewPager pager;
    private Button skipButton;
    // The Ref Home is opened with once the intro is left, or null while the intro is shown.
    private String homeRef;
    private int readyChecks;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            homeRef = savedInstanceState.getString("homeRef");
        }
        // A user who already reached Home (numRun counts those entries) has seen the intro.
        boolean introShown = prefs.getBoolean("introShown", false) || prefs.getInt("numRun", 0) > 0;
        if (homeRef == null && introShown) {
            homeRef = "Splash";
        }
        if (homeRef != null) {
            openHome();
            return;
        }
        setContentView(R.layout.activity_intro);
        appHelper.applyWindowStyle(context, getWindow());
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        pager = findViewById(R.id.intro_pager);
        skipButton = findViewById(R.id.intro_skip);
        pager.setAdapter(new IntroPagerAdapter(getSupportFragmentManager()));
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateSkipButton(position);
            }
        });
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean lastPage = pager.getCurrentItem() == PAGE_COUNT - 1;
                analytics.logEvent(context, "Intro", "Click", lastPage ? "Next" : "Skip");
                leaveIntro();
            }
        });
        updateSkipButton(pager.getCurrentItem());
        analytics.logScreen(this, "Intro");
    }

    @Override
    public void onBackPressed() {
        if (homeRef == null) {
            analytics.logEvent(context, "Intro", "Back", "Leave");
            leaveIntro();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // A recreation while waiting for the database keeps waiting with the same Ref.
        outState.putString("homeRef", homeRef);
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /** The last page's button goes past it ("Next"); the others skip the remaining pages. */
    private void updateSkipButton(int position) {
        skipButton.setText(position == PAGE_COUNT - 1 ? R.string.intro_next : R.string.intro_skip);
    }

    private void leaveIntro() {
        if (homeRef != null) {
            return;
        }
        homeRef = "IntroActivity";
        prefs.edit().putBoolean("introShown", true).apply();
        openHome();
    }

    /**
     * Opens Home with homeRef and finishes. Until the background preparation has set
     * AppState.databaseReady, it checks again every READY_CHECK_MS.
     */
    private void openHome() {
        if (!AppState.databaseReady && readyChecks < READY_CHECK_LIMIT) {
            readyChecks++;
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    openHome();
                }
            }, READY_CHECK_MS);
            return;
        }
        Intent intent = new Intent(this, HomeActivity.class);
        intent.putExtra("Ref", homeRef);
        startActivity(intent);
        finish();
    }

    /**
     * Builds the pages with OnboardingPageFragment.newInstance. The pages rely on
     * setUserVisibleHint to run the previous page's permission action, so the adapter keeps that
     * behaviour.
     */
    private static class IntroPagerAdapter extends FragmentStatePagerAdapter {

        @SuppressWarnings("deprecation")
        IntroPagerAdapter(FragmentManager fragmentManager) {
            super(fragmentManager, BEHAVIOR_SET_USER_VISIBLE_HINT);
        }

        @Override
        public Fragment getItem(int position) {
            return OnboardingPageFragment.newInstance(position, PAGE_COUNT);
        }

        @Override
        public int getCount() {
            return PAGE_COUNT;
        }
    }
}
