/*
 * Runs a sliding-tile puzzle over a picture: it loads a numbered image from bundled assets or the
 * network, cuts it into a rows×cols grid of ImageViews and shuffles it by random legal moves of a
 * blank tile. The player then slides tiles next to the blank until the order is restored. picIndex
 * (which piece sits at each grid position) and sourcePicture (the bitmap every tile is cropped
 * from) are shared by all the drawing and move code, while rows, cols, picWidth and picHeight come
 * from the difficulty. loadImage must deliver sourcePicture before the start button builds the
 * grid with initPicBlocks and then calls rufflePicBlocks. Each tap goes through moveBlockToBlank,
 * a swap, a redraw and checkWin, which records progress and offers replay or the next picture.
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
import android.os.Handler;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.ImageLoadingListener;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import org.obbetra.blocks.puzzle.kids.toddlers.cartoon.childhood.dream.R;
import org.obbetra.blocks.puzzle.kids.toddlers.cartoon.childhood.dream.util.Constants;
import org.obbetra.blocks.puzzle.kids.toddlers.cartoon.childhood.dream.util.Utility;

public class DoJigsawProfessionalActivity extends BaseActivity implements
		OnClickListener {
	/**
	 * Offset for the IDs given to the tile views, so grid position i is always the view with ID
	 * RES_ID_BASE + i; showPicBlock and moveBlockToBlank convert between the two with this value.
	 */
	static final int RES_ID_BASE = 1000;

	int downLoadFileSize;
	int fileSize;

	/**
	 * Number of shuffle attempts, not of moves made: rufflePicBlocks skips every attempt where
	 * getRandomNextIndex returns the blank's own position.
	 */
	protected int initRuffleLevel = 300; // 初始打乱级别
	protected int rows = 3;
	protected int cols = 3; // 默认为3＊3
	/**
	 * Overwritten in onCreate by setScreenSize with the detail image's layout width, before
	 * initPicWidthHeight divides it into tile widths.
	 */
	protected int pViewWidth = 318; // 控件宽度变量，需要根据控件宽度来赋值
	protected int pViewHeight = 318; // 控件高度变量，需要根据控件高度来赋值
	protected int picWidth = 106; // 图片宽度，初始值应该是pViewWidth＊cols
	protected int picHeight = 106; // 图片高度，初始值应该是pViewHeight＊rows

	private int pageNum = 1;
	private int currentPicNo = 1;

	static final int TIME_COUNT = 1;

	/**
	 * Direction the blank moved last during shuffling; getRandomNextIndex refuses the opposite
	 * direction so a move is never undone right away. As a field, it carries over from one shuffle
	 * to the next.
	 */
	protected String lastMoveDirect = ""; // 上次移动的方向
	/**
	 * Gates player taps in moveBlockToBlank; true only between the end of a shuffle and a win, a
	 * restore or the start of a demo.
	 */
	protected boolean isGameStart = false;

	/**
	 * Blank position before each successful shuffle move, in order, so replaying it backwards from
	 * the end returns the puzzle to solved.
	 */
	protected List<Integer> autoSteps; // 记录每次移动的索引步骤，自动运行时候用

	protected Bitmap sourcePicture;
	/**
	 * picIndex[position] is the piece number shown at that position; piece rows*cols-1 is the
	 * blank, so the puzzle is solved when picIndex[i] == i everywhere.
	 */
	protected int[] picIndex; // 顺序为行顺序

	private int totalCount;

	protected TableLayout blocksLayout;
	private SharedPreferences finishedPreference;

	private LinearLayout progressLinear;

	private int currentGameMode = 0;
	private int currentGameDifficulty = 0;
	private boolean ifVibrate = false;
	private ImageView jigsawImageDetail;
	DisplayImageOptions options;
	private Vibrator vibrator;
	private Dialog finishDialog;

	private Context mContext = this;
	RelativeLayout rl;

	private Toast toast; // 提示

	/**
	 * Counter advanced by runClock and reset to 0 whenever a shuffle finishes.
	 */
	protected int ticker;
	protected Handler timerHandler;
	protected String strTimeLapsed = "";

	protected int autoIdx = 0;

	private ImageView startButton;
	private LinearLayout menusButton;
	private LinearLayout peekButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.jigsaw_professional);

		// Stretches the loaded image exactly to the target view and decodes it as RGB_565, and
		// shows stub, empty or error drawables while it is missing.
		options = new DisplayImageOptions.Builder().showStubImage(R.drawable.ic_stub)
				.showImageForEmptyUri(R.drawable.ic_empty).showImageOnFail(R.drawable.ic_error)
				.cacheOnDisc().imageScaleType(ImageScaleType.EXACTLY_STRETCHED)
				.bitmapConfig(Bitmap.Config.RGB_565).build();

		finishedPreference = getSharedPreferences(Constants.K_FINISHED_LEVEL_PREF,
				Context.MODE_PRIVATE);

		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);
		// Mode is fixed at 2 here, so the settings spinner opens on position 2 and any other
		// choice hands the game to a different activity in changeGameSettings.
		currentGameMode = 2;
		// Default "2" gives a 5×5 grid in initPicWidthHeight; a non-numeric stored value would
		// make parseInt throw here.
		currentGameDifficulty = Integer.parseInt(settings.getString(
				Constants.K_JIGSAW_DIFFICULTY, "2"));
		ifVibrate = settings.getBoolean(Constants.K_CHECKBOX_VIBRATOR, true);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// A missing or zero page number is read as 0 and forced to 1.
			pageNum = getIntent().getExtras().getInt(Constants.K_GRID_PAGE_NUM);
			if (pageNum == 0) {
				pageNum = 1;
			}
			totalCount = Constants.TOTAL_IMAGE_COUNT;
			currentPicNo = getIntent().getExtras().getInt(Constants.K_CURRENT_PIC_NO);

			// A difficulty passed by the launching activity overrides the stored preference, which
			// is how changeGameSettings in the sibling activities keeps the grid size across a
			// mode switch.
			if (bundle.containsKey(Constants.K_CURRENT_DIFFICULT)) {
				currentGameDifficulty = getIntent().getExtras().getInt(
						Constants.K_CURRENT_DIFFICULT);
			}
		}

		progressLinear = (LinearLayout) findViewById(R.id.JigsawDownloadingLinear);
		jigsawImageDetail = (ImageView) findViewById(R.id.JigsawImageDetail);
		rl = (RelativeLayout) findViewById(R.id.MovePanel);
		// Panel width is screen width minus 44dp and its height is 1.5× that width; e.g. a 720 px
		// screen at density 2 gives 720−88 = 632 px wide and 948 px high.
		RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(
				(int) (getScreenWidth() - Utility.getRawSize(
						TypedValue.COMPLEX_UNIT_DIP, 44, this)),
				(int) (getScreenWidth() - Utility.getRawSize(
						TypedValue.COMPLEX_UNIT_DIP, 44, this)) * 3 / 2);
		int margins = (int) Utility.getRawSize(TypedValue.COMPLEX_UNIT_DIP, 3,
				this);
		rlp.leftMargin = margins;
		rlp.topMargin = margins;
		rl.setLayoutParams(rlp);
		// The detail image copies the panel's size, and setScreenSize later reads these values, so
		// this must run before setScreenSize.
		jigsawImageDetail.getLayoutParams().width = rl.getLayoutParams().width;
		jigsawImageDetail.getLayoutParams().height = rl.getLayoutParams().height;

		LinearLayout llBG = (LinearLayout) findViewById(R.id.JigsawImageDetailBg);
		// The background is 6dp larger on each axis than the panel, leaving a 3dp border that
		// matches the 3dp margins set above.
		llBG.getLayoutParams().width = (int) (rl.getLayoutParams().width + Utility
				.getRawSize(TypedValue.COMPLEX_UNIT_DIP, 6, this));
		llBG.getLayoutParams().height = (int) (rl.getLayoutParams().height + Utility
				.getRawSize(TypedValue.COMPLEX_UNIT_DIP, 6, this));

		blocksLayout = (TableLayout) findViewById(R.id.img_blocks_layout);

		// Order matters: pViewWidth/pViewHeight must be set from the layout before
		// initPicWidthHeight divides them into tile sizes.
		setScreenSize(); // 设置屏幕尺寸
		initPicWidthHeight(); // 初始化每小块图片的大小
		initButtons();

		loadImage();

		// vibrator stays null when vibration is off; moveBlockToBlank only calls it under the same
		// ifVibrate flag, which nothing shown changes after this point.
		if (ifVibrate)
			vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		finishDialog = new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.btn_star)
				.setTitle("Level Complete")
				.setMessage("You finished this level.")
				.setPositiveButton("Replay",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Replay rebuilds the grid unshuffled with every tile in place;
								// the player must press start again to shuffle.
								if (sourcePicture != null) {
									initPicBlocks();
								}
								dialog.dismiss();

							}
						})
				.setNegativeButton("Next",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Next moves forward until totalCount (83) and recycles the old
								// bitmap before loading the new one; on the last picture it only
								// shows a toast and leaves the dialog open.
								if (currentPicNo + 1 <= totalCount) {
									currentPicNo++;
									if (sourcePicture != null
											&& !sourcePicture.isRecycled()) {
										sourcePicture.recycle();
									}
									loadImage();
									dialog.dismiss();
								} else {
									Toast.makeText(
											DoJigsawProfessionalActivity.this,
											"This is the last level.",
											Toast.LENGTH_LONG).show();
								}
							}
						})
				.setNeutralButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();

							}
						}).create();
	}

	/**
	 * Replays one recorded shuffle step backwards: autoSteps[autoIdx] is where the blank was
	 * before that step, and swapping it with the blank's current place undoes the step. When
	 * autoIdx drops below 0, demo mode ends and the blank tile shows its real image, as after a
	 * win.
	 */
	private void autoMoveBlock() {
		int blankLoc = getBlankLocation();
		int curLoc = autoSteps.get(autoIdx);
		int moveRow = getRowIndex(curLoc);
		int moveCol = getColIndex(curLoc);
		if (picIndex[curLoc] != -1) {
			// cols*moveRow + moveCol is curLoc itself; e.g. with cols 4 and curLoc 6, it gives
			// 4*1+2 = 6.
			swapPicBlockIndex(cols * moveRow + moveCol, blankLoc);
			showPicBlock(picIndex[blankLoc], blankLoc);
			showPicBlock(picIndex[curLoc], curLoc);
		}
		autoIdx--;

		if (autoIdx < 0) {
			isAutoPlay = false;
			isGameStart = false;
			showLastPicBlock();
		}
	}

	/**
	 * 初始化与小图片索引对应的原图片索引
	 */
	private void initPicIndex() {
		picIndex = new int[rows * cols]; // 初始化picIndex变量
		for (int i = 0; i < rows * cols; i++)
			picIndex[i] = i;
	}

	/**
	 * 查找到空白位置
	 */
	private int getBlankLocation() {
		// 从picIndex变量中找到这个索引值对应的小图片是空格
		for (int i = 0; i < picIndex.length; i++) {
			// The blank is the last piece number, e.g. 8 on a 3×3 grid; -1 is returned only if
			// picIndex does not hold that value.
			if (picIndex[i] == cols * rows - 1)
				return i;
		}
		return -1;
	}

	/**
	 * These four tests work on row-major positions: the column is pos % cols and the row is pos /
	 * cols; e.g. on 3×3, position 3 is row 1 col 0, so the blank there can move up, down and right
	 * but not left.
	 */
	private boolean isBlankCanMoveLeft(int curBlank) {
		return curBlank % cols >= 1;
	}

	private boolean isBlankCanMoveRight(int curBlank) {
		return curBlank % cols < cols - 1;
	}

	private boolean isBlankCanMoveUp(int curBlank) {
		return curBlank / cols >= 1;
	}

	private boolean isBlankCanMoveDown(int curBlank) {
		return curBlank / cols < rows - 1;
	}

	/**
	 * 从指定位置随机找下一个可交换位置
	 */
	private int getRandomNextIndex(int curIndex) {
		// Picks one of four directions at random; if that direction hits an edge or reverses
		// lastMoveDirect, curIndex is returned unchanged and the caller treats the attempt as a
		// no-op.
		int moveIndex = (int) (Math.random() * 1000) % 4;
		int newIndex = curIndex;

		switch (moveIndex) {
		// Direction words describe the blank: "right" means the blank moves to curIndex+1,
		// swapping with the tile on its right.
		case 0: // 从当前位置随机向右移动一步
			if ((isBlankCanMoveRight(curIndex))
					&& (!lastMoveDirect.equalsIgnoreCase("left"))) {
				lastMoveDirect = "right";
				newIndex = curIndex + 1;
			}
			break;
		case 1: // 从当前位置随机向下移动一步
			if ((isBlankCanMoveDown(curIndex))
					&& (!lastMoveDirect.equalsIgnoreCase("up"))) {
				lastMoveDirect = "down";
				newIndex = curIndex + cols;
			}
			break;
		case 2: // 从当前位置向左移动
			if ((isBlankCanMoveLeft(curIndex))
					&& (!lastMoveDirect.equalsIgnoreCase("right"))) {
				lastMoveDirect = "left";
				newIndex = curIndex - 1;
			}
			break;
		case 3: // 从当前位置向上移动
			if ((isBlankCanMoveUp(curIndex))
					&& (!lastMoveDirect.equalsIgnoreCase("down"))) {
				lastMoveDirect = "up";
				newIndex = curIndex - cols;
			}
			break;
		}
		return newIndex;
	}

	/**
	 * 还原图片
	 */
	private void restorePicBlocks() {
		// Puts every piece back in order and redraws, and play is disabled until the next shuffle.
		isGameStart = false;

		initPicIndex();
		showAllPicBlocks();
	}

	/**
	 * 根据小图片所在索引值获取列
	 */
	private int getColIndex(int idx) {
		return (idx % cols);
	}

	/**
	 * 根据小图片所在索引值获取行
	 */
	private int getRowIndex(int idx) {
		return (idx / cols);
	}

	/**
	 * 根据小图片索引值从原图的对应位置取小图片显示到相应位置
	 */
	private void showPicBlock(int idx, int blockIdx) {
		// Looks up the view by position and crops piece idx from sourcePicture at its home cell;
		// e.g. with cols 5 and idx 7, that is row 1 col 2, so the crop starts at (2*picWidth,
		// picHeight). The blank piece gets no image. sourcePicture must not be recycled here.
		ImageView curBlock = (ImageView) findViewById(blockIdx + RES_ID_BASE);
		int row = getRowIndex(idx);
		int col = getColIndex(idx);

		if (idx == rows * cols - 1) {
			curBlock.setImageBitmap(null); // 空白
		} else {
			curBlock.setImageBitmap(Bitmap.createBitmap(sourcePicture, picWidth
					* col, picHeight * row, picWidth, picHeight)); // 从原图相应位置取位图
		}

	}

	/**
	 * 交换棋盘
	 */
	private void swapPicBlockIndex(int curLoc, int blankLoc) {
		int temp = picIndex[curLoc];
		picIndex[curLoc] = picIndex[blankLoc];
		picIndex[blankLoc] = temp;
	}

	/**
	 * 显示所有小图片
	 */
	private void showAllPicBlocks() {
		for (int i = 0; i < picIndex.length; i++)
			showPicBlock(picIndex[i], i);
	}

	/**
	 * 计时函数显示格式化的时间
	 */
	private void runClock() {
		// The minute count divides by 120, so for ticker 250 this gives min 2 and sec 10, and the
		// text reads "2 Minutes 10 Seconds"; a sec of 9 or less gets a leading zero.
		ticker++;
		int min = (int) Math.floor(ticker / 120);
		int sec = ticker - (min * 120);

		strTimeLapsed = min + " Minutes ";
		if (sec <= 9)
			strTimeLapsed += "0";

		strTimeLapsed += sec + " Seconds";
	}

	/**
	 * 打乱图片
	 */
	private void rufflePicBlocks() {
		isGameStart = false;

		// Shuffling always starts from the solved order, so autoSteps describes the whole path
		// from solved to the current state.
		initPicIndex();

		autoSteps = new ArrayList<Integer>(); // 记录打乱步骤，以便自动运行
		for (int i = 0; i < initRuffleLevel; i++) {
			int firstIndex = getBlankLocation(); // 初始当前为空格所在位置
			int secondIndex = getRandomNextIndex(firstIndex); // 随机选择一个可以交换的位置

			// 然后将该位置（空格）与这个位置的图片进行交换，实现空格在拼图中的移动
			if (firstIndex != secondIndex) { // 将该位置图片与这个位置的图片进行交换
				// A new index from getRandomNextIndex always stays on the grid, and only positions
				// that really changed are recorded, so every entry in autoSteps can be undone.
				if (secondIndex < picIndex.length) {
					int intTemp = picIndex[firstIndex];
					picIndex[firstIndex] = picIndex[secondIndex];
					picIndex[secondIndex] = intTemp;
					autoSteps.add(firstIndex);
				}
			}
		}
		// All tiles are redrawn once after shuffling instead of after each swap; this call is also
		// what blanks the blank tile left showing by initPicBlocks.
		showAllPicBlocks();

		ticker = 0;

		isGameStart = true;
	}

	protected boolean isAutoPlay = false; // 是否在自动演示中

	/**
	 * 点击良图片后的移动
	 */
	private void moveBlockToBlank(View v) {
		if (!isGameStart) {
			return;
		}

		// The view ID holds the grid position, as set in initPicBlocks.
		int curLoc = v.getId() - RES_ID_BASE;
		// Tapping the blank itself does nothing.
		if (picIndex[curLoc] == (rows * cols - 1)) {
			return;
		}

		int moveRow = getRowIndex(curLoc); // 获取当前快的行、列
		int moveCol = getColIndex(curLoc);

		int blankLoc = getBlankLocation(); // 获取空白块的索引值
		int blankRow = getRowIndex(blankLoc); // 获取空白块的行、列
		int blankCol = getColIndex(blankLoc);

		// Only orthogonal neighbours may move; e.g. on 3×3 with the blank at 4 (row 1 col 1),
		// position 5 (row 1 col 2) is accepted, while 8 (row 2 col 2) is diagonal and gets the
		// toast.
		if ((((moveCol == blankCol + 1) || (moveCol == blankCol - 1)) && (moveRow == blankRow))
				|| (((moveRow == blankRow + 1) || (moveRow == blankRow - 1)) && (moveCol == blankCol))) {
			swapPicBlockIndex(curLoc, blankLoc);
			// Only the two changed cells are redrawn; the blank's old cell now shows the tapped
			// piece.
			showPicBlock(picIndex[blankLoc], blankLoc);
			showPicBlock(picIndex[curLoc], curLoc);

			if (ifVibrate)
				vibrator.vibrate(50);

			checkWin();
		} else {
			showToast("You can only move the blocks next to the BLANK block!");
			return;
		}
	}

	protected boolean isMusicNeedStart = true;

	static final int MUSIC_START = 3;

	static final int AUTO_PLAY = 2; // autoPlay message

	public void onClick(View v) {
		// The tag "jigsawBottomPrev" increases the picture number and "jigsawBottomNext" decreases
		// it; each branch makes the opposite button visible again and hides its own button at the
		// end of the range (totalCount or 1).
		if ("jigsawBottomPrev".equals(v.getTag())) {
			if (currentPicNo + 1 <= totalCount) {
				currentPicNo++;
				if (sourcePicture != null && !sourcePicture.isRecycled()) {
					sourcePicture.recycle();
				}
				loadImage();
				findViewById(R.id.jigsaw_next_linear).setVisibility(
						LinearLayout.VISIBLE);
				findViewById(R.id.jigsaw_next_linear).setClickable(true);

				if (currentPicNo + 1 > totalCount) {
					v.setVisibility(LinearLayout.INVISIBLE);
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
				findViewById(R.id.jigsaw_prev_linear).setVisibility(
						LinearLayout.VISIBLE);
				findViewById(R.id.jigsaw_prev_linear).setClickable(true);

				if (currentPicNo - 1 < 1) {
					v.setVisibility(LinearLayout.INVISIBLE);
					v.setClickable(false);
				}
			}
		}
	}

	/**
	 * 自动移动
	 */
	private void demoAutoPlay() {
		// Demo needs a shuffle in progress: with no recorded steps, or after a win or restore,
		// only a message is shown.
		if (((autoSteps == null) || (autoSteps.size() == 0)) || !isGameStart) {
			new AlertDialog.Builder(this)
					.setTitle("Sorry,Please run ruffle first!")
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int whichButton) {
									dialog.dismiss();
								}
							}).create().show();
		} else {
			isGameStart = false;
			isAutoPlay = true;
			// autoMoveBlock then consumes the steps from the last one back to index 0.
			autoIdx = autoSteps.size() - 1;
		}
	}

	/**
	 * 游戏方式设置
	 */
	private void showGameSettings() {
		// Builds a dialog with two spinners preset to the current mode and difficulty, whose
		// positions go straight to changeGameSettings on OK.
		View settingView = LayoutInflater.from(this).inflate(
				R.layout.jigsaw_setting, null);

		final Spinner modeSpinner = (Spinner) settingView
				.findViewById(R.id.jigsaw_mode_spinner);
		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.jigsaw_mode,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		modeSpinner.setAdapter(adapter);
		modeSpinner.setSelection(currentGameMode);

		final Spinner difficultySpinner = (Spinner) settingView
				.findViewById(R.id.jigsaw_difficulty_spinner);
		adapter = ArrayAdapter.createFromResource(this, R.array.difficulty,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		difficultySpinner.setAdapter(adapter);
		difficultySpinner.setSelection(currentGameDifficulty);

		new AlertDialog.Builder(this).setTitle(R.string.jigsaw_setting_title)
				.setView(settingView).setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								int modePosition = modeSpinner
										.getSelectedItemPosition();
								int difficultyPosition = difficultySpinner
										.getSelectedItemPosition();
								changeGameSettings(modePosition,
										difficultyPosition);
								dialog.dismiss();
							}
						}).setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int whichButton) {
								dialog.dismiss();
							}
						}).create().show();
	}

	/**
	 * Spinner positions are used as mode and difficulty codes. A mode change restarts play in
	 * another activity, carrying the picture number and difficulty: mode 0 opens
	 * DoJigsawPhitActivity, any other mode opens DoJigsawActivity. A difficulty change alone
	 * resizes the grid here and, once the picture has loaded, rebuilds and reshuffles it.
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
			initPicWidthHeight();
			isSettingChanged = true;
		}

		if (isSettingChanged) {
			if (isGameModeChanged) { // 改变了游戏模式，需要重新调入界面
				Intent intent = null;
				if (currentGameMode == 0) {
					// simple mode
					intent = new Intent(this, DoJigsawPhitActivity.class);
				} else {
					intent = new Intent(this, DoJigsawActivity.class);
				}
				intent.putExtra(Constants.K_CURRENT_PIC_NO, currentPicNo);
				intent.putExtra(Constants.K_CURRENT_DIFFICULT, currentGameDifficulty);
				startActivity(intent);
				// Finishing keeps only the new activity for the new mode on the back stack.
				finish();
			} else if (sourcePicture != null) {
				// 同一种模式中只是切换了难度
				initPicWidthHeight();
				// initPicBlocks crops from sourcePicture, so this path needs a loaded picture.
				initPicBlocks();
				rufflePicBlocks();
			}
		}
	}

	private void initButtons() {
		startButton = (ImageView) findViewById(R.id.jigsawStartBtn);
		menusButton = (LinearLayout) findViewById(R.id.game_menu_linear);
		peekButton = (LinearLayout) findViewById(R.id.game_view_linear);

		startButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Start does nothing until loadImage has delivered the picture; then it hides the
				// preview, builds the tile views and shuffles, in that order, because shuffling
				// redraws views that must already exist.
				if (sourcePicture != null) {
					hideSomeViewsWhenStart();
					initPicBlocks();
					rufflePicBlocks();
				}
			}
		});

		menusButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				openOptionsMenu();
			}
		});

		peekButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Peek shows the whole source picture in a dialog without changing the game state.
				if (sourcePicture != null) {
					AlertDialog.Builder builders = new AlertDialog.Builder(
							DoJigsawProfessionalActivity.this);
					View convertView = LayoutInflater.from(
							DoJigsawProfessionalActivity.this).inflate(
							R.layout.jigsaw_peek, null);
					ImageView iv = (ImageView) convertView
							.findViewById(R.id.jigsaw_peek_image);
					iv.setImageBitmap(sourcePicture);
					builders.setView(convertView);
					builders.setPositiveButton("Continue",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							});
					builders.show();
				}
			}
		});
	}

	/**
	 * 检查是否已经完成了拼图
	 */
	private void checkWin() {
		boolean isWin = true;

		// Only the first n-1 positions are checked; when they all hold their own piece, the last
		// one must hold the blank.
		for (int i = 0; i < picIndex.length - 1; i++)
			if (picIndex[i] != i)
				isWin = false;

		if (isWin) {
			isGameStart = false;
			// The blank tile is drawn with the real corner piece so the finished picture looks
			// complete.
			showLastPicBlock(); // 显示最后一块小图

			updateFinishedPic();

			// The start button is shown again so the player can reshuffle the same picture.
			if (startButton != null) {
				startButton.setVisibility(ImageView.VISIBLE);
				rl.bringChildToFront(startButton);

			}

			finishDialog.show();
		}
	}

	/**
	 * 显示最后一块小图
	 */
	private void showLastPicBlock() {
		// The bottom-right view is position rows*cols-1; its crop starts at ((cols-1)*picWidth,
		// (rows-1)*picHeight).
		ImageView curBlock = (ImageView) findViewById(rows * cols + RES_ID_BASE
				- 1);
		curBlock.setImageBitmap(Bitmap.createBitmap(sourcePicture, (cols - 1)
				* picWidth, (rows - 1) * picHeight, picWidth, picHeight));
	}

	private void showToast(String message) {
		// Any toast still showing is cancelled first, so repeated illegal taps do not queue up
		// messages.
		if (toast != null)
			toast.cancel();

		toast = Toast.makeText(getApplicationContext(), message,
				Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.CENTER, 0, 0);
		toast.show();
	}

	/**
	 * 游戏开始后隐藏一些东西
	 */
	private void hideSomeViewsWhenStart() {
		jigsawImageDetail.setVisibility(ImageView.GONE);
		startButton.setVisibility(ImageView.GONE);
	}

	/**
	 * 图片加载后显示一些东西
	 */
	private void showViewsBackWhenLoaded() {
		jigsawImageDetail.setVisibility(ImageView.VISIBLE);
		startButton.setVisibility(ImageView.VISIBLE);
		rl.bringChildToFront(startButton);
	}

	/**
	 * 显示所有小图片
	 */
	private void initPicBlocks() {
		// Builds a fresh rows×cols table; each view's ID is RES_ID_BASE + i*cols + j, matching the
		// position used by picIndex. Every tile starts with its own piece, including the last one,
		// until a shuffle redraws them. Needs a loaded sourcePicture and picWidth/picHeight that
		// match the current grid.
		blocksLayout.removeAllViewsInLayout();
		blocksLayout.setVisibility(TableLayout.VISIBLE);
		TableRow.LayoutParams lpBlock = new TableRow.LayoutParams(
				TableRow.LayoutParams.WRAP_CONTENT,
				TableRow.LayoutParams.WRAP_CONTENT);

		for (int i = 0; i < rows; i++) {
			TableRow curRow = new TableRow(this);
			for (int j = 0; j < cols; j++) {
				ImageView curView = new ImageView(this);
				curView.setId((cols * i) + RES_ID_BASE + j);
				curView.setLayoutParams(lpBlock);
				curView.setImageBitmap(Bitmap.createBitmap(sourcePicture, picWidth
						* j, picHeight * i, picWidth, picHeight));

				curView.setOnClickListener(new OnClickListener() {
					public void onClick(View v) {
						// 操作棋子移动代码
						moveBlockToBlank(v);
					}
				});
				curRow.addView(curView);
			}
			blocksLayout.addView(curRow);
		}
	}

	/**
	 * 初始化每个图片块的宽度
	 */
	private void initPicWidthHeight() {
		// Difficulty 0 to 5 maps to a 3×3 to 8×8 grid, and any other value falls back to 3×3.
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

		// Integer division drops the remainder: e.g. 318/5 = 63, so the tiles cover 315 px and the
		// last 3 px of the picture are never shown.
		picHeight = pViewHeight / rows;
		picWidth = pViewWidth / cols;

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

	// hide progress bar
	private void hideProgress() {
		if (progressLinear != null
				&& progressLinear.getVisibility() != LinearLayout.GONE) {
			progressLinear.setVisibility(LinearLayout.GONE);
		}
	}

	// show progress bar
	private void showProgress() {
		if (progressLinear != null
				&& progressLinear.getVisibility() != LinearLayout.VISIBLE) {
			progressLinear.setVisibility(LinearLayout.VISIBLE);
		}
	}

	protected void loadImage() {
		// The old picture is let go, so that start, peek and settings wait for the new one.
		sourcePicture = null;
		String picUrl = "";
		// Pictures above 84 come from the network and the rest from the bundled assets folder;
		// without a connection, a dialog offers retry, wireless settings (answered in
		// onActivityResult with request 10001) or leaving the activity.
		if (currentPicNo > Constants.FROM_SERVER_START_NUM) {
			if (!Utility.isNetworkAvailable(this)) {
				AlertDialog adErrorNew = new AlertDialog.Builder(this)
						.setTitle("Network required")
						.setMessage(
								"We need network to download this level/image.")
						.setPositiveButton("Retry",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										loadImage();
										dialog.dismiss();
									}
								})
						.setNegativeButton("Setting",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										startActivityForResult(
												new Intent(
														Settings.ACTION_WIRELESS_SETTINGS),
												Constants.I_SETTING_WIFI_REQUEST);
										dialog.dismiss();
									}
								})
						.setNeutralButton("Cancel",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int which) {
										dialog.dismiss();
										finish();
									}
								}).create();
				adErrorNew.show();
				return;
			}
			picUrl = "http://cdn.example/iphone/allhd/images/cartoondream/pics/"
					+ currentPicNo + Constants.PIC_SUFFIX;
		} else {
			picUrl = Constants.IMAGE_PREFIX_LOCAL + "pics/" + currentPicNo + Constants.PIC_SUFFIX;
		}
		// The old grid is cleared and hidden during loading, so no tile can be tapped while
		// sourcePicture is being replaced.
		blocksLayout.removeAllViewsInLayout();
		blocksLayout.setVisibility(TableLayout.GONE);
		imageLoader.displayImage(picUrl, jigsawImageDetail, options,
				new ImageLoadingListener() {

					@Override
					public void onLoadingStarted(String imageUri, View view) {
						showProgress();
					}

					@Override
					public void onLoadingFailed(String imageUri, View view,
							FailReason failReason) {
						// A failed load shows an error whose OK button closes the activity; no
						// retry is offered from here.
						new AlertDialog.Builder(mContext).setTitle("Error")
								.setMessage(
										"Sorry~ There is something wrong. Please try again.")
								.setPositiveButton(R.string.ok,
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int which) {
												hideProgress();
												finish();
											}
										}).create().show();
					}

					@Override
					public void onLoadingComplete(String imageUri, View view,
							Bitmap loadedImage) {
						// sourcePicture is only set again when a load completes; the start and peek
						// buttons and the settings check it before using it.
						sourcePicture = loadedImage;
						hideProgress();
						showViewsBackWhenLoaded();
					}

					@Override
					public void onLoadingCancelled(String imageUri, View view) {
					}
				});
	}

	private void updateFinishedPic() {
		int oldFinishedLevel = finishedPreference.getInt(
				Constants.K_FINISHED_LEVEL_KEY,
				1);

		// The stored value only grows: it becomes currentPicNo+1 when that is above the old value.
		// E.g. stored 5 and picture 5 finished gives 6, while finishing picture 3 leaves 5. A
		// missing value reads as 1.
		if (oldFinishedLevel <= currentPicNo) {
			SharedPreferences.Editor editor = finishedPreference.edit();
			editor.putInt(Constants.K_FINISHED_LEVEL_KEY, currentPicNo + 1);
			editor.commit();
		}
	}

	/**
	 * onKeyDown
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back closes the activity only on the first press, not on held repeats; other keys return
		// false and are not handled here.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			finish();
			return true;
		}

		return false;
	}

	/**
	 * onCreateOptionsMenu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		getMenuInflater().inflate(R.menu.jigsaw_menu, menu);
		return true; // 这里返回的是true的话才能显示
	}

	/**
	 * onOptionsItemSelected
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		// Unknown menu items return false so they are left to other handlers.
		switch (item.getItemId()) {
		case R.id.jigsaw_save:
			saveToSD();
			break;
		case R.id.jigsaw_setting:
			// 选项设置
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

	private void saveToSD() {
		if (sourcePicture != null && !sourcePicture.isRecycled()) {
			// The progress dialog is shown and dismissed around a call that runs on the UI thread,
			// and its result text is shown in its own dialog afterwards.
			ProgressDialog pd = ProgressDialog.show(
					DoJigsawProfessionalActivity.this, "",
					"Saving to SD card...", true);
			String returnInfo = Utility.saveBitmapToSD(sourcePicture, this);
			if (pd.isShowing()) {
				pd.dismiss();
			}
			new AlertDialog.Builder(DoJigsawProfessionalActivity.this)
					.setMessage(returnInfo)
					.setPositiveButton("OK",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case Constants.I_SETTING_WIFI_REQUEST:
			// Only the wireless-settings request from loadImage is handled, by trying the load
			// again.
			loadImage();
			break;
		}
	}

	Date cd = new Date();
	Random picRandom = new Random(cd.getTime());

	protected void setScreenSize() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);

		// Takes the detail image's layout size set in onCreate, not the screen metrics, as the
		// area the tiles divide.
		pViewWidth = jigsawImageDetail.getLayoutParams().width;
		pViewHeight = jigsawImageDetail.getLayoutParams().height;
	}

	/**
	 * Returns the full display width in pixels, which onCreate uses to size the play panel.
	 */
	protected int getScreenWidth() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		return dm.widthPixels;
	}
}
