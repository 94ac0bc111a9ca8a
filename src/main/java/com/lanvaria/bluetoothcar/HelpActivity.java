/*
 * Shows help images full screen in a ViewPager with no title bar. initView picks the Chinese or
 * English image set from the current locale, and HelpAdapter creates one ImageView per page. A
 * page-change listener hides the left arrow on the first page and the right arrow on the last. The
 * back button plays a sound and closes the screen, while the two arrows only play the sound.
 */
package com.lanvaria.bluetoothcar;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.lanvaria.utils.SoundPoolUtil;

import java.util.Locale;

public class HelpActivity extends AppCompatActivity implements View.OnClickListener {

    private final String TAG = HelpActivity.class.getSimpleName();

    private ImageView mBackIV;
    private ImageView mLeftIV;
    private ImageView mRightIV;
    private ViewPager viewpager;

    /**
     * Each array holds a single image resource, so the pager has one page.
     */
    private int[] image = new int[]{R.mipmap.help_zh,};
    private int[] image_en = new int[]{R.mipmap.help_en,};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features cannot be requested once
        // content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_help);
        initView();
    }

    private void initView() {
        mBackIV = this.findViewById(R.id.help_back);
        mLeftIV = this.findViewById(R.id.help_backleft);
        mRightIV = this.findViewById(R.id.help_backright);
        viewpager = this.findViewById(R.id.help_viewpager);
        this.mBackIV.setOnClickListener(this);
        this.mLeftIV.setOnClickListener(this);
        this.mRightIV.setOnClickListener(this);

        Locale curLocale = HelpActivity.this.getResources().getConfiguration().locale;
        // A locale such as zh_TW fails the first test but passes the language check, so every
        // Chinese locale gets the Chinese images.
        if (curLocale.equals(Locale.SIMPLIFIED_CHINESE) || curLocale.getLanguage().equals("zh")) {
           viewpager.setAdapter(new HelpAdapter(image));
        } else {
            viewpager.setAdapter(new HelpAdapter(image_en));
        }



        viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                if (position == 0) {
                    mLeftIV.setVisibility(View.GONE);
                } else {
                    mLeftIV.setVisibility(View.VISIBLE);
                }

                // With one image, position 0 is both the first and the last page, so when this
                // runs both arrows are hidden.
                if (position == image.length - 1) {
                    mRightIV.setVisibility(View.GONE);
                } else {
                    mRightIV.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    //处理点击事件
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.help_back:
                // Sound 3 is the one every button on this screen and on the main screen plays.
                SoundPoolUtil.getInstance(this).play(3);
                finish();
                break;
            case R.id.help_backleft:
                SoundPoolUtil.getInstance(this).play(3);

                break;
            case R.id.help_backright:
                SoundPoolUtil.getInstance(this).play(3);
                break;
        }
    }

    public class HelpAdapter extends PagerAdapter {

        /**
         * Shadows the outer field of the same name; the adapter uses whichever array initView
         * passed in.
         */
        private int[] image;

        public HelpAdapter(int[] image) {

            this.image = image;
        }

        @Override
        public int getCount() {
            return image.length;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // A new ImageView is made for each page and added to the container. destroyItem
            // removes it again, and isViewFromObject compares by identity because the view itself
            // is the page key.
            ImageView imageView = new ImageView(HelpActivity.this);

            imageView.setImageResource(image[position]);

            container.addView(imageView);

            return imageView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }
}
