/*
 * Exercises MainActivity after a real login through StubServer.openMain: switching folders, paging
 * the mail list on scroll, pull to refresh, searching, selecting mails by their avatars, deleting
 * and moving them, logging out, and a key the server no longer accepts. The server is restarted
 * before each test so mailboxes are fresh, and most tests keep the opened screen in the static
 * field main, where the small helpers find their views. Results of background requests reach the
 * views through the main looper, so tests poll with StubServer.idleUntil, usually until
 * queueProcess is empty and the list holds the expected count. Some tests also read folders
 * straight from the server with the stored key to confirm what changed there.
 */
package com.zalberex.bsymail.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.KeyEvent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.view.ViewGroup;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.SearchView;
import android.widget.AbsListView;
import android.widget.Spinner;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.zalberex.bsymail.R;
import com.zalberex.bsymail.StubServer;
import com.zalberex.bsymail.model.FolderVo;
import com.zalberex.bsymail.model.MailVo;

import com.zalberex.bsymail.common.Preference;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * A restart per test gives each one fresh mailboxes; anExpiredKeyLeadsBackToLogin restarts it
     * a second time inside the test.
     */
    @Before
    public void server() throws Exception {
        StubServer.restart();
    }

    @AfterClass
    public static void stop() {
        StubServer.stop();
    }

    /**
     * Set by open() and reassigned directly in returnsFromAMailWhenTheFolderListFailed; list() and
     * idsIn() read it, so they work on whichever screen was opened last.
     */
    private static MainActivity main;

    /**
     * Logs in as the first stub user; openMain returns only once both the folder and the mail list
     * have rows and the queue is empty.
     */
    private static MainActivity open() throws Exception {
        main = StubServer.openMain("amy.chen@mail.example", "amy12345").get();
        return main;
    }

    private static ListView list(int id) {
        return main.findViewById(id);
    }

    /**
     * The row view is built through the adapter and passed to performItemClick with the position
     * also used as the id, so the list's item click listener fires as for a real tap even if that
     * row is not laid out.
     */
    private static void tap(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void switchesFolderPagesAndRefreshes() throws Exception {
        open();
        final ListView mails = list(R.id.listMail);
        // Folder row 4 is expected to hold four mails, the first sent by the logged-in user, under
        // the title asserted below.
        tap(list(R.id.listFolders), 4);
        StubServer.idleUntil(() -> main.queueProcess.isEmpty() && mails.getCount() == 4);
        assertEquals("備份", main.getSupportActionBar().getTitle());
        assertEquals("amy.chen@mail.example", ((MailVo) mails.getAdapter().getItem(0)).getSenderAddress());

        tap(list(R.id.listFolders), 1);
        // Folder row 1 fills one first page of ten mails.
        StubServer.idleUntil(() -> main.queueProcess.isEmpty() && mails.getCount() == 10);
        // Scrolled to the last row and stopped: the next page is appended, which is the last one.
        main.onScroll(mails, 3, 7, 10);
        // onScroll reports rows 3 to 9 visible out of 10, so the last visible row is the list's
        // end; the idle scroll state that follows is what the test expects to start loading the
        // next page.
        main.onScrollStateChanged(mails, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        StubServer.idleUntil(() -> mails.getCount() == 20);
        // The appended page's final mail carries isLast, marking that no page follows it.
        assertTrue(((MailVo) mails.getAdapter().getItem(19)).isLast());
        // Visible rows 13 to 19 reach the end of 20 again, but nothing more may load; with no
        // condition to wait for, the test sleeps and idles the looper so a late result would have
        // arrived, then checks the count is still 20.
        main.onScroll(mails, 13, 7, 20);
        main.onScrollStateChanged(mails, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(20, mails.getCount());

        // Pull to refresh starts again from the first page.
        SwipeRefreshLayout refresh = main.findViewById(R.id.refresh_layout);
        // The layout is marked refreshing by hand as a swipe would mark it; onRefresh must reload
        // from page 0 and clear the flag, which the wait below polls for.
        refresh.setRefreshing(true);
        main.onRefresh();
        StubServer.idleUntil(() -> !refresh.isRefreshing());
        assertEquals(10, mails.getCount());

        // The first folder stays selected when the folder list is pulled again.
        tap(list(R.id.listFolders), 0);
        StubServer.idleUntil(() -> main.queueProcess.isEmpty() && mails.getCount() == 10);
        // The folder list has its own refresh layout and the same onRefresh is called; only which
        // layout is marked refreshing differs, and this time the folder list must reload.
        SwipeRefreshLayout refolder = main.findViewById(R.id.refolder_layout);
        refolder.setRefreshing(true);
        main.onRefresh();
        StubServer.idleUntil(() -> !refolder.isRefreshing());
        assertEquals("全部郵件", main.getSupportActionBar().getTitle());
        // After the reload the selection flag is on row 0, not on row 1, the row that was selected
        // when the screen opened.
        assertTrue(((FolderVo) list(R.id.listFolders).getAdapter().getItem(0)).isSelectTag());
        assertFalse(((FolderVo) list(R.id.listFolders).getAdapter().getItem(1)).isSelectTag());
    }

    @Test
    public void searchesTheSelectedFieldAndFolder() throws Exception {
        open();
        final ListView mails = list(R.id.listMail);
        Spinner field = main.findViewById(R.id.spinSearch);
        // Spinner position 0 is taken as the sender field: "CAROL" must return four mails, each
        // from the same lowercase sender address, so the test expects the match to ignore case.
        field.setSelection(0);
        // Idles the main looper so work posted by setSelection is done before the query is
        // submitted.
        shadowOf(Looper.getMainLooper()).idle();
        SearchView search = main.findViewById(R.id.mSearchView);
        // Passing true submits the query, as pressing search on the keyboard would.
        search.setQuery("CAROL", true);
        StubServer.idleUntil(() -> main.queueProcess.isEmpty() && mails.getCount() == 4);
        for (int i = 0; i < mails.getCount(); i++) {
            assertEquals("carol.wu@division-b.example", ((MailVo) mails.getAdapter().getItem(i)).getSenderAddress());
        }
        // The same phrase in the subject field matches nothing.
        field.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        // The search button reruns the query currently in the box against the newly selected
        // field.
        main.findViewById(R.id.btnSearch).performClick();
        StubServer.idleUntil(() -> main.queueProcess.isEmpty() && mails.getCount() == 0);
        // With no rows, the empty layout is the one shown.
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty_layout).getVisibility());
        // A matching mail arrives; pulling the empty list shows it.
        StubServer.call("POST", "/mobile/sendMail", StubServer.key("ben.lin@corp-one.example", "ben12345"),
                "{\"receivers\":\"amy.chen@mail.example\",\"subject\":\"For CAROL #3\"}");
        // The empty layout is itself a SwipeRefreshLayout; refreshing it reruns the current
        // search, so the newly sent mail becomes the single match.
        SwipeRefreshLayout empty = main.findViewById(R.id.empty_layout);
        empty.setRefreshing(true);
        main.onRefresh();
        StubServer.idleUntil(() -> main.queueProcess.isEmpty() && mails.getCount() == 1);
        // The whole phrase is sent, '#' included.
        search.setQuery("CAROL #2", true);
        // Had the phrase been cut at '#', "CAROL " would match the new "For CAROL #3" and give one
        // row; zero rows show the full phrase reached the server.
        StubServer.idleUntil(() -> main.queueProcess.isEmpty() && mails.getCount() == 0);
        // With submit false the text only fills the box; the button click sends it.
        search.setQuery("報表", false);
        main.findViewById(R.id.btnSearch).performClick();
        StubServer.idleUntil(() -> main.queueProcess.isEmpty() && mails.getCount() == 1);
        assertEquals("季度報表 (1)", ((MailVo) mails.getAdapter().getItem(0)).getSubject());
        // Eleven subjects hold "1": scrolled to the end, the next page keeps the phrase.
        search.setQuery("1", true);
        // Eleven matches give a full first page of ten.
        StubServer.idleUntil(() -> main.queueProcess.isEmpty() && mails.getCount() == 10);
        main.onScroll(mails, 3, 7, 10);
        main.onScrollStateChanged(mails, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        // The wait ends on any count above 10, not exactly 11, so a wrong total still ends it and
        // then fails the next assertion.
        StubServer.idleUntil(() -> main.queueProcess.isEmpty() && mails.getCount() > 10);
        assertEquals(11, mails.getCount());
        for (int i = 0; i < mails.getCount(); i++) {
            // Each row, the appended one included, must still contain "1", so the page request
            // kept the phrase.
            assertTrue(((MailVo) mails.getAdapter().getItem(i)).getSubject().contains("1"));
        }
    }

    /**
     * Taps a row's avatar and draws the list as the clock runs, as a device shows the flip.
     */
    private static void flip(ListView mails, int position) {
        // The row is found among the list's laid-out children by subtracting the first visible
        // position, so the position must be on screen; the avatar imageView is clicked, not the
        // row.
        mails.getChildAt(position - mails.getFirstVisiblePosition()).findViewById(R.id.imageView).performClick();
        // Width and height are at least 1 because Bitmap.createBitmap rejects zero sizes, which an
        // unmeasured list would give.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, mails.getWidth()), Math.max(1, mails.getHeight()),
                Bitmap.Config.ARGB_8888);
        // Thirty steps of 20 ms advance the paused looper clock by 600 ms, drawing each frame so
        // any running animation advances.
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            mails.draw(new Canvas(bitmap));
        }
        // A last idle runs whatever is still queued without moving the clock further.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Searches depth first for a shown TextView whose text equals the label and returns its
     * performClick result; it gives false when no view matches, which the callers assert against.
     */
    private static boolean clickText(View view, String text) {
        if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * The ids in a folder on the server, newest first, over all pages.
     */
    private static List<String> idsIn(int folder) throws Exception {
        // Pages through one folder id with main's stored key, from page 0 until a page reports
        // last; with ten mails per page, as these lists show, 20 mails take pages 0 and 1.
        List<String> ids = new ArrayList<>();
        JSONObject page = null;
        // page starts null so the loop always asks for at least page 0.
        for (int n = 0; page == null || !page.getBoolean("last"); n++) {
            page = new JSONObject(StubServer.call("GET", "/mobile/listUserEmailsByFolderId?folderId=" + folder
                    + "&searchField=all&sort=sentDate,desc&page=" + n + "&searchPhrase=",
                    Preference.getInfo(main, "ServerKey"), null));
            JSONArray content = page.getJSONArray("content");
            for (int i = 0; i < content.length(); i++) {
                ids.add(content.getJSONObject(i).getString("id"));
            }
        }
        return ids;
    }

    @Test
    public void selectsAndDeletesMails() throws Exception {
        open();
        ListView mails = list(R.id.listMail);
        // The loaded rows' ids are recorded in order; removing index 1 twice takes the second and
        // then the third, because the first removal moves the third to index 1.
        List<String> kept = new ArrayList<>();
        for (int i = 0; i < mails.getCount(); i++) {
            kept.add(((MailVo) mails.getAdapter().getItem(i)).getId());
        }
        String second = kept.remove(1);
        String third = kept.remove(1);
        // Avatars at rows 1, 3 and 2 are flipped, so three mails are checked and the action bar
        // title shows 3.
        flip(mails, 1);
        flip(mails, 3);
        flip(mails, 2);
        assertEquals("3", ((TextView) main.findViewById(R.id.action_bar_title)).getText().toString());
        // Tapping a checked avatar again unchecks it, and that mail stays.
        flip(mails, 3);
        // Row 3 unchecked leaves rows 1 and 2, the second and third ids removed from kept.
        assertEquals("2", ((TextView) main.findViewById(R.id.action_bar_title)).getText().toString());

        assertTrue(clickText(main.getWindow().getDecorView(), main.getString(R.string.delete)));
        // The delete action asks for confirmation; its positive button carries on.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StubServer.idleUntil(() -> main.queueProcess.isEmpty());
        List<String> shown = new ArrayList<>();
        for (int i = 0; i < mails.getCount(); i++) {
            shown.add(((MailVo) mails.getAdapter().getItem(i)).getId());
        }
        // The remaining rows must be exactly kept, in the same order.
        assertEquals(kept, shown);
        // On the server both deleted ids are now the two newest in folder id 4 and the second is
        // gone from folder id 2.
        assertTrue(idsIn(4).subList(0, 2).containsAll(Arrays.asList(second, third)));
        assertFalse(idsIn(2).contains(second));

        // The last two rows go as well.
        mails.setSelection(7);
        // setSelection scrolls the list; idling lets its layout happen so rows 6 and 7 are among
        // the children flip looks up.
        shadowOf(Looper.getMainLooper()).idle();
        flip(mails, 6);
        flip(mails, 7);
        assertTrue(clickText(main.getWindow().getDecorView(), main.getString(R.string.delete)));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StubServer.idleUntil(() -> main.queueProcess.isEmpty());
        // Eight rows minus two leaves six; kept.get(5) is still at index 5 because only rows after
        // it went.
        assertEquals(6, mails.getCount());
        assertEquals(kept.get(5), ((MailVo) mails.getAdapter().getItem(5)).getId());
    }

    @Test
    public void movesMailsInOneRequest() throws Exception {
        open();
        final ListView mails = list(R.id.listMail);
        // Folder row 4 holds four mails, whose ids are kept to check which ones move.
        tap(list(R.id.listFolders), 4);
        StubServer.idleUntil(() -> main.queueProcess.isEmpty() && mails.getCount() == 4);
        String first = ((MailVo) mails.getAdapter().getItem(0)).getId();
        String second = ((MailVo) mails.getAdapter().getItem(1)).getId();
        String third = ((MailVo) mails.getAdapter().getItem(2)).getId();
        String fourth = ((MailVo) mails.getAdapter().getItem(3)).getId();
        // Rows 0 and 2 are checked, so the first and third ids should move.
        flip(mails, 0);
        flip(mails, 2);
        assertTrue(clickText(main.getWindow().getDecorView(), main.getString(R.string.move)));
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        // Exactly one destination is offered, listed under the name asserted next.
        assertEquals(1, dialog.getListView().getCount());
        assertEquals("收件匣", dialog.getListView().getAdapter().getItem(0).toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StubServer.idleUntil(() -> main.queueProcess.isEmpty());
        // The two unchecked mails stay, in their original order.
        assertEquals(2, mails.getCount());
        assertEquals(second, ((MailVo) mails.getAdapter().getItem(0)).getId());
        assertEquals(fourth, ((MailVo) mails.getAdapter().getItem(1)).getId());
        // On the server the moved ids are in folder id 2, and folder id 5 holds two mails.
        assertTrue(idsIn(2).containsAll(Arrays.asList(first, third)));
        assertEquals(2, idsIn(5).size());
    }

    @Test
    public void logsOutKeepingTheAddress() throws Exception {
        open();
        // clickMenuItem passes the logout item to the activity's menu handling.
        shadowOf(main).clickMenuItem(R.id.menu_logout);
        // The started intent is taken before LoginActivity is built so the new screen receives it;
        // with ServerKey empty the form stays open, and the mail field shows the previous address.
        Intent next = StubServer.started(main, LoginActivity.class);
        assertEquals("", Preference.getInfo(main, "ServerKey"));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        assertFalse(login.isFinishing());
        assertEquals("amy.chen@mail.example", ((TextView) login.findViewById(R.id.editMail)).getText().toString());
    }

    @Test
    public void anExpiredKeyLeadsBackToLogin() throws Exception {
        open();
        // A restarted server knows no earlier key: the next request is answered 401.
        StubServer.restart();
        // The key from before the restart is the one the next request carries; the looper is idled
        // until the queue drains, and the latest dialog must then hold the expected message.
        tap(list(R.id.listFolders), 4);
        StubServer.idleUntil(() -> main.queueProcess.isEmpty());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("登入已逾時，請重新登入", shadowOf(dialog).getMessage().toString());
        // Confirming that dialog must start LoginActivity, clear ServerKey and keep Email.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(StubServer.started(main, LoginActivity.class));
        assertEquals("", Preference.getInfo(main, "ServerKey"));
        assertEquals("amy.chen@mail.example", Preference.getInfo(main, "Email"));
    }

    @Test
    public void listsAMailWithoutASender() throws Exception {
        // The second stub user's first mail has no sender: its row shows an empty address and the
        // subject asserted below.
        ListView mails = StubServer.openMain("carol.wu@division-b.example", "carol123").get().findViewById(R.id.listMail);
        View row = mails.getAdapter().getView(0, null, mails);
        assertEquals("", ((TextView) row.findViewById(R.id.txtAddress)).getText().toString());
        assertEquals("系統通知", ((TextView) row.findViewById(R.id.txtSubject)).getText().toString());
    }

    @Test
    public void returnsFromAMailWhenTheFolderListFailed() throws Exception {
        open();
        // A second start, where the folder list's request meets a dropped network.
        LoginActivity start = Robolectric.buildActivity(LoginActivity.class).setup().get();
        List<Runnable> requests = new ArrayList<>();
        // Each AsyncTask's work is collected here instead of being run, so the test runs the
        // requests by hand and in order.
        ShadowPausedAsyncTask.overrideExecutor(requests::add);
        main = Robolectric.buildActivity(MainActivity.class, StubServer.started(start, MainActivity.class)).setup().get();
        ConnectivityManager connectivity = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The first queued request runs with the network up; network info is cleared only while
        // the second runs, then put back. The counts below show the folder request was the failing
        // one.
        requests.get(0).run();
        shadowOf(connectivity).setActiveNetworkInfo(null);
        requests.get(1).run();
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // reset restores the normal executor so later requests, such as opening a mail, run by
        // themselves.
        ShadowPausedAsyncTask.reset();
        shadowOf(Looper.getMainLooper()).idle();
        ListView mails = list(R.id.listMail);
        assertEquals(0, list(R.id.listFolders).getCount());
        assertEquals(10, mails.getCount());

        tap(mails, 0);
        // Opening a mail pushes one back-stack entry; the back key then pops it and the new-mail
        // button must be visible again.
        StubServer.idleUntil(() -> main.getSupportFragmentManager().getBackStackEntryCount() == 1 && main.queueProcess.isEmpty());
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.fabNewMail).getVisibility());
    }

    @Test
    public void opensInboxWithFoldersAndCounts() throws Exception {
        // A local screen is used here; the static main is not set.
        final MainActivity main = StubServer.openMain("amy.chen@mail.example", "amy12345").get();
        final ListView folders = main.findViewById(R.id.listFolders);
        ListView mails = main.findViewById(R.id.listMail);
        // Six folder rows are expected for this user.
        assertEquals(6, folders.getCount());
        // The test polls for the inbox row's unread count of 7 instead of reading it at once, so
        // the count may arrive after the folder rows.
        StubServer.idleUntil(() -> "7".equals(((FolderVo) folders.getAdapter().getItem(1)).getUnReadCount()));
        FolderVo inbox = (FolderVo) folders.getAdapter().getItem(1);
        assertTrue(inbox.isSelectTag());
        assertEquals("收件匣", main.getSupportActionBar().getTitle());
        assertEquals(10, mails.getCount());
        MailVo first = (MailVo) mails.getAdapter().getItem(0);
        assertEquals("季度報表 (1)", first.getSubject());
        // Starting from Long.MAX_VALUE, each sentDate must not exceed the one above it, so the
        // list is newest first; equal dates pass.
        long previous = Long.MAX_VALUE;
        for (int i = 0; i < mails.getCount(); i++) {
            long sent = ((MailVo) mails.getAdapter().getItem(i)).getSentDate();
            assertTrue(sent <= previous);
            previous = sent;
        }
        // The first mail's row has a bold subject, a visible attachment icon, an important icon
        // that is INVISIBLE (keeping its space) and a non-empty time.
        View row = mails.getAdapter().getView(0, null, mails);
        TextView subject = row.findViewById(R.id.txtSubject);
        assertEquals(Typeface.DEFAULT_BOLD, subject.getTypeface());
        assertEquals(View.VISIBLE, row.findViewById(R.id.imgAttachment).getVisibility());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.imgImportant).getVisibility());
        assertFalse(((TextView) row.findViewById(R.id.txtTime)).getText().toString().isEmpty());
    }
}
