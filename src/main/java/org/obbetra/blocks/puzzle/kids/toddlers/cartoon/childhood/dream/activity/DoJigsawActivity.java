/*
 * Runs one swap-style jigsaw round. It loads a numbered picture from bundled assets or the network
 * into a panel sized from the screen width, and on Start cuts it into a square grid of blocks
 * placed in random cells. Touch handling drags a block inside the panel and, on release, snaps it
 * to the nearest cell and swaps it with the block already there. The map hmR tracks which block
 * sits in which cell, and checkOK compares that map against each block's id. Difficulty picks the
 * grid size, and solving a picture stores the next level in preferences and offers replay or next.
 */
package org.obbetra.blocks.puzzle.kids.toddlers.cartoon.childhood.dream.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.Spinner;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.Date;
import java.util.HashMap;
import java.util.Random;

import org.obbetra.blocks.puzzle.kids.toddlers.cartoon.childhood.dream.R;
import org.obbetra.blocks.puzzle.kids.toddlers.cartoon.childhood.dream.util.Constants;
import org.obbetra.blocks.puzzle.kids.toddlers.cartoon.childhood.dream.util.Utility;

public class DoJigsawActivity extends BaseActivity implements View.OnTouchListener, View.OnClickListener {
	int fileSize;
	int downLoadFileSize;

	private Dialog finishDialog;
	private boolean ifVibrate;
	
	public static String ALBUM_TOTAL_COUNT = "albumTotalCount";
	public static String CURRENT_PIC_NO = "currentPicNo";
	public static String CURRENT_DIFFICULTY = "currentDifficulty";

	private Context mContext;

	/**
	 * Upper bound for picture numbers when stepping forward. It is set to 83 only when the
	 * launching intent carries extras; otherwise it stays 0 and every forward step is refused.
	 */
	private int totalCount;
	/**
	 * True only from initPicBlocks until the puzzle is solved; onTouch ignores every event while
	 * it is false.
	 */
	private boolean startGame = false;
	private ImageView startButton;
	private LinearLayout menusButton;
	private LinearLayout peekButton;

	private LinearLayout progressLinear;
	private ImageView jigsawImageDetail;
	RelativeLayout rl;

	int MAXLevel = Constants.MAX_LEVEL;
	int rows = 3;
	int cols = 3;
	protected Bitmap sourcePicture;
	private int maxX;
	private int maxY;
	private int picX;
	private int picY;
	private float oldX;
	private float oldY;

	int RES_ID_BASE = 1000;
	/**
	 * These are starting values only; setScreenSize and initPicWidthHeight replace all four during
	 * onCreate, before any block is cut.
	 */
	int pViewHeight = 106 * 3;
	int pViewWidth = 106 * 3;
	int picHeight = pViewHeight / rows;
	int picWidth = pViewWidth / cols;

	Date cd = new Date();
	/**
	 * The row and column generators get different seeds (the second divides the time by 35), so
	 * row and column picks do not follow identical sequences.
	 */
	Random mixRX = new Random(cd.getTime());
	Random mixRY = new Random(cd.getTime() / 35);
	Random picRandom = new Random(cd.getTime());
	/**
	 * Maps a cell key, cols * row + col, to the block currently in that cell. After initPicBlocks
	 * it holds exactly rows * cols entries, one per cell.
	 */
	HashMap<Integer, ImageView> hmR = new HashMap<Integer, ImageView>();
	private int pageNum = 1;
	private int currentPicNo = 1;

	DisplayImageOptions options;

	private int currentGameMode = 0;
	private int currentGameDifficulty = 0;

	private Vibrator vibrator;

