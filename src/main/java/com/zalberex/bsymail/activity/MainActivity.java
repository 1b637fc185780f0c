/*
 * The activity is the mail home screen: a drawer lists folders, the main list shows mails of the
 * selected folder, and a search bar, pull-to-refresh, paging on scroll and a multi-select bar for
 * deleting or moving mails sit on top. Every server call is built with Async or AsyncInternal and
 * an Api path, and its result comes back through ResponseVo, which switches on that path to update
 * dataFolder, dataMail or open a detail fragment. Shared state is selectPosition (an index into
 * dataFolder), mailPage and searchType, which most request builders read. Many handlers index
 * dataFolder at selectPosition, so they rely on the folder list having loaded. Detail screens are
 * fragments added by nextPage and removed by forwardPage, which lock and unlock the drawer in
 * pairs.
 */
package com.zalberex.bsymail.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalberex.bsymail.MailApp;
import com.zalberex.bsymail.R;
import com.zalberex.bsymail.activity.common.AsyncActivity;
import com.zalberex.bsymail.adapter.FolderAdapter;
import com.zalberex.bsymail.adapter.MailListAdapter;
import com.zalberex.bsymail.common.Preference;
import com.zalberex.bsymail.common.component.MListView;
import com.zalberex.bsymail.common.connection.Async;
import com.zalberex.bsymail.common.connection.AsyncInternal;
import com.zalberex.bsymail.common.enumerate.Api;
import com.zalberex.bsymail.common.enumerate.Folder;
import com.zalberex.bsymail.common.enumerate.Tag;
import com.zalberex.bsymail.fragment.common.FragmentCenter;
import com.zalberex.bsymail.model.FolderVo;
import com.zalberex.bsymail.model.MailVo;
import com.igexin.sdk.PushManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Both lists share one item-click handler and one scroll handler, each branching on which list
 * sent the event.
 */
