package org.obbetra.blocks.puzzle.kids.toddlers.cartoon.childhood.dream.activity;

import android.widget.AbsListView;

/**
 * Base of the screens that list pictures in an AbsListView.
 */
public abstract class AbsListViewBaseActivity extends BaseActivity {

	protected AbsListView listView;
}
