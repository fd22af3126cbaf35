/*
 * Shows inspection photos as swipeable pages, opening at the page given in the intent. The intent
 * supplies the photo count, a JSON array of photo paths and the account id or ids. The adapter
 * creates one FotoFragment per page from these. FragmentStatePagerAdapter keeps only fragments
 * near the current page alive.
 */
package br.com.tallevel.somaseg;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import org.json.JSONException;

public class FotoActivity extends FragmentActivity {
    private int countFotosInspecao;
    private String urlFotosInspecao;
    private String idConta;

    private ViewPager mPager;

    private PagerAdapter mPagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_foto);

        mPager = findViewById(R.id.pager);

        // A missing count gives 0 pages, which leaves the pager empty.
        countFotosInspecao = getIntent().getIntExtra("countFotosInspecao",0);
        urlFotosInspecao = getIntent().getStringExtra("urlFotosInspecao");
        idConta = getIntent().getStringExtra("idConta");

        int position = getIntent().getIntExtra("position",0);

        mPagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        mPager.setAdapter(mPagerAdapter);
        // Set after the adapter so the pages exist. ViewPager clamps a position outside 0..count-1
        // into that range.
        mPager.setCurrentItem(position);
    }

    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter {
        public ScreenSlidePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            try {
                // Each page gets the whole path array and the id string, and FotoFragment picks
                // its own entry by position.
                return FotoFragment.create(position,urlFotosInspecao,idConta);
            } catch (JSONException e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        public int getCount() {
            // Taken from the intent rather than from the array length, so the two must agree.
            return countFotosInspecao;
        }
    }
}