public class MainActivity extends AsyncActivity implements  AdapterView.OnItemClickListener, 
														    AdapterView.OnItemLongClickListener,
														    SwipeRefreshLayout.OnRefreshListener,
														    AbsListView.OnScrollListener{
	/**
	 * Sent as searchField in every mail request. The default "all" matches the spinner's initial
	 * selection of index 3.
	 */
	String searchType="all";
	private static final int WRITE_EXTERNAL_STORAGE = 1;
	protected MainActivity mainActy;
	private FolderAdapter adapter;
	private MailListAdapter mailListAdapter;
	/**
	 * Backing list of the folder adapter, rebuilt on each folder response; selectPosition indexes
	 * into it.
	 */
	private ArrayList<FolderVo> dataFolder = new ArrayList<FolderVo>();
	/**
	 * Backing list of the mail adapter; pages are appended to it, and clearMailData empties it
	 * before a new first page.
	 */
	private ArrayList<MailVo> dataMail = new ArrayList<MailVo>();
	/**
	 * Rebuilt alongside dataFolder; index for index, it feeds the move dialog.
	 */
	private ArrayList<FolderVo> dataMoveTarget = new ArrayList<FolderVo>();
	private FloatingActionButton fabNewMail;
	private SwipeRefreshLayout refresh_layout, refolder_layout;
	private SwipeRefreshLayout empty_layout,swap_folder;
	private LinearLayout showListState, showNoNetwork;
	private MListView listMail;
	private ListView listFolders;
	/**
	 * Last visible row in the mail list, set in onScroll and compared with the adapter count in
	 * onScrollStateChanged to trigger paging.
	 */
	private int lastItem =0;
	int selectPosition=0;
	/**
	 * Zero-based page for the next mail request; clearMailData resets it to 0, and reaching the
	 * bottom increments it.
	 */
	int mailPage =0;
	/**
	 * Set when a selection bar opens, so nextPage can close it.
	 */
	private ActionMode actionMode;
	private ActionModeTop mActionModeTop;
    DrawerLayout drawer_layout;
    ActionBarDrawerToggle toggle;
    Toolbar toolbar;
    TextView txtEMail;
    public LinearLayout layoutProcess;
    boolean defaultMail = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar(toolbar);
        mainActy = this;
        // Clicks on this button and on btnSearch are dispatched by view id in mOnClick.
        fabNewMail.setOnClickListener(this);
		toggle = new ActionBarDrawerToggle(this, drawer_layout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
		drawer_layout.setDrawerListener(toggle);
		toggle.syncState();
		// The toolbar navigation listener is only called while the drawer indicator is disabled
		// (nextPage disables it), so the arrow acts as back out of a detail fragment.
		toggle.setToolbarNavigationClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				forwardPage();
			}
		});
		txtEMail.setText(Preference.getInfo(this, "Email"));
		adapter = new FolderAdapter(dataFolder, this);
	    listFolders.setAdapter(adapter);
	    // The first load uses the Inbox id directly because the folder list has not arrived yet;
	    // the folder and mail requests run side by side.
	    getEmail(Folder.Inbox.getValue(), mailPage, "", true);
	    getFolder();

		// Created before the mail adapter, which receives it to start the selection bar.
		mActionModeTop = new ActionModeTop(this);
	    layoutProcess = findViewById(R.id.layoutProcess);
	    layoutProcess.setVisibility(View.GONE);
		mailListAdapter = new MailListAdapter(dataMail, this, mActionModeTop);
		listMail.setAdapter(mailListAdapter, this);
	    listMail.setEmptyView(showListState);
	    listMail.setView(showNoNetwork, showListState);
	    listMail.setOnScrollListener(this);
	    listFolders.setOnScrollListener(this);
	    // Returning false leaves the event to the layout; re-allowing interception lets ancestors
	    // take the gesture again.
	    refresh_layout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.getParent().requestDisallowInterceptTouchEvent(false);
				return false;
			}
		});
	    refresh_layout.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light,
				android.R.color.holo_green_light, android.R.color.holo_orange_light);
	    refresh_layout.setOnRefreshListener(this);

	    // All three swipe layouts share onRefresh, which tells them apart by which one is
	    // refreshing.
	    empty_layout.setOnRefreshListener(this);
		refolder_layout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				v.getParent().requestDisallowInterceptTouchEvent(false);
				return false;
			}
		});
		refolder_layout.setColorSchemeResources(android.R.color.holo_red_light, android.R.color.holo_blue_light,
				android.R.color.holo_green_light, android.R.color.holo_orange_light);
		refolder_layout.setOnRefreshListener(this);
		String[] searchFields = { "Sender", "Subject", "Text", "All Fields"};
		ArrayAdapter<String> searchFieldAdapter = new ArrayAdapter<String>(this, R.layout.spinner_item, searchFields);
		spinSearch.setAdapter(searchFieldAdapter);
		spinSearch.setSelection(3);
		spinSearch.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Positions must follow the order of the searchFields array.
				switch(position){
					case 0:
						searchType="senderAddress" ;
						break;
					case 1:
						searchType="subject" ;
						break;
					case 2:
						searchType="htmlContentText" ;
						break;
					case 3:
						searchType="all" ;
						break;
					default:
						break;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});
		btnSearch.setOnClickListener(this);
		// View.setBackground exists only from API 16, so older devices keep the plate background.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN){
			View plate = mSearchView.findViewById(R.id.search_plate);
			plate.setBackground(null);
		}
		// Submitting resets the list and page, then loads page 0 of the selected folder with the
		// phrase and current searchType.
		mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String s) {
				mSearchView.clearFocus();
				defaultMail = false;
				clearMailData();
				getEmail(dataFolder.get(selectPosition).getId(), 0, s, true);
				return false;
			}

			@Override
			public boolean onQueryTextChange(String s) {
				return false;
			}
		});
		// The clear button only empties the query and drops focus; the list keeps its search
		// results until the next load.
		ImageView searchClearBtn = mSearchView.findViewById(R.id.search_close_btn);
		searchClearBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				EditText editText = findViewById(R.id.search_src_text);
				editText.setText("");
				mSearchView.setQuery("", false);
				mSearchView.clearFocus();
			}
		});
    }
    /**
     * The response arrives in ResponseVo under GetUserFolders.
     */
    private void getFolder(){
 		new AsyncInternal(MainActivity.this, this)
		.setPath(Api.GetUserFolders)
		.setData(null)
		.execute();
    }
    /**
     * Both branches send the same request; isProcessBar only chooses Async over AsyncInternal.
     * Example: folder 2, page 0, phrase "a b", searchType "all" gives
     * folderId=2&searchField=all&sort=sentDate,desc&page=0&searchPhrase=a%20b.
     */
    private void getEmail(int folderId, int page, String searchPhrase, boolean isProcessBar){
    	String data = "folderId="+folderId+"&searchField="+searchType+"&sort=sentDate,desc&page="+page+"&searchPhrase="+Uri.encode(searchPhrase);
    	if(isProcessBar){
    		new Async(MainActivity.this, this)
			.setPath(Api.ListUserEmailsByFolderId)
			.setData(data)
			.execute();
    	}else{
    		new AsyncInternal(MainActivity.this, this)
			.setPath(Api.ListUserEmailsByFolderId)
			.setData(data)
			.execute();
    	}
    }
    private void moveEmail(String mailId, String folderId){
    	// folderId already carries its own prefix, e.g. mailId "15" and "&folderId=4" give
    	// id=15&folderId=4.
    	String data = "id="+mailId+folderId;
    	new Async(MainActivity.this, this)
		.setPath(Api.UpdateEmailFolderId)
		.setData(data)
		.execute();
    }
    /**
     * Moves all ids in one request with a JSON body such as {"folderId":4,"ids":["15","16"]}.
     */
    private void moveEmails(ArrayList<String> mailId, int folderId) {
		JSONArray jsonArray = new JSONArray(mailId);
		JSONObject json = new JSONObject();
		try {
			json.put("folderId", folderId);
			json.put("ids", jsonArray);
			Log.d("TESTT",json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		new Async(MainActivity.this, this)
				.setPath(Api.UpdateEmailsToFolderId)
				.setData(json.toString())
				.execute();
	}

	@Override
	protected void mOnClick(View v) {
		switch (v.getId()) {
			case R.id.btnSearch:
				mSearchView.clearFocus();
				defaultMail = false;
				clearMailData();
				// Same path as a query submit, but reads the text currently in the search box;
				// appending "" turns the CharSequence into a String.
				getEmail(dataFolder.get(selectPosition).getId(), 0, mSearchView.getQuery() +"", true);
				break;
			case R.id.fabNewMail:
				Bundle bundle = new Bundle();
				bundle.putString(Tag.Type.toString(),Tag.New.toString());
				toIntent(NewMailActivity.class, false, bundle);
				break;
		}
	}

	@Override
	protected void ResponseVo(Object obj, Api path) {
		switch (path) {
		case GetUserFolders:
			// The folder shown keeps its selection; before any list, that is folder id 2.
			int selectedId = dataFolder.size() > selectPosition ? dataFolder.get(selectPosition).getId() : Folder.Inbox.getValue();
			// The selection is found again by id, not by index, since the new list may order or
			// size folders differently. If no folder matches, selectPosition keeps its old value
			// and none is marked.
			dataFolder.clear();
		    ArrayList<FolderVo> rs = (ArrayList<FolderVo>) obj;
		    // i advances with each add, so dataFolder.get(i) below is the folder just added.
		    int i = 0;
		    dataMoveTarget.clear();
		    for(FolderVo vo : rs){
		    	// The selected folder is marked again at its new index. The same branch stores the
		    	// user id and sets the toolbar title.
		    	if(vo.getId() == selectedId){
		    		vo.setSelectTag(true);
		    		selectPosition = i;
		    		Preference.setInfo(this, "UserId", vo.getUserId() + "");
					setActionbarState(false, vo.getFolderName(), true);
		    	}
		    	// dataMoveTarget keeps the folders that mails can be moved to: All, Backup, Delete,
		    	// Draft and Rubbish are left out.
		    	if(vo.getId()!= Folder.All.getValue() && vo.getId()!= Folder.Backup.getValue()
						&& vo.getId()!= Folder.Delete.getValue() && vo.getId()!= Folder.Draft.getValue()
						&& vo.getId()!= Folder.Rubbish.getValue()){
		    		dataMoveTarget.add(vo);
		    	}
		    	dataFolder.add(vo);
				// One unread-count request per folder, carrying that folder's object; each
				// response only triggers the adapter refresh in the CountUserUnreadMailInFolder
				// case.
				new AsyncInternal(MainActivity.this, this)
				.setPath(Api.CountUserUnreadMailInFolder)
				.setData("folderId="+vo.getId())
				.setVo(dataFolder.get(i))
				.execute();
				i++;
		    }
		    refolder_layout.setRefreshing(false);
			break;
		case CountUserUnreadMailInFolder:
			adapter.notifyDataSetChanged();
			break;
		case ListUserEmailsByFolderId:
		    // Results are appended, not replaced, so successive pages build one list; callers
		    // clear it first when starting a new folder or search.
		    ArrayList<MailVo> rsMail = (ArrayList<MailVo>) obj;
		    for(MailVo vo : rsMail){
				dataMail.add(vo);
		    }
			mailListAdapter.notifyDataSetChanged();
		    refresh_layout.setRefreshing(false);
		    empty_layout.setRefreshing(false);
		    // Hides the bottom loading bar shown when a next page was requested.
		    layoutProcess.setVisibility(View.GONE);
		    checkData();
			break;
		case GetEmailById:
			// Opens the mail detail fragment with the fetched mail under the Result key.
			MailVo vo = (MailVo) obj;
			Bundle bundle = new Bundle();
			bundle.putSerializable(Tag.Result.toString(),vo);
			nextPage(Tag.MailDetail,bundle);
			break;
		}
	}
	/**
	 * The list and the empty state sit in separate swipe layouts; exactly one is visible, chosen
	 * by whether dataMail is empty.
	 */
	private void checkData()
	{
		if(dataMail.size() == 0){
			refresh_layout.setVisibility(View.GONE);
			empty_layout.setVisibility(View.VISIBLE);
		}else{
			refresh_layout.setVisibility(View.VISIBLE);
			empty_layout.setVisibility(View.GONE);
		}
	}

    @Override
    public void onBackPressed() {
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
		// Runs in both branches, so the task goes to the background even after only closing the
		// drawer.
		moveTaskToBack(true);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
    	getMenuInflater().inflate(R.menu.menu_main, menu);
		// The title is the version label, a space and the app's version name.
		menu.findItem(R.id.menu_version).setTitle(getString(R.string.version) +" "+MailApp.getVersion(me, "name"));
		return true;
    }
	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Returning false leaves long presses unconsumed.
		return false;
	}
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position,
            long id) {
    	switch(parent.getId())
	  		{
	  			case R.id.listFolders:
					// Passing false clears the query without submitting it.
					mSearchView.setQuery("",false);
					mSearchView.clearFocus();
	  				// Re-tapping the selected folder reloads nothing and only closes the drawer.
	  				// mailPage is 0 here because clearMailData just ran.
	  				if(selectPosition !=position){
	  		    		dataFolder.get(selectPosition).setSelectTag(false);
	  		    		dataFolder.get(position).setSelectTag(true);
	  		    		selectPosition = position;
	  		    		adapter.notifyDataSetChanged();
						clearMailData();
						getEmail(dataFolder.get(selectPosition).getId(), mailPage, "", true);
						setActionbarState(false, dataFolder.get(selectPosition).getFolderName(), true);
						toggle.syncState();
	  				}
		    		drawer_layout.closeDrawer(GravityCompat.START);
	  			break;
		    	case R.id.listMail:
					mSearchView.clearFocus();
		    		// The mail is marked read locally before its full content is fetched; the
		    		// GetEmailById response opens the detail.
		    		String data = "id="+dataMail.get(position).getId();
					dataMail.get(position).setReaded(true);
		    		new Async(MainActivity.this, this)
					.setPath(Api.GetEmailById)
					.setData(data)
					.execute();
		    		break;
	  		}
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The condition reduces to a logout check. The saved email is read before the login info
        // is deleted and written back, so it survives the wipe.
        if (id != android.R.id.home && id == R.id.menu_logout){
    		String email = Preference.getInfo(this, "Email");
    		Preference.deleteLoginInfo(this);
			Preference.setInfo(this, "Email",email);
    		 toIntentClearTop(LoginActivity.class);
        }
        return super.onOptionsItemSelected(item);
    }
    
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume: starts the push SDK and sends the app's package and version to
		// GetAppVer.
		PushManager.getInstance().initialize(this.getApplicationContext());
		JSONObject json = new JSONObject();
		try {
			json.put("MobileSystem", "ANDROID");
			json.put("PackageName", this.getPackageName());
			json.put("VersionName", MailApp.getVersion(this, "name"));
			json.put("VersionCode", MailApp.getVersion(this, "code"));
			new AsyncInternal(MainActivity.this, this)
			.setPath(Api.GetAppVer)
			.setData(json.toString())
			.execute();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}

 	@Override
	public void onRefresh() {
 		// If the network check fails, every indicator is stopped and nothing is requested.
 		if(mApp.checkNetwork(this, getString(R.string.net_weak_check))){
 			// The folder layout is checked first; a mail-list refresh needs either the list or the
 			// empty-state layout to be refreshing.
 			if(refolder_layout.isRefreshing()){
 				getFolder();
 			}else if(refresh_layout.isRefreshing() || empty_layout.isRefreshing()){
 				refreshMail();
 			}else{
 				refresh_layout.setRefreshing(false);
 				empty_layout.setRefreshing(false);
 				refolder_layout.setRefreshing(false);
 			}
 		}else{
 			refresh_layout.setRefreshing(false);
 			empty_layout.setRefreshing(false);
 			refolder_layout.setRefreshing(false);
 		}
	}
 	/**
 	 * Undoes nextPage: pops the top fragment at once, unlocks the drawer, restores the indicator,
 	 * title and new-mail button, then redraws the list (read flags may have changed) and refreshes
 	 * unread counts.
 	 */
 	public void forwardPage(){
 		mApp.hidekeyboard(this);
        getSupportFragmentManager().popBackStackImmediate();
		drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
		toggle.setDrawerIndicatorEnabled(true);
		// Without a folder list (its request failed) the title stays empty.
		setActionbarState(false, dataFolder.size() > selectPosition ? dataFolder.get(selectPosition).getFolderName() : "", true);
		toggle.syncState();
		fabNewMail.setVisibility(View.VISIBLE);
		mailListAdapter.notifyDataSetChanged();
		getCurrentFolderCount();
 	}
 	/**
 	 * commitAllowingStateLoss lets the fragment be added even after state was saved, as can happen
 	 * when this runs from a server response. The drawer is locked closed and its indicator hidden
 	 * until forwardPage.
 	 */
 	public void nextPage(Tag tag,Bundle bundle){
        getSupportFragmentManager()
                .beginTransaction()
		        .add(R.id.frame_container, FragmentCenter.getInstance(tag,bundle), tag.toString())
		        .addToBackStack(tag.toString())
                .commitAllowingStateLoss();
		drawer_layout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
		toggle.setDrawerIndicatorEnabled(false);
		setActionbarState(true, "", true);
		fabNewMail.setVisibility(View.GONE);
		// No action mode exists until a selection has been started
		if (actionMode != null) {
			actionMode.finish();
		}
 	}
 	@Override
 	public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back event of a press is handled: with no fragment on the stack the
        // activity finishes, otherwise the top fragment is popped. false is returned for every
        // key.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) {
            if(getSupportFragmentManager().getBackStackEntryCount() == 0){
            	finish();
            }else{
            	forwardPage();
            }
        }
		return false;
 	}
	@Override
	public void onScrollStateChanged(AbsListView inView, int scrollState) {
		// Loads the next page only when the mail list stops on its last row, the folders are
		// loaded and the last mail is not flagged isLast. Example: 20 mails with rows 12 to 19
		// visible gives lastItem 19 = count - 1, so mailPage goes up by one and the request reuses
		// the current query.
		if (inView == listMail && lastItem == mailListAdapter.getCount() - 1 && scrollState == SCROLL_STATE_IDLE && dataMail.size() > lastItem && dataFolder.size() > selectPosition && !dataMail.get(lastItem).isLast())
		{
			layoutProcess.setVisibility(View.VISIBLE);
			mailPage++;
			getEmail(dataFolder.get(selectPosition).getId(), mailPage, mSearchView.getQuery()+"", false);
		}
	}

	@Override
	public void onScroll(AbsListView inView, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Pull-to-refresh is enabled only when the first row is at the top (index 0, top not above
		// 0); otherwise the swipe would take over an upward scroll.
		if(inView== listMail){
			int topRowVerticalPosition =
					(listMail == null || listMail.getChildCount() == 0) ?
							0 : listMail.getChildAt(0).getTop();
					refresh_layout.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
					// Example: first visible 12 and 8 visible rows give lastItem 19.
					lastItem = firstVisibleItem + visibleItemCount -1 ;
		}
		else if (inView == listFolders){
			int topRowVerticalPosition =
					(listFolders == null || listFolders.getChildCount() == 0) ?
							0 : listFolders.getChildAt(0).getTop();
					refolder_layout.setEnabled(firstVisibleItem == 0 && topRowVerticalPosition >= 0);
		}
	}
	/**
	 * Reloads page 0 without the process bar. If folders never loaded, it repeats the startup
	 * requests with the Inbox id and selectPosition reset to 0, so later lookups by index start at
	 * the first folder.
	 */
	private void refreshMail(){
		clearMailData();
		mailListAdapter.notifyDataSetChanged();
		listMail.setView(showNoNetwork, showListState);
		mSearchView.clearFocus();
		if(dataFolder.size()== 0){
			selectPosition = 0;
			getEmail(Folder.Inbox.getValue(), mailPage, "", true);
			getFolder();
		}else{
			getEmail(dataFolder.get(selectPosition).getId(), mailPage, mSearchView.getQuery()+"", false);
		}
	}
	/**
	 * The page is reset with the list so that paging restarts at 0.
	 */
	private void clearMailData(){
		dataMail.clear();
		mailPage = 0;
	}
 	/**
 	 * Parses a string of prefixed ids: "&folderId=5".split("&folderId=") gives "" and "5", and the
 	 * empty leading piece is skipped. Each id is matched by its string form against dataFolder,
 	 * each match gets a count request, and the selected and Inbox counts are refreshed last.
 	 */
 	private void getMoveFolderCount(String folderId){
 	    String[] folderIds = folderId.split("&folderId=");
 		for (String data : folderIds ) {
 			if (!data.equals("")) {
				for (FolderVo vo : dataFolder) {
					if (String.valueOf(vo.getId()).equals(data)){
					    new AsyncInternal(MainActivity.this, this)
						.setPath(Api.CountUserUnreadMailInFolder)
						.setData("folderId="+data)
						.setVo(vo)
						.execute();
					}
				}
 			}
		}
 		getCurrentFolderCount();
 	}
 	/**
 	 * Requests the unread count for the selected folder, then always requests it for folder id 2,
 	 * writing that result into the entry at index 1. When index 1 is the selected entry the first
 	 * request is skipped, so that entry is not counted twice. Without at least two entries (the
 	 * folder list never loaded) nothing is requested.
 	 */
 	private void getCurrentFolderCount(){
 		if(dataFolder.size() < 2) {
 			return;
 		}
 		if(selectPosition !=1) {
			new AsyncInternal(MainActivity.this, this)
					.setPath(Api.CountUserUnreadMailInFolder)
					.setData("folderId=" + dataFolder.get(selectPosition).getId())
					.setVo(dataFolder.get(selectPosition))
					.execute();
		}
		new AsyncInternal(MainActivity.this, this)
		.setPath(Api.CountUserUnreadMailInFolder)
		.setData("folderId=" + Folder.Inbox.getValue())
		.setVo(dataFolder.get(1))
		.execute();
 	}
	/**
	 * Callback for the multi-select bar; the mail adapter holds the selection, and this class acts
	 * on it for delete and move.
	 */
	public class ActionModeTop implements ActionMode.Callback {
		Context ctx;

		public ActionModeTop(Context con) {
			ctx = con;
		}

		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			getMenuInflater().inflate(R.menu.menu_selection, menu);
			// Hidden in the Delete folder, because deleting here means moving mails into that
			// folder.
			if (dataFolder.get(selectPosition).getId() == Folder.Delete.getValue()) {
				menu.findItem(R.id.menu_delete).setVisible(false);
			}
			actionMode = mode;
			return true;
		}

		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// false tells the framework the menu was not changed.
			return false;
		}

		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Runs on every way the bar closes, including the dialogs' mode.finish calls, so the
			// adapter's checked count resets each time.
			mailListAdapter.setCheckedCount(0);
			mailListAdapter.notifyDataSetChanged();
		}
		@Override
		public boolean onActionItemClicked(final ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
				case R.id.menu_delete:
					new AlertDialog.Builder(ctx)
							.setMessage(getString(R.string.delete_mail_msg))
							.setCancelable(false)
							.setPositiveButton(getString(R.string.yes),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,
															int which) {
											// Sends one move request per selected id into the
											// Delete folder, then removes the rows locally without
											// waiting for the responses.
											HashSet<String> selMailID = mailListAdapter.getSelMailID();
											for (String MailID : selMailID) {
												moveEmail(MailID, "&folderId=" + Folder.Delete.getValue());
											}
											TreeSet<Integer> selMailPosition = mailListAdapter.getSelMailPosition();
											// Highest positions first so earlier removals don't shift later ones
											for (Integer MailPosition : selMailPosition) {
												dataMail.remove(dataMail.get(MailPosition));
											}
											mailListAdapter.notifyDataSetChanged();
											checkData();
											getCurrentFolderCount();
											mode.finish();
										}
									})
							.setNegativeButton(getResources().getString(R.string.no),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int which) {
											mode.finish();
										}
									})
							.show();
					break;
				case R.id.menu_move:
					// Collects, in ascending order, the dataMoveTarget indices whose id is in the
					// adapter's getHookFolder set; only its first element is used, as the
					// preselected choice.
					final ArrayList<Integer> seletedItems = new ArrayList<Integer>();
					HashSet<Integer> hookFolder = mailListAdapter.getHookFolder();
					// moveTargetNames and hooks run parallel to dataMoveTarget, index for index.
					CharSequence moveTargetNames[] = new CharSequence[dataMoveTarget.size()];
					boolean hooks[] = new boolean[dataMoveTarget.size()];
					for (int i = 0; i < dataMoveTarget.size(); i++) {
						moveTargetNames[i] = dataMoveTarget.get(i).getFolderName();
						if(hookFolder.contains(dataMoveTarget.get(i).getId())){
							seletedItems.add(i);
							hooks[i]=true;
						}else{
							hooks[i]=false;
						}
					}
					AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
					builder.setTitle(getString(R.string.moveTo));
					// A one-element array, so the choice listener below can change the index. It
					// starts on the first matching folder in dataMoveTarget order, or on 0 when none
					// of the selected mails' folders is a move target.
					final int[] index = {0};
					if (seletedItems.size() > 0) {
						index[0] = seletedItems.get(0);
					}
					builder.setSingleChoiceItems(moveTargetNames, index[0], new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							index[0] = i;
						}
					})
							.setPositiveButton(getResources().getString(R.string.yes),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,int id) {
											boolean checkRemove = false;
											// Moving into the folder being viewed changes nothing:
											// no rows are removed and no request is sent, but the
											// bar still closes.
											if (dataMoveTarget.get(index[0]).getId() == dataFolder.get(selectPosition).getId()) {
												checkRemove = true;
											}
											if (!checkRemove) {
												// Rows are removed locally before the batch request,
												// so the list updates at once.
												TreeSet<Integer> selMailPosition = mailListAdapter.getSelMailPosition();
												// Highest positions first so earlier removals don't shift later ones
												for (Integer MailPosition : selMailPosition) {
													dataMail.remove(dataMail.get(MailPosition));
												}
												mailListAdapter.notifyDataSetChanged();
												checkData();
												HashSet<String> selMailID = mailListAdapter.getSelMailID();
												ArrayList<String> mailIds = new ArrayList<>();
												for (String MailID : selMailID) {
													mailIds.add(MailID);
												}
												moveEmails(mailIds, dataMoveTarget.get(index[0]).getId());
												// Refreshes the target folder's count, then the
												// selected and Inbox counts through
												// getCurrentFolderCount.
												getMoveFolderCount("&folderId=" + dataMoveTarget.get(index[0]).getId());
											}
											mode.finish();
										}
									})
							.setNegativeButton(getString(R.string.no),
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog,int id) {
											mode.finish();
										}
									})
							.create()
							.show();
					break;
			}
			return true;
		}
	}
	ImageView btnSearch;
	SearchView mSearchView;
	Spinner spinSearch;
}
