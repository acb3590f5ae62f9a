/*
 * Runs one picture-jigsaw level: it loads a numbered picture, cuts it into a rows by cols grid of
 * tiles, and joins neighbouring tiles by random walks into irregular pieces. Pieces start hidden
 * and are listed in shuffled order in a vertical gallery. Choosing one previews it over the board,
 * and the touch handlers drag it, snap it to the grid, and either land it or send it back to the
 * gallery. tinyBlocksHM doubles as the board occupancy grid, shared by the fit check and the
 * placing code. The level ends when every piece sits at its home corner.
 */
package org.obbetra.blocks.puzzle.kids.toddlers.cartoon.childhood.dream.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Random;

import org.obbetra.blocks.puzzle.kids.toddlers.cartoon.childhood.dream.R;
import org.obbetra.blocks.puzzle.kids.toddlers.cartoon.childhood.dream.util.Constants;
import org.obbetra.blocks.puzzle.kids.toddlers.cartoon.childhood.dream.entity.PhitBlockView;
import org.obbetra.blocks.puzzle.kids.toddlers.cartoon.childhood.dream.entity.TinyBlockImageView;
import org.obbetra.blocks.puzzle.kids.toddlers.cartoon.childhood.dream.util.Utility;
import org.obbetra.blocks.puzzle.kids.toddlers.cartoon.childhood.dream.util.VerticalGallery;
import org.obbetra.blocks.puzzle.kids.toddlers.cartoon.childhood.dream.util.VerticalGalleryAdapterView;

/**
 * This activity is itself the touch listener for every piece, the click listener for the bottom
 * navigation views and the selection listener for the piece gallery, so all three event streams
 * share the fields below.
 */
