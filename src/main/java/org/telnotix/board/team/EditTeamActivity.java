/*
 * Edits a team's member list as a column of inflated rows, each with a sequence label, a checkbox,
 * a number field and a name field, kept index-for-index with team.getMembers(). The team comes
 * from the database through reload or from saved state, and refreshView builds the rows from it on
 * the first window focus. updateState copies row text back into the members before the team is
 * saved to the database, exported to a file, or put into the instance state. A blank member and
 * row are kept at the end so there is always an empty line to type into. Checking any row switches
 * the bottom flipper to its select page, where checked rows can be removed or moved up and down.
 */
package org.telnotix.board.team;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.telnotix.board.Constants;
import org.telnotix.board.R;
import org.telnotix.board.dao.TeamDao;
import org.telnotix.board.entity.Member;
import org.telnotix.board.entity.Team;
import org.telnotix.board.io.FileUtil;
import org.telnotix.filechooser.FileChooser;

/**
 * 出場選手を編集する
 */
public class EditTeamActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, Constants {

	/**
	 * Bundle keys for the saved team id, the team object and the per-row check states; TEAM_ID is
	 * also the intent extra read on first start.
	 */
	public static final String CHECKED_ROWS = "checked_rows";
	public static final String TEAM_ID = "team_id";
	public static final String TEAM_KEY = "team_key";
	
	private TeamDao dao;

	private LayoutInflater inflater;
	
	private LinearLayout listView;
	private Button okButton;
	private Button cancelButton;
	
	private ViewFlipper menuFlipper;
	private TextView openButton;
	private TextView saveButton;
	private TextView clearButton;
	private TextView allCheck;
	private TextView allCheck2;
	private TextView upButton;
	private TextView downButton;
	private AdView mAdView;
	
	/**
	 * Values of menuMode; changeMenu flips the menu between these two pages.
	 */
	public static final int MENU_NORMAL = 0;
	public static final int MENU_SELECT = 1;
	
	/**
	 * Request codes for the file chooser, told apart in onActivityResult.
	 */
	public static final int REQ_OPEN = 1;
	public static final int REQ_SAVE = 2;
	
	private int menuMode = MENU_NORMAL;
	
	/**
	 * Its member list must have at least as many entries as listView has rows, because updateState
	 * and removeRow look members up by row index.
	 */
	private Team team;
	private int teamId;
	
