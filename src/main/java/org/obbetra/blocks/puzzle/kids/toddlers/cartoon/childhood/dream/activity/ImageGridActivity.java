/*
 * Paged grid of level thumbnails. Each page shows up to PAGE_SIZE images from the local thumbs
 * folder, numbered across pages, and only levels up to the highest finished level open a puzzle.
 * The current page comes from the intent extra and is changed by the prev and next buttons in the
 * bottom bar, which rebuild imageUrls and refresh the adapter. The finished level is reread in
 * onResume, so lock icons and tap gating follow progress made in a puzzle. A tap starts one of
 * three puzzle activities, chosen by the saved game mode, and passes it the page and picture
 * number.
 */
package org.obbetra.blocks.puzzle.kids.toddlers.cartoon.childhood.dream.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.cache.memory.impl.WeakMemoryCache;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import org.obbetra.blocks.puzzle.kids.toddlers.cartoon.childhood.dream.R;
import org.obbetra.blocks.puzzle.kids.toddlers.cartoon.childhood.dream.util.Constants;

public class ImageGridActivity extends AbsListViewBaseActivity implements View.OnClickListener {
    String[] imageUrls;
    DisplayImageOptions options;
    private int displayWidth;
    private int displayHeight;
    /**
     * Number of pages, rounded up from TOTAL_IMAGE_COUNT divided by PAGE_SIZE.
     */
    private int totalPage;
    /**
     * One-based current page.
     */
    private int pageNum = 1;
    private SharedPreferences finishedPreference;
    /**
     * Highest level the player may open, read from K_FINISHED_LEVEL_KEY with a default of 1;
     * levels above it are locked.
     */
    private int oldFinishedLevel;
    private ImageAdapter gridAdapter;
    private TextView jigsawPageText;
    private LinearLayout jigsawLinearBack;
    private LinearLayout jigsawLinearPrev;
    private LinearLayout jigsawLinearNext;
    private ImageView jigsawLinearPrevImg;
    private ImageView jigsawLinearNextImg;
    /**
     * 0 selects DoJigsawPhitActivity, 1 selects DoJigsawActivity, and any other value selects
     * DoJigsawProfessionalActivity.
     */
    private int currentGameMode = 0;
    private int currentGameDifficulty = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window flags and requestWindowFeature must both be set before setContentView.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.image_grid);

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // getInt yields 0 when the extra is absent, so 0 is treated as the first page.
            this.pageNum = getIntent().getExtras().getInt(Constants.K_GRID_PAGE_NUM);
            if (this.pageNum == 0) {
                this.pageNum = 1;
            }
        }
        // 83 levels, 21 per page
        totalPage = Constants.TOTAL_IMAGE_COUNT / Constants.PAGE_SIZE;
        // Rounds up. With 50 images and 20 per page, 50 / 20 = 2 and 2 * 20 = 40 < 50, so
        // totalPage becomes 3.
        if ((totalPage * Constants.PAGE_SIZE) < Constants.TOTAL_IMAGE_COUNT) {
            totalPage = totalPage + 1;
        }

        boolean isPreEnabled = false;
        boolean isNextEnabled = false;

        // With one page, both buttons stay disabled. A pageNum above totalPage matches no branch
        // and also leaves both disabled.
        if (totalPage > 1) {
            if (pageNum > 1 && pageNum < totalPage) {
                isPreEnabled = true;
                isNextEnabled = true;
            } else if (pageNum == totalPage) {
                isPreEnabled = true;
                isNextEnabled = false;

            } else if (pageNum == 1) {
                isPreEnabled = false;
                isNextEnabled = true;
            }
        }
        makeBottom(isPreEnabled, isNextEnabled);

        // Must run before the adapter is attached, since getCount reads imageUrls.length.
        constructUrls(pageNum);

        // Thumbnails are cached on disk and decoded with power-of-two downsampling in RGB_565,
        // which uses two bytes per pixel.
        options = new DisplayImageOptions.Builder()
                .showStubImage(R.drawable.ic_stub)
                .showImageForEmptyUri(R.drawable.ic_empty)
                .showImageOnFail(R.drawable.ic_error)
                .cacheOnDisc()
                .imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        imageLoader.destroy();

        // Initialize ImageLoader with configuration.
        ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(getApplicationContext())
                .threadPoolSize(2)
                .memoryCache(new WeakMemoryCache())
                .defaultDisplayImageOptions(options).build();
        ImageLoader.getInstance().init(config);

        finishedPreference = getSharedPreferences(Constants.K_FINISHED_LEVEL_PREF, Context.MODE_PRIVATE);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
        // Both preferences are stored as strings; a non-numeric value makes parseInt throw.
        currentGameMode = Integer.parseInt(settings.getString(Constants.K_JIGSAW_MODE, "0"));
        currentGameDifficulty = Integer.parseInt(settings.getString(Constants.K_JIGSAW_DIFFICULTY, "2"));

        listView = (GridView) findViewById(R.id.gridview);
        gridAdapter = new ImageAdapter(this);
        listView.setAdapter(gridAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // Recovers the level number from the thumbnail file name, between the last slash
                // and the last dot; a file named 25 with a dotted suffix gives 25. Taps on levels
                // above oldFinishedLevel are ignored.
                int currentPicNo = Integer.parseInt(imageUrls[position]
                        .substring(imageUrls[position].lastIndexOf("/") + 1, imageUrls[position].lastIndexOf(".")));
                if (oldFinishedLevel >= currentPicNo) {
                    startJigsawActivity(currentPicNo);
                }
            }
        });

    }

    @Override
    public void onResume() {
        // Reread on every resume and before notifyDataSetChanged, so cells rebind with the new
        // unlock state after a puzzle.
        oldFinishedLevel = finishedPreference.getInt(Constants.K_FINISHED_LEVEL_KEY, 1);
        gridAdapter.notifyDataSetChanged();
        super.onResume();
    }

    public void constructUrls(int pageNum) {
        // Levels are numbered from 1. For page 3 with PAGE_SIZE 20 and 50 images, start is 41 and
        // end is 60, capped to 50, giving 10 URLs for levels 41 to 50.
        int startIndex = (pageNum - 1) * Constants.PAGE_SIZE + 1;
        int endIndex = pageNum * Constants.PAGE_SIZE;
        if (endIndex >= Constants.TOTAL_IMAGE_COUNT) {
            endIndex = Constants.TOTAL_IMAGE_COUNT;
        }
        imageUrls = new String[endIndex - startIndex + 1];
        for (int i = startIndex, j=0; i <= endIndex; i++, j++) {
            imageUrls[j] = Constants.IMAGE_PREFIX_LOCAL + "thumbs/" + i + Constants.PIC_SUFFIX;
        }
    }

    private void startJigsawActivity(int currentPicNo) {
        Intent intent;
        if (currentGameMode == 0) {
            intent = new Intent(this, DoJigsawPhitActivity.class);
        } else if (currentGameMode == 1) {
            intent = new Intent(this, DoJigsawActivity.class);
        } else {
            intent = new Intent(this, DoJigsawProfessionalActivity.class);
        }
        // Page and picture number go to the puzzle activity as extras.
        intent.putExtra(Constants.K_GRID_PAGE_NUM, pageNum);
        intent.putExtra(Constants.K_CURRENT_PIC_NO, currentPicNo);
        startActivity(intent);

    }

    protected void makeBottom(boolean isPreEnabled, boolean isNextEnabled) {
        jigsawLinearBack = (LinearLayout) findViewById(R.id.jigsaw_back_linear);

        jigsawPageText = (TextView) findViewById(R.id.jigsaw_page_text);// page
        jigsawLinearPrev = (LinearLayout) findViewById(R.id.jigsaw_prev_linear);
        jigsawLinearPrevImg = (ImageView) findViewById(R.id.jigsaw_prev_image);
        jigsawLinearNext = (LinearLayout) findViewById(R.id.jigsaw_next_linear);
        jigsawLinearNextImg = (ImageView) findViewById(R.id.jigsaw_next_image);

        // The back, page label, prev and next sections each take a quarter of the screen width.
        jigsawLinearBack.getLayoutParams().width = getScreenWidth() / 4;

        View labelLinear = findViewById(R.id.jigsaw_page_linear);
        labelLinear.getLayoutParams().width = getScreenWidth() / 4;

        jigsawLinearPrev.getLayoutParams().width = getScreenWidth() / 4;
        jigsawLinearNext.getLayoutParams().width = getScreenWidth() / 4;

        // setOnClickListener makes a view clickable, so disabling prev or next has to come after
        // these calls.
        jigsawLinearBack.setOnClickListener(this);
        jigsawLinearPrev.setOnClickListener(this);
        jigsawLinearNext.setOnClickListener(this);

        jigsawPageText.setText("Page " + pageNum + "/" + totalPage);
        if (!isPreEnabled) {
            jigsawLinearPrev.setClickable(false);
            jigsawLinearPrevImg
                    .setImageResource(R.drawable.controlbar_backward_disable);
        }
        if (!isNextEnabled) {
            jigsawLinearNext.setClickable(false);
            jigsawLinearNextImg
                    .setImageResource(R.drawable.controlbar_forward_disable);
        }
    }

    @Override
    public void onClick(View v) {
        // Buttons are told apart by their view tags; the checks are independent ifs, not an else
        // chain.
        if ("jigsawBottomBack".equals(v.getTag())) {
            finish();
        }
        if ("jigsawBottomPrev".equals(v.getTag())) {
            // Moves back only while above page 1. Next is re-enabled because stepping back always
            // leaves a later page, and prev is disabled on reaching page 1.
            if ((pageNum - 1) > 0) {
                pageNum--;
                constructUrls(pageNum);
                gridAdapter.notifyDataSetChanged();
                listView.requestFocusFromTouch();
                listView.smoothScrollToPosition(0);
                jigsawLinearNextImg
                        .setImageResource(R.drawable.controlbar_forward_enable);
                findViewById(R.id.jigsaw_next_linear).setClickable(true);
                if ((pageNum - 1) <= 0) {
                    jigsawLinearPrevImg
                            .setImageResource(R.drawable.controlbar_backward_disable);
                    v.setClickable(false);
                }
                jigsawPageText.setText("Page " + pageNum + "/" + totalPage);
            }
        }
        if ("jigsawBottomHome".equals(v.getTag())) {
        }
        if ("jigsawBottomNext".equals(v.getTag())) {
            // Mirror of prev: it advances only below totalPage, re-enables prev, and disables next
            // on the last page. The page label is refreshed even when no move happens.
            if ((pageNum + 1) <= totalPage) {
                pageNum++;
                constructUrls(pageNum);
                gridAdapter.notifyDataSetChanged();
                listView.requestFocusFromTouch();
                listView.smoothScrollToPosition(0);
                jigsawLinearPrevImg.setImageResource(R.drawable.controlbar_backward_enable);
                findViewById(R.id.jigsaw_prev_linear).setClickable(true);
                if ((pageNum + 1) > totalPage) {
                    jigsawLinearNextImg.setImageResource(R.drawable.controlbar_forward_disable);
                    v.setClickable(false);
                }
            }
            jigsawPageText.setText("Page " + pageNum + "/" + totalPage);
        }

    }

    protected void setScreenSize() {
        // Stores the full width in pixels and the height less 70 pixels.
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        displayWidth = dm.widthPixels;
        displayHeight = dm.heightPixels - 70;
    }

    protected int getScreenWidth() {
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    /**
     * Adapter over imageUrls. The array is swapped on page changes, so after notifyDataSetChanged
     * both getCount and getView read the current page.
     */
    public class ImageAdapter extends BaseAdapter {

        private LayoutInflater mInflater;

        public ImageAdapter(Context context) {
            mInflater = (LayoutInflater) context
                    .getSystemService(LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return imageUrls.length;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            final GridViewHolder holder;
            // Inflates views and creates a holder only for new cells; recycled cells reuse the
            // holder stored in their tag.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.item_grid_image, null);
                holder = new GridViewHolder();
                holder.imageItem = (ImageView) convertView
                        .findViewById(R.id.gridImageItem);
                holder.lockItem = (ImageView) convertView
                        .findViewById(R.id.gridImageLock);
                holder.lockItem.setImageResource(R.drawable.lock);
                holder.levelText = (TextView) convertView.findViewById(R.id.ItemText);
                convertView.setTag(holder);
            } else {
                holder = (GridViewHolder) convertView.getTag();
            }
            // Global level number: page 2, position 0 with PAGE_SIZE 20 shows Level 21.
            holder.levelText.setText("Level " + ((pageNum - 1) * Constants.PAGE_SIZE + position + 1));

            // Cleared first because a recycled cell may still show the lock from its previous
            // level. It is set again only when the image finishes loading.
            holder.lockItem.setVisibility(View.GONE);

            imageLoader.displayImage(imageUrls[position], holder.imageItem, new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String imageUri, View view) {

                }

                @Override
                public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

                }

                @Override
                public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                    // Reads pageNum and oldFinishedLevel when loading completes, not when the cell
                    // was bound. For example, an oldFinishedLevel of 5 locks Level 6 and beyond.
                    if (oldFinishedLevel < ((pageNum - 1) * Constants.PAGE_SIZE + position + 1)) {
                        holder.lockItem.setVisibility(View.VISIBLE);
                    } else {
                        holder.lockItem.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onLoadingCancelled(String imageUri, View view) {

                }
            });

            return convertView;
        }

        /**
         * Holds a cell's three child views so that getView skips findViewById when the cell is
         * reused.
         */
        public class GridViewHolder {
            ImageView imageItem;
            ImageView lockItem;
            TextView levelText;
        }
    }

}