@SuppressLint("UseValueOf")
public class DoJigsawPhitActivity extends BaseActivity implements View.OnTouchListener, View.OnClickListener,
		VerticalGalleryAdapterView.OnItemSelectedListener {

	public static String ALBUM_TOTAL_COUNT = "albumTotalCount";
	public static String CURRENT_PIC_NO = "currentPicNo";
	public static String CURRENT_DIFFICULTY = "currentDifficulty";
	/**
	 * Upper bound for currentPicNo in the Next button and the bottom navigation; onCreate sets it
	 * only when the intent carries extras.
	 */
	private int totalCount; 
	private int pageNum = 1;
	/**
	 * One-based picture number; numbers up to 84 load from the app assets, higher ones from the
	 * network (see loadImage).
	 */
	private int currentPicNo = 1;
	/**
	 * Height in pixels of the tallest piece built so far; it is only ever raised, never reset.
	 */
	private int detailViewOffset = 0;
	/**
	 * 0 is this activity's mode; changeGameSettings leaves for another activity on any change of
	 * mode.
	 */
	private int currentGameMode = 0;
	/**
	 * Index into the difficulty spinner; initPicWidthHeight turns it into a grid size.
	 */
	private int currentGameDifficulty = 0;
	/**
	 * Loaded picture that the tiles are cropped from; it is recycled before another picture is
	 * loaded and when Back closes the activity.
	 */
	protected Bitmap sourcePicture;

	int currentTouchTag;
	int downLoadFileSize;
	int fileSize;
	DisplayImageOptions options;

	/**
	 * True only while a game runs: initPicBlocks sets it, onTouch ignores every event while it is
	 * false, and it is cleared when checkOK reports the puzzle solved.
	 */
	private boolean startGame = false;
	int MAXLevel = Constants.MAX_LEVEL;
	/**
	 * Grid dimensions; initPicWidthHeight replaces these defaults before any game starts.
	 */
	int rows = 3, cols = 3;
	/**
	 * Added to the cell index to give each tile a distinct view id.
	 */
	int RES_ID_BASE = 1000;
	/**
	 * Board size in pixels; setScreenSize overwrites these defaults from the detail image's layout
	 * size.
	 */
	int pViewHeight = 318; 
	int pViewWidth = 318;  
	/**
	 * Size of one grid cell, the board size divided by rows or cols with integer division, so the
	 * grid can fall a few pixels short of the board.
	 */
	int picHeight = 106; 
	int picWidth = 106;
	Date cd = new Date();
	/**
	 * All three generators are seeded from the same creation time; mixRX shuffles the gallery
	 * order and blockRandom shapes the pieces.
	 */
	Random mixRX = new Random(cd.getTime());
	Random picRandom = new Random(cd.getTime());
	Random blockRandom = new Random(cd.getTime());
	/**
	 * Piece number, in creation order, to piece view.
	 */
	HashMap<Integer, PhitBlockView> hmR = new HashMap<Integer, PhitBlockView>();
	/**
	 * Cell index row*cols+col to the tile cut from that cell. The same views are children of the
	 * pieces, but their hasBeenPlaced flags are read and written by board cell index, which makes
	 * this map the board occupancy grid.
	 */
	HashMap<Integer, TinyBlockImageView> tinyBlocksHM = new HashMap<Integer, TinyBlockImageView>();
	HashMap<Integer, ImageView> lightBlocksHM = new HashMap<Integer, ImageView>();
	/**
	 * Gallery position to piece number, a random permutation built at the end of initPicBlocks.
	 */
	HashMap<Integer, Integer> randomMap = new HashMap<Integer, Integer>();

	/**
	 * Board panel that holds the detail image, the start button, the preview backdrop and all
	 * pieces.
	 */
	RelativeLayout rl;
	/**
	 * Shown while a dragged piece's snapped position would not fit.
	 */
	private ImageView rejectImg;

	/**
	 * Piece last chosen in the gallery; if it is still unplaced, it is hidden again when another
	 * is chosen or the backdrop is tapped.
	 */
	PhitBlockView prePhitBlock;
	private ImageView jigsawImageDetail;
	/**
	 * Backdrop shown behind a previewed piece; tapping it dismisses the preview.
	 */
	private LinearLayout selectedBlocksBg;

	private LinearLayout progressLinear;
	private ImageView startButton;
	private LinearLayout menusButton;
	private LinearLayout peekButton;

	/**
	 * Largest left or top margin a single cell can take, board size minus one cell; adding one
	 * cell back gives the limit for a piece's far edge.
	 */
	private int maxX;
	private int maxY;

	private VerticalGallery bottomGallery;
	private BottomGalleryAdapter bottomGalleryAdapter;

	/**
	 * Holds the next unlocked picture number under kFinishedLevelKey.
	 */
	private SharedPreferences finishedPreference;
	
	/**
	 * Built once in onCreate and shown from onTouch when the puzzle is solved.
	 */
	private Dialog finishDialog;
	private Context mContext = this;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.jigsaw_phit);
		
		// Loader options: stub, empty and error placeholders, disk caching, stretching to the
		// exact view size, and RGB_565, which uses two bytes per pixel instead of four.
		options = new DisplayImageOptions.Builder()
			.showStubImage(R.drawable.ic_stub)
			.showImageForEmptyUri(R.drawable.ic_empty)
			.showImageOnFail(R.drawable.ic_error)
			.cacheOnDisc()
			.imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();

		finishedPreference = getSharedPreferences(Constants.K_FINISHED_LEVEL_PREF, Context.MODE_PRIVATE);
		
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		currentGameMode = 0;
		// Difficulty is stored as a string preference; a missing value gives 2, and a non-numeric
		// one would make parseInt throw NumberFormatException.
		currentGameDifficulty = Integer.parseInt(settings.getString(Constants.K_JIGSAW_DIFFICULTY, "2"));
		Bundle bundle = getIntent().getExtras();
		// Extras from the caller override the defaults: a missing or zero page number becomes 1, a
		// missing picture number reads as 0, and kCurrentDifficult replaces the stored difficulty
		// when present.
		if (bundle != null) {
			pageNum = getIntent().getExtras().getInt(Constants.K_GRID_PAGE_NUM);
			if (pageNum == 0) pageNum = 1;
			totalCount = Constants.TOTAL_IMAGE_COUNT;
			currentPicNo = getIntent().getExtras().getInt(Constants.K_CURRENT_PIC_NO);
			
			if (bundle.containsKey(Constants.K_CURRENT_DIFFICULT)) {
				currentGameDifficulty = getIntent().getExtras().getInt(Constants.K_CURRENT_DIFFICULT);
			}
		}

		progressLinear = (LinearLayout) this.findViewById(R.id.JigsawDownloadingLinear);
		jigsawImageDetail = (ImageView) this.findViewById(R.id.JigsawImageDetail);
		bottomGallery = (VerticalGallery) this.findViewById(R.id.bottom_gallery);
		selectedBlocksBg = (LinearLayout) this.findViewById(R.id.selectedBlocksBg);
		// Hidden until a gallery piece is previewed.
		selectedBlocksBg.setVisibility(View.INVISIBLE);
		// Tapping the backdrop hides the previewed piece, but only if that piece has not been
		// placed on the board.
		selectedBlocksBg.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (prePhitBlock != null && !prePhitBlock.isInDetail()) {
					prePhitBlock.setVisibility(View.GONE);
				}
				selectedBlocksBg.setVisibility(View.INVISIBLE);
			}
		});
		// The reject marker is only a visual cue and takes no clicks.
		rejectImg = (ImageView) this.findViewById(R.id.reject_view);
		rejectImg.setBackgroundResource(R.drawable.reject);
		rejectImg.setClickable(false);
		rejectImg.setEnabled(false);

		rl = (RelativeLayout) this.findViewById(R.id.MovePanel);
		// Board width is the screen width less 44dp, and its height is 1.5 times that; e.g. a 480
		// px screen at density 1.5 gives 480-66 = 414 by 621.
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams((int)(this.getScreenWidth() - Utility.getRawSize(TypedValue.COMPLEX_UNIT_DIP, 44, this)),
				(int)(this.getScreenWidth() - Utility.getRawSize(TypedValue.COMPLEX_UNIT_DIP, 44, this)) * 3 / 2);
		int margins = (int) Utility.getRawSize(TypedValue.COMPLEX_UNIT_DIP, 3, this);
		rlp.leftMargin = margins;
		rlp.topMargin = margins;
		rl.setLayoutParams(rlp);
		// The detail image must match the board, because setScreenSize reads its layout size as
		// the playing area.
		jigsawImageDetail.getLayoutParams().width = rl.getLayoutParams().width;
		jigsawImageDetail.getLayoutParams().height = rl.getLayoutParams().height;

		// Must run after the sizes above and before initPicWidthHeight, which derives cell sizes
		// from pViewWidth and pViewHeight.
		this.setScreenSize();
		LinearLayout llBG = (LinearLayout) this.findViewById(R.id.JigsawImageDetailBg);
		// The frame behind the board is 6dp larger than the board in each direction.
		llBG.getLayoutParams().width = (int)(rl.getLayoutParams().width + Utility.getRawSize(TypedValue.COMPLEX_UNIT_DIP, 6, this));
		llBG.getLayoutParams().height = (int)(rl.getLayoutParams().height + Utility.getRawSize(TypedValue.COMPLEX_UNIT_DIP, 6, this));

		initPicWidthHeight();

		initBottomClickButton();

		// Replay rebuilds the pieces from the same picture. Next advances currentPicNo up to
		// totalCount, recycling the old bitmap before loading; at the last level it shows a toast
		// and leaves the dialog open.
		finishDialog = new AlertDialog.Builder(DoJigsawPhitActivity.this)
			.setIcon(android.R.drawable.btn_star)
			.setTitle("Level Complete")
			.setMessage("You finished this level.")
			.setPositiveButton("Replay", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					if (sourcePicture != null) {
						initPicBlocks();
					}
					dialog.dismiss();
				}
			}).setNegativeButton("Next", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					if (currentPicNo + 1 <= totalCount) {
						currentPicNo++;
						if (sourcePicture != null && !sourcePicture.isRecycled()) {
							sourcePicture.recycle();
						}
						loadImage();
						dialog.dismiss();
					} else {
						Toast.makeText(DoJigsawPhitActivity.this, "This is the last level.", Toast.LENGTH_LONG).show();
					}
				}
			}).setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			}).create();

		// Until initPicBlocks runs, hmR is empty, so the gallery starts with no items.
		bottomGalleryAdapter = new BottomGalleryAdapter(this);
		bottomGallery.setAdapter(bottomGalleryAdapter);
		bottomGallery.setOnItemSelectedListener(this);

		// Play starts only after loading completes and the player taps the start button.
		loadImage();
	}
	
	/**
	 * Clears the board, shows the progress view and picks the picture source from currentPicNo. It
	 * then hands loading to imageLoader, whose listener drives the rest: on success the bitmap is
	 * kept and the detail image and start button go back on the board; on failure an error dialog
	 * closes the activity. The old picture is let go, so that start, peek and settings wait for the
	 * new one.
	 */
	protected void loadImage() {
		rl.removeAllViews();
		rl.addView(progressLinear);
		sourcePicture = null;
		
		String picUrl = null;
		
		// Pictures above 84 need the network. Without it, a dialog offers Retry (calls loadImage
		// again), wireless settings (request 10001, which reloads in onActivityResult) or Cancel,
		// which closes the activity.
		if (currentPicNo > Constants.FROM_SERVER_START_NUM) {
			// online pics.
			if (!Utility.isNetworkAvailable(this)) {
				new AlertDialog.Builder(DoJigsawPhitActivity.this)
						.setTitle("Network required")
						.setMessage("We need network to download this level/image.")
						.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								loadImage();
								dialog.dismiss();
							}
						})
						.setNegativeButton("Setting", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								startActivityForResult(new Intent(
										Settings.ACTION_WIRELESS_SETTINGS), Constants.I_SETTING_WIFI_REQUEST);
								dialog.dismiss();
							}
						})
						.setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								dialog.dismiss();
								DoJigsawPhitActivity.this.finish();
							}
						})
						.create()
						.show();
				return;
			}
			picUrl = "http://images.example/iphone/allhd/images/cartoondream/pics/" + currentPicNo + Constants.PIC_SUFFIX;
		} else {
			// Both sources name the picture file by its number, e.g. picture 12 maps to 12.jpg.
			picUrl = Constants.IMAGE_PREFIX_LOCAL + "pics/" + currentPicNo + Constants.PIC_SUFFIX;
		}
		
		// imageLoader is inherited from BaseActivity; it shows the image in jigsawImageDetail
		// while the listener captures the decoded bitmap.
		imageLoader.displayImage(picUrl, jigsawImageDetail, options, new ImageLoadingListener() {
			
			@Override
			public void onLoadingStarted(String imageUri, View view) {
				showProgress();
			}
			
			@Override
			public void onLoadingFailed(String imageUri, View view,
					FailReason failReason) {
				new AlertDialog.Builder(mContext)
				.setTitle("Error").setMessage("Sorry~ There is something wrong. Please try again.")
				.setPositiveButton(R.string.ok,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								hideProgress();
								DoJigsawPhitActivity.this.finish();
							}
						}).create().show();
			}
			
			@Override
			public void onLoadingComplete(String imageUri, View view,
					Bitmap loadedImage) {
				// The bitmap handed to the listener becomes the source that the tiles are cropped
				// from.
				sourcePicture = loadedImage;
				hideProgress();
				
				// rl was cleared at the start of loadImage, so the detail image and start button
				// are added back here, with the button on top.
				rl.addView(jigsawImageDetail);
				startButton.setVisibility(View.VISIBLE);
				rl.addView(startButton);
				rl.bringChildToFront(startButton);
			}
			
			@Override
			public void onLoadingCancelled(String imageUri, View view) {
				
			}
		});
		
		
	}
	
	/**
	 * Both progress helpers change visibility only when it differs, so repeated calls do nothing.
	 */
	private void hideProgress() {
		if (progressLinear != null && progressLinear.getVisibility() != View.GONE) {
			progressLinear.setVisibility(View.GONE);
		}
	}
	
	private void showProgress() {
		if (progressLinear != null && progressLinear.getVisibility() != View.VISIBLE) {
			progressLinear.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Back, on its first press and not on auto-repeat, takes the picture off the detail image,
	 * recycles it and closes the activity. Returning true for every key means no key reaches
	 * default handling.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			if (sourcePicture != null && !sourcePicture.isRecycled()) {
				jigsawImageDetail.setImageBitmap(null);
				sourcePicture.recycle();
			}
			this.finish();
		}
		return true;
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.jigsaw_menu, menu);
		return true;
	}

	/**
	 * Home closes the activity, setting opens the mode and difficulty dialog, and save writes the
	 * picture out; any other item is reported as not handled.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.jigsaw_home:
			this.finish();
			break;
		case R.id.jigsaw_setting:
			showGameSettings();
			break;
		case R.id.jigsaw_save:
			saveToSD();
			break;
		default:
			result = false;
		}
		return result;
	}

	private void showToast(String msg) {
		Toast toast = Toast.makeText(this.getApplicationContext(), msg, Toast.LENGTH_LONG);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * Bottom navigation is keyed by view tags. The view tagged jigsawBottomPrev moves to
	 * currentPicNo+1 and hides itself at totalCount; jigsawBottomNext moves to currentPicNo-1 and
	 * hides itself at picture 1. Each move reloads the picture and re-shows jigsaw_next_linear or
	 * jigsaw_prev_linear respectively.
	 */
	public void onClick(View v) {
		if ("jigsawBottomPrev".equals(v.getTag())) {
			if (currentPicNo + 1 <= totalCount) {
				currentPicNo++;
				if (sourcePicture != null && !sourcePicture.isRecycled()) {
					sourcePicture.recycle();
				}
				loadImage();

				findViewById(R.id.jigsaw_next_linear).setVisibility(View.VISIBLE);
				findViewById(R.id.jigsaw_next_linear).setClickable(true);
				if ((currentPicNo + 1) > totalCount) {
					v.setVisibility(View.INVISIBLE);
					v.setClickable(false);
				}
			}
		}
		if ("jigsawBottomHome".equals(v.getTag())) {
			openOptionsMenu();
		}
		if ("jigsawBottomNext".equals(v.getTag())) {
			if (currentPicNo - 1 >= 1) {
				currentPicNo--;
				if (sourcePicture != null && !sourcePicture.isRecycled()) {
					sourcePicture.recycle();
				}
				loadImage();
				findViewById(R.id.jigsaw_prev_linear).setVisibility(View.VISIBLE);
				findViewById(R.id.jigsaw_prev_linear).setClickable(true);
				if ((currentPicNo - 1) < 1) {
					v.setVisibility(View.INVISIBLE);
					v.setClickable(false);
				}
			}
		}
	}

	/**
	 * Removing a view and re-adding it at index 0 draws it under its siblings, so a landed piece
	 * stays beneath pieces being dragged or previewed.
	 */
	private void sendViewToBack(final View child) {
		rl.removeView(child);
		rl.addView(child, 0);
	}

	/**
	 * Handles dragging for piece v. DOWN decides which piece will move and frees its cells, MOVE
	 * follows the finger with clamping and shows the reject mark, and UP snaps to the nearest cell
	 * and either lands the piece or returns it to the gallery. The canBeMoved flag on each piece
	 * links DOWN to the MOVE and UP events that follow.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		boolean processValue = false;
		// Touches are ignored before the start button is pressed and after the puzzle is solved.
		if (!startGame)
			return processValue;
		int action = event.getAction();
		float x = event.getRawX();
		float y = event.getRawY();
		switch (action) {
		case MotionEvent.ACTION_DOWN: // 手指按下
			// An unplaced piece is the gallery preview; it can always be picked up and owns no
			// board cells yet.
			RelativeLayout.LayoutParams lpBlock = (RelativeLayout.LayoutParams) v.getLayoutParams();
			if (!((PhitBlockView) v).isInDetail()) {
				if (selectedBlocksBg.getVisibility() == View.VISIBLE) {
					selectedBlocksBg.setVisibility(View.INVISIBLE);
				}
				((PhitBlockView) v).setCanBeMoved(true);
				((PhitBlockView) v).picX = lpBlock.leftMargin;
				((PhitBlockView) v).picY = lpBlock.topMargin;
				((PhitBlockView) v).movingOldX = x;
				((PhitBlockView) v).movingOldY = y;
				// picX and picY hold the start margins and movingOldX and movingOldY the raw
				// finger point; MOVE adds the finger delta to them.
				v.setLayoutParams(lpBlock);
				v.setVisibility(View.VISIBLE);
				v.bringToFront();
				// Returning true consumes DOWN, so this view receives the MOVE and UP events that
				// follow.
				return true;
			}
			// A placed piece's bounding box can include empty cells, so the code checks that the
			// finger is on one of its tiles. Raw coordinates less the board's place on screen,
			// divided by the cell size, give the touched cell; subtracting the piece's current
			// cell and adding its home cell maps that to a home index. E.g. home corner at row 2
			// col 1, current corner at row 4 col 3, touch at row 5 col 3: home cell row 3 col 1,
			// key 3*cols+1.
			int oriI = ((PhitBlockView) v).getMinY() / picHeight;
			int oriJ = ((PhitBlockView) v).getMinX() / picWidth;
			int diffI = lpBlock.topMargin / picHeight;
			int diffJ = lpBlock.leftMargin / picWidth;
			int[] board = new int[2];
			rl.getLocationOnScreen(board);
			int clickI = (int) (y - board[1]) / picHeight;
			int clickJ = (int) (x - board[0]) / picWidth;
			// 判断是否点在拼图块内部,否则查找被点中的其他已放置拼图块
			if (((PhitBlockView) v).getSubTinyBlocksHM().containsKey(
					new Integer((clickI - diffI + oriI) * cols + (clickJ - diffJ + oriJ)))) {
				((PhitBlockView) v).setCanBeMoved(true);
				// Freeing the cells this piece covers stops checkCanBePut from counting the piece
				// against itself while it moves.
				makeTinyBlocksPlaced(false, lpBlock.leftMargin,
						lpBlock.topMargin, (PhitBlockView) v);
				((PhitBlockView) v).movingOldX = x;
				((PhitBlockView) v).movingOldY = y;
				((PhitBlockView) v).picX = lpBlock.leftMargin;
				((PhitBlockView) v).picY = lpBlock.topMargin;
				v.setLayoutParams(lpBlock);
				v.bringToFront();
				return true;
			} else {
				((PhitBlockView) v).setCanBeMoved(false);
				// The touch hit an empty corner of this piece's box. The loop searches the placed
				// pieces for one owning the touched cell, marks it movable, frees its cells and
				// returns false, so this view does not consume the gesture.
				Iterator<Map.Entry<Integer, PhitBlockView>> itor = hmR.entrySet().iterator();

				while (itor.hasNext()) {
					Map.Entry<Integer, PhitBlockView> entry = itor.next();
					PhitBlockView tempObj = entry.getValue();
					if (tempObj.isInDetail()) {
						int tempOriI = tempObj.getMinY() / picHeight;
						int tempOriJ = tempObj.getMinX() / picWidth;
						RelativeLayout.LayoutParams tempLpBlock = (RelativeLayout.LayoutParams) tempObj
								.getLayoutParams();
						int tempDiffI = tempLpBlock.topMargin / picHeight;
						int tempDiffJ = tempLpBlock.leftMargin / picWidth;

						if (tempObj
								.getSubTinyBlocksHM()
								.containsKey(
										new Integer((clickI - tempDiffI + tempOriI)
												* cols
												+ (clickJ - tempDiffJ + tempOriJ)))) {
							tempObj.setCanBeMoved(true);
							makeTinyBlocksPlaced(false, tempLpBlock.leftMargin,
									tempLpBlock.topMargin, tempObj);
							return false;
						}
					}
				}
			}
			// No placed piece owns the touched cell, so nothing moves.
			break;

		case MotionEvent.ACTION_UP: // 手指松开
			if (!((PhitBlockView) v).isCanBeMoved())
				return false;
			// 手指离开粘贴块时的事件，这时再检测位置是否匹配
			RelativeLayout.LayoutParams lpBlockEnd = (RelativeLayout.LayoutParams) v.getLayoutParams();
			// Snaps to the nearest cell by adding half a cell plus 5 px before dividing, so a
			// margin rounds up once it is within 5 px below the midpoint. E.g. with picWidth 40,
			// margin 14 gives 39/40 = 0, so margin 0; margin 16 gives 41/40 = 1, so margin 40.
			int pJ = (lpBlockEnd.leftMargin + picWidth / 2 + 5) / picWidth;
			int pI = (lpBlockEnd.topMargin + picHeight / 2 + 5) / picHeight;
			lpBlockEnd.leftMargin = picWidth * pJ;
			lpBlockEnd.topMargin = picHeight * pI;
			// On a fit, a newly placed piece turns grey in the gallery, its cells are marked
			// occupied at the snapped position, and it goes behind the other pieces. A piece that
			// does not fit returns hidden to the gallery; its cells were already freed on DOWN.
			if (checkCanBePut(lpBlockEnd.leftMargin, lpBlockEnd.topMargin, (PhitBlockView) v)) {
				if (!((PhitBlockView) v).isInDetail()) {
					((PhitBlockView) v).setInDetail(true);
					v.setVisibility(View.VISIBLE);
					bottomGalleryAdapter.notifyDataSetChanged();
				}
				makeTinyBlocksPlaced(true, lpBlockEnd.leftMargin,
						lpBlockEnd.topMargin, (PhitBlockView) v);
				sendViewToBack(v);
				v.setLayoutParams(lpBlockEnd);
			} else {
				bottomGalleryAdapter.notifyDataSetChanged();
				v.setVisibility(View.GONE);
				((PhitBlockView) v).setInDetail(false);
			}
			// Clears the reject mark left by MOVE.
			rejectImg.setVisibility(View.GONE);
			// When the puzzle is solved, touch handling stops, progress is recorded, the start
			// button goes back on top for a replay and the finish dialog is shown.
			if (checkOK()) {
				startGame = false;
				updateFinishedPic();
				if (startButton != null) {
					startButton.setVisibility(View.VISIBLE);
					rl.addView(startButton);
					rl.bringChildToFront(startButton);
				}
				finishDialog.show();
			}
			break;

		case MotionEvent.ACTION_MOVE: // 手指在拼图块上滑动
			if (!((PhitBlockView) v).isCanBeMoved())
				return false;
			// canBeMoved用来判断是否是用户所选中的拼图块，不能多个一起移动
			RelativeLayout.LayoutParams lpBlockMove = (RelativeLayout.LayoutParams) v.getLayoutParams();
			// 该id对应的拼图块滑动到合适的位置，滑到布局之外会收到限制。
			int tempPicX = (int) (((PhitBlockView) v).picX + x - ((PhitBlockView) v).movingOldX);
			// Clamps the piece inside the board: its left edge stays at or above 0, and its right
			// edge at or before maxX + picWidth, which equals pViewWidth. The vertical case below
			// works the same way.
			if (tempPicX < 0) {
				tempPicX = 0;
			} else if (lpBlockMove.width + tempPicX > maxX + picWidth) {
				tempPicX = maxX + picWidth - lpBlockMove.width;
			}
			int tempPicY = (int) (((PhitBlockView) v).picY + y - ((PhitBlockView) v).movingOldY);
			if (tempPicY < 0) {
				tempPicY = 0;
			} else if (lpBlockMove.height + tempPicY > maxY + picHeight) {
				tempPicY = maxY + picHeight - lpBlockMove.height;
			}

			lpBlockMove.leftMargin = tempPicX;
			lpBlockMove.topMargin = tempPicY;

			v.setLayoutParams(lpBlockMove);
			// Previews the snap that UP would make and shows the reject mark when that cell would
			// not fit.
			int pJM = (lpBlockMove.leftMargin + picWidth / 2 + 5) / picWidth;
			int pIM = (lpBlockMove.topMargin + picHeight / 2 + 5) / picHeight;
			if (checkCanBePut(picWidth * pJM, picHeight * pIM, (PhitBlockView) v)) {
				if (rejectImg.getVisibility() == View.VISIBLE) {
					rejectImg.setVisibility(View.GONE);
				}
			} else {
				if (rejectImg.getVisibility() == View.GONE) {
					rejectImg.setVisibility(View.VISIBLE);
				}
			}
			break;

		default:
			break;
		}

		return processValue;
	}

	/**
	 * 检查当前块是否能放置在目标区域 传进去的  currentLeftMargin  和 currentTopMargin 要为 picHeight 的倍数
	 */
	private boolean checkCanBePut(int currentLeftMargin, int currentTopMargin,
			PhitBlockView movingPhitBlock) {
		// Returns true when the piece, with its top-left corner at the given cell-aligned margins,
		// stays on the board and none of the cells its tiles would cover is already occupied. Each
		// tile's offset inside the piece, in cells, is added to the target cell and looked up in
		// tinyBlocksHM, whose hasBeenPlaced flag marks occupancy.
		boolean result = true;
		if (currentLeftMargin < 0
				|| movingPhitBlock.getLayoutParams().width + currentLeftMargin > maxX + picWidth||currentTopMargin < 0
				|| movingPhitBlock.getLayoutParams().height + currentTopMargin > maxY + picHeight) {
			return false;
		}
		// phitX,phitY 是目标位置的格子索引
		int phitX = (currentLeftMargin + 5) / picWidth;
		int phitY = (currentTopMargin + 5) / picHeight;
		// 每个拼图块中包含一个或多个小拼图块，拼图块中的小拼图块内器布局信息要保存到相对于phitBlock的topMargin和leftMargin上
		Iterator<Map.Entry<Integer, TinyBlockImageView>> itor = movingPhitBlock
				.getSubTinyBlocksHM().entrySet().iterator();
		while (itor.hasNext()) {
			Map.Entry<Integer, TinyBlockImageView> entry = itor.next();
			TinyBlockImageView tinyBlockView = entry.getValue();
			int offSetX = ((RelativeLayout.LayoutParams) tinyBlockView.getLayoutParams()).leftMargin
					/ picWidth;
			int offSetY = ((RelativeLayout.LayoutParams) tinyBlockView.getLayoutParams()).topMargin
					/ picHeight;
			// A single occupied target cell rejects the whole piece.
			TinyBlockImageView tempObj = tinyBlocksHM.get(new Integer((phitY + offSetY) * cols + (phitX + offSetX)));
			if (tempObj.isHasBeenPlaced()) 
				return false;
		}
		return result;
	}

	/**
	 * 用来调整tiny 的hasBeenPlace 这里要记录的目标索引要根据 currentLeftMargin 和
	 * currentTopMargin 算出来
	 */
	private void makeTinyBlocksPlaced(boolean isPlaced, int currentLeftMargin,
			int currentTopMargin, PhitBlockView movingPhitBlock) {
		// Sets hasBeenPlaced on every board cell the piece covers with its top-left corner at the
		// given margins: true when it lands, false when it is picked up. The margins must be the
		// ones used when the cells were marked, otherwise flags of other cells change.
		Iterator<Map.Entry<Integer, TinyBlockImageView>> itor = movingPhitBlock
				.getSubTinyBlocksHM().entrySet().iterator();
		// No slack is added to the piece origin here, so callers pass exact multiples of the cell
		// size; the tile offsets below still get 5 px.
		int phitX = currentLeftMargin / picWidth;
		int phitY = currentTopMargin / picHeight;
		while (itor.hasNext()) {
			Map.Entry<Integer, TinyBlockImageView> entry = itor.next();
			TinyBlockImageView tempObj = entry.getValue();
			int offSetX = (((RelativeLayout.LayoutParams) tempObj
					.getLayoutParams()).leftMargin + 5)
					/ picWidth;
			int offSetY = (((RelativeLayout.LayoutParams) tempObj
					.getLayoutParams()).topMargin + 5)
					/ picHeight;
			TinyBlockImageView placedTinyBlock = tinyBlocksHM.get(new Integer(
					(phitY + offSetY) * cols + (phitX + offSetX)));
			placedTinyBlock.setHasBeenPlaced(isPlaced);
		}
	}

	/**
	 * 初始化小图块,并随机组合成拼图块
	 */
	private void initPicBlocks() {
		// Builds a new game from sourcePicture, which must already be loaded; the start and Replay
		// handlers check this. It discards the old views and maps, crops one tile per cell, grows
		// pieces by random walks, sizes each piece to its tiles' bounding box, adds the pieces
		// hidden to the board, then shuffles the gallery order.
		rl.removeAllViews();
		selectedBlocksBg.setVisibility(View.INVISIBLE);
		// The backdrop is the first child, so everything added later is drawn above it.
		rl.addView(selectedBlocksBg);
		// 生成小图块
		hmR.clear();
		// Tiles start at their home pixel position; these margins are read while the pieces grow
		// and are then rewritten relative to each piece.
		tinyBlocksHM.clear();
		randomMap.clear();
		for (int i=0; i < rows; i++) {
			for (int j=0; j < cols; j++) {
				int hmKey = cols * i + j;
				TinyBlockImageView curView = new TinyBlockImageView(this);
				tinyBlocksHM.put(new Integer(hmKey), curView);
				RelativeLayout.LayoutParams lpBlock = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT,
						RelativeLayout.LayoutParams.WRAP_CONTENT);
				int tempMX = j * picWidth;
				int tempMY = i * picHeight;
				// View id is RES_ID_BASE plus the cell index, e.g. 1000+9 for row 1 col 1 on an
				// 8-wide grid.
				curView.setId(RES_ID_BASE + cols * i + j);
				curView.setHasBeenPlaced(false);
				lpBlock.leftMargin = tempMX;
				lpBlock.topMargin = tempMY;
				curView.setLayoutParams(lpBlock);
				// Crops the cell's rectangle from the picture; the picture must be at least
				// cols*picWidth by rows*picHeight pixels or createBitmap throws.
				curView.setImageBitmap(Bitmap.createBitmap(sourcePicture, 
						j * picWidth, i * picHeight, picWidth,picHeight));
				curView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			}
		}
		// 生成小拼图块
		int numOfPhitBlock = 0;
		// Each cell not yet claimed starts a new piece, so this row-major scan ends with every
		// tile in exactly one piece.
		for (int i=0; i<rows; i++) {
			for (int j=0; j<cols; j++) {
				int tempKey,direction, currentCount,unsuccessCount,randomCount;
				int currI = i, currJ = j;
				TinyBlockImageView tempTinyBlockView = tinyBlocksHM.get(new Integer(i * cols + j));
				if (tempTinyBlockView.isHasBeenUsed()) 
					continue;
				PhitBlockView myPhitBlockView = new PhitBlockView(this);
				tempTinyBlockView.setHasBeenUsed(true);
				tempTinyBlockView.setOldI(currI);
				tempTinyBlockView.setOldJ(currJ);
				myPhitBlockView.getSubTinyBlocksHM().put(
						new Integer(i * cols + j), tempTinyBlockView);
				// Tracks the piece's pixel bounding box from each added tile's home margins.
				if (myPhitBlockView.getMaxX() < ((RelativeLayout.LayoutParams) tempTinyBlockView
						.getLayoutParams()).leftMargin
						+ picWidth) {
					myPhitBlockView
							.setMaxX(((RelativeLayout.LayoutParams) tempTinyBlockView
									.getLayoutParams()).leftMargin
									+ picWidth);
				}
				if (myPhitBlockView.getMaxY() < ((RelativeLayout.LayoutParams) tempTinyBlockView
						.getLayoutParams()).topMargin
						+ picHeight) {
					myPhitBlockView
							.setMaxY(((RelativeLayout.LayoutParams) tempTinyBlockView
									.getLayoutParams()).topMargin
									+ picHeight);
				}
				if (myPhitBlockView.getMinX() > ((RelativeLayout.LayoutParams) tempTinyBlockView
						.getLayoutParams()).leftMargin) {
					myPhitBlockView
							.setMinX(((RelativeLayout.LayoutParams) tempTinyBlockView
									.getLayoutParams()).leftMargin);
				}
				if (myPhitBlockView.getMinY() > ((RelativeLayout.LayoutParams) tempTinyBlockView
						.getLayoutParams()).topMargin) {
					myPhitBlockView
							.setMinY(((RelativeLayout.LayoutParams) tempTinyBlockView
									.getLayoutParams()).topMargin);
				}
				if (myPhitBlockView.getMinX() < 0) {
					myPhitBlockView.setMinX(0);
				}
				if (myPhitBlockView.getMinY() < 0) {
					myPhitBlockView.setMinY(0);
				}
				// Sets the number of extra tiles to aim for: randomCount is 3 to 7, and since the
				// loop tests currentCount <= randomCount, up to randomCount+1 tiles may join after
				// the first.
				tempKey = 0;
				currentCount = 0;
				randomCount = blockRandom.nextInt(5) + 3;
				unsuccessCount=0;
				// Random walk from the newest tile: pick a direction (0 left, 1 up, 2 right, 3
				// down); if that neighbour is off the grid or already used, rotate to the next
				// direction. Four failures in a row mean the walker is boxed in, and the piece
				// stops growing.
				while (currentCount <= randomCount && unsuccessCount < 4) {
					direction = blockRandom.nextInt(4);// 随机选择一个方向
					boolean successChoose = false;
					unsuccessCount=0;
					while (true) {
						if (direction == 0) {
							if (unsuccessCount >= 4) break;
							if (currJ == 0) {
								unsuccessCount++;
								direction = 1;
								continue;
							}
							tempKey = currI * cols + (currJ - 1);
							tempTinyBlockView = tinyBlocksHM.get(new Integer(tempKey));
							if (tempTinyBlockView.isHasBeenUsed()) {
								unsuccessCount++;
								direction = 1;
								continue;
							}
							currJ--;
							successChoose = true;
							break;
						}
						if (direction == 1) {
							if (unsuccessCount >= 4) break;
							if (currI == 0) {
								unsuccessCount++;
								direction = 2;
								continue;
							}
							tempKey = (currI - 1) * cols + currJ;
							tempTinyBlockView = tinyBlocksHM.get(new Integer(tempKey));
							if (tempTinyBlockView.isHasBeenUsed()) {
								unsuccessCount++;
								direction = 2;
								continue;
							}
							currI--;
							successChoose = true;
							break;
						}
						if (direction == 2) {
							if (unsuccessCount >= 4) break;
							if (currJ == cols - 1) {
								unsuccessCount++;
								direction = 3;
								continue;
							}
							tempKey = currI * cols + (currJ + 1);
							tempTinyBlockView = tinyBlocksHM.get(new Integer(tempKey));
							if (tempTinyBlockView.isHasBeenUsed()) {
								unsuccessCount++;
								direction = 3;
								continue;
							}
							currJ++;
							successChoose = true;
							break;
						}
						if (direction == 3) {
							if (unsuccessCount >= 4) break;
							if (currI == rows - 1) {
								unsuccessCount++;
								direction = 0;
								continue;
							}
							tempKey = (currI + 1) * cols + currJ;
							tempTinyBlockView = tinyBlocksHM.get(new Integer(tempKey));
							if (tempTinyBlockView.isHasBeenUsed()) {
								unsuccessCount++;
								direction = 0;
								continue;
							}
							currI++;
							successChoose = true;
							break;
						}
					}
					// Boxed in, so the piece keeps the tiles it has.
					if (unsuccessCount >= 4) break;
					currentCount++;
					if (successChoose) {
						// Claims the neighbour, records its home row and column and extends the
						// bounding box; the walk continues from this tile.
						tempTinyBlockView.setHasBeenUsed(true);
						tempTinyBlockView.setOldI(currI);
						tempTinyBlockView.setOldJ(currJ);
						myPhitBlockView.getSubTinyBlocksHM().put(new Integer(tempKey), tempTinyBlockView);
						if (myPhitBlockView.getMaxX() < ((RelativeLayout.LayoutParams) tempTinyBlockView.getLayoutParams()).leftMargin + picWidth) {
							myPhitBlockView.setMaxX(((RelativeLayout.LayoutParams) tempTinyBlockView.getLayoutParams()).leftMargin + picWidth);
						}
						if (myPhitBlockView.getMaxY() < ((RelativeLayout.LayoutParams) tempTinyBlockView.getLayoutParams()).topMargin + picHeight) {
							myPhitBlockView.setMaxY(((RelativeLayout.LayoutParams) tempTinyBlockView.getLayoutParams()).topMargin + picHeight);
						}
						if (myPhitBlockView.getMinX() > ((RelativeLayout.LayoutParams) tempTinyBlockView.getLayoutParams()).leftMargin) {
							myPhitBlockView.setMinX(((RelativeLayout.LayoutParams) tempTinyBlockView.getLayoutParams()).leftMargin);
						}
						if (myPhitBlockView.getMinY() > ((RelativeLayout.LayoutParams) tempTinyBlockView.getLayoutParams()).topMargin) {
							myPhitBlockView.setMinY(((RelativeLayout.LayoutParams) tempTinyBlockView.getLayoutParams()).topMargin);
						}
						if (myPhitBlockView.getMinX() < 0) {
							myPhitBlockView.setMinX(0);
						}
						if (myPhitBlockView.getMinY() < 0) {
							myPhitBlockView.setMinY(0);
						}
					}
				}
				RelativeLayout.LayoutParams lpBlock;
				myPhitBlockView.setTag(Integer.valueOf(numOfPhitBlock));// 设置拼图块的编号
				// The piece view is the size of its bounding box; e.g. tiles in cells (2,1), (2,2)
				// and (3,2) with 40 px cells give minX 40, maxX 120, minY 80 and maxY 160, so the
				// piece is 80 by 80.
				lpBlock = new RelativeLayout.LayoutParams(myPhitBlockView.getMaxX()
						- myPhitBlockView.getMinX(), myPhitBlockView.getMaxY()
						- myPhitBlockView.getMinY());
				if(detailViewOffset < (myPhitBlockView.getMaxY() - myPhitBlockView.getMinY())) {
					detailViewOffset = (myPhitBlockView.getMaxY() - myPhitBlockView.getMinY());
				}
				// The piece is parked just off the top-left corner and stays GONE until it is
				// previewed or dropped.
				lpBlock.leftMargin = -10;
				lpBlock.topMargin = -10;
				myPhitBlockView.setLayoutParams(lpBlock);
				hmR.put(new Integer(numOfPhitBlock), myPhitBlockView);
				myPhitBlockView.setInDetail(false);
				numOfPhitBlock++;
				Iterator<Map.Entry<Integer, TinyBlockImageView>> itor = myPhitBlockView.getSubTinyBlocksHM().entrySet().iterator();
				// Rewrites each tile's margins relative to the piece's top-left cell, e.g. home
				// row 3 with diffI 2 gives topMargin picHeight. From here on, tile margins are
				// offsets inside the piece, which is how checkCanBePut and makeTinyBlocksPlaced
				// read them.
				int diffI = myPhitBlockView.getMinY() / picHeight;
				int diffJ = myPhitBlockView.getMinX() / picWidth;
				while (itor.hasNext()) {
					TinyBlockImageView tempObj = itor.next().getValue();
					((RelativeLayout.LayoutParams) tempObj.getLayoutParams()).topMargin = (tempObj.getOldI() - diffI) * picHeight;
					((RelativeLayout.LayoutParams) tempObj.getLayoutParams()).leftMargin = (tempObj.getOldJ() - diffJ) * picWidth;
					myPhitBlockView.addView(tempObj);
				}
				// This activity handles the piece's touches; the piece stays hidden until it is
				// chosen in the gallery.
				myPhitBlockView.setOnTouchListener(this);
				myPhitBlockView.setVisibility(View.GONE);
				rl.addView(myPhitBlockView);
			}
		}

		startGame = true;
		// Starts the gallery near its middle item and redraws it for the new pieces.
		bottomGallery.setSelection(hmR.size()/2);
		bottomGalleryAdapter.notifyDataSetChanged();
		
		// Shuffles the gallery order: draw a random value and step forward past values already
		// used, wrapping to 0. E.g. with count 3, draws of 1, 1 and 2 yield 1, 2 and 0.
		int count = hmR.size();
		for (int i = 0; i < count; i++) {
			int n = mixRX.nextInt(count);
			while (randomMap.containsValue(new Integer(n))) {
				n++;
				if (n >= count) {
					n = 0;
				}
			}
			randomMap.put(new Integer(i), new Integer(n));
		}
	}

	/**
	 * 验证是否完成拼图游戏
	 */
	public boolean checkOK() {
		// The puzzle is solved when every piece's layout margins equal its home top-left corner
		// (minY, minX); an empty hmR counts as solved.
		boolean result = true;
		Iterator<Map.Entry<Integer, PhitBlockView>> itor = hmR.entrySet().iterator();
		while (itor.hasNext()) {
			Map.Entry<Integer, PhitBlockView> entry = itor.next();
			PhitBlockView tempObj = entry.getValue();
			if (((RelativeLayout.LayoutParams) tempObj.getLayoutParams()).topMargin != tempObj
					.getMinY()
					|| ((RelativeLayout.LayoutParams) tempObj.getLayoutParams()).leftMargin != tempObj
							.getMinX()) {
				result = false;
				break;
			}
		}
		return result;
	}

	/**
	 * Wires the start, menu and peek controls. Start rebuilds the pieces from the loaded picture;
	 * peek shows the full picture centre-cropped in a dialog and leaves the game state untouched.
	 */
	protected void initBottomClickButton() {
		startButton = (ImageView) this.findViewById(R.id.jigsawStartBtn);
		menusButton = (LinearLayout) this.findViewById(R.id.game_menu_linear);
		peekButton = (LinearLayout) this.findViewById(R.id.game_view_linear);
		
		startButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (sourcePicture != null) {
					initPicBlocks();
				}
			}
		});
		
		menusButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				openOptionsMenu();
			}
		});
		
		peekButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (sourcePicture != null) {
					AlertDialog.Builder builders = new AlertDialog.Builder(DoJigsawPhitActivity.this);
					View convertView = LayoutInflater.from(DoJigsawPhitActivity.this)
							.inflate(R.layout.jigsaw_peek, null);
					ImageView iv = (ImageView) convertView.findViewById(R.id.jigsaw_peek_image);
					iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
					iv.setImageBitmap(sourcePicture);
					builders.setView(convertView);
					builders.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
					builders.show();
				}
			}
		});
	}

	/**
	 * Opens a dialog with mode and difficulty spinners preset to the current values; OK passes the
	 * chosen positions to changeGameSettings, and Cancel changes nothing.
	 */
	private void showGameSettings() {
		View settingView = LayoutInflater.from(this).inflate(R.layout.jigsaw_setting, null);
		final Spinner modeSpinner = (Spinner) settingView.findViewById(R.id.jigsaw_mode_spinner);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.jigsaw_mode, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		modeSpinner.setAdapter(adapter);
		modeSpinner.setSelection(currentGameMode);
		
		final Spinner difficultySpinner = (Spinner) settingView.findViewById(R.id.jigsaw_difficulty_spinner);
		adapter = ArrayAdapter.createFromResource(this, R.array.difficulty, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		difficultySpinner.setAdapter(adapter);
		difficultySpinner.setSelection(currentGameDifficulty);

		new AlertDialog.Builder(this)
				.setTitle(R.string.jigsaw_setting_title)
				.setView(settingView)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						int modePosition = modeSpinner.getSelectedItemPosition();
						int difficultyPosition = difficultySpinner.getSelectedItemPosition();
						changeGameSettings(modePosition, difficultyPosition);
						dialog.dismiss();
					}
				}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						dialog.dismiss();
					}
				}).create().show();
	}

	/**
	 * A mode change starts another activity with the picture number and difficulty, then finishes
	 * this one. A change of difficulty alone recomputes the grid and, once the picture has loaded,
	 * rebuilds the pieces at once, discarding the current game. Unchanged settings do nothing.
	 */
	private void changeGameSettings(int modePosition, int difficultyPosition) {
		boolean isSettingChanged = false;
		boolean isGameModeChanged = false;
		if (currentGameMode != modePosition) {
			currentGameMode = modePosition;
			isSettingChanged = true;
			isGameModeChanged = true;
		}
		if (currentGameDifficulty != difficultyPosition) {
			currentGameDifficulty = difficultyPosition;
			isSettingChanged = true;
		}
		if (isSettingChanged) {
			initPicWidthHeight();
			if (isGameModeChanged) {
				Intent intent;
				if (currentGameMode == 1) {
					intent = new Intent(this, DoJigsawActivity.class);
				} else {
					intent = new Intent(this, DoJigsawProfessionalActivity.class);
				}
				intent.putExtra(Constants.K_CURRENT_PIC_NO, currentPicNo);
				intent.putExtra(Constants.K_CURRENT_DIFFICULT, currentGameDifficulty);
				startActivity(intent);
				finish();
			} else if (sourcePicture != null) {
				initPicBlocks();
			}
		}
	}

	/**
	 * Maps difficulty to grid size: 0 gives 6x6, 1 and 2 give 8x8, 3 and 4 give 10x10, 5 gives
	 * 16x16, and anything else gives 10x10.
	 */
	private void initPicWidthHeight() {
		if(currentGameDifficulty == 0) {
			rows = 6;
			cols = 6;
		} else if (currentGameDifficulty == 1) {
			rows = 8;
			cols = 8;
		} else if (currentGameDifficulty == 2) {
			rows = 8;
			cols = 8;
		} else if(currentGameDifficulty == 3) {
			rows = 10;
			cols = 10;
		} else if (currentGameDifficulty == 4) {
			rows = 10;
			cols = 10;
		} else if (currentGameDifficulty == 5) {
			rows = 16;
			cols = 16;
		} else {
			rows = 10;
			cols = 10;
		}

		// E.g. a 414 by 621 board at 8x8 gives 51 by 77 px cells after integer division, with maxX
		// 363 and maxY 544.
		picHeight = pViewHeight / rows;
		picWidth = pViewWidth / cols;
		maxX = pViewWidth - picWidth;
		maxY = pViewHeight - picHeight;
	}
	
	/**
	 * Stores currentPicNo+1 only when that raises the stored value, which defaults to 1. E.g. with
	 * 5 stored, finishing picture 5 stores 6 and finishing picture 3 leaves 5.
	 */
	private void updateFinishedPic() {
		int oldFinishedLevel = finishedPreference.getInt(Constants.K_FINISHED_LEVEL_KEY, 1);
		if (oldFinishedLevel <= currentPicNo) {
			SharedPreferences.Editor editor = finishedPreference.edit();
			editor.putInt(Constants.K_FINISHED_LEVEL_KEY, currentPicNo + 1);
			editor.commit();
		}
	}

	/**
	 * Saves on the calling thread, so the progress dialog is dismissed within the same call; the
	 * message from Utility.saveBitmapToSD is then shown. Does nothing while no live picture is
	 * loaded.
	 */
	private void saveToSD() {
		if (sourcePicture != null && !sourcePicture.isRecycled()) {
			ProgressDialog pd = ProgressDialog.show(this, "", "Saving to SD card...", true);
			String returnInfo = Utility.saveBitmapToSD(sourcePicture, this);
			if (pd.isShowing()) {
				pd.dismiss();
			}
			new AlertDialog.Builder(DoJigsawPhitActivity.this).setMessage(returnInfo)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
		}
	}

	/**
	 * Returning from the wireless settings screen (request 10001) retries loading.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case Constants.I_SETTING_WIFI_REQUEST:
			loadImage();
			break;
		default:
			break;
		}
	}

	public void onResume() {
		super.onResume();
	}

	public void onPause() {
		super.onPause();
	}

	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * Takes the board size from the detail image's layout params, which onCreate sets just before
	 * calling this.
	 */
	protected void setScreenSize() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		pViewWidth = jigsawImageDetail.getLayoutParams().width;
		pViewHeight = jigsawImageDetail.getLayoutParams().height;
	}

	/**
	 * Width in pixels of the default display.
	 */
	protected int getScreenWidth() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}

	protected int getScreenHeight() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.heightPixels;
	}

	/**
	 * The gallery position maps through randomMap to a piece. An unplaced piece is previewed:
	 * centred horizontally on the board, 20dp from the top, over the backdrop, replacing any
	 * earlier unplaced preview. A placed piece only clears the preview and the backdrop.
	 * prePhitBlock records the chosen piece in both cases.
	 */
	@Override
	public void onItemSelected(VerticalGalleryAdapterView<?> parent, View view,
			int position, long id) {
		bottomGalleryAdapter.setSelectItem(position);
		PhitBlockView tempObj = hmR.get(randomMap.get(position));
		if (!tempObj.isInDetail()) {
			RelativeLayout.LayoutParams lpBlock = (RelativeLayout.LayoutParams) tempObj.getLayoutParams();
			if (selectedBlocksBg.getVisibility() == View.INVISIBLE) {
				selectedBlocksBg.setVisibility(View.VISIBLE);
			}
			// Centring uses rl's measured width, so the board must already have been laid out.
			lpBlock.leftMargin = (rl.getWidth() - lpBlock.width) / 2;
			lpBlock.topMargin = (int) Utility.getRawSize(TypedValue.COMPLEX_UNIT_DIP, 20, mContext);
			if (prePhitBlock != null && !prePhitBlock.isInDetail()) {
				prePhitBlock.setVisibility(View.GONE);
			}
			tempObj.setVisibility(View.VISIBLE);
			prePhitBlock = tempObj;
		} else {
			if (prePhitBlock != null && !prePhitBlock.isInDetail()) {
				prePhitBlock.setVisibility(View.GONE);
			}
			if (selectedBlocksBg.getVisibility() == View.VISIBLE) {
				selectedBlocksBg.setVisibility(View.INVISIBLE);
			}
			prePhitBlock = tempObj;
		}
	}

	@Override
	public void onNothingSelected(VerticalGalleryAdapterView<?> parent) {
	}

	/**
	 * Gallery of piece numbers. The item count follows hmR, and each item shows position+1 on a
	 * red tile (unplaced), a green tile (unplaced and selected) or a grey tile (placed).
	 */
	class BottomGalleryAdapter extends BaseAdapter {
		private LayoutInflater mInflater;
		/**
		 * -1 means nothing has been selected yet.
		 */
		private int select = -1;

		public BottomGalleryAdapter(Context context) {
			mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return hmR.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}
		
		/**
		 * This overload ignores its argument and only refreshes.
		 */
		public void notifyDataSetChanged(int albumId) {
			super.notifyDataSetChanged();
		}
		
		/**
		 * Refreshes only when the selection actually changes, so repeated selections cause no
		 * redraw.
		 */
		public void setSelectItem(int selectItem) {
			if (select != selectItem) {
				this.select = selectItem;
				this.notifyDataSetChanged();
			}
		}
		
		/**
		 * Reuses a recycled row view together with its holder, and inflates a new row otherwise.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			GalleryViewHolder viewHolder;
			String txt = position + 1 + "";
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.gallery_item, null);
				viewHolder = new GalleryViewHolder();
				viewHolder.imageItem = (ImageView)convertView.findViewById(R.id.ItemImage);
				viewHolder.textItem = (TextView)convertView.findViewById(R.id.ItemText);
				convertView.setTag(viewHolder);
			} else {
				viewHolder = (GalleryViewHolder)convertView.getTag();
			}
			
			// Looks up the piece through the same shuffled mapping as onItemSelected, so labels
			// and previewed pieces match.
			PhitBlockView tempObj = hmR.get(randomMap.get(position));
			if (!tempObj.isInDetail()) {
				if (select == position) {
					viewHolder.imageItem.setImageResource(R.drawable.block_green);
				} else {
					viewHolder.imageItem.setImageResource(R.drawable.block_red);
				}
				viewHolder.textItem.setText(txt);
				viewHolder.textItem.setTextColor(Color.WHITE);
				viewHolder.textItem.setGravity(Gravity.CENTER);
				viewHolder.textItem.setTextSize(16);
			} else {
				viewHolder.imageItem.setImageResource(R.drawable.block_grey);
				viewHolder.textItem.setText(txt);
				viewHolder.textItem.setTextColor(Color.BLACK);
				viewHolder.textItem.setGravity(Gravity.CENTER);
				viewHolder.textItem.setTextSize(16);
			}
			return convertView;
		}
		
		/**
		 * Caches the two child views of a gallery row.
		 */
		public class GalleryViewHolder {
			ImageView imageItem;
			TextView textItem;
		}
	}
}