	/**
	 * Check states restored from the bundle, held until refreshView has built the rows, then
	 * cleared so later rebuilds start unchecked.
	 */
	private boolean[] tempCheckState = null;
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before setContentView, so this call comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
    	
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_team);

        dao = new TeamDao(this);
        
        inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        listView = (LinearLayout) findViewById(R.id.list);
        
        // A restored team already contains its trailing blank member, so reload is not called
        // again and no second blank row is added.
        if (savedInstanceState != null) {
        	// アプリケーション再開時は保存しているstateから復帰する
        	teamId = savedInstanceState.getInt(TEAM_ID);
	    	team = (Team) savedInstanceState.getSerializable(TEAM_KEY);
			tempCheckState = savedInstanceState.getBooleanArray(CHECKED_ROWS);
        } else {
        	// 初めて起動されたときはIntentで渡されたチームIDのデータを読み込む
	    	teamId = Integer.valueOf((String) getIntent().getSerializableExtra(TEAM_ID));
			// reload leaves team holding at least one blank member, which becomes the editable
			// empty row.
			reload();
        }
    	menuFlipper = (ViewFlipper) findViewById(R.id.menu_flipper);
    	openButton = (TextView) findViewById(R.id.file);
    	openButton.setOnClickListener(this);
    	saveButton = (TextView) findViewById(R.id.save);
    	saveButton.setOnClickListener(this);
    	clearButton = (TextView) findViewById(R.id.clear);
    	clearButton.setOnClickListener(this);
    	allCheck = (TextView) findViewById(R.id.all_check);
    	allCheck.setOnClickListener(this);
    	allCheck2 = (TextView) findViewById(R.id.all_check2);
    	allCheck2.setOnClickListener(this);
    	upButton = (TextView) findViewById(R.id.up);
    	upButton.setOnClickListener(this);
    	downButton = (TextView) findViewById(R.id.down);
    	downButton.setOnClickListener(this);
    	
    	okButton = (Button) findViewById(R.id.ok);
    	okButton.setOnClickListener(this);
    	cancelButton = (Button) findViewById(R.id.cancel);
    	cancelButton.setOnClickListener(this);
    	
        // AdMobの初期化
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            	// なにもしない
            }
        });

        mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);
    	// Builds the rows at the first focus; later focus changes keep the rows as typed and checked.
    	if (listView.getChildCount() == 0) refreshView();
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// In select mode, back clears every check and returns to the normal menu; since super is
    	// not called, the key does not close the screen.
    	if (keyCode==KeyEvent.KEYCODE_BACK && menuMode == MENU_SELECT) {
        	allChecked(false);
        	changeMenu(MENU_NORMAL);
        	return false;
    	}
    	return super.onKeyDown(keyCode, event);
    }

    /**
     * Each real change advances the flipper exactly once, so a repeated call with the current mode
     * is ignored to keep the shown page in step with menuMode.
     */
    public void changeMenu(int menuMode) {
    	if (this.menuMode == menuMode) return;
		menuFlipper.showNext();
		this.menuMode = menuMode;
    }
    
    /**
     * teamIdに該当するチームデータをDBから読み込む
     */
    public void reload() {
		// A missing team becomes a new empty team carrying the requested id, so saving later
		// inserts it under that id.
		team = dao.getTeam(teamId);
		if (team == null) {
			team = new Team();
			team.setTeamId(teamId);
		}
		if (team.getMembers() == null || team.getMembers().isEmpty()) {
			team.setMembers(new ArrayList<Member>());
		}
		// Always appended, even after members were loaded, giving the trailing blank row that the
		// text watchers extend.
		team.getMembers().add(new Member());
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Runs first so the serialized team carries text typed since the last sync, not only what
		// was loaded.
		updateState();
		outState.putInt(TEAM_ID, teamId);
    	outState.putSerializable(TEAM_KEY, team);
    	// One flag per row in display order, matching the index that refreshView uses when
    	// restoring them.
    	boolean[] checkStates = new boolean[listView.getChildCount()];
    	for (int i=0; i<listView.getChildCount(); i++) {
    	    View row = listView.getChildAt(i);
    	    CheckBox check = (CheckBox) row.findViewById(R.id.check1);
    	    checkStates[i] = check.isChecked();
    	}
    	outState.putBooleanArray(CHECKED_ROWS, checkStates);
    }
    
    /**
     * チームデータをEditTextに反映する
     */
    protected void refreshView() {
    	// Rows are rebuilt from scratch, so sequence labels are renumbered from 1 in list order.
    	listView.removeAllViews();
    	if (team.getMembers() != null) {
	        for (Member member: team.getMembers()) {
	        	addRow(member);
	        }
    	}
    	// Rows are added before checks are restored, because the flags address rows by index.
    	if (tempCheckState != null) {
    		// 画面を回転したかアプリが再開されたときはチェック状態と画面表示を再現する
    		boolean checked = false;
    		for (int i=0; i<tempCheckState.length; i++) {
    		    if (tempCheckState[i]) {
    		    	View row = listView.getChildAt(i);
    		    	CheckBox check = (CheckBox) row.findViewById(R.id.check1);
    		    	check.setChecked(true);
    		    	checked = true;
    		    }
    		}
    		if (checked) {
    			changeMenu(MENU_SELECT);
    		}
    		tempCheckState = null;
    	}
    }

	@Override
	public void onClick(View v) {
		// OK writes the team to the database before finishing with RESULT_OK; cancel finishes
		// without saving.
		switch (v.getId()) {
		case R.id.ok:
			save();
			setResult(Activity.RESULT_OK);
			finish();
			break;
		case R.id.cancel:
			setResult(Activity.RESULT_CANCELED);
			finish();
			break;
		case R.id.file:
			openFile();
			break;
		case R.id.save:
			saveFile();
			break;
		case R.id.clear:
			removeRow();
			changeMenu(MENU_NORMAL);
			break;
		case R.id.all_check:
			allChecked(true);
			changeMenu(MENU_SELECT);
			break;
		case R.id.all_check2:
			// Toggles: when every row is already checked it unchecks all and leaves select mode,
			// otherwise it checks all.
			if (isAllSameChecked(true)) {
				allChecked(false);
				changeMenu(MENU_NORMAL);
			} else {
				allChecked(true);
			}
			break;
		case R.id.up:
			seqUp();
			break;
		case R.id.down:
			seqDown();
			break;
		}
	}

	/**
	 * Ascending order makes a checked block move up by one as a whole: with rows 2 and 3 checked,
	 * row 2 swaps with 1, then row 3 swaps with the now unchecked row 2, leaving rows 1 and 2
	 * checked.
	 */
	private void seqUp() {
		if (isAllSameChecked(true)) return;
		
		int size = listView.getChildCount();
		// 上矢印を押すとチェック対象の行を上に移動する
		// A checked row moves only past an unchecked one, so a checked block at the edge stays.
		for (int i=0; i<size; i++) {
		    View row = listView.getChildAt(i);
		    CheckBox check = (CheckBox) row.findViewById(R.id.check1);
		    if (check.isChecked()) {
		    	if (i > 0 && !((CheckBox) listView.getChildAt(i - 1).findViewById(R.id.check1)).isChecked()) replace(row, listView.getChildAt(i - 1));
		    }
		}
		// Swaps only moved text between rows, so the members are rewritten from the rows, then a
		// blank tail row is ensured.
		updateState();
		checkLastRow();
	}

	/**
	 * Mirror of seqUp: walks from the bottom so a checked block moves down by one without its rows
	 * swapping among themselves.
	 */
	private void seqDown() {
		if (isAllSameChecked(true)) return;
		
		// Holds the last index, not the count, so the last row has no row below it to swap with.
		int size = listView.getChildCount() - 1;
		// 下矢印を押すとチェック対象の行を下に移動する
		for (int i=size; i>=0; i--) {
		    View row = listView.getChildAt(i);
		    CheckBox check = (CheckBox) row.findViewById(R.id.check1);
		    if (check.isChecked()) {
		    	if (i < size && !((CheckBox) listView.getChildAt(i + 1).findViewById(R.id.check1)).isChecked()) replace(row, listView.getChildAt(i + 1));
		    }
		}
		updateState();
		checkLastRow();
	}

	/**
	 * Adds a blank member and row when text has ended up in the last row, keeping an empty line at
	 * the bottom.
	 */
	private void checkLastRow() {
		// 最終行を調べ、未入力でなければ、最終行に空行を追加する
		int lastIndex = listView.getChildCount()-1;
	    View lastRow = listView.getChildAt(lastIndex);
		EditText number = (EditText) lastRow.findViewById(R.id.text1);
		EditText text = (EditText) lastRow.findViewById(R.id.text2);
		if (!number.getText().toString().equals("") ||
				!text.getText().toString().equals("")) {
			Member member = new Member();
        	team.getMembers().add(member);
        	addRow(member);
		}
	}

	/**
	 * Swaps the contents of two rows rather than the views, so sequence labels stay where they
	 * are. The setText calls fire the row watchers, which can append a blank row when text lands
	 * in the last row, and setChecked fires onCheckedChanged.
	 */
	private void replace(View row1, View row2) {
		CheckBox check1 = (CheckBox) row1.findViewById(R.id.check1);
		EditText text1 = (EditText) row1.findViewById(R.id.text1);
		EditText text2 = (EditText) row1.findViewById(R.id.text2);
	    CheckBox check2 = (CheckBox) row2.findViewById(R.id.check1);
		EditText text3 = (EditText) row2.findViewById(R.id.text1);
		EditText text4 = (EditText) row2.findViewById(R.id.text2);
		boolean bak1 = check2.isChecked();
		String bak2 = text3.getText().toString();
		String bak3 = text4.getText().toString();
		check2.setChecked(check1.isChecked());
		text3.setText(text1.getText().toString());
		text4.setText(text2.getText().toString());
		check1.setChecked(bak1);
		text1.setText(bak2);
		text2.setText(bak3);
	}

	/**
	 * Returns true when there are no rows, since no row differs.
	 */
	private boolean isAllSameChecked(boolean checked) {
		for (int i=0; i<listView.getChildCount(); i++) {
		    View row = listView.getChildAt(i);
		    CheckBox check = (CheckBox) row.findViewById(R.id.check1);
		    if (check.isChecked() != checked) return false;
		}
		return true;
	}

	/**
	 * Each setChecked fires onCheckedChanged, so unchecking every row also lets the menu fall back
	 * to normal.
	 */
	private void allChecked(boolean checked) {
		for (int i=0; i<listView.getChildCount(); i++) {
		    View row = listView.getChildAt(i);
		    CheckBox check = (CheckBox) row.findViewById(R.id.check1);
		    check.setChecked(checked);
		}
	}

	/**
	 * Unchecking a row switches back to the normal menu only after the last checked row has been
	 * cleared.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// チェックボックスの有無によって表示するメニューを変える
		if (isChecked) {
			changeMenu(MENU_SELECT);
		} else if (isAllSameChecked(false)) {
			changeMenu(MENU_NORMAL);
		}
	}

	private View addRow(Member member) {
		View row = inflater.inflate(R.layout.member_rowdata, null);
		TextView seqNum = (TextView)row.findViewById(R.id.seq);
		// The label is 1-based from the current row count; updateState later stores it as the
		// member's seqnum.
		seqNum.setText(Integer.toString(listView.getChildCount()+1));
		CheckBox check = (CheckBox)row.findViewById(R.id.check1);
		check.setOnCheckedChangeListener(this);
		
		EditText number = (EditText)row.findViewById(R.id.text1);
		EditText text = (EditText)row.findViewById(R.id.text2);
		if (member.getNumber() != null) {
			try {
				number.setText(String.valueOf(member.getNumber()));
			} catch (NumberFormatException ex) {
				member.setNumber(null);
			}
		}
		text.setText(member.getName());

		// 初期値を設定した後に登録し、設定時に空行が追加されないようにする
		TextWatcher watcher = new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
				
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
		        // 最終行に入力されたら空行を追加する
				int size = team.getMembers().size();
				// Compares by identity, so only the member that is currently last triggers an
				// append; after one keystroke it is no longer last and further typing adds
				// nothing.
				if (size == 0) return;
				Member lastMember = team.getMembers().get(size - 1);
				if (member == lastMember) {
					Member newMember = new Member();
		        	team.getMembers().add(newMember);
		        	addRow(newMember);
				}
			}
		};
		
		// The same watcher serves both fields, so typing in either the number or the name of the
		// last row appends the blank row.
		number.addTextChangedListener(watcher);
		text.addTextChangedListener(watcher);

		listView.addView(row, LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		return row;
	}
	
	/**
	 * Syncs first so text typed into rows that stay is not lost when refreshView rebuilds them
	 * from the members.
	 */
	private void removeRow() {
		updateState();
		List<Member> removeList = new ArrayList<Member>();
		// Stops before the last row, so the trailing blank row is never removed even if checked.
		for (int i=0; i<listView.getChildCount()-1; i++) {
			View row = listView.getChildAt(i);
			CheckBox check = (CheckBox) row.findViewById(R.id.check1);
			if (check.isChecked()) {
				Member member = team.getMembers().get(i);
				removeList.add(member);
			}
		}
		team.getMembers().removeAll(removeList);
		// An empty list would leave no row at all, so one blank member is put back.
		if (team.getMembers().isEmpty()) {
			team.getMembers().add(new Member());
		}
		refreshView();
	}
	
    /**
     * Opens the file chooser filtered to the team extension, starting in the board's folder; the
     * result arrives in onActivityResult with REQ_OPEN.
     */
    private void openFile() {
    	List<String> ext = new ArrayList<String>();
		ext.add(TEAM_EXTENSION);
		Intent intent = new Intent(this, FileChooser.class);
		intent.putExtra(FileChooser.EXTENSION, (Serializable) ext);
		intent.putExtra(FileChooser.START_DIR, FileUtil.getSportsBoardPath());
		this.startActivityForResult(intent, REQ_OPEN);
    }

    /**
     * Same chooser in save mode; the chosen path is handled in onActivityResult with REQ_SAVE.
     */
    private void saveFile() {
		List<String> ext = new ArrayList<String>();
		ext.add(TEAM_EXTENSION);
		Intent intent = new Intent(this, FileChooser.class);
		intent.putExtra(FileChooser.FILE_SAVE, Boolean.TRUE);
		intent.putExtra(FileChooser.EXTENSION, (Serializable) ext);
		intent.putExtra(FileChooser.START_DIR, FileUtil.getSportsBoardPath());
		this.startActivityForResult(intent, REQ_SAVE);
    }
    
	/**
	 * The trailing blank row is synced as well, so it is passed to the DAO as a member with null
	 * number and name.
	 */
	private void save() {
        // チーム情報を用意する
    	updateState();

        // チームをDBに登録する
    	dao.save(team);
	}
	
	/**
	 * View上に入力されたデータとteamデータの整合性を取る
	 */
	protected void updateState() {
        // Row i always maps to member i, so the member list must not be shorter than the row list.
        for (int i=0; i<listView.getChildCount(); i++) {
            View row = listView.getChildAt(i);
			Member member = team.getMembers().get(i);
			TextView seq = (TextView)row.findViewById(R.id.seq);
			EditText number = (EditText)row.findViewById(R.id.text1);
			EditText name = (EditText)row.findViewById(R.id.text2);
			
			// The seqnum comes from the row label, so after swaps or removal each member takes the
			// position of the row that now shows its text.
			member.setSeqnum(Integer.valueOf(seq.getText().toString()));
			
			String numberStr = number.getText().toString();
			if (numberStr == null || numberStr.equals("")) {
				member.setNumber(null);
			} else {
				// Non-numeric input such as "12a" is stored as a null number instead of failing.
				try {
					member.setNumber(Integer.parseInt(numberStr));
				} catch (NumberFormatException ex) {
					member.setNumber(null);
				}
			}
			
			String nameStr = name.getText().toString();
			// An empty name is stored as null, so blank rows keep both fields null.
			if (nameStr == null || nameStr.equals("")) {
				member.setName(null);
			} else {
				member.setName(nameStr);
			}
        }
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Any result other than RESULT_CANCELED is treated as a chosen file.
    	if (resultCode == RESULT_CANCELED) return;

    	if (requestCode == REQ_OPEN) {
			// The imported list replaces the current members outright; no blank member is appended
			// here.
			List<Member> members = FileUtil.importMember(this, data.getData());
			team.setMembers(members);
			refreshView();
		} else if (requestCode == REQ_SAVE) {
			updateState();
			// Rows are synced first so the file gets the text currently on screen, written to the
			// path of the returned URI.
			String filename = data.getData().getPath();
			FileUtil.exportMember(this, team.getMembers(), filename);
		}
    }

}