	private SharedPreferences finishedPreference;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.jigsaw);
		mContext = this;

		options = new DisplayImageOptions.Builder().showStubImage(R.drawable.ic_stub).showImageForEmptyUri(R.drawable.ic_empty)
				.showImageOnFail(R.drawable.ic_error)
				.cacheOnDisc().imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		finishedPreference = getSharedPreferences(Constants.K_FINISHED_LEVEL_PREF,
				Context.MODE_PRIVATE);

		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);
		// This activity always runs mode 1; changeGameSettings compares the chosen mode against
		// this value to decide whether to switch activities.
		currentGameMode = 1;
		// Difficulty is stored as a string preference and parsed here; the kCurrentDifficult
		// intent extra below replaces it when present.
		currentGameDifficulty = Integer.parseInt(settings.getString(Constants.K_JIGSAW_DIFFICULTY,
				"2"));
		ifVibrate = settings.getBoolean(Constants.K_CHECKBOX_VIBRATOR, true);

		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {
			pageNum = getIntent().getExtras().getInt(Constants.K_GRID_PAGE_NUM);
			if (pageNum == 0) {
				pageNum = 1;
			}
			totalCount = Constants.TOTAL_IMAGE_COUNT;
			currentPicNo = getIntent().getExtras().getInt(Constants.K_CURRENT_PIC_NO);
			if (bundle.containsKey(Constants.K_CURRENT_DIFFICULT)) {
				currentGameDifficulty = getIntent().getExtras().getInt(Constants.K_CURRENT_DIFFICULT);
			}
		}
		progressLinear = (LinearLayout) findViewById(R.id.JigsawDownloadingLinear);
		jigsawImageDetail = (ImageView) findViewById(R.id.JigsawImageDetail);

		rl = (RelativeLayout) this.findViewById(R.id.MovePanel);
		// The panel is the screen width minus 44dp wide and one and a half times that tall. For
		// example, a 720 px screen at density 2 gives 720 - 88 = 632 by 948.
		LayoutParams rlp = new LayoutParams(
				(int) (getScreenWidth() - Utility.getRawSize(TypedValue.COMPLEX_UNIT_DIP, 44f, this)),
				((int) (getScreenWidth() - Utility.getRawSize(TypedValue.COMPLEX_UNIT_DIP, 44f, this))) * 3 / 2);

		int margins = (int) Utility.getRawSize(TypedValue.COMPLEX_UNIT_DIP, 3f, this);
		rlp.leftMargin = margins;
		rlp.topMargin = margins;
		rl.setLayoutParams(rlp);

		// The preview image takes the panel's exact size so that setScreenSize can read it as the
		// play area.
		jigsawImageDetail.getLayoutParams().width = rl.getLayoutParams().width;
		jigsawImageDetail.getLayoutParams().height = rl.getLayoutParams().height;

		LinearLayout llBG = (LinearLayout) findViewById(R.id.JigsawImageDetailBg);
		// The frame is 6dp larger than the panel in each direction, leaving a 3dp border that
		// matches the margin above.
		llBG.getLayoutParams().width = (int) (rl.getLayoutParams().width + Utility.getRawSize(
				TypedValue.COMPLEX_UNIT_DIP, 6f, this));
		llBG.getLayoutParams().height = (int) (rl.getLayoutParams().height + Utility.getRawSize(
				TypedValue.COMPLEX_UNIT_DIP, 6f, this));

		// Order matters here: setScreenSize reads the image size set above, and initPicWidthHeight
		// divides those dimensions by the grid. Reversing the two calls would size blocks from the
		// initial 318-pixel values.
		setScreenSize();
		initPicWidthHeight();

		initBottomClickButton();

		// Replay reshuffles the same picture. Next moves forward only while currentPicNo stays
		// within totalCount, recycling the old bitmap before loading; past the last level it only
		// shows a toast.
		finishDialog = new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.btn_star)
				.setTitle("Level Complete")
				.setMessage("You finished this level.")
				.setPositiveButton("Replay", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (sourcePicture != null) {
							initPicBlocks();
						}
						dialog.dismiss();
					}
				}).setNegativeButton("Next", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (currentPicNo + 1 <= totalCount) {
							currentPicNo++;
							if (sourcePicture != null && !sourcePicture.isRecycled()) {
								sourcePicture.recycle();
							}
							loadImage();
							dialog.dismiss();
						} else {
							Toast.makeText(DoJigsawActivity.this, "This is the last level.",
									Toast.LENGTH_LONG).show();
						}
					}
				}).setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				}).create();

		loadImage();

		// The vibrator is fetched only when vibration is enabled, and onTouch checks ifVibrate
		// before using it.
		if (ifVibrate) {
			vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		}
	}

	protected void loadImage() {
		// Empties the panel, including any blocks, so that only the progress view shows until
		// loading finishes.
		rl.removeAllViews();
		rl.addView(progressLinear);
		// The old picture is let go, so that start, peek and settings wait for the new one.
		sourcePicture = null;

		String picUrl = "";
		// Pictures beyond the bundled ones are downloaded
		if (currentPicNo > Constants.FROM_SERVER_START_NUM) {
			// Without a network nothing loads. Retry calls loadImage again, Setting opens wireless
			// settings with request code 10001 so onActivityResult reloads on return, and Cancel
			// closes the activity.
			if (Utility.isNetworkAvailable(this)) {
				picUrl = "http://www.pictures.example/iphone/allhd/images/cartoondream/pics/" + currentPicNo + Constants.PIC_SUFFIX;
			} else {
				AlertDialog alertDialog = new AlertDialog.Builder(this)
						.setTitle("Network required")
						.setMessage("We need network to download this level/image.")
						.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								loadImage();
								dialog.dismiss();
							}
						})
						.setNegativeButton("Setting", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								startActivityForResult(new Intent(
										Settings.ACTION_WIRELESS_SETTINGS),
										Constants.I_SETTING_WIFI_REQUEST);
								dialog.dismiss();
							}
						}).setNeutralButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
								DoJigsawActivity.this.finish();
							}
						}).create();
				alertDialog.show();
				return;
			}
		} else {
			picUrl = Constants.IMAGE_PREFIX_LOCAL + "pics/" + currentPicNo + Constants.PIC_SUFFIX;
		}

		// The loader draws into jigsawImageDetail and also hands back the bitmap, which becomes
		// the source that blocks are cut from.
		imageLoader.displayImage(picUrl, jigsawImageDetail, options, new ImageLoadingListener() {

			public void onLoadingStarted(String imageUri, View view) {
				showProgress();
			}

			// A failure offers only OK, which closes the activity.
			public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
				new AlertDialog.Builder(mContext)
						.setTitle("Error")
						.setMessage("Sorry~ There is something wrong. Please try again.")
						.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								hideProgress();
								finish();
							}
						}).create().show();
			}

			public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				sourcePicture = loadedImage;
				hideProgress();

				// The preview and start button are re-added because the panel was emptied at the
				// start of loadImage. The start button is brought forward so it sits above the
				// picture.
				rl.addView(jigsawImageDetail);
				startButton.setVisibility(View.VISIBLE);
				rl.addView(startButton);
				rl.bringChildToFront(startButton);
			}

			public void onLoadingCancelled(String imageUri, View view) {
			}
		});
	}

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

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back, ignoring auto-repeat, takes the picture off the detail image and frees it before
		// finishing.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			if (sourcePicture != null && !sourcePicture.isRecycled()) {
				jigsawImageDetail.setImageBitmap(null);
				sourcePicture.recycle();
			}
			finish();
			return true;
		}

		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.jigsaw_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
			case R.id.jigsaw_save:
				saveToSD();
				break;
			case R.id.jigsaw_setting:
				showGameSettings();
				break;
			case R.id.jigsaw_home:
				finish();
				break;
			default:
				result = false;
				break;
		}
		return result;
	}

	public void onClick(View v) {
		// The prev tag moves to the next higher picture number while within totalCount and
		// re-enables the opposite arrow. It hides itself once no higher number remains.
		if ("jigsawBottomPrev".equals(v.getTag())) {
			if (currentPicNo + 1 <= totalCount) {
				currentPicNo++;
				if (sourcePicture != null && !sourcePicture.isRecycled()) {
					sourcePicture.recycle();
				}
				loadImage();

				findViewById(R.id.jigsaw_next_linear).setVisibility(View.VISIBLE);
				findViewById(R.id.jigsaw_next_linear).setClickable(true);
				if (currentPicNo + 1 > totalCount) {
					v.setVisibility(View.INVISIBLE);
					v.setClickable(false);
				}
			}
		}
		if ("jigsawBottomHome".equals(v.getTag())) {
			openOptionsMenu();
		}
		// The next tag mirrors the prev case, moving down to picture 1 and hiding itself when it
		// reaches 1.
		if ("jigsawBottomNext".equals(v.getTag())) {
			if (currentPicNo - 1 >= 1) {
				currentPicNo--;
				if (sourcePicture != null && !sourcePicture.isRecycled()) {
					sourcePicture.recycle();
				}
				loadImage();

				findViewById(R.id.jigsaw_prev_linear).setVisibility(View.VISIBLE);
				findViewById(R.id.jigsaw_prev_linear).setClickable(true);
				if (currentPicNo - 1 < 1) {
					v.setVisibility(View.INVISIBLE);
					v.setClickable(false);
				}
			}
		}
	}

	/**
	 * Drags a block and, on release, snaps it to the nearest cell and swaps it
	 * with the block that occupied that cell.
	 */
	public boolean onTouch(View v, MotionEvent event) {
		// Events are ignored unless a round is running. Returning false in every case lets other
		// handlers still see the event.
		if (startGame) {
			v.bringToFront();
			float x = event.getRawX();
			float y = event.getRawY();
			int tempPicX, tempPicY;
			switch (event.getAction()) {
				// Records the block's margins and the raw finger position, so that moves are
				// measured from where the drag started.
				case MotionEvent.ACTION_DOWN:
					LayoutParams lpBlock = (LayoutParams) v.getLayoutParams();
					picX = lpBlock.leftMargin;
					picY = lpBlock.topMargin;
					oldX = x;
					oldY = y;
					break;

				case MotionEvent.ACTION_MOVE:
					// The new margin is the start margin plus finger travel, clamped to 0..maxX
					// and 0..maxY so the block stays inside the panel.
					tempPicX = (int) (picX + x - oldX);
					if (tempPicX < 0) {
						tempPicX = 0;
					} else if (tempPicX > maxX) {
						tempPicX = maxX;
					}
					tempPicY = (int) (picY + y - oldY);
					if (tempPicY < 0) {
						tempPicY = 0;
					} else if (tempPicY > maxY) {
						tempPicY = maxY;
					}

					LayoutParams lpBlock2 = (LayoutParams) v.getLayoutParams();
					lpBlock2.leftMargin = tempPicX;
					lpBlock2.topMargin = tempPicY;
					v.setLayoutParams(lpBlock2);
					break;

				case MotionEvent.ACTION_UP:
					// The origin cell comes from the margins saved at ACTION_DOWN. The +5 absorbs
					// a margin just short of a cell edge; with picWidth 120, a margin of 118 gives
					// 123 / 120 = 1.
					int pJ = (picX + 5) / picWidth;
					int pI = (picY + 5) / picHeight;
					int tempKey = cols * pI + pJ;
					LayoutParams lpBlock3 = (LayoutParams) v.getLayoutParams();
					picX = lpBlock3.leftMargin;
					// The drop point is rounded to the nearest cell. With picWidth 120, leftMargin
					// 170 gives (170 + 60) / 120 = 1, so 120; leftMargin 185 gives 2, so 240.
					picX = picWidth * ((picX + picWidth / 2) / picWidth);
					picY = lpBlock3.topMargin;
					picY = picHeight * ((picY + picHeight / 2) / picHeight);

					int pJN = (picX + 5) / picWidth;
					int pIN = (picY + 5) / picHeight;
					int tempKeyN = cols * pIN + pJN;
					// Swap step: the block found in the drop cell moves to the dragged block's
					// origin, and both map entries are rewritten. If the block lands back on its
					// origin, ivc is v itself and it ends where it began.
					ImageView ivc = hmR.get(new Integer(tempKeyN));
					LayoutParams lpBlock4 = (LayoutParams) ivc.getLayoutParams();
					lpBlock4.leftMargin = picWidth * pJ;
					lpBlock4.topMargin = picHeight * pI;
					ivc.setLayoutParams(lpBlock4);
					hmR.put(new Integer(tempKey), ivc);

					lpBlock3.leftMargin = picX;
					lpBlock3.topMargin = picY;
					v.setLayoutParams(lpBlock3);
					hmR.put(new Integer(tempKeyN), (ImageView) v);

					// Vibrates only when the block actually changed cells.
					if (startGame && (pI != pIN || pJ != pJN)) {
						if (ifVibrate)
							vibrator.vibrate(50);
					}

					// Once the puzzle is solved, dragging stops, the level is recorded and the
					// start button returns for another round before the dialog opens.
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
			}
		}
		return false;
	}

	/**
	 * Cuts the picture into blocks, places them in random cells and starts the game.
	 */
	private void initPicBlocks() {
		// Clears the map and panel first, so that the loop can treat any key already present as a
		// taken cell.
		rl.removeAllViews();
		hmR.clear();
		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < cols; j++) {
				int pI = 0, pJ = 0, hmKey;
				// Draws random cells until it finds a free one. Each draw succeeds with
				// probability free/total, so the last block of an 8x8 grid needs about 64 draws on
				// average.
				do {
					pI = mixRX.nextInt(rows);
					pJ = mixRY.nextInt(cols);
					hmKey = cols * pI + pJ;
				} while (hmR.containsKey(new Integer(hmKey)));

				ImageView curView = new ImageView(this);
				hmR.put(new Integer(hmKey), curView);

				LayoutParams lpBlock = new LayoutParams(LayoutParams.WRAP_CONTENT,
						LayoutParams.WRAP_CONTENT);
				int tempMX = pJ * picWidth;
				int tempMY = pI * picHeight;

				// The id encodes the block's home cell, RES_ID_BASE + cols * i + j, which checkOK
				// compares with the cell the block occupies.
				curView.setId(RES_ID_BASE + cols * i + j);

				lpBlock.leftMargin = tempMX;
				lpBlock.topMargin = tempMY;
				curView.setLayoutParams(lpBlock);

				// Block (i, j) is the slice at column j and row i. Bitmap.createBitmap throws
				// IllegalArgumentException if that rectangle goes past the source, so the picture
				// must be at least cols * picWidth by rows * picHeight.
				curView.setImageBitmap(Bitmap.createBitmap(sourcePicture, picWidth * j, picHeight * i,
						picWidth, picHeight));
				curView.setScaleType(ImageView.ScaleType.FIT_CENTER);
				curView.setOnTouchListener(this);
				curView.setLongClickable(true);

				rl.addView(curView);
			}
		}
		startGame = true;
	}

	/**
	 * Checks whether every block sits in its original cell.
	 * 
	 * @return true, if the puzzle is solved
	 */
	public boolean checkOK() {
		boolean result = true;
		for (int i = 0; i < rows; i++) {
			for (int j = 0; j < cols; j++) {
				// Solved means every cell key k holds the block whose id is RES_ID_BASE + k. In a
				// 4x4 grid, cell (1, 2) has key 6 and needs id 1006; the first mismatch returns
				// false.
				int hmKey = cols * i + j;
				ImageView iv = hmR.get(new Integer(hmKey));
				int ivID = iv.getId();
				if (ivID - hmKey != RES_ID_BASE) {
					Log.i("pintuC", "FALSE");
					return false;
				}
			}
		}
		return result;
	}

	/**
	 * init bottom click button.
	 */
	protected void initBottomClickButton() {
		startButton = (ImageView) findViewById(R.id.jigsawStartBtn);
		menusButton = (LinearLayout) findViewById(R.id.game_menu_linear);
		peekButton = (LinearLayout) findViewById(R.id.game_view_linear);

		// Start reshuffles only once a picture has loaded. Peek shows the whole picture in a
		// dialog without touching the blocks.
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
					AlertDialog.Builder builders = new AlertDialog.Builder(
							DoJigsawActivity.this);
					View convertView = LayoutInflater.from(DoJigsawActivity.this).inflate(
							R.layout.jigsaw_peek, null);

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

	private void showGameSettings() {
		View settingView = LayoutInflater.from(this).inflate(R.layout.jigsaw_setting, null);

		Spinner modeSpinner = (Spinner) settingView.findViewById(R.id.jigsaw_mode_spinner);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this,
				R.array.jigsaw_mode, android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		modeSpinner.setAdapter(adapter);
		// Spinner positions are used directly as mode and difficulty values, so array order must
		// match initPicWidthHeight and the mode test in changeGameSettings.
		modeSpinner.setSelection(currentGameMode);

		Spinner difficultySpinner = (Spinner) settingView.findViewById(R.id.jigsaw_difficulty_spinner);
		adapter = ArrayAdapter.createFromResource(this, R.array.difficulty,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		difficultySpinner.setAdapter(adapter);
		difficultySpinner.setSelection(currentGameDifficulty);

		new AlertDialog.Builder(this).setTitle(R.string.jigsaw_setting_title).setView(settingView)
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

	private void changeGameSettings(int modePosition, int difficultyPosition) {
		boolean isSettingChanged = false;
		boolean isGameModeChanged = false;

		// A mode change passes the picture number and difficulty to the other activity and closes
		// this one. A change in difficulty alone recomputes the grid and, once the picture has
		// loaded, reshuffles at once.
		if (currentGameMode != modePosition) {
			currentGameMode = modePosition;
			isSettingChanged = true;
			isGameModeChanged = true;
		}
		if (currentGameDifficulty != difficultyPosition) {
			currentGameDifficulty = difficultyPosition;
			initPicWidthHeight();
			isSettingChanged = true;
		}

		if (isSettingChanged) {
			if (isGameModeChanged) {
				Intent intent;
				if (currentGameMode == 0) {
					intent = new Intent(this, DoJigsawPhitActivity.class);
				} else {
					intent = new Intent(this, DoJigsawProfessionalActivity.class);
				}
				intent.putExtra(Constants.K_CURRENT_PIC_NO, currentPicNo);
				intent.putExtra(Constants.K_CURRENT_DIFFICULT, currentGameDifficulty);
				startActivity(intent);
				finish();
			} else if (sourcePicture != null) {
				initPicWidthHeight();
				initPicBlocks();
			}
		}
	}

	private void initPicWidthHeight() {
		// Difficulty 0 to 5 maps to grids from 3x3 up to 8x8; any other value falls back to 3x3.
		if (currentGameDifficulty == 0) {
			rows = 3;
			cols = 3;
		} else if (currentGameDifficulty == 1) {
			rows = 4;
			cols = 4;
		} else if (currentGameDifficulty == 2) {
			rows = 5;
			cols = 5;
		} else if (currentGameDifficulty == 3) {
			rows = 6;
			cols = 6;
		} else if (currentGameDifficulty == 4) {
			rows = 7;
			cols = 7;
		} else if (currentGameDifficulty == 5) {
			rows = 8;
			cols = 8;
		} else {
			rows = 3;
			cols = 3;
		}

		// Integer division drops the remainder. A 632-pixel panel with 5 columns gives 126-pixel
		// blocks, leaving the last 2 pixels uncovered, and maxX = 632 - 126 = 506 is the largest
		// left margin that keeps a block inside.
		picHeight = pViewHeight / rows;
		picWidth = pViewWidth / cols;

		maxX = pViewWidth - picWidth;
		maxY = pViewHeight - picHeight;
	}

	private void updateFinishedPic() {
		// The stored value is the next playable picture, defaulting to 1, and it only grows. With
		// 5 stored, finishing picture 5 writes 6, while finishing picture 3 leaves it unchanged.
		int oldFinishedLevel = finishedPreference.getInt(Constants.K_FINISHED_LEVEL_KEY, 1);
		if (oldFinishedLevel <= currentPicNo) {
			SharedPreferences.Editor editor = finishedPreference.edit();
			editor.putInt(Constants.K_FINISHED_LEVEL_KEY, currentPicNo + 1);
			editor.commit();
		}
	}

	private void saveToSD() {
		if (sourcePicture != null && !sourcePicture.isRecycled()) {
			ProgressDialog pd = ProgressDialog.show(DoJigsawActivity.this, "", "Saving to SD card...",
					true);
			// The text returned by Utility.saveBitmapToSD is shown to the user unchanged.
			String returnInfo = Utility.saveBitmapToSD(sourcePicture, this);
			if (pd.isShowing()) {
				pd.dismiss();
			}

			new AlertDialog.Builder(this).setMessage(returnInfo)
					.setPositiveButton("OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			// Returning from wireless settings retries the load, whatever the result code.
			case Constants.I_SETTING_WIFI_REQUEST:
				loadImage();
				break;

			default:
				break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * The play area's dimensions come from the preview image's layout params set in onCreate, not
	 * from the display metrics fetched here.
	 */
	protected void setScreenSize() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		pViewWidth = jigsawImageDetail.getLayoutParams().width;
		pViewHeight = jigsawImageDetail.getLayoutParams().height;
	}

	/**
	 * Returns the full display width in pixels, which onCreate uses to size the panel.
	 */
	protected int getScreenWidth() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}
}
