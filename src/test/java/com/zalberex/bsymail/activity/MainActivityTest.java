package com.zalberex.bsymail.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Typeface;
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

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Before
    public void server() throws Exception {
        StubServer.restart();
    }

    @AfterClass
    public static void stop() {
        StubServer.stop();
    }

    private static MainActivity main;

    private static MainActivity open() throws Exception {
        main = StubServer.openMain("amy.chen@mail.example", "amy12345").get();
        return main;
    }

    private static ListView list(int id) {
        return main.findViewById(id);
    }

    private static void tap(ListView list, int position) {
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }

    @Test
    public void switchesFolderPagesAndRefreshes() throws Exception {
        open();
        final ListView mails = list(R.id.listMail);
        tap(list(R.id.listFolders), 4);
        StubServer.idleUntil(() -> main.queueProcess.isEmpty() && mails.getCount() == 4);
        assertEquals("備份", main.getSupportActionBar().getTitle());
        assertEquals("amy.chen@mail.example", ((MailVo) mails.getAdapter().getItem(0)).getSenderAddress());

        tap(list(R.id.listFolders), 1);
        StubServer.idleUntil(() -> main.queueProcess.isEmpty() && mails.getCount() == 10);
        // Scrolled to the last row and stopped: the next page is appended, which is the last one.
        main.onScroll(mails, 3, 7, 10);
        main.onScrollStateChanged(mails, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        StubServer.idleUntil(() -> mails.getCount() == 20);
        assertTrue(((MailVo) mails.getAdapter().getItem(19)).isLast());
        main.onScroll(mails, 13, 7, 20);
        main.onScrollStateChanged(mails, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(20, mails.getCount());

        // Pull to refresh starts again from the first page.
        SwipeRefreshLayout refresh = main.findViewById(R.id.refresh_layout);
        refresh.setRefreshing(true);
        main.onRefresh();
        StubServer.idleUntil(() -> !refresh.isRefreshing());
        assertEquals(10, mails.getCount());
    }

    @Test
    public void searchesTheSelectedFieldAndFolder() throws Exception {
        open();
        final ListView mails = list(R.id.listMail);
        Spinner field = main.findViewById(R.id.spinSearch);
        field.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();
        SearchView search = main.findViewById(R.id.mSearchView);
        search.setQuery("CAROL", true);
        StubServer.idleUntil(() -> main.queueProcess.isEmpty() && mails.getCount() == 4);
        for (int i = 0; i < mails.getCount(); i++) {
            assertEquals("carol.wu@division-b.example", ((MailVo) mails.getAdapter().getItem(i)).getSenderAddress());
        }
        // The same phrase in the subject field matches nothing.
        field.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.btnSearch).performClick();
        StubServer.idleUntil(() -> main.queueProcess.isEmpty() && mails.getCount() == 0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.empty_layout).getVisibility());
    }

    @Test
    public void opensInboxWithFoldersAndCounts() throws Exception {
        final MainActivity main = StubServer.openMain("amy.chen@mail.example", "amy12345").get();
        final ListView folders = main.findViewById(R.id.listFolders);
        ListView mails = main.findViewById(R.id.listMail);
        assertEquals(6, folders.getCount());
        StubServer.idleUntil(() -> "7".equals(((FolderVo) folders.getAdapter().getItem(1)).getUnReadCount()));
        FolderVo inbox = (FolderVo) folders.getAdapter().getItem(1);
        assertTrue(inbox.isSelectTag());
        assertEquals("收件匣", main.getSupportActionBar().getTitle());
        assertEquals(10, mails.getCount());
        MailVo first = (MailVo) mails.getAdapter().getItem(0);
        assertEquals("季度報表 (1)", first.getSubject());
        long previous = Long.MAX_VALUE;
        for (int i = 0; i < mails.getCount(); i++) {
            long sent = ((MailVo) mails.getAdapter().getItem(i)).getSentDate();
            assertTrue(sent <= previous);
            previous = sent;
        }
        View row = mails.getAdapter().getView(0, null, mails);
        TextView subject = row.findViewById(R.id.txtSubject);
        assertEquals(Typeface.DEFAULT_BOLD, subject.getTypeface());
        assertEquals(View.VISIBLE, row.findViewById(R.id.imgAttachment).getVisibility());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.imgImportant).getVisibility());
        assertFalse(((TextView) row.findViewById(R.id.txtTime)).getText().toString().isEmpty());
    }
}
